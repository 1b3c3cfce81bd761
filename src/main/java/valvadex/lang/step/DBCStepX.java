/*
 * A step of type 21: DBCStep's hash and error plus sid, serial, inst_id.
 */
package valvadex.lang.step;

public class DBCStepX extends Step {
	public int hash;
	public int sid, serial, inst_id;
	public int error;

	public byte getStepType() {
		return 21;
	}
}
