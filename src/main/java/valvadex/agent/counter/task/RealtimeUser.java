package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.lang.pack.CounterPack1;

/**
 * Distinct client ids among the transactions ended since the last pack.
 */
public class RealtimeUser implements ICounterTask {
	private long last;

	public void process(CounterPack1 p) {
		long from = MeterService.windowStart(last, p.time, Configure.getInstance().realtime_interval);
		last = p.time;
		p.realtime_user = MeterService.read(from, p.time).users.size();
	}
}
