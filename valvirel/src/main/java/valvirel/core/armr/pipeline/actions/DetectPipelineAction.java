/*
 * Fires when a check fails, logs through the inherited apply and returns the value unchanged, so
 * the pipeline continues. Ranking 1 sorts these stages first.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

/**
 * A DetectPipelineAction only logs that a rule was executed.
 */
@Inaccessible
public class DetectPipelineAction<T> extends PipelineAction<T>
{
	public DetectPipelineAction(final String validationType,
	                            final ArmrActionableRule rule,
	                            final String targetName,
	                            final ArmrLogger logger)
	{
		super(validationType, rule, targetName, 1, logger);
	}
}
