package valvadex.agent.trace;

/** Keeps the newest trace_step_max_count steps: the oldest goes for each new one. */
public class ProfileCircularCollector extends ProfileCollector {
	protected boolean makeRoom() {
		steps.remove(0);
		return true;
	}
}
