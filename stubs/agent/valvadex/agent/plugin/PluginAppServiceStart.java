// Stand-in for the user plugin run at a service start; it does nothing the caller relies on.
package valvadex.agent.plugin;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceStart {
	public static void process(TraceContext ctx, HookArgs hook) {
	}
}
