package valvadex.lang.value;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Value implements Serializable {

	/** "Name a=1 b=x": the class name and its public instance fields that are not 0, false or null */
	public static String fieldsOf(Object o) {
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName());
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			Object v;
			try {
				v = f.get(o);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (v == null || Boolean.FALSE.equals(v) || v instanceof Number && ((Number) v).doubleValue() == 0) {
				continue;
			}
			if (v.getClass().isArray()) {
				StringBuilder a = new StringBuilder("[");
				for (int i = 0; i < Array.getLength(v); i++) {
					a.append(i > 0 ? ", " : "").append(Array.get(v, i));
				}
				v = a.append(']');
			}
			sb.append(' ').append(f.getName()).append('=').append(v);
		}
		return sb.toString();
	}
}
