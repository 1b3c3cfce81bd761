/*
 * Sleeps without throwing. An interrupt ends the sleep early, and the interrupt status is left
 * cleared.
 */
package valvadex.util;

public class ThreadUtil {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
