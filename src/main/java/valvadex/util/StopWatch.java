/*
 * Elapsed time is counted on the system wall clock, so changing the clock shifts the result.
 */
package valvadex.util;

public class StopWatch {
	private final long start = System.currentTimeMillis();

	/** Milliseconds since construction. */
	public long getTime() {
		return System.currentTimeMillis() - start;
	}
}
