// Stand-in for the stderr log sink thread; it sends nothing and the caller relies on nothing from it.
package valvadex.logsink.std;

import valvadex.lang.pack.CounterPack1;

public class StdErrSenderThread {
	private static final StdErrSenderThread instance = new StdErrSenderThread();

	public static StdErrSenderThread getInstance() {
		return instance;
	}

	public void logSelf(CounterPack1 pack) {
	}
}
