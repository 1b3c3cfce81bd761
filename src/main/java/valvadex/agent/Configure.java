package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.IntSet;
import valvadex.util.LongIntMap;
import valvadex.util.StrMatch;
import valvadex.util.StringSet;

/**
 * Reads valvadex.conf (java.util.Properties) from the folder of the system property valvadex.home,
 * or the file named by valvadex.config. A key sets the boolean, int, long or String field of the
 * same name: the instance fields here and the public static fields of the Conf* classes. A field
 * whose key is absent gets its initial value back. Fields starting with '_' and the set and map
 * fields are derived from their source keys on each load. The file is checked every 3 s and, when
 * its modification time changes, read again and ConfObserver runs. The first load runs inside
 * getInstance, so static initialisers that read settings already see the file.
 */
public class Configure extends Thread {
	private static Configure instance;
	private static final Class[] CONF = { ConfActiveTxDump.class, ConfDebug.class, ConfLogSink.class,
			ConfOpenMx.class, ConfSysMon.class, ConfTrace.class };

	/** same as SecurityMaster.OID */
	public static int OID;

	public String net_ip = "127.0.0.1";
	public int net_port = 6600;
	/** "" means the host name */
	public String object_name = "";
	public long pcode = 0;
	public int OKIND = 0;
	public String param_security_key = "";

	public int realtime_interval = 5000;
	public boolean counter_enabled = true;
	public boolean custom_task_enabled = true;
	public boolean timecheck_print_enabled = false;

	public boolean transaction_enabled = true;
	public int trace_attach_link_max = 1000;
	public int service_name_mode = 0;
	public boolean app_context_enabled = false;
	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;
	public boolean active_http_query_enabled = false;
	public int http_query_max_length = 200;
	public boolean actx_origin_url_enabled = false;
	public boolean debug_actx_mtid_enabled = false;
	public boolean trace_sql_normalize_enabled = true;

	/** comma separated name prefixes of transactions to ignore */
	public String trace_ignore_url_prefix = null;
	/** from key trace_ignore_url_set: hashes of the names to ignore; "*" ignores all */
	public IntSet trace_ignore_url_set = new IntSet();
	/** from key trace_ignore_url_match: comma separated patterns */
	public StrMatch[] trace_ignore_url_match = new StrMatch[0];
	public boolean _is_trace_ignore_url_all = false;
	public boolean _has_trace_ignore_url_prefix = false;
	public boolean _has_trace_ignore_url_match = false;

	/** class name hashCodes, from comma separated class names */
	public IntSet biz_exceptions = new IntSet();
	public boolean _enable_biz_exceptions = false;
	/** from "a.B:404:500,c.D:500": class name hashCode to statuses */
	public IntKeyMap<IntSet> biz_exceptions_status = new IntKeyMap<IntSet>();
	public boolean _enable_biz_exceptions_status = false;
	public IntSet ignore_exceptions = new IntSet();
	public boolean _enable_ignore_exceptions = false;
	/** from "a.B:/batch/*,c.D:/job*": class name hashCode to transaction name patterns */
	public IntKeyMap<List<StrMatch>> ignore_exception_tx_pattern = new IntKeyMap<List<StrMatch>>();
	public boolean _enable_ignore_exception_tx = false;
	/** (exception, transaction) answers of TxTraceBackground.isIgnoreExceptionTx */
	public LongIntMap ignoreExTxMap = new LongIntMap();

	public int vertx_context_path_depth = 1;
	public StringSet vertx_context_path_set = new StringSet();

