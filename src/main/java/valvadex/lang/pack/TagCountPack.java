/*
 * A tag with a map of values; IOshi.network returns one holding the byte counts of each interface.
 */
package valvadex.lang.pack;

import java.io.Serializable;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class TagCountPack implements Serializable {
	public String tag;
	public MapValue data;

	public String toString() {
		return Value.fieldsOf(this);
	}
}
