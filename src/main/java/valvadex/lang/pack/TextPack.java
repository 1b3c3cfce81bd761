package valvadex.lang.pack;

import java.io.Serializable;

import valvadex.lang.value.Value;

/** The text of one hash, sent once per new (type, hash). */
public class TextPack implements Serializable {
	public byte type;
	public int hash;
	public String text;

	public String toString() {
		return Value.fieldsOf(this);
	}
}
