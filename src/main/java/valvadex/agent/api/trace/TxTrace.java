package valvadex.agent.api.trace;

import valvadex.util.StrMatch;

/**
 * The tracing API's shared rules. It extends TxTraceBackground, so REJECT and the error rules
 * are the same objects on every path.
 */
public class TxTrace extends TxTraceBackground {
	static boolean checkTxNameMatch(StrMatch m, String txName) {
		return m != null && m.include(txName);
	}

	public static boolean isIgnoreExceptionTx(Throwable ex, int serviceHash, String serviceName) {
		return TxTraceBackground.isIgnoreExceptionTx(ex, serviceHash, serviceName);
	}
}
