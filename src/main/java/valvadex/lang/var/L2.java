package valvadex.lang.var;

/** A pair of longs. */
public class L2 {
	public long v1;
	public long v2;
}
