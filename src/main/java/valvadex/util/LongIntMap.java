package valvadex.util;

import java.util.HashMap;

public class LongIntMap {
	private final HashMap<Long, Integer> map = new HashMap<Long, Integer>();

	/** 0 when the key is absent */
	public synchronized int get(long key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	/** Returns the previous value, 0 when there was none. */
	public synchronized int put(long key, int value) {
		Integer old = map.put(key, value);
		return old == null ? 0 : old;
	}
}
