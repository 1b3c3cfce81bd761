package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/** One error of a transaction, as StatError counts it and the TxRecord reports it. */
public class ErrorArg {
	public Throwable exception;
	public String className;
	public String message;
	public int status;
	public long txErrorCode;
	public int level;
	public long txid;
	public int service_hash;

	public void setTraceCtx(TraceContext ctx) {
		txid = ctx.txid;
		service_hash = ctx.service_hash;
		if (className == null && exception != null) {
			className = exception.getClass().getName();
		}
	}
}
