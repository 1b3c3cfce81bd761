package valvadex.agent.counter.task;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.dump.ActiveTxDump;
import valvadex.lang.pack.CounterPack1;

/**
 * Writes an active-tx dump when the pack's active count reaches active_tx_dump_threshold, at most
 * once per active_tx_dump_interval ms.
 */
public class ActiveTxDumpTask implements ICounterTask {

	private long last;

	public void process(CounterPack1 pack) {
		int threshold = ConfActiveTxDump.active_tx_dump_threshold;
		if (!ConfActiveTxDump.active_tx_dump_enabled || pack.active_tx_count < threshold) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - last < ConfActiveTxDump.active_tx_dump_interval) {
			return;
		}
		last = now;
		ActiveTxDump.write("auto", "active_tx_count " + pack.active_tx_count + " >= " + threshold, pack);
	}
}
