/*
 * Turns the input-validation part of an HTTP rule into an array of pipeline stages for one value.
 * A single action is built from the rule's validation type and shared by every stage. Stages come
 * first from the rule's built-in matchers. These are read either as HTTP method names folded into
 * one one-of stage, or as pattern matchers mapped one to one onto stages. A regex stage is
 * appended last when the rule has a regex pattern.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.armr.pipeline.actions.ActionFactory;
import valvirel.core.armr.pipeline.stages.AlphanumericStage;
import valvirel.core.armr.pipeline.stages.AsciiIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiPositiveIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiUnsignedIntegerStage;
import valvirel.core.armr.pipeline.stages.HtmlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlNoSingleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlTextStage;
import valvirel.core.armr.pipeline.stages.HtmlUnquotedAttributeStage;
import valvirel.core.armr.pipeline.stages.OneOfStringsStage;
import valvirel.core.armr.pipeline.stages.RegexStage;
import valvirel.core.armr.pipeline.stages.SqlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.SqlNoSingleQuotesStage;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

@Inaccessible
final class HttpValidationStageFactory {

	private static final boolean DEBUG = BuildInfo.isDebugBuild();

	/**
	 * Stage order is built-in matchers first and regex last; with no matchers and no regex, the
	 * returned array is empty.
	 */
	static PipelineStage[] createValidationStages(ArmrHttp http, String value, ArmrLogger logger) {
		if (DEBUG) {
			VMLog.debug(LogCategory.HTTP_INPUT, "about to create validation stage for " + http);
		}
		PipelineAction action = ActionFactory.create(HttpArmrRuleReader.getValidationType(http), http, value, logger);
		List list = createFromBuiltInMatchers(http.getInputValidation().getBuiltInMatchers(), value,
				action);
		if (http.getInputValidation().hasRegexPattern() == ArmrBoolean.TRUE) {
			list.add(new RegexStage(value, action, http.getInputValidation().getRegexPattern().toString()));
		}
		if (DEBUG) {
			VMLog.debug(LogCategory.HTTP_INPUT, "created validation stages with " + list.size() + " elements");
		}
		// The raw list holds only PipelineStage objects, so the array cast holds.
		return (PipelineStage[]) list.toArray(new PipelineStage[list.size()]);
	}

	private static List<PipelineStage> createFromBuiltInMatchers(ArmrList list, String value,
			PipelineAction<String> action) {
		List<PipelineStage> stages  = new ArrayList<>();
		ArmrObjectIterator objectIterator = list.getObjectIterator();
		// the kind of the first matcher decides how the remaining ones are read
		if (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
			ArmrObject object = objectIterator.next();
			if (object instanceof ArmrHttpMethodMatcher) {
				stages.addAll(createFromHttpMethodMatcher(objectIterator, object, value, action));
			} else if (object instanceof ArmrPatternMatcher) {
				stages.addAll(createFromPatterMatcher(objectIterator, object, value, action));
			} else {
				VMLog.error(LogCategory.HTTP_INPUT, "matcher \"" + object + "\" unsupported");
			}
		}
		// Stays empty when the list has no matchers or when the first one is of neither supported
		// kind.
		return stages;
	}

	/**
	 * The caller has already taken the first matcher from the iterator, so the do-while handles it
	 * before reading the rest. Matchers are compared by identity with the constants, and any
	 * unrecognised one discards every stage built so far. For example, ALPHANUMERIC then INTEGER
	 * gives two stages in that order, while ALPHANUMERIC then an unknown matcher gives none.
	 */
	private static List<PipelineStage> createFromPatterMatcher(ArmrObjectIterator iterator, ArmrObject object,
			String value, PipelineAction<String> action) {
		ArrayList<PipelineStage> list = new ArrayList<>();
		do {
			if (object == ArmrPatternMatcher.ALPHANUMERIC) {
				list.add(new AlphanumericStage(value, action));
			} else if (object == ArmrPatternMatcher.INTEGER) {
				list.add(new AsciiIntegerStage(value, action));
			} else if (object == ArmrPatternMatcher.INTEGER_POSITIVE) {
				list.add(new AsciiPositiveIntegerStage(value, action));
			} else if (object == ArmrPatternMatcher.INTEGER_UNSIGNED) {
				list.add(new AsciiUnsignedIntegerStage(value, action));
			} else if (object == ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED) {
				list.add(new HtmlUnquotedAttributeStage(value, action));
			} else if (object == ArmrPatternMatcher.HTML_TEXT) {
				list.add(new HtmlTextStage(value, action));
			} else if (object == ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES) {
				list.add(new HtmlNoSingleQuotesStage(value, action));
			} else if (object == ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES) {
				list.add(new HtmlNoDoubleQuotesStage(value, action));
			} else if (object == ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES) {
				list.add(new SqlNoSingleQuotesStage(value, action));
			} else if (object == ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES) {
				list.add(new SqlNoDoubleQuotesStage(value, action));
			} else {
				VMLog.error(LogCategory.HTTP_INPUT, "ArmrPatternMatcher \"" + object + "\" not implemented yet");
				return Collections.emptyList();
			}
		} while (ArmrPrimitives.toJavaBoolean(iterator.hasNext()) && (object = iterator.next()) != null);
		return list;
	}

	/**
	 * Collects the name of each method matcher into one OneOfStringsStage; a matcher of another
	 * kind is logged and skipped rather than ending the build. For example, matchers named GET and
	 * POST with another kind between them give a single stage allowing those two strings.
	 */
	private static List<PipelineStage> createFromHttpMethodMatcher(ArmrObjectIterator iterator, ArmrObject object,
			String value, PipelineAction<String> action) {
		VMLog.debug(LogCategory.HTTP_INPUT, "creating 'one of' pipeline stage from http method matchers");
		ArrayList<String> list = new ArrayList<>();
		do {
			if (!(object instanceof ArmrHttpMethodMatcher)) {
				VMLog.error(LogCategory.HTTP_INPUT,
						"matcher discarded - matchers should all be of type ArmrHttpMethodMatcher");
			} else {
				list.add(((ArmrHttpMethodMatcher) object).getName().toString());
			}
		} while (ArmrPrimitives.toJavaBoolean(iterator.hasNext()) && (object = iterator.next()) != null);
		return Collections.singletonList(
				new OneOfStringsStage(value, action, (String[]) list.toArray(new String[list.size()])));
	}

}
