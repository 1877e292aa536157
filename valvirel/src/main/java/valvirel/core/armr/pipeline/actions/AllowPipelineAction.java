/*
 * Fires when the stage's check passes, logs, and returns null. Because isAllowed stays true,
 * Pipeline.run then returns the original value and runs no later stages.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * An AllowPipelineAction causes that {@link PipelineStage#run(Object)} returns <code>null</code> when matched.
 */
@Inaccessible
public class AllowPipelineAction<T> extends PipelineAction<T>
{
	public AllowPipelineAction(final String validationType,
	                           final ArmrActionableRule rule,
	                           final String targetName,
	                           final ArmrLogger logger)
	{
		// Ranking 2 sorts these stages after detect (1) and before protect (4).
		super(validationType, rule, targetName, 2, logger);
	}

	@Override
	public T apply(final T value, final PipelineStage<T> stage)
	{
		super.apply(value, stage);
		return null;
	}

	@Override
	protected final boolean applyWhenValid()
	{
		return true;
	}
}
