package valvadex.agent.conf;

/** Debug settings, filled by Configure from keys of the same names. */
public class ConfDebug {
	public static boolean debug_counterpack_enabled = false;
	public static int debug_counterpack_factor = 10;
	public static long debug_counterpack_recvtime = 60000;
	public static boolean debug_cpu_enabled = false;
	/** each change of this value starts a new CPU profile session */
	public static int debug_cpu_trigger = 0;
	public static boolean debug_cpu_boot_start = false;
	public static int debug_cpu_interval = 1000;
	public static int debug_cpu_dump_count = 10;
	public static int debug_cpu_dump_thread_count = 20;
}
