/*
 * A step of type 3 carrying one int, fetch.
 */
package valvadex.lang.step;

public class ResultSetStep extends Step {
	public int fetch;

	public byte getStepType() {
		return 3;
	}
}
