package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}

	/** For example "20240131235959". */
	public static String ymdhms(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
	}

	/** The current time, e.g. "2024-01-31 23:59:59.123". */
	public static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
