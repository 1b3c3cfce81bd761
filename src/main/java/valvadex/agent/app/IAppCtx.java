package valvadex.agent.app;

import valvadex.agent.trace.TraceContext;

/** Finds the application context (a path prefix) a transaction belongs to. */
public interface IAppCtx {
	String parse(int hash, String url, TraceContext ctx);

	void update();

	String name();

	String[] contextNames();
}
