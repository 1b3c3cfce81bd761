package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
	/** CRC32 of the UTF-8 bytes, so the same text hashes alike in every JVM; null gives 0. */
	public static int hash(String s) {
		if (s == null)
			return 0;
		CRC32 c = new CRC32();
		c.update(s.getBytes(StandardCharsets.UTF_8));
		return (int) c.getValue();
	}
}
