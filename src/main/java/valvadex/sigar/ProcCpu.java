package valvadex.sigar;

/**
 * Process cpu: percent of the whole host since the previous sample, and total cpu time in ms.
 */
public class ProcCpu {
	public float percent;
	public long total;
}
