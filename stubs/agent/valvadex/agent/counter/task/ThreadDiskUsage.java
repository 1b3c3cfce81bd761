// Stand-in for the per-thread disk usage sampler; it starts nothing and the caller relies on nothing from it.
package valvadex.agent.counter.task;

public class ThreadDiskUsage {
	public static void startThread() {
	}
}
