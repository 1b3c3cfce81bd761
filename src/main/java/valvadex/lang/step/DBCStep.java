/*
 * A step of type 8 carrying a hash and an int error.
 */
package valvadex.lang.step;

public class DBCStep extends Step {
	public int hash;
	public int error;

	public byte getStepType() {
		return 8;
	}
}
