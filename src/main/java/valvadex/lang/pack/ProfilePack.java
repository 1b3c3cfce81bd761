/*
 * The sent profile of one transaction: its record plus steps, which DataProfileAgent takes from
 * the context's collector or from one split part.
 */
package valvadex.lang.pack;

import java.io.Serializable;

import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

public class ProfilePack implements Serializable {
	public int oid;
	public TxRecord transaction;
	public long time;
	public Step[] steps;

	public String toString() {
		return Value.fieldsOf(this);
	}
}
