package valvadex.sigar;

/**
 * Host memory in bytes; used leaves out buffers and cache.
 */
public class Mem {
	public long total;
	public long used;
	public float usedPercent;
}
