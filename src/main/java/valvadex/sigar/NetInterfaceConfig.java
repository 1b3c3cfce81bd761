package valvadex.sigar;

public class NetInterfaceConfig {
	public String name;
	public String address;
}
