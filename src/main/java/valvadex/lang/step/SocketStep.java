package valvadex.lang.step;

public class SocketStep extends Step {
	public int ipaddr;
	public int port;
	public long error;

	public byte getStepType() {
		return 5;
	}
}
