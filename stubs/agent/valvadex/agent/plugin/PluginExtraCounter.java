// Stand-in for the extra-counter plugin hook; it adds nothing to the pack and the caller relies on nothing from it.
package valvadex.agent.plugin;

import valvadex.lang.pack.CounterPack1;

public class PluginExtraCounter {
	public static void process(CounterPack1 pack) {
	}
}
