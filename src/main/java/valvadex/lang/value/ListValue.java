package valvadex.lang.value;

import java.util.ArrayList;

public class ListValue extends Value {
	private final ArrayList<Value> list = new ArrayList<Value>();

	public void add(long v) {
		list.add(new DecimalValue(v));
	}

	public void add(String v) {
		list.add(new TextValue(v));
	}

	public int size() {
		return list.size();
	}

	public String getString(int i) {
		Value v = list.get(i);
		return v == null ? null : v.toString();
	}

	public int getInt(int i) {
		return (int) MapValue.num(list.get(i));
	}

	public String toString() {
		return list.toString();
	}
}
