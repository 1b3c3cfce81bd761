package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

/** A request from the collector; the reply is the same pack filled in. */
public class ParamPack extends MapValue {
	public String command;

	public String toString() {
		return "ParamPack " + command + " " + super.toString();
	}
}
