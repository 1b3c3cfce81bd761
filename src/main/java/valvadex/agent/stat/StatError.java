package valvadex.agent.stat;

import valvadex.util.BitUtil;
import valvadex.util.HashUtil;

/** Gives each error an id from its class name and message, the value a TxRecord carries. */
public class StatError {
	private static final StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	public long addError(ErrorArg arg) {
		arg.txErrorCode = BitUtil.composite(HashUtil.hash(arg.className), HashUtil.hash(arg.message));
		return arg.txErrorCode;
	}

	/** A leak is identified like any error; the stack of the open call is not part of the id. */
	public long addJdbcLeak(ErrorArg arg, StackTraceElement[] stack) {
		return addError(arg);
	}
}
