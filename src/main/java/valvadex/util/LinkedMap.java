package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Insertion-ordered; past max the oldest entry is dropped (no limit when max is 0). */
public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	private int max;

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> e) {
		return max > 0 && size() > max;
	}
}
