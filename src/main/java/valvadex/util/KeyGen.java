package valvadex.util;

import java.security.SecureRandom;
import java.util.Random;

public class KeyGen {
	private static final Random rand = new SecureRandom();

	/** A random id, never 0. */
	public static long next() {
		long k;
		do {
			k = rand.nextLong();
		} while (k == 0);
		return k;
	}
}
