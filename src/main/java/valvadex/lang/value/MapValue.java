package valvadex.lang.value;

import java.util.LinkedHashMap;

/** Keyed values in insertion order. Absent keys read as 0 or null. */
public class MapValue extends Value {
	private final LinkedHashMap<String, Value> table = new LinkedHashMap<String, Value>();

	public void put(String key, Value v) {
		table.put(key, v);
	}

	public void put(String key, long v) {
		table.put(key, new DecimalValue(v));
	}

	public void put(String key, String v) {
		table.put(key, new TextValue(v));
	}

	public void putAll(MapValue m) {
		table.putAll(m.table);
	}

	public ListValue newList(String key) {
		ListValue list = new ListValue();
		table.put(key, list);
		return list;
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public Value get(String key) {
		return table.get(key);
	}

	public long getLong(String key) {
		return num(table.get(key));
	}

	public int getInt(String key) {
		return (int) num(table.get(key));
	}

	public String getText(String key) {
		Value v = table.get(key);
		return v instanceof TextValue ? ((TextValue) v).value : v == null ? null : v.toString();
	}

	public ListValue getList(String key) {
		Value v = table.get(key);
		return v instanceof ListValue ? (ListValue) v : null;
	}

	public MapValue getMap(String key) {
		Value v = table.get(key);
		return v instanceof MapValue ? (MapValue) v : null;
	}

	/** a number, or a text holding one (as requests typed by hand carry them); 0 otherwise */
	static long num(Value v) {
		if (v instanceof DecimalValue) {
			return ((DecimalValue) v).value;
		}
		if (v instanceof TextValue) {
			try {
				return Long.parseLong(((TextValue) v).value.trim());
			} catch (RuntimeException e) {
			}
		}
		return 0;
	}

	public String toString() {
		return table.toString();
	}
}
