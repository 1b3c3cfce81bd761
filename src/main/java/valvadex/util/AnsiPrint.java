package valvadex.util;

public class AnsiPrint {
	public static String red(String s) {
		return "\033[31m" + s + "\033[0m";
	}

	public static String green(String s) {
		return "\033[32m" + s + "\033[0m";
	}
}
