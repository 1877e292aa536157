/*
 * Pairs a validity check with an action. run applies the action only when isValid matches the
 * action's applyWhenValid, and otherwise passes the value through.
 */
package valvirel.core.armr.pipeline;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public abstract class PipelineStage<T> implements Comparable<PipelineStage<T>>
{
	private final PipelineAction<T> action;
	private final String target;

	public PipelineStage(final String target, final PipelineAction<T> action)
	{
		// Both arguments are required, so a null fails at construction rather than later in run or
		// compareTo.
		if (action == null)
			throw new NullPointerException("A valid PipelineAction instance is required");

		if (target == null)
			throw new NullPointerException("Target is required");

		this.action = action;
		this.target = target;
	}

	protected T run(final T value)
	{
		if (this.shouldApplyAction(value))
			return this.action.apply(value, this);

		return value;
	}

	protected abstract boolean isValid(final T value);

	public abstract T correct(final T value);

	public abstract String getValidationDescription();

	public final boolean shouldApplyAction(final T value)
	{
		return this.action.applyWhenValid() == isValid(value);
	}

	public final PipelineAction<T> getPipelineAction()
	{
		return this.action;
	}

	public final String getTarget()
	{
		return this.target;
	}

	public int compareTo(final PipelineStage<T> o)
	{
		final int v = this.action.getRanking() - o.action.getRanking();

		// Stages sort by ranking ascending, and ties sort by target in reverse: with equal
		// rankings, target "b" comes before "a".
		return v == 0 ? o.target.compareTo(this.target) : v;
	}
}
