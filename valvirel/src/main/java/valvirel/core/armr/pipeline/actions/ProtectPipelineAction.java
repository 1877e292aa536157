/*
 * Fires when a check fails, logs, and returns null. Since isAllowed is false, Pipeline.run then
 * returns null and runs no later stages.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * An ProtectPipelineAction causes that {@link PipelineStage#run(Object)} returns <code>null</code> when failed.
 */
@Inaccessible
public class ProtectPipelineAction<T> extends PipelineAction<T>
{
	public ProtectPipelineAction(final String validationType,
	                             final ArmrActionableRule rule,
	                             final String targetName,
	                             final ArmrLogger logger)
	{
		// Ranking 4 is the highest of the three, so these stages sort last.
		super(validationType, rule, targetName, 4, logger);
	}

	@Override
	public T apply(final T value, final PipelineStage<T> stage)
	{
		super.apply(value, stage);
		return null;
	}

	@Override
	public final boolean isAllowed()
	{
		return false;
	}
}
