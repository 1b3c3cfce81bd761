package valvadex.agent.trace;

/** Keeps the first LARGE times trace_step_max_count steps and drops the rest. */
public class ProfileLargeCollector extends ProfileCollector {
	public static final int LARGE = 4;

	protected int limit() {
		return super.limit() * LARGE;
	}

	protected boolean makeRoom() {
		return false;
	}
}
