package valvadex.agent.conf;

/** Log sink settings, filled by Configure from keys of the same names. */
public class ConfLogSink {
	public static boolean logsink_stdout_enabled = false;
	public static boolean logsink_stderr_enabled = false;
}
