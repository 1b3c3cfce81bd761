package valvadex.util;

public class CompareUtil {
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int compareTo(long a, long b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}
}
