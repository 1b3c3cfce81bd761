package valvadex.sigar;

/**
 * Process memory in bytes.
 */
public class ProcMem {
	public long resident;
	public long size;
}
