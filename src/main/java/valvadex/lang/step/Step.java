package valvadex.lang.step;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import valvadex.lang.value.Value;

/** One step of a transaction profile. Steps sort by start time, then index. */
public abstract class Step implements Comparable<Step>, Serializable {
	/** ms since the transaction started */
	public int start_time;
	public int index;
	/** index of the enclosing step, -1 for none */
	public int parent = -1;
	public int elapsed;

	public abstract byte getStepType();

	public int getElapsed() {
		return elapsed;
	}

	public int compareTo(Step o) {
		if (start_time != o.start_time) {
			return start_time < o.start_time ? -1 : 1;
		}
		return index < o.index ? -1 : index == o.index ? 0 : 1;
	}

	public static byte[] toBytes(Step[] steps) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(out);
			oo.writeObject(steps);
			oo.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Step[] toObjects(byte[] b) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
		try {
			return (Step[]) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public String toString() {
		return Value.fieldsOf(this);
	}
}