	private volatile Properties props = new Properties();
	private final Map<Field, Object> defaults = new HashMap<Field, Object>();
	private long lastModified = -1;
	private boolean initialized = false;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.check();
			instance.setName("ValvaDex-Configure");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(3000);
				check();
			} catch (Throwable t) {
				Logger.println("Configure", 10, t);
			}
		}
	}

	static File getConfFile() {
		String name = System.getProperty("valvadex.config");
		return name != null ? new File(name) : new File(System.getProperty("valvadex.home", "."), "valvadex.conf");
	}

	/** Loads the file when its modification time differs from the last load, then runs ConfObserver. */
	boolean check() {
		if (load() == false)
			return false;
		ConfObserver.run();
		return true;
	}

	private synchronized boolean load() {
		File file = getConfFile();
		long modified = file.lastModified();
		if (modified == lastModified)
			return false;
		lastModified = modified;
		Properties p = new Properties();
		if (modified != 0) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (Exception e) {
				Logger.println("Configure", "cannot read " + file + ": " + e);
			}
		}
		props = p;
		apply(this, Configure.class.getFields(), false);
		for (int i = 0; i < CONF.length; i++)
			apply(null, CONF[i].getFields(), true);
		derive();
		Logger.println("Configure", "loaded " + file.getAbsolutePath() + (modified == 0 ? " (absent)" : ""));
		initialized = true;
		notifyAll();
		return true;
	}

	private void apply(Object target, Field[] fields, boolean statics) {
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) != statics || Modifier.isFinal(mod) || f.getName().startsWith("_"))
				continue;
			Class t = f.getType();
			if (t != boolean.class && t != int.class && t != long.class && t != String.class)
				continue;
			try {
				if (!defaults.containsKey(f))
					defaults.put(f, f.get(target));
				String v = getValue(f.getName());
				Object val = defaults.get(f);
				try {
					if (v != null)
						val = parse(t, v);
				} catch (NumberFormatException e) {
					Logger.println("Configure", "bad value " + f.getName() + "=" + v);
				}
				f.set(target, val);
			} catch (IllegalAccessException e) {
			}
		}
	}

	private static Object parse(Class t, String v) {
		if (t == boolean.class)
			return Boolean.valueOf("true".equalsIgnoreCase(v));
		if (t == int.class)
			return Integer.valueOf(v);
		if (t == long.class)
			return Long.valueOf(v);
		return v;
	}

	private void derive() {
		_has_trace_ignore_url_prefix = items("trace_ignore_url_prefix").length > 0;
		String[] names = items("trace_ignore_url_set");
		IntSet urls = new IntSet();
		boolean all = false;
		for (int i = 0; i < names.length; i++) {
			all |= "*".equals(names[i]);
			urls.put(HashUtil.hash(names[i]));
		}
		trace_ignore_url_set = urls;
		_is_trace_ignore_url_all = all;
		names = items("trace_ignore_url_match");
		StrMatch[] matches = new StrMatch[names.length];
		for (int i = 0; i < names.length; i++)
			matches[i] = new StrMatch(names[i]);
		trace_ignore_url_match = matches;
		_has_trace_ignore_url_match = matches.length > 0;

		names = items("biz_exceptions");
		biz_exceptions = hashCodes(names);
		_enable_biz_exceptions = names.length > 0;
		names = items("ignore_exceptions");
		ignore_exceptions = hashCodes(names);
		_enable_ignore_exceptions = names.length > 0;

		names = items("biz_exceptions_status");
		IntKeyMap<IntSet> status = new IntKeyMap<IntSet>();
		for (int i = 0; i < names.length; i++) {
			String[] parts = names[i].split(":");
			int h = parts[0].trim().hashCode();
			IntSet s = status.get(h);
			if (s == null) {
				s = new IntSet();
				status.put(h, s);
			}
			for (int k = 1; k < parts.length; k++) {
				try {
					s.put(Integer.parseInt(parts[k].trim()));
				} catch (NumberFormatException e) {
					Logger.println("Configure", "bad status in biz_exceptions_status: " + names[i]);
				}
			}
		}
		biz_exceptions_status = status;
		_enable_biz_exceptions_status = names.length > 0;

		names = items("ignore_exception_tx_pattern");
		IntKeyMap<List<StrMatch>> patterns = new IntKeyMap<List<StrMatch>>();
		boolean any = false;
		for (int i = 0; i < names.length; i++) {
			int x = names[i].indexOf(':');
			if (x <= 0)
				continue;
			int h = names[i].substring(0, x).trim().hashCode();
			List<StrMatch> list = patterns.get(h);
			if (list == null) {
				list = new ArrayList<StrMatch>();
				patterns.put(h, list);
			}
			list.add(new StrMatch(names[i].substring(x + 1).trim()));
			any = true;
		}
		ignore_exception_tx_pattern = patterns;
		_enable_ignore_exception_tx = any;
		ignoreExTxMap = new LongIntMap();

		vertx_context_path_set = toStringSet(getValue("vertx_context_path_set"), ",");
		String mode = getValue("trace_collecting_mode");
		try {
			ConfTrace._trace_collecting_mode = mode == null ? 1 : Integer.parseInt(mode);
		} catch (NumberFormatException e) {
			ConfTrace._trace_collecting_mode = 1;
			Logger.println("Configure", "bad value trace_collecting_mode=" + mode);
		}
	}

	private String[] items(String key) {
		return toStringSet(getValue(key), ",").getArray();
	}

	private static IntSet hashCodes(String[] names) {
		IntSet set = new IntSet();
		for (int i = 0; i < names.length; i++)
			set.put(names[i].hashCode());
		return set;
	}

	public synchronized void waitForInit() {
		while (!initialized) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** the trimmed text of a key, null when absent */
	public String getValue(String key) {
		String v = props.getProperty(key);
		return v == null ? null : v.trim();
	}

	/** the trimmed, non-empty items of value between delimiters; empty for null */
	public StringSet toStringSet(String value, String delimiter) {
		StringSet set = new StringSet();
		if (value == null)
			return set;
		StringTokenizer st = new StringTokenizer(value, delimiter);
		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();
			if (s.length() > 0)
				set.put(s);
		}
		return set;
	}
}
