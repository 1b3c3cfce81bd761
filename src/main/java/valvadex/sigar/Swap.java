package valvadex.sigar;

/**
 * Swap in bytes.
 */
public class Swap {
	public long total;
	public long used;
}
