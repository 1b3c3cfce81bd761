/*
 * Fills the counter pack with the JVM's live, daemon and peak thread counts, read fresh from the
 * platform ThreadMXBean on each call.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class ResThreadCount implements ICounterTask {
	public void process(CounterPack1 p) {
		ThreadMXBean t = ManagementFactory.getThreadMXBean();
		p.thread_count = t.getThreadCount();
		p.thread_daemon = t.getDaemonThreadCount();
		p.thread_peak = t.getPeakThreadCount();
	}
}
