package valvadex.util;

import java.util.LinkedHashSet;

/** Keeps the order in which the strings were first put. */
public class StringSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	/** true only when s was not in the set yet */
	public boolean put(String s) {
		return set.add(s);
	}

	public boolean contains(String s) {
		return set.contains(s);
	}

	public String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	public int size() {
		return set.size();
	}
}
