package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes "yyyyMMdd HH:mm:ss [ID] message" lines to the console and to
 * valvadex.home/logs/valvadex-yyyyMMdd.log. In the overloads with an int level, the level is the
 * least number of seconds between two lines of the same id.
 */
public class Logger {
	private static final Map<String, Long> lastOk = new HashMap<String, Long>();
	private static PrintWriter out;
	private static String outDay;

	public static void println(String msg) {
		write(null, msg, null);
	}

	public static void println(String id, String msg) {
		write(id, msg, null);
	}

	public static void println(String id, Throwable t) {
		write(id, String.valueOf(t), t);
	}

	public static void println(String id, String msg, Throwable t) {
		write(id, msg, t);
	}

	public static void println(String id, int level, String msg) {
		if (checkOk(id, level))
			write(id, msg, null);
	}

	public static void println(String id, int level, Throwable t) {
		if (checkOk(id, level))
			write(id, String.valueOf(t), t);
	}

	public static void println(String id, int level, String msg, Throwable t) {
		if (checkOk(id, level))
			write(id, msg, t);
	}

	/** true the first time for a key, then false until seconds have passed since the last true */
	public static boolean checkOk(String key, int seconds) {
		long now = System.currentTimeMillis();
		synchronized (lastOk) {
			Long last = lastOk.get(key);
			if (last != null && now - last.longValue() < seconds * 1000L)
				return false;
			lastOk.put(key, now);
			return true;
		}
	}

	private static synchronized void write(String id, String msg, Throwable t) {
		String time = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
		String line = id == null ? time + " " + msg : time + " [" + id + "] " + msg;
		System.out.println(line);
		if (t != null)
			t.printStackTrace(System.out);
		PrintWriter w = file(time.substring(0, 8));
		if (w != null) {
			w.println(line);
			if (t != null)
				t.printStackTrace(w);
			w.flush();
		}
	}

	private static PrintWriter file(String day) {
		if (day.equals(outDay))
			return out;
		if (out != null)
			out.close();
		out = null;
		outDay = day;
		try {
			File dir = new File(System.getProperty("valvadex.home", "."), "logs");
			dir.mkdirs();
			out = new PrintWriter(new FileWriter(new File(dir, "valvadex-" + day + ".log"), true));
		} catch (Throwable e) {
			System.out.println("[Logger] cannot open log file: " + e);
		}
		return out;
	}
}
