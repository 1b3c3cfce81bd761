// Stand-in for the log-file sender thread; it sends nothing and the caller relies on nothing from it.
package valvadex.logsink.fw;

import valvadex.lang.pack.CounterPack1;

public class LogSenderThread {
	private static final LogSenderThread instance = new LogSenderThread();

	public static LogSenderThread getInstance() {
		return instance;
	}

	public void logSelf(CounterPack1 pack) {
	}
}
