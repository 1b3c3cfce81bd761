package valvadex.agent.conf;

/** Trace settings, filled by Configure from keys of the same names. */
public class ConfTrace {
	public static boolean debug_ignore_tx_enabled = false;
	/** from key trace_collecting_mode: 1 normal, 2 circular, 3 large, 4 split */
	public static int _trace_collecting_mode = 1;
	public static boolean trace_spring_async_annotation_activetx_list_enabled = true;
	public static boolean trace_spring_async_annotation_activetx_counter_enabled = true;
	public static boolean trace_spring_async_annotation_counter_enabled = true;
	public static boolean trace_exception_overwrite_enabled = false;
	public static boolean txtext_txname_enabled = true;
	public static boolean trace_origin_url_enabled = false;
	public static boolean trace_thread_id_enabled = false;
	public static boolean trace_thread_name_enabled = false;
	public static boolean trace_sampling_enabled = false;
	/** transactions traced out of every 100 starts when sampling is enabled */
	public static int trace_sampling_rate = 100;
	public static boolean txtext_error_enabled = true;
	public static int txtext_error_length = 200;
	public static int trace_step_max_count = 1024;
}
