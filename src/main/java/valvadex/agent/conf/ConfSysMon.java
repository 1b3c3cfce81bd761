package valvadex.agent.conf;

/** Host metric sources, filled by Configure from keys of the same names. */
public class ConfSysMon {
	public static boolean oshi_enabled = false;
	public static boolean sigar_enabled = false;
}
