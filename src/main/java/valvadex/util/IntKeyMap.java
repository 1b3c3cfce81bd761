package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class IntKeyMap<V> {
	private final HashMap<Integer, V> map = new HashMap<Integer, V>();

	public static class IntKeyEntry<V> {
		private final V value;

		IntKeyEntry(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}
	}

	public int size() {
		return map.size();
	}

	/** null when the key is absent */
	public V get(int key) {
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}

	public Enumeration<IntKeyEntry<V>> entries() {
		List<IntKeyEntry<V>> list = new ArrayList<IntKeyEntry<V>>(map.size());
		for (V v : map.values())
			list.add(new IntKeyEntry<V>(v));
		return Collections.enumeration(list);
	}
}
