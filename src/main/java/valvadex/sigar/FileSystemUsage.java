package valvadex.sigar;

/**
 * Size in KB and used percent of a file system.
 */
public class FileSystemUsage {
	public long total;
	public long used;
	public float usePercent;
}
