/*
 * Reads per-thread and per-process figures from the platform management beans: CPU times converted
 * from nanoseconds to milliseconds, allocated bytes, the process id and host from the runtime
 * name, and collection counts and times summed over all garbage collectors. Allocated bytes and
 * process CPU use the com.sun.management extensions only when the bean implements them, and give 0
 * otherwise.
 */
package valvadex.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

/** CPU times are in milliseconds; 0 where the JVM does not measure them. */
public class SysJMX {
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	public static long getCurrentThreadCPU() {
		// Integer division turns nanoseconds into whole milliseconds, so 2,500,000 ns gives 2. The
		// -1 returned when CPU time is not measured becomes 0.
		return threads.getCurrentThreadCpuTime() / 1000000L;
	}

	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	public static long getThreadCpuTime(long threadId) {
		return threads.getThreadCpuTime(threadId) / 1000000L;
	}

	public static long getThreadAllocBytes(long threadId) {
		if (threads instanceof com.sun.management.ThreadMXBean)
			return Math.max(0, ((com.sun.management.ThreadMXBean) threads).getThreadAllocatedBytes(threadId));
		return 0;
	}

	/** From the runtime name "pid@host". */
	public static int getProcessPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		try {
			// "12345@box" gives 12345. A name with no '@' makes substring(0, -1) throw, and the
			// catch then returns -1.
			return Integer.parseInt(name.substring(0, name.indexOf('@')));
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getHostName() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// With no '@', indexOf returns -1, so the start index is 0 and the whole name is returned.
		return name.substring(name.indexOf('@') + 1);
	}

	public static long getProcessCPU() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean)
			return ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime() / 1000000L;
		return 0;
	}

	/** {collection count, collection time in ms} summed over all collectors. */
	public static long[] getCurrentProcGcInfo() {
		long[] out = new long[2];
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			// A collector reports -1 when a count or time is undefined, so clamping to 0 keeps
			// that collector from lowering the sum.
			out[0] += Math.max(0, gc.getCollectionCount());
			out[1] += Math.max(0, gc.getCollectionTime());
		}
		return out;
	}
}
