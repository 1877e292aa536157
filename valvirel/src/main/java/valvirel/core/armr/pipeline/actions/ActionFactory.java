/*
 * Maps a rule's action type to the matching pipeline action, passing the other arguments through
 * unchanged. Each action class sets its own ranking.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

public final class ActionFactory
{
	public static <T> PipelineAction<T> create(String validationType,
	                                           ArmrActionableRule rule,
	                                           String targetName,
	                                           ArmrLogger logger)
	{
		switch (rule.getAction().getActionType())
		{
			case ALLOW:
				return new AllowPipelineAction<T>(validationType, rule, targetName, logger);

			case DETECT:
				return new DetectPipelineAction<T>(validationType, rule, targetName, logger);

			case PROTECT:
				return new ProtectPipelineAction<T>(validationType, rule, targetName, logger);

			default:
				// Any action type other than ALLOW, DETECT or PROTECT throws instead of falling
				// back to a default action.
				throw new IllegalArgumentException("Unknown PipelineAction type: " + rule.getAction().getActionType());
		}
	}
}
