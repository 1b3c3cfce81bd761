package valvadex.agent.dump;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.util.LongKeyLinkedMap;

/**
 * Texts of hashed ids kept for active-tx dumps, bounded by
 * active_tx_dump_text_cache_mb; the oldest entries are evicted first.
 */
public class DumpTextCache {

	private static final LongKeyLinkedMap<String> TEXTS = new LongKeyLinkedMap<String>();
	/** guarded by TEXTS */
	private static long bytes;

	public static void put(byte type, int hash, String text) {
		if (text == null || checkType(type) == false) {
			return;
		}
		// Texts are stored already cut to the step length limit, which bounds each entry's cost.
		String v = DumpStepText.cut(text, ConfActiveTxDump.active_tx_dump_step_text_max_length);
		long max = ConfActiveTxDump.active_tx_dump_text_cache_mb * DumpDir.MB;
		synchronized (TEXTS) {
			String old = TEXTS.putLast(key(type, hash), v);
			// Replacing an existing key changes bytes only by the size difference.
			bytes += cost(v) - cost(old);
			// The oldest entries are evicted until bytes fits, but at least one entry always
			// stays, even if it is larger than max.
			while (bytes > max && TEXTS.size() > 1) {
				bytes -= cost(TEXTS.removeFirst());
			}
		}
	}

	/** null when not held */
	public static String get(byte type, int hash) {
		// Hash 0 is never held.
		return hash == 0 || checkType(type) == false ? null : TEXTS.get(key(type, hash));
	}

	public static String sizes() {
		synchronized (TEXTS) {
			return "texts=" + TEXTS.size() + " bytes=" + bytes + "/"
					+ ConfActiveTxDump.active_tx_dump_text_cache_mb * DumpDir.MB;
		}
	}

	static long cost(String s) {
		// UTF-16 chars as bytes + String/map-entry object overhead
		return s == null ? 0 : 2L * s.length() + 64;
	}

	static long key(byte type, int hash) {
		// The hash is masked so negative hashes stay in the low 32 bits, e.g. type 2 and hash -1
		// give 0x2FFFFFFFF.
		return (long) type << 32 | (hash & 0xFFFFFFFFL);
	}

	static boolean checkType(byte type) {
		switch (type) {
		case 2:
		case 3:
		case 10:
		case 4:
		case 6:
		case 5:
		case 11:
			return true;
		default:
			return false;
		}
	}
}
