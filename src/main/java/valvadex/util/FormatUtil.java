package valvadex.util;

import java.text.DecimalFormat;

public class FormatUtil {
	public static String prt0(long n) {
		return print(n, "#,##0");
	}

	public static String prt1(double n) {
		return new DecimalFormat("#,##0.0").format(n);
	}

	public static String print(long value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}
}
