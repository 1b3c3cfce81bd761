package valvadex.sigar;

/**
 * Host cpu time in ms since boot.
 */
public class Cpu {
	public long user;
	public long sys;
	public long wait;
	public long idle;
	public long total;
}
