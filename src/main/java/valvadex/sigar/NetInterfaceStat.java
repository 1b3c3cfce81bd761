package valvadex.sigar;

/**
 * Bytes since the interface came up.
 */
public class NetInterfaceStat {
	public long rxBytes;
	public long txBytes;
}
