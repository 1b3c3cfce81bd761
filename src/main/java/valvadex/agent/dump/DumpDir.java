/*
 * Locates the per-agent folder that holds active-transaction dumps, and finds, names and checks
 * the dump files inside it. getDir caches the resolved home, base and agent folder in static
 * fields under the class lock, and getHome and getBase refresh through it. Dumps live in
 * root/yyyyMMdd/HH/ under ids built from a UTC timestamp plus an optional numeric suffix. newId
 * picks a free id, reject and resolve check one requested file, and walkHours, names, candidates
 * and accept list hour folders and the finished dumps in them. Canonical paths are compared
 * throughout, so entries that resolve elsewhere or outside the agent home are refused.
 */
package valvadex.agent.dump;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfActiveTxDump;

public class DumpDir {

	public static final String ID_PREFIX = "valvadex-active-tx-";
	public static final String TXT = ".txt";
	public static final String JSON = ".json";
	public static final String TMP = ".tmp";

	/**
	 * Matches a whole id: prefix, eight digits, a dash, six digits and an optional one- or
	 * two-digit suffix, so the fixed substring offsets used below stay in range for any id that
	 * passed checkId.
	 */
	static final Pattern ID = Pattern
			.compile("^" + ID_PREFIX + "\\d{8}-\\d{6}(-\\d{1,2})?$");
	static final Pattern AGENT = Pattern.compile("^-?\\d+-.+$");
	static final Pattern DAY = Pattern.compile("^\\d{8}$");
	static final Pattern HOUR = Pattern.compile("^([01]\\d|2[0-3])$");

	/**
	 * Offset where the timestamp starts: the day digits span ID_AT to ID_AT+8, the hour digits
	 * ID_AT+9 to ID_AT+11, and the full second ID_AT to ID_AT+15.
	 */
	static final int ID_AT = ID_PREFIX.length();
	static final long MB = 1024 * 1024;
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	static final Object LOCK = new Object();
	/**
	 * Orders by timestamp text, which is chronological because it is fixed-width digits, then by
	 * numeric suffix with no suffix counting as 0, so '-2' sorts before '-10' where plain string
	 * order would reverse them.
	 */
	static final Comparator<Dump> ID_ORDER = new Comparator<Dump>() {
		public int compare(Dump a, Dump b) {
			int x = secondOf(a.id).compareTo(secondOf(b.id));
			return x != 0 ? x : suffixOf(a.id) - suffixOf(b.id);
		}
	};

	/**
	 * Inputs of the last resolution; getDir compares the current inputs with these to decide
	 * whether the cached home, base and dir still hold.
	 */
	private static String resolvedValue;
	private static String resolvedHome;
	private static String resolvedAgent;
	private static File home;
	private static File base;
	private static File dir;

	/**
	 * The result is cached and recomputed only when the configured dir, the valvadex.home property
	 * or the agent folder name changes.
	 */
	public static synchronized File getDir() {
		String value = ConfActiveTxDump.active_tx_dump_dir;
		String homeValue = System.getProperty("valvadex.home", ".");
		String agent = agentFolder();
		if (dir != null && eq(value, resolvedValue) && eq(homeValue, resolvedHome)
				&& eq(agent, resolvedAgent)) {
			return dir;
		}
		resolvedValue = value;
		resolvedHome = homeValue;
		resolvedAgent = agent;
		// Falls back to the absolute path when canonicalizing fails, so home is set after every
		// resolution.
		File h = canonical(new File(homeValue));
		home = h != null ? h : new File(homeValue).getAbsoluteFile();
		base = resolveDir(home, value);
		dir = new File(base, agent);
		return dir;
	}

	public static synchronized File getHome() {
		getDir();
		return home;
	}

	public static synchronized File getBase() {
		getDir();
		return base;
	}

