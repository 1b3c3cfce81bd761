// Stand-in for the zipped log sender thread; it sends nothing and the caller relies on nothing from it.
package valvadex.logsink.zip;

import valvadex.lang.pack.CounterPack1;

public class ZipSendProxyThread {
	private static final ZipSendProxyThread instance = new ZipSendProxyThread();

	public static ZipSendProxyThread getInstance() {
		return instance;
	}

	public void logSelf(CounterPack1 pack) {
	}
}
