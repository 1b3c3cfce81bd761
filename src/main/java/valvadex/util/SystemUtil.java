/*
 * Records once, when the class loads, whether the JVM's java.version starts with "1.5".
 */
package valvadex.util;

public class SystemUtil {
	/**
	 * The default "" makes a missing property give false.
	 */
	public static final boolean IS_JAVA_1_5 = System.getProperty("java.version", "").startsWith("1.5");
}
