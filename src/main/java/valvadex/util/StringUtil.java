/*
 * Null-tolerant string helpers for emptiness checks, length limits, trimming, splitting on
 * delimiter characters and joining. Most of them give null or "" for a null input where the JDK
 * methods would throw.
 */
package valvadex.util;

import java.util.Iterator;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/** At most max chars; null stays null. */
	public static String limiting(String s, int max) {
		// For example, limiting("abcdef", 4) gives "abcd". For a non-empty s, max must not be
		// negative.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String truncate(String s, int max) {
		return limiting(s, max);
	}

	/** Trimmed, "" for null. */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/** The non-empty tokens between delimiter chars, or null for null. */
	public static String[] tokenizer(String s, String delim) {
		if (s == null)
			return null;
		// StringTokenizer treats each char of delim as a separator and skips runs of them, so
		// tokenizer("a,,b", ",") gives {"a","b"}.
		StringTokenizer st = new StringTokenizer(s, delim);
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++)
			out[i] = st.nextToken();
		return out;
	}

	public static String join(String sep, Iterator<String> it) {
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			// The separator goes in only once the buffer already holds text, so "a" and "b" give
			// "a,b".
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(it.next());
		}
		return sb.toString();
	}
}
