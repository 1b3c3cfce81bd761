package valvadex.util;

import java.io.File;
import java.net.URL;

public class JarUtil {
	/** The path of the jar the class was loaded from, or null when it did not come from a jar. */
	public static String getThisJarName(Class<?> c) {
		try {
			URL url = c.getProtectionDomain().getCodeSource().getLocation();
			File f = new File(url.toURI());
			return f.isFile() ? f.getPath() : null;
		} catch (Throwable t) {
			return null;
		}
	}
}
