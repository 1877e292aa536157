/*
 * Base action that a pipeline stage runs when its check fires. apply logs a rule-execution event
 * and returns the value unchanged, while subclasses may return null instead. isAllowed tells
 * Pipeline.run whether such a null yields the original value or null.
 */
package valvirel.core.armr.pipeline;

import renlera.api.core.ArmrActionableRule;
import renlera.api.http.ArmrHttpValidationType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;

@Inaccessible
public abstract class PipelineAction<T>
{
	private final ArmrActionableRule rule;
	private final String validationType;
	/**
	 * Lower rankings sort first when Pipeline sorts its stages; see PipelineStage.compareTo.
	 */
	private final int ranking;
	private final String targetName;
	private final ArmrLogger logger;

	public PipelineAction(final String validationType, final ArmrActionableRule rule, final String targetName, final int ranking, final ArmrLogger logger)
	{
		this.rule = rule;
		this.validationType = validationType;
		this.ranking = ranking;
		this.targetName = targetName;
		this.logger = logger;
	}

	/**
	 * Logs the execution of the rule associated to this PipelineAction.
	 *
	 * @param value value received in this Pipeline stage.
	 * @return the same received Object.
	 */
	public T apply(final T value, final PipelineStage<T> stage)
	{
		this.log(value, stage);
		return value;
	}

	protected boolean applyWhenValid()
	{
		// False means the action fires on values that fail isValid; see
		// PipelineStage.shouldApplyAction.
		return false;
	}

	public void log(final T value, final PipelineStage<T> stage)
	{
		if (!ArmrRuleReader.shouldLog(this.rule))
			return;

		final String performedAction = "HTTP input validation";

		final CefEvent event = logger.buildRuleExecutionEvent(this.rule,
			performedAction,
			CefEventLimits.isAboveLimit(this.rule));
		// For the HTTP method check the target extension is left out, and every other type adds
		// one keyed by the validation type.
		if (!ArmrHttpValidationType.METHOD.getName().toString().equals(this.validationType))
			event.addExtension(this.validationType, this.targetName);

		event.addExtension("validationRule", stage.getValidationDescription());
		// value must be non-null here, since toString is called on it.
		event.addExtension("value", value.toString());

		event.commit();
	}

	public boolean isAllowed()
	{
		return true;
	}

	final int getRanking()
	{
		return this.ranking;
	}
}
