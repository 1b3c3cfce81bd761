package valvadex.oshi;

/**
 * Host cpu use in percent (0..100 over all cores) between two samples.
 */
public class Cpu {
	public float user;
	public float sys;
	public float wait;
	public float idle;
	public float total;
	public int cores;
}
