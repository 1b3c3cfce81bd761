/*
 * Prints the agent's name and version line to standard output.
 */
package valvadex.agent.logo;

import valvadex.Version;

public class Logo {
	public static void printForUtil() {
		System.out.println("  ValvaDex Java Agent  version " + Version.getVersion());
	}
}
