/*
 * Wraps a HashMap<Long,V> so that each access takes the object's monitor, and reads keys through
 * an enumerator of primitive longs. keys() and values() copy the contents while the lock is held,
 * so puts and removes made after the call do not affect an enumeration the caller walks later.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/** Thread-safe; keys() and values() enumerate a copy taken at the call. */
public class LongKeyMap<V> {
	private final HashMap<Long, V> map;

	public LongKeyMap(int initialCapacity, float loadFactor) {
		map = new HashMap<Long, V>(initialCapacity, loadFactor);
	}

	public synchronized LongEnumer keys() {
		return enumer(map.keySet());
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	/**
	 * Copies the keys into an array at once, and the enumerator only walks that array. The caller
	 * must hold its own lock, because toArray iterates the live collection; both keys() methods
	 * here and in LongKeyLinkedMap call this helper from synchronized code.
	 */
	static LongEnumer enumer(Collection<Long> keys) {
		final Long[] k = keys.toArray(new Long[keys.size()]);
		return new LongEnumer() {
			int i;

			public boolean hasMoreElements() {
				return i < k.length;
			}

			public long nextLong() {
				// Each Long is unboxed on the way out. Calling this after hasMoreElements turns
				// false throws ArrayIndexOutOfBoundsException.
				return k[i++];
			}
		};
	}
}
