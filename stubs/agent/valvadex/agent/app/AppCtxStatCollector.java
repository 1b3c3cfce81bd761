// Stand-in for the per-application-context statistics collector; it does nothing the caller relies on.
package valvadex.agent.app;

import valvadex.lang.service.TxRecord;

public class AppCtxStatCollector {
	private static final AppCtxStatCollector instance = new AppCtxStatCollector();

	public static AppCtxStatCollector getInstance() {
		return instance;
	}

	public void endTx(String appctx, TxRecord tx) {
	}
}
