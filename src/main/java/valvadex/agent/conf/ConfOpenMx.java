package valvadex.agent.conf;

/** OpenMetrics settings, filled by Configure from keys of the same names. */
public class ConfOpenMx {
	public static boolean openmx_enabled = false;
}
