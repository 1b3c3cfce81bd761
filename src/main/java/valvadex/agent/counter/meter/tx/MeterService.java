package valvadex.agent.counter.meter.tx;

import java.util.HashSet;

import valvadex.lang.service.TxRecord;

/**
 * Sums the ended transactions into one-second buckets by their end time and keeps the last SLOTS
 * seconds. A reader asks for the window [from, to) in milliseconds; only whole seconds count, so
 * a transaction ending at to is left for the next window.
 */
public class MeterService {
	private static MeterService instance;

	public static synchronized MeterService getInstance() {
		if (instance == null) {
			instance = new MeterService();
		}
		return instance;
	}

	public static final int SLOTS = 600;

	public static class Sum {
		public int count, error, sql_count, httpc_count;
		public long elapsed, sql_time, httpc_time;
		public HashSet<Long> users = new HashSet<Long>();
		long sec;
	}

	private final Sum[] slots = new Sum[SLOTS];

	protected MeterService() {
	}

	public void addVirtualTx(TxRecord tx) {
		record(tx);
	}

	protected synchronized void record(TxRecord tx) {
		long sec = tx.endTime / 1000;
		int i = (int) (sec % SLOTS);
		Sum b = slots[i];
		if (b == null || b.sec != sec) {
			b = slots[i] = new Sum();
			b.sec = sec;
		}
		b.count++;
		if (tx.error != 0)
			b.error++;
		b.elapsed += tx.elapsed;
		b.sql_count += tx.sqlCount;
		b.sql_time += tx.sqlTime;
		b.httpc_count += tx.httpcCount;
		b.httpc_time += tx.httpcTime;
		if (tx.wclientId != 0)
			b.users.add(tx.wclientId);
	}

	public synchronized Sum sum(long from, long to, Sum out) {
		long end = to / 1000;
		for (long sec = Math.max(from / 1000, end - SLOTS + 1); sec < end; sec++) {
			Sum b = slots[(int) (sec % SLOTS)];
			if (b == null || b.sec != sec)
				continue;
			out.count += b.count;
			out.error += b.error;
			out.elapsed += b.elapsed;
			out.sql_count += b.sql_count;
			out.sql_time += b.sql_time;
			out.httpc_count += b.httpc_count;
			out.httpc_time += b.httpc_time;
			out.users.addAll(b.users);
		}
		return out;
	}

	/**
	 * Both meters over [from, to).
	 */
	public static Sum read(long from, long to) {
		return MeterServiceBackground.getInstance().sum(from, to, getInstance().sum(from, to, new Sum()));
	}

	/**
	 * Where a reader's next window starts: its last end, or one interval back on its first read or
	 * when the last end is out of reach.
	 */
	public static long windowStart(long last, long to, int interval) {
		return last > 0 && last < to && to - last < SLOTS * 1000L ? last : to - interval;
	}
}
