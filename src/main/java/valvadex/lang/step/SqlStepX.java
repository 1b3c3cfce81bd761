package valvadex.lang.step;

public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public int sid, serial, inst;
	public byte[] p1, p2;
	public long error;
	public int start_cpu;

	public byte getStepType() {
		return 18;
	}
}
