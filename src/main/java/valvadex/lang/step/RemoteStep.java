/*
 * A step of type 20 with host, query, a long error and start_cpu.
 */
package valvadex.lang.step;

public class RemoteStep extends Step {
	public int host;
	public String query;
	public long error;
	public int start_cpu;

	public byte getStepType() {
		return 20;
	}
}
