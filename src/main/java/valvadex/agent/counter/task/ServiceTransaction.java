package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;

/**
 * Ended transactions of both meters since the last pack. The arrivals are those that ended plus
 * the growth of the live count.
 */
public class ServiceTransaction implements ICounterTask {
	private long last;
	private int lastActive;

	public void process(CounterPack1 p) {
		long from = MeterService.windowStart(last, p.time, Configure.getInstance().realtime_interval);
		last = p.time;
		MeterService.Sum s = MeterService.read(from, p.time);
		float sec = (p.time - from) / 1000f;
		int active = TraceContextManager.size();
		p.tx_count = s.count;
		p.tx_error = s.error;
		p.tps = s.count / sec;
		p.resp_time = s.count == 0 ? 0 : (int) (s.elapsed / s.count);
		p.arrival_rate = Math.max(0, s.count + active - lastActive) / sec;
		lastActive = active;
	}
}