	/**
	 * Joins OID, a dash and ONAME with each character outside letters, digits, '.', '_' and '-'
	 * replaced by '_': OID 7 with name 'web 1' gives '7-web_1', and a null or empty name gives
	 * '7-unknown'.
	 */
	static String agentFolder() {
		SecurityMaster s = SecurityMaster.getInstance();
		String oname = s.ONAME == null ? "" : s.ONAME;
		StringBuffer sb = new StringBuffer(oname.length() + 12).append(s.OID)
				.append('-');
		for (int i = 0; i < oname.length(); i++) {
			char c = oname.charAt(i);
			boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
					|| c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-';
			sb.append(ok ? c : '_');
		}
		return oname.length() == 0 ? sb.append("unknown").toString() : sb
				.toString();
	}

	/**
	 * A blank value gives home/dump-active-tx. Otherwise the value, taken relative to home when
	 * not absolute, is used only if its canonical form lies strictly under home; a value like
	 * '../x' resolves outside, is logged and replaced by the default.
	 */
	static File resolveDir(File home, String value) {
		File def = new File(home, "dump-active-tx");
		File c0 = canonical(def);
		if (c0 != null) {
			def = c0;
		}
		if (value == null || value.trim().length() == 0) {
			return def;
		}
		File f = new File(value.trim());
		if (!f.isAbsolute()) {
			f = new File(home, value.trim());
		}
		File c = canonical(f);
		if (c != null && isUnder(home, c)) {
			debug("dir value=" + value + " resolved=" + c.getPath() + " home="
					+ home.getPath());
			return c;
		}
		Logger.println("ActiveTxDump",
				"active_tx_dump_dir must be a sub directory of the agent home. value="
						+ value + " resolved="
						+ (c == null ? "null" : c.getPath()) + " home="
						+ home.getPath() + " use=" + def.getPath());
		return def;
	}

	public static boolean checkId(String id) {
		return id != null && ID.matcher(id).matches();
	}

	/**
	 * Maps an id to root/<day digits>/<hour digits>; the id must already pass checkId, or
	 * substring can throw.
	 */
	public static File hourDir(File root, String id) {
		return new File(new File(root, id.substring(ID_AT, ID_AT + 8)),
				id.substring(ID_AT + 9, ID_AT + 11));
	}

	static String hourKey(String id) {
		return id.substring(ID_AT, ID_AT + 8) + id.substring(ID_AT + 9, ID_AT + 11);
	}

	static long idTime(String id) {
		return parse("yyyyMMdd-HHmmss", id.substring(ID_AT, ID_AT + 15));
	}

	/**
	 * Tries the bare timestamp, then suffixes -1 to -99, returning the first name exists reports
	 * free; once all 100 are taken it returns null. The range matches the two-digit suffix limit
	 * in ID.
	 */
	public static String newId(File root, Date now) {
		String base = ID_PREFIX + utcFormat("yyyyMMdd-HHmmss").format(now);
		String id = base;
		for (int i = 1;; i++) {
			if (!exists(root, id)) {
				return id;
			}
			if (i >= 100) {
				return null;
			}
			id = base + "-" + i;
		}
	}

	/**
	 * Temporary names count as taken, so a dump still being written is not handed out again.
	 */
	static boolean exists(File root, String id) {
		File d = hourDir(root, id);
		return new File(d, id + TXT).exists()
				|| new File(d, id + JSON).exists()
				|| new File(d, id + TXT + TMP).exists()
				|| new File(d, id + JSON + TMP).exists();
	}

	public static String reject(File root, String id, String ext) {
		return reject(root, null, id, ext);
	}

	/**
	 * Returns null when the file is acceptable, else a short reason. The canonical file must sit
	 * directly in the canonical hour folder, whose grandparent must equal root, so root must be
	 * given canonical and a file reached through a link elsewhere is refused. canonHour lets a
	 * caller checking many files reuse one canonicalization.
	 */
	static String reject(File root, File canonHour, String id, String ext) {
		if (!checkId(id)) {
			return "invalid id";
		}
		if (!TXT.equals(ext) && !JSON.equals(ext)) {
			return "invalid type";
		}
		File hour = hourDir(root, id);
		File f = new File(hour, id + ext);
		if (!f.isFile()) {
			return "not found";
		}
		File c = canonical(f);
		File ch = canonHour != null ? canonHour : canonical(hour);
		if (c == null || ch == null || !ch.equals(c.getParentFile())
				|| !root.equals(ch.getParentFile().getParentFile())) {
			return "outside dump directory";
		}
		File h = getHome();
		if (h == null || !isUnder(h, c)) {
			return "outside agent home";
		}
		return null;
	}

