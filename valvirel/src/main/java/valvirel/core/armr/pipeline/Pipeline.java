package valvirel.core.armr.pipeline;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

/**
 * A Pipeline provides a series of checks to validate, using for this the multiple PipelineStages
 * passed to its Constructor.
 * The {@link #run(Object)} method passes the value through each {@link PipelineStage} received on the Pipeline Constructor.
 */
@Inaccessible
public final class Pipeline<T>
{
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	private final PipelineStage[] stages;

	/**
	 * Pipeline constructor.
	 *
	 * @param stages the stages to run; must be non-empty and contain no null entries
	 */
	public Pipeline(final PipelineStage[] stages)
	{
		// Copies the caller's array so later changes to it, or the in-place sort below, do not
		// affect each other.
		this.stages = ArraysUtils.copyOf(stages, stages.length);

		validateStages();
		// Validation must come first, because sorting calls compareTo on each element and a null
		// entry would throw there instead.
		Arrays.sort(this.stages); // orders stages by action ranking, then by target
	}

	private void validateStages() throws IllegalArgumentException
	{
		// Both failures throw IllegalArgumentException; on debug builds an assertion is also
		// raised first.
		if (this.stages.length == 0)
		{
			if (DEBUG_BUILD)
				VMLog.__assert(false, "Pipeline stage array is not initialized");

			throw new IllegalArgumentException();
		}

		for (final PipelineStage stage : this.stages)
			if (stage == null)
			{
				if (DEBUG_BUILD)
					VMLog.__assert(false, "Not all pipeline stages are initialized.");

				throw new IllegalArgumentException();
			}
	}

	/**
	 * Run this Pipeline passing the received Object per parameter to all his stages.
	 *
	 * @param object object to validate
	 * @return the same or a new Object of type <T>
	 */
	public T run(T object)
	{
		final T original = object;

		for (final PipelineStage stage : this.stages)
		{
			// A stage returns null to stop the pipeline; later stages are skipped.
			object = (T) stage.run(object);

			// An allowing action maps the stop back to the original input, while a protecting
			// action makes the whole run return null.
			if (object == null)
				return stage.getPipelineAction().isAllowed() ? original : null;
		}

		return object;
	}

	public PipelineStage[] getStages()
	{
		// Returns a copy so callers cannot reorder or replace the sorted stages.
		return ArraysUtils.copyOf(this.stages, this.stages.length);
	}
}
