package valvadex.agent.conf;

/** Active-transaction dump settings, filled by Configure from keys of the same names. */
public class ConfActiveTxDump {
	public static boolean active_tx_dump_enabled = false;
	/** active transaction count that triggers a dump */
	public static int active_tx_dump_threshold = 10;
	/** least time in ms between two automatic dumps */
	public static int active_tx_dump_interval = 60000;
	public static int active_tx_dump_keep_days = 7;
	public static int active_tx_dump_keep_files = 100;
	public static long active_tx_dump_keep_mb = 100;
	/** "" means dump-active-tx under valvadex.home */
	public static String active_tx_dump_dir = "";
	public static int active_tx_dump_max_count = 100;
	public static int active_tx_dump_step_tx_max = 10;
	public static int active_tx_dump_step_max = 100;
	public static int active_tx_dump_step_text_max_length = 1000;
	public static int active_tx_dump_sql_max_length = 1000;
	public static int active_tx_dump_stack_depth = 50;
	public static int active_tx_dump_text_cache_mb = 4;
	public static boolean debug_active_tx_dump_enabled = false;
}
