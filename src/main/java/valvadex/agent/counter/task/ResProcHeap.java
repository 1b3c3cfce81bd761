/*
 * Fills heap total, used and max bytes from the JVM runtime; used is total minus free.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class ResProcHeap implements ICounterTask {
	public void process(CounterPack1 p) {
		Runtime r = Runtime.getRuntime();
		p.heap_tot = r.totalMemory();
		p.heap_use = p.heap_tot - r.freeMemory();
		p.heap_max = r.maxMemory();
	}
}