	public static File resolve(File root, String id, String ext) {
		return reject(root, id, ext) == null ? new File(hourDir(root, id), id + ext)
				: null;
	}

	/**
	 * Visits hour folders overlapping [from, to) in ascending or descending order, skipping day
	 * names that fail to parse and, when startHour is set, hours that lie before it in walk
	 * direction. The walk ends as soon as the visitor returns false.
	 */
	static void walkHours(File root, long from, long to, boolean forward,
			String startHour, HourVisitor v) {
		String[] days = names(root, DAY, forward);
		for (int i = 0; i < days.length; i++) {
			long day = parse("yyyyMMdd", days[i]);
			if (day < 0 || day >= to || day + 86400000 <= from
					|| beforeStart(days[i], startHour, forward)) {
				continue;
			}
			File d = new File(root, days[i]);
			String[] hours = names(d, HOUR, forward);
			for (int j = 0; j < hours.length; j++) {
				long start = day + Integer.parseInt(hours[j]) * 3600000;
				if (start >= to || start + 3600000 <= from
						|| beforeStart(days[i] + hours[j], startHour, forward)) {
					continue;
				}
				if (!v.visit(new File(d, hours[j]), start)) {
					return;
				}
			}
		}
	}

	/**
	 * Compares an 8-digit day key or 10-digit day-hour key with the same-length prefix of
	 * startHour. A day equal to startHour's first eight digits compares 0 and is kept, so its
	 * hours are then checked one by one.
	 */
	static boolean beforeStart(String key, String startHour, boolean forward) {
		if (startHour == null) {
			return false;
		}
		int c = key.compareTo(startHour.substring(0, key.length()));
		return forward ? c < 0 : c > 0;
	}

	static List<Dump> dumps(File root, File hour) {
		List<Dump> found = candidates(root, hour);
		File canonHour = canonical(hour);
		List<Dump> out = new ArrayList<Dump>(found.size());
		for (int i = 0; i < found.size(); i++) {
			if (accept(root, canonHour, found.get(i))) {
				out.add(found.get(i));
			}
		}
		return out;
	}

	/**
	 * Groups .txt and .json files by id, ignoring names that fail checkId or whose id belongs to
	 * another hour folder. Any id with a temporary sibling is dropped entirely, even if its other
	 * file is complete, so partly written dumps are not listed.
	 */
	static List<Dump> candidates(File root, File hour) {
		String[] names = hour.list();
		Map<String, Dump> byId = new HashMap<String, Dump>();
		Set<String> writing = new HashSet<String>();
		for (int i = 0; names != null && i < names.length; i++) {
			String name = names[i];
			if (name.endsWith(TMP)) {
				writing.add(baseOf(name.substring(0, name.length() - TMP.length())));
				continue;
			}
			boolean txt = name.endsWith(TXT);
			boolean json = txt || name.endsWith(JSON);
			String id = baseOf(name);
			if (!json || !checkId(id) || !hourDir(root, id).equals(hour)) {
				continue;
			}
			Dump d = byId.get(id);
			if (d == null) {
				d = new Dump(id, hour);
				byId.put(id, d);
			}
			if (txt) {
				d.txt = true;
			} else {
				d.json = true;
			}
		}
		byId.keySet().removeAll(writing);
		List<Dump> out = new ArrayList<Dump>(byId.values());
		Collections.sort(out, ID_ORDER);
		return out;
	}

