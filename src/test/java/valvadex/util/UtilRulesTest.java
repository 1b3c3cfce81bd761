/*
 * Checks ordering and eviction in LongKeyLinkedMap, IntSet's put result, the 0 default of the int
 * maps, a fixed HashUtil value, and literal masking by EscapeLiteralSQL.
 */
package valvadex.util;

import static org.junit.Assert.*;

import java.util.Comparator;

import org.junit.Test;

public class UtilRulesTest {
	/**
	 * Joins the keys in iteration order, separated by spaces.
	 */
	private static String keys(LongKeyLinkedMap<?> m) {
		StringBuilder sb = new StringBuilder();
		for (LongEnumer en = m.keys(); en.hasMoreElements();)
			sb.append(en.nextLong()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void longKeyLinkedMapOrderInternAndMax() {
		LongKeyLinkedMap<String> m = new LongKeyLinkedMap<String>();
		m.put(2, "b");
		m.put(3, "c");
		m.put(1, "a");
		LongKeyLinkedMap<String> r = m.sortOut(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<String>>() {
			public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<String> o1, LongKeyLinkedMap.LongKeyLinkedEntry<String> o2) {
				return CompareUtil.compareTo(o1.getKey(), o2.getKey());
			}
		});
		// sortOut reorders the map in place and returns the same instance.
		assertSame(m, r);
		assertEquals("1 2 3", keys(m));
		assertEquals("a", m.values().nextElement());

		assertNull(m.putLast(4, "d"));
		// putLast on an existing key returns the old value and moves the key to the end: 2 3 4
		// then 1.
		assertEquals("a", m.putLast(1, "A"));
		assertEquals("2 3 4 1", keys(m));
		assertEquals("b", m.removeFirst());

		// intern creates a value through create when the key is absent and returns the stored
		// object afterwards. With setMax(2), interning 7, 8 and 9 evicts 7, the oldest.
		LongKeyLinkedMap<StringBuilder> t = new LongKeyLinkedMap<StringBuilder>() {
			protected StringBuilder create(long key) {
				return new StringBuilder("k" + key);
			}
		}.setMax(2);
		StringBuilder v = t.intern(7);
		assertEquals("k7", v.toString());
		assertSame(v, t.intern(7));
		t.intern(8);
		t.intern(9);
		assertEquals("8 9", keys(t));
	}

	@Test
	public void setsAndCountersKeepTheirRules() {
		IntSet s = new IntSet();
		assertTrue(s.put(5));
		assertFalse(s.put(5));
		assertEquals(0, new IntIntLinkedMap().get(1));
		assertEquals(0, new LongIntMap().get(1));
		// the text pack's hash must not depend on the JVM
		assertEquals(0x352441C2, HashUtil.hash("abc"));
	}

	@Test
	public void escapeLiteralSqlMasksValuesOnly() {
		EscapeLiteralSQL e = new EscapeLiteralSQL("select c2 from t1 where a='it''s' and b=10 and c>=-3.5");
		e.process();
		// The quoted literal, including its doubled quote, becomes one ?, and each number becomes
		// ?. The minus of -3.5 stays outside the mark.
		assertEquals("select c2 from t1 where a=? and b=? and c>=-?", e.getParsedSql());
	}
}
