/*
 * A step of type 22 with a title, desc and attribute map.
 */
package valvadex.lang.step;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class MessageStepX extends Step {
	public String title;
	public String desc;
	public MapValue attr;

	public void setAttr(String key, Value v) {
		// The map is made on the first setAttr, so attr stays null until one is set.
		if (attr == null) {
			attr = new MapValue();
		}
		attr.put(key, v);
	}

	public byte getStepType() {
		return 22;
	}
}
