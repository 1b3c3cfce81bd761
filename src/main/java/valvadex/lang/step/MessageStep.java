/*
 * A step of type 7 with a hash, an int value and desc text.
 */
package valvadex.lang.step;

public class MessageStep extends Step {
	public int hash;
	public int value;
	public String desc;
	/** duration in ms */
	public int time;

	public byte getStepType() {
		return 7;
	}
}
