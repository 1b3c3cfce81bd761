/*
 * A step of type 19 holding host, port and url as ints beside the originUrl text.
 */
package valvadex.lang.step;

public class HttpcStepX extends Step {
	public int host;
	public int port;
	public int url;
	public String originUrl;
	public String driver;
	public long stepId;
	public long error;
	public int start_cpu;

	public byte getStepType() {
		return 19;
	}
}
