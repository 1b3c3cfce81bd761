package valvadex.agent.trace;

import valvadex.agent.data.DataProfileAgent;
import valvadex.lang.step.Step;

/** Sends each full part of trace_step_max_count steps at once and starts the next part empty. */
public class ProfileSplitTxCollector extends ProfileCollector {
	private final TraceContext ctx;

	public ProfileSplitTxCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	protected boolean makeRoom() {
		DataProfileAgent.sendSplitPart(ctx, steps.toArray(new Step[steps.size()]));
		steps.clear();
		return true;
	}
}
