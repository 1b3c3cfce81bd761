package valvadex.sigar;

/**
 * A mounted file system.
 */
public class FileSystem {
	public String dirName;
	public String devName;
}
