/*
 * A set of long values stored as boxed Longs in a HashSet; unlike the maps beside it, it is not
 * synchronized.
 */
package valvadex.util;

import java.util.HashSet;

public class LongSet {
	private final HashSet<Long> set = new HashSet<Long>();

	public boolean contains(long v) {
		return set.contains(v);
	}

	public boolean add(long v) {
		return set.add(v);
	}
}
