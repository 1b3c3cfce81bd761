package valvadex.agent.trace;

import valvadex.lang.step.Step;

/** Keeps the first trace_step_max_count steps and drops the rest. */
public class ProfileNormalCollector extends ProfileCollector {
	protected boolean makeRoom() {
		return false;
	}

	/** Steps are added when complete, so none is ever in flight here. */
	public Step[] getActiveSteps() {
		return new Step[0];
	}
}
