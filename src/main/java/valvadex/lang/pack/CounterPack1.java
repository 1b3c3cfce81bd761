/*
 * Counter figures of one collect interval, sent as one serializable pack; toString lists its
 * fields through Value.fieldsOf.
 */
package valvadex.lang.pack;

import java.io.Serializable;

import valvadex.lang.value.Value;

/** The counters of one collect interval. */
public class CounterPack1 implements Serializable {
	/** packs waiting to be sent */
	public static int TRACE_WAITING_PACK_COUNT;
	/** names of active_stat, in its order */
	public static final String[] active_stat_keys = { "METHOD", "SQL", "HTTPC", "DBC", "SOCKET" };

	public long time;
	public long collect_interval_ms;
	public int duration;
	public int pid;

	public float tps, arrival_rate;
	public int resp_time;
	public int tx_count, tx_error;
	public int active_tx_count;
	public short[] active_tx_slice;
	/**
	 * One count per name in active_stat_keys, matched by index; JsonWriter writes no stats at all
	 * when this array is null or shorter than the key list.
	 */
	public short[] active_stat;
	public int realtime_user;
	public int sql_count, sql_time, sql_error;
	public int httpc_count, httpc_time, httpc_error;
	public long gc_count, gc_time;
	public long heap_use, heap_tot, heap_max;
	/**
	 * JsonWriter writes any of these that is NaN or infinite as null.
	 */
	public float cpu, cpu_usr, cpu_sys, cpu_wait, cpu_proc, mem;
	public int cpu_cores;
	public int proc_fd;
	public int thread_count, thread_daemon, thread_peak;
	public int[] thread_state;
	public String agent_version;
	public long agent_start_time;

	public String toString() {
		return Value.fieldsOf(this);
	}
}
