/*
 * Builds one space-separated key=value line; red and green wrap the value in AnsiPrint colors, and
 * every adder returns this so calls can be chained.
 */
package valvadex.lang.slog;

import valvadex.util.AnsiPrint;

/** One log line of key=value pairs; red and green color the value. */
public class SLog {
	private final StringBuilder sb = new StringBuilder();

	public SLog a(String key, long value) {
		return add(key, String.valueOf(value));
	}

	public SLog red(String key, String value) {
		return add(key, AnsiPrint.red(value));
	}

	public SLog red(String key, long value) {
		return red(key, String.valueOf(value));
	}

	public SLog green(String key, long value) {
		return add(key, AnsiPrint.green(String.valueOf(value)));
	}

	private SLog add(String key, String value) {
		// No separator goes before the first pair.
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(key).append('=').append(value);
		return this;
	}

	/**
	 * Adding after str goes on extending the same line.
	 */
	public String str() {
		return sb.toString();
	}
}
