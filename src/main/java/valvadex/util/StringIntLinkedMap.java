package valvadex.util;

import java.util.LinkedHashMap;

public class StringIntLinkedMap {
	private final LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();

	/** Adds delta to the value of key (0 when absent) and returns the sum. */
	public int add(String key, int delta) {
		int v = get(key) + delta;
		map.put(key, v);
		return v;
	}

	/** 0 when the key is absent */
	public int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}
}
