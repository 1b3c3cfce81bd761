/*
 * Loads the version lazily under the class lock and caches it, so the properties resource is read
 * at most once.
 */
package valvadex;

import java.io.InputStream;
import java.util.Properties;

public class Version {
	private static String version;

	/** the version of the built jar, from the filtered version.properties; "0.0.0" without it */
	public static synchronized String getVersion() {
		if (version == null) {
			// Set before reading, so a missing resource or a failed read still caches the default.
			version = "0.0.0";
			try {
				InputStream in = Version.class.getResourceAsStream("/valvadex/version.properties");
				if (in != null) {
					Properties p = new Properties();
					try {
						p.load(in);
					} finally {
						in.close();
					}
					String v = p.getProperty("version", "").trim();
					// A value that still contains '$' was not filtered, so the default stays.
					if (v.length() > 0 && v.indexOf('$') < 0) {
						version = v;
					}
				}
			} catch (Exception e) {
			}
		}
		return version;
	}
}
