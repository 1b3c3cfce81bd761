package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Insertion-ordered; past max the oldest entry is dropped (no limit when max is 0). */
public class IntIntLinkedMap {
	private int max;
	private final LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, Integer> e) {
			return max > 0 && size() > max;
		}
	};

	public IntIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized void clear() {
		map.clear();
	}

	/** 0 when the key is absent */
	public synchronized int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized void put(int key, int value) {
		map.put(key, value);
	}
}
