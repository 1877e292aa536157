/*
 * Turns one ARMR Http rule into its input-validation targets, one for each path and target name
 * pair, each carrying the validation stages built for that name. When the rule gives no target
 * names, the validation type's string is used as the single name. A null path or name logs a link
 * failure and yields InputValidationTarget.EMPTY_ARRAY, so none of the rule's targets is kept.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.logging.CefSeverity;

@Inaccessible
final class HttpInputValidationTargetFactory {

	/*package*/ static InputValidationTarget[] createTargets(final ArmrHttp httpRule, final ArmrLogger logger) {
		String[] targetNames = HttpArmrRuleReader.getTargetNames(httpRule);
		if (targetNames == null || targetNames.length == 0) {
			final String typeName = HttpArmrRuleReader.getValidationType(httpRule).toString();
			targetNames = new String[] {
				typeName
			};
		}
		
		final String[] uris = HttpArmrRuleReader.getUris(httpRule);
		
		// Sized as paths times names and filled in path-major order: 2 paths and 3 names give 6
		// targets, the first three for the first path.
		final InputValidationTarget[] targets = new InputValidationTarget[uris.length * targetNames.length];
		int i = 0;
		PipelineStage[] validationStages;
		for (final String uri : uris) {
			if (uri == null) {
				logger.logRuleLinkFailure(httpRule, "Unable to add ARMR Http rule, 'path' can not be null", CefSeverity.LOW);
				return InputValidationTarget.EMPTY_ARRAY;
			}
			
			for (final String targetName : targetNames) {
				if (targetName == null) {
					logger.logRuleLinkFailure(httpRule, "Unable to add ARMR Http rule, 'targetName' can not be null", CefSeverity.LOW);
					return InputValidationTarget.EMPTY_ARRAY;
				}
				validationStages = HttpValidationStageFactory.createValidationStages(httpRule, targetName, logger);
				targets[i++] = createTarget(uri, targetName, validationStages);
			}
		}
		
		return targets;
	}

	private static InputValidationTarget createTarget(final String uri, final String targetName, final PipelineStage[] validationStages) {
		final InputValidationTarget target = new InputValidationTarget(uri, targetName);
		
		target.addValidationStages(validationStages);
		
		return target;
	}

}
