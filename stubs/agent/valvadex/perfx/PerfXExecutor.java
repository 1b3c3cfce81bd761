// Stand-in for the PerfX executor; it starts nothing and the caller relies on nothing from it.
package valvadex.perfx;

public class PerfXExecutor {
	public static void start() {
	}
}
