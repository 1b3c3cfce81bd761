/*
 * A step of type 17 with a hash, component, exception text and start_cpu.
 */
package valvadex.lang.step;

public class MethodStepX extends Step {
	public int hash;
	public String component;
	public String exception;
	public int start_cpu;

	public byte getStepType() {
		return 17;
	}
}
