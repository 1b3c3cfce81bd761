package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.conf.ConfTrace;

/** Lets trace_sampling_rate out of every 100 transaction starts be traced. */
public class TraceSamplingManager {
	private static final AtomicInteger seq = new AtomicInteger();

	public static boolean traceOk() {
		return (seq.getAndIncrement() & 0x7fffffff) % 100 < ConfTrace.trace_sampling_rate;
	}
}
