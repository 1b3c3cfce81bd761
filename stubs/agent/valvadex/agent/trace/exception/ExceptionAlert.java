// Stand-in for the exception alert sender; it does nothing the caller relies on.
package valvadex.agent.trace.exception;

import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;

public class ExceptionAlert {
	private static final ExceptionAlert instance = new ExceptionAlert();

	public static ExceptionAlert getInstance() {
		return instance;
	}

	public void service(TraceContext ctx, ErrorArg arg) {
	}
}
