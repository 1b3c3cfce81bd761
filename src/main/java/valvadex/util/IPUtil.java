package valvadex.util;

public class IPUtil {
	/** The int holds the four bytes of an IPv4 address, highest byte first. */
	public static String toString(int ip) {
		return (ip >>> 24) + "." + (ip >>> 16 & 0xFF) + "." + (ip >>> 8 & 0xFF) + "." + (ip & 0xFF);
	}
}
