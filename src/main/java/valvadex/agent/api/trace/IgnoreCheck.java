/*
 * Decides whether a transaction, identified by its name and a hash of it, is left out of tracing.
 * It tests an ignore-all flag first, then an exact hash set, then configured URL prefixes, then
 * match patterns, and stops at the first hit. Prefix and pattern results are cached per hash as 1
 * (ignore) or -1 (collect). A registered config observer clears those caches when the settings
 * change.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.StrMatch;

public class IgnoreCheck {
	private static final String TAG = "IgnoreTx";
	protected static Configure conf = Configure.getInstance();

	public static IntIntLinkedMap urlIgnorePrefixSet = new IntIntLinkedMap();
	/**
	 * The pattern cache is capped at 1000 entries through setMax; the prefix cache has no cap set
	 * here.
	 */
	public static IntIntLinkedMap urlIgnoreMatchSet = new IntIntLinkedMap().setMax(1000);

	public static String _old_value = null;
	public static String[] trace_ignore_url_prefix_array = toStringArray();

	static {
		_old_value = conf.trace_ignore_url_prefix;
		// Runs on config reload. The prefix cache is cleared and the prefix array rebuilt only
		// when the raw prefix string differs from the last seen value. The match cache is cleared
		// on every reload because the patterns are not compared.
		ConfObserver.add(IgnoreCheck.class.getName(), new Runnable() {
			public void run() {
				String tmp = conf.trace_ignore_url_prefix;
				if (CompareUtil.equals(_old_value, tmp) == false) {
					urlIgnorePrefixSet.clear();
					trace_ignore_url_prefix_array = toStringArray();
				}
				urlIgnoreMatchSet.clear();
				_old_value = tmp;
			}
		});
	}

	/**
	 * The name is needed for prefix and pattern tests, so a null name is never ignored, even when
	 * the ignore-all flag is set.
	 */
	public static boolean isIgnore(int hash, String name) {
		if (name == null) {
			return false;
		}
		if (conf._is_trace_ignore_url_all) {
			if (ConfTrace.debug_ignore_tx_enabled) {
				debug(name, "trace_ignore_url_set(all)");
			}
			return true;
		}
		String matched = null;
		if (conf.trace_ignore_url_set.contains(hash)) {
			matched = "trace_ignore_url_set";
		} else if (conf._has_trace_ignore_url_prefix && isIgnoreUrl(hash, name)) {
			matched = "trace_ignore_url_prefix";
		} else if (conf._has_trace_ignore_url_match && isIgnoreMatch(hash, name)) {
			matched = "trace_ignore_url_set(match)";
		}
		if (ConfTrace.debug_ignore_tx_enabled) {
			debug(name, matched);
		}
		return matched != null;
	}

	private static boolean isIgnoreMatch(int hash, String name) {
		// A stored 0 counts as no cached answer, so only 1 and -1 short-circuit the pattern loop.
		int cached = urlIgnoreMatchSet.get(hash);
		if (cached != 0) {
			return cached > 0;
		}
		StrMatch[] patterns = conf.trace_ignore_url_match;
		for (int i = 0; i < patterns.length; i++) {
			if (TxTrace.checkTxNameMatch(patterns[i], name)) {
				urlIgnoreMatchSet.put(hash, 1);
				return true;
			}
		}
		urlIgnoreMatchSet.put(hash, -1);
		return false;
	}

	private static void debug(String name, String matched) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(matched == null ? "collect" : "ignore");
		sb.append(": tx=").append(name);
		if (matched != null) {
			sb.append(" by=").append(matched);
		}
		Logger.println(TAG, sb.toString());
	}

	private static boolean isIgnoreUrl(int hash, String url) {
		int cached = urlIgnorePrefixSet.get(hash);
		if (cached != 0) {
			return cached > 0;
		}
		// Reads the array into a local once, so a reload that swaps the field mid-loop does not
		// mix two prefix lists.
		String[] tmp = trace_ignore_url_prefix_array;
		for (int i = 0; i < tmp.length; i++) {
			if (url.startsWith(tmp[i])) {
				urlIgnorePrefixSet.put(hash, 1);
				return true;
			}
		}
		urlIgnorePrefixSet.put(hash, -1);
		return false;
	}

	public static String[] toStringArray() {
		// Splits the raw config value on commas; for example "/health,/static" gives two prefixes.
		return conf.toStringSet(conf.getValue("trace_ignore_url_prefix"), ",").getArray();
	}
}
