// Stand-in for the user plugin run at a service end; it does nothing the caller relies on.
package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;

public class PluginAppServiceEnd {
	public static void process(TraceContext ctx, Object rtn) {
	}
}
