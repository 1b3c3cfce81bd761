package valvadex.agent.trace;

import valvadex.lang.step.Step;

/** Records nothing: the collector of the fake context a sampled-out start gets. */
public class ProfileNullCollector implements IProfileCollector {
	public static final ProfileNullCollector instance = new ProfileNullCollector();
	private static final Step[] NONE = new Step[0];

	public void add(Step step) {
	}

	public boolean isReal() {
		return false;
	}

	public Step[] getLastSteps(int n) {
		return NONE;
	}

	public Step[] getSteps() {
		return NONE;
	}
}
