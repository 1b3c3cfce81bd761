/*
 * Sorts every live thread by its state at one moment into a fresh array, which replaces the pack's
 * thread_state on each call.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * Live threads by state, indexed by Thread.State ordinal.
 */
public class ResThreadState implements ICounterTask {
	public void process(CounterPack1 p) {
		ThreadMXBean t = ManagementFactory.getThreadMXBean();
		int[] st = new int[Thread.State.values().length];
		// A max depth of 0 asks for no stack frames, so the snapshot stays cheap.
		for (ThreadInfo f : t.getThreadInfo(t.getAllThreadIds(), 0)) {
			// An entry is null when its thread ended between the id list and this call.
			if (f != null)
				st[f.getThreadState().ordinal()]++;
		}
		p.thread_state = st;
	}
}
