package valvadex.sigar;

/**
 * Cpu use in percent (0..100) since the previous sample.
 */
public class CpuPerc {
	public float user;
	public float sys;
	public float wait;
	public float idle;
	public float combined;
}