	/**
	 * Clears each flag whose file fails reject, then totals the sizes of the files left; the dump
	 * is kept if either file remains.
	 */
	static boolean accept(File root, File canonHour, Dump d) {
		if (d.txt && reject(root, canonHour, d.id, TXT) != null) {
			d.txt = false;
		}
		if (d.json && reject(root, canonHour, d.id, JSON) != null) {
			d.json = false;
		}
		d.bytes = (d.txt ? new File(d.hour, d.id + TXT).length() : 0)
				+ (d.json ? new File(d.hour, d.id + JSON).length() : 0);
		return d.txt || d.json;
	}

	/**
	 * Keeps entries matching the pattern that are real sub-folders, sorted; fixed-width digit
	 * names sort chronologically and are reversed for a backward walk. An unlistable folder yields
	 * an empty array.
	 */
	static String[] names(File dir, Pattern pattern, boolean forward) {
		String[] all = dir.list();
		File canonDir = all == null ? null : canonical(dir);
		List<String> out = new ArrayList<String>();
		for (int i = 0; all != null && i < all.length; i++) {
			if (pattern.matcher(all[i]).matches()
					&& realDir(canonDir, new File(dir, all[i]))) {
				out.add(all[i]);
			}
		}
		String[] a = out.toArray(new String[out.size()]);
		Arrays.sort(a);
		if (!forward) {
			Collections.reverse(Arrays.asList(a));
		}
		return a;
	}

	/**
	 * Counts only when the canonical path equals the canonical parent plus the same name, so a
	 * link that resolves elsewhere is skipped and, with debug on, logged.
	 */
	static boolean realDir(File canonDir, File f) {
		File c = canonical(f);
		if (c != null && c.isDirectory()) {
			if (canonDir != null && canonDir.equals(c.getParentFile())
					&& c.getName().equals(f.getName())) {
				return true;
			}
			debug("skip link " + f.getPath() + " -> " + c.getPath());
		}
		return false;
	}

	/**
	 * Strict parsing rejects out-of-range fields instead of rolling them over; -1 signals failure
	 * and callers treat negatives as invalid.
	 */
	static long parse(String pattern, String s) {
		SimpleDateFormat f = utcFormat(pattern);
		f.setLenient(false);
		try {
			return f.parse(s).getTime();
		} catch (ParseException t) {
			return -1;
		}
	}

	static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(UTC);
		return f;
	}

	static String baseOf(String name) {
		if (name.endsWith(TXT)) {
			return name.substring(0, name.length() - TXT.length());
		}
		if (name.endsWith(JSON)) {
			return name.substring(0, name.length() - JSON.length());
		}
		return name;
	}

	static String secondOf(String id) {
		return id.substring(0, ID_AT + 15);
	}

	/**
	 * Number after the dash that follows the timestamp; 0 when the id has no suffix.
	 */
	static int suffixOf(String id) {
		int p = ID_AT + 15;
		return id.length() > p ? Integer.parseInt(id.substring(p + 1)) : 0;
	}

	/**
	 * True only when child's path starts with parent plus a separator and is longer, so parent
	 * itself does not count and '/a/homeX' is not under '/a/home'. Paths are compared as given, so
	 * callers pass canonical forms.
	 */
	static boolean isUnder(File parent, File child) {
		String p = parent.getPath();
		if (!p.endsWith(File.separator)) {
			p = p + File.separator;
		}
		return child.getPath().startsWith(p) && child.getPath().length() > p.length();
	}

	static File canonical(File f) {
		try {
			return f.getCanonicalFile();
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static void debug(String msg) {
		if (ConfActiveTxDump.debug_active_tx_dump_enabled) {
			System.out.println("[ActiveTxDump] " + msg);
			Logger.println("ActiveTxDump", msg);
		}
	}

	/**
	 * One id within one hour folder; txt and json say which of its files were found and passed
	 * reject, and bytes is their combined length after accept.
	 */
	static class Dump {

		final String id;
		final File hour;
		boolean txt;
		boolean json;
		long bytes;

		Dump(String id, File hour) {
			this.id = id;
			this.hour = hour;
		}
	}

	/**
	 * Returning false ends walkHours.
	 */
	interface HourVisitor {
		boolean visit(File hour, long start);
	}
}
