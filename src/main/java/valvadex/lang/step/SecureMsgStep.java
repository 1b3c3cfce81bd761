/*
 * A step of type 15 carrying only a hash.
 */
package valvadex.lang.step;

public class SecureMsgStep extends Step {
	public int hash;

	public byte getStepType() {
		return 15;
	}
}
