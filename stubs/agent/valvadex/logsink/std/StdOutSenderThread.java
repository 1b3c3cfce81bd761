// Stand-in for the stdout log sink thread; it sends nothing and the caller relies on nothing from it.
package valvadex.logsink.std;

import valvadex.lang.pack.CounterPack1;

public class StdOutSenderThread {
	private static final StdOutSenderThread instance = new StdOutSenderThread();

	public static StdOutSenderThread getInstance() {
		return instance;
	}

	public void logSelf(CounterPack1 pack) {
	}
}
