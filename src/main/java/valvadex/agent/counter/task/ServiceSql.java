package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.lang.pack.CounterPack1;

/**
 * SQL calls of the transactions ended since the last pack and their mean time.
 */
public class ServiceSql implements ICounterTask {
	private long last;

	public void process(CounterPack1 p) {
		long from = MeterService.windowStart(last, p.time, Configure.getInstance().realtime_interval);
		last = p.time;
		MeterService.Sum s = MeterService.read(from, p.time);
		p.sql_count = s.sql_count;
		p.sql_time = s.sql_count == 0 ? 0 : (int) (s.sql_time / s.sql_count);
	}
}
