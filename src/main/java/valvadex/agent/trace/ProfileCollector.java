package valvadex.agent.trace;

import java.util.ArrayList;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.Step;

/**
 * The steps in the order added, each numbered by its index. The subclasses differ only in what
 * they do when trace_step_max_count (limit()) steps are held.
 */
public abstract class ProfileCollector implements IProfileCollector {
	protected final ArrayList<Step> steps = new ArrayList<Step>();
	protected int index;

	public synchronized void add(Step step) {
		step.index = index++;
		if (steps.size() >= limit() && makeRoom() == false)
			return;
		steps.add(step);
	}

	protected int limit() {
		return ConfTrace.trace_step_max_count;
	}

	/** called with limit() steps held; true when the new step may be added */
	protected abstract boolean makeRoom();

	public boolean isReal() {
		return true;
	}

	public synchronized Step[] getLastSteps(int n) {
		int from = Math.max(0, steps.size() - Math.max(0, n));
		return steps.subList(from, steps.size()).toArray(new Step[0]);
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}
}
