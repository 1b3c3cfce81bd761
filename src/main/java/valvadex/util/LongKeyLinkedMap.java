package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe long-keyed map in insertion order; past max the oldest entry is dropped (no limit
 * when max is 0). keys() and values() enumerate a copy taken at the call.
 */
public class LongKeyLinkedMap<V> {
	private int max;
	private final LinkedHashMap<Long, V> map = new LinkedHashMap<Long, V>() {
		protected boolean removeEldestEntry(Map.Entry<Long, V> e) {
			return max > 0 && size() > max;
		}
	};

	public static class LongKeyLinkedEntry<V> {
		private final long key;
		private final V value;

		LongKeyLinkedEntry(long key, V value) {
			this.key = key;
			this.value = value;
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}

	public LongKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized V get(long key) {
		return map.get(key);
	}

	/** Keeps the place of a key already present. */
	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	/** Puts the key at the end, also when it is already present. Returns the previous value. */
	public synchronized V putLast(long key, V value) {
		V old = map.remove(key);
		map.put(key, value);
		return old;
	}

	/** Removes and returns the oldest value, null when empty. */
	public synchronized V removeFirst() {
		Iterator<V> it = map.values().iterator();
		if (!it.hasNext())
			return null;
		V v = it.next();
		it.remove();
		return v;
	}

	public synchronized void clear() {
		map.clear();
	}

	/** Called by intern for an absent key; a subclass returns the value to store. */
	protected V create(long key) {
		return null;
	}

	/** The value of key; when absent, the one create(key) makes, stored first. */
	public synchronized V intern(long key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}

	/** Reorders this map in place. */
	public synchronized void sort(Comparator<LongKeyLinkedEntry<V>> c) {
		List<LongKeyLinkedEntry<V>> list = new ArrayList<LongKeyLinkedEntry<V>>(map.size());
		for (Map.Entry<Long, V> e : map.entrySet())
			list.add(new LongKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		Collections.sort(list, c);
		map.clear();
		for (LongKeyLinkedEntry<V> e : list)
			map.put(e.key, e.value);
	}

	/** Reorders this map in place and returns it. */
	public LongKeyLinkedMap<V> sortOut(Comparator<LongKeyLinkedEntry<V>> c) {
		sort(c);
		return this;
	}

	public synchronized LongEnumer keys() {
		return LongKeyMap.enumer(map.keySet());
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}
}
