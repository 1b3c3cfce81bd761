package valvadex.lang.value;

public class BlobValue extends Value {
	public byte[] value;

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public String toString() {
		return "blob(" + (value == null ? 0 : value.length) + " bytes)";
	}
}
