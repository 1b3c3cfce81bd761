package valvadex.sigar;

/**
 * TCP connection counts.
 */
public class NetStat {
	public int tcpEstablished;
	public int tcpListen;
}
