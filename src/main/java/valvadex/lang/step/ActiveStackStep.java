/*
 * A step whose getStepType reports 6; it adds one int, seq.
 */
package valvadex.lang.step;

public class ActiveStackStep extends Step {
	public int seq;

	public byte getStepType() {
		return 6;
	}
}
