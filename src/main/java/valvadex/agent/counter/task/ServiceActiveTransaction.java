/*
 * Walks the live trace contexts, skipping those closed or with the active counter turned off, and
 * counts the rest by elapsed time and by active status into fresh arrays set on the pack.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;

/**
 * Live transactions: their count, {normal, yellow, red} by each one's own thresholds, and how many
 * are in each active status.
 */
public class ServiceActiveTransaction implements ICounterTask {
	public void process(CounterPack1 p) {
		short[] slice = new short[3];
		short[] stat = new short[CounterPack1.active_stat_keys.length];
		int n = 0;
		Enumeration<TraceContext> en = TraceContextManager.getContextList().values();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx.closed || ctx.addActiveTxCounterEnabled == false)
				continue;
			n++;
			long el = ctx.currentElapsed;
			// Red is checked first: with red 8000 and yellow 3000, elapsed 5000 gives index 1 and
			// elapsed 9000 gives 2.
			slice[el >= ctx.trace_active_transaction_red_time ? 2 : el >= ctx.trace_active_transaction_yellow_time ? 1 : 0]++;
			int st = ctx.getActiveStatus();
			// A status outside the key range still counts in n but in no stat slot.
			if (st >= 0 && st < stat.length)
				stat[st]++;
		}
		p.active_tx_count = n;
		p.active_tx_slice = slice;
		p.active_stat = stat;
	}
}
