package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public boolean contains(int v) {
		return set.contains(v);
	}

	/** true only when v was not in the set yet */
	public boolean put(int v) {
		return set.add(v);
	}
}
