/*
 * Reports GC count and time as deltas between calls; the first delta counts from construction.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

/**
 * Collections and their time since the last pack.
 */
public class ResProcGC implements ICounterTask {
	private long[] last = SysJMX.getCurrentProcGcInfo();

	public void process(CounterPack1 p) {
		long[] now = SysJMX.getCurrentProcGcInfo();
		p.gc_count = now[0] - last[0];
		p.gc_time = now[1] - last[1];
		// Keeps this reading as the base for the next delta.
		last = now;
	}
}
