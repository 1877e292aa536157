/*
 * Collects validation stages for one URI and name, then freezes them into a pipeline at commit.
 * Before commit the stages sit in a pending list and the pipeline is null. Commit builds the
 * pipeline once and drops the list, so every stage must be added before it.
 */
package valvirel.core.armr.http;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.armr.pipeline.Pipeline;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.VMLog;

@Inaccessible
final class InputValidationTarget {

	static final InputValidationTarget[] EMPTY_ARRAY = new InputValidationTarget[0];

	private final InputValidationKey key;
	/**
	 * Keeps the name as given, while the key holds its lowercased form.
	 */
	private final String name;
	private Pipeline<String> pipeline;
	private ArrayList<PipelineStage<String>> pendingStages;

	InputValidationTarget(String uri, String name) {
		if (uri == null || name == null) {
			throw new NullPointerException("Both `URI` and `name` are mandatory arguments");
		}
		this.name = name;
		this.key = InputValidationKey.keyFor(uri, name);
		this.pendingStages = new ArrayList<>();
	}

	void addValidationStages(PipelineStage[] stages) {
		for (PipelineStage stage : stages) {
			pendingStages.add(stage);
		}
	}

	/**
	 * Returns the committed pipeline's stages, or an array of the pending ones before commit.
	 */
	PipelineStage[] getValidationStages() {
		if (pipeline != null) {
			return pipeline.getStages();
		}
		return pendingStages.toArray(new PipelineStage[pendingStages.size()]);
	}

	public Pipeline<String> getValidationPipeline() {
		return pipeline;
	}

	public InputValidationKey getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/**
	 * A second commit throws IllegalStateException, after a debug-build assertion that names the
	 * key.
	 */
	public void commit() {
		if (pipeline != null) {
			if (BuildInfo.isDebugBuild()) {
				VMLog.__assert(false, "Validation pipeline is already committed for target with key=" + key);
			}
			throw new IllegalStateException();
		}
		pipeline = new Pipeline<>(pendingStages.toArray(new PipelineStage[pendingStages.size()]));
		pendingStages = null;
	}

}
