/*
 * Checks that steps sort by start_time and then by index, and that a toBytes/toObjects round trip
 * keeps order, type and fields. Also checks that MapValue and ParamPack getters give 0 or null for
 * absent keys.
 */
package valvadex.lang.step;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;

public class StepTest {

	@Test
	public void bytesRoundTripKeepsOrderAndFields() throws Exception {
		SqlStepX sql = new SqlStepX();
		sql.start_time = 30;
		sql.index = 0;
		sql.hash = 77;
		sql.p1 = new byte[] { 1, 2 };
		sql.error = 5L;
		MethodStepX m = new MethodStepX();
		m.start_time = 10;
		m.index = 1;
		m.parent = 0;
		m.component = "svc";
		MethodStepX tie = new MethodStepX();
		tie.start_time = 10;
		tie.index = 2;
		Step[] steps = { tie, sql, m };
		Arrays.sort(steps);
		// m and tie both start at 10 and are ordered by index, 1 before 2. sql starts at 30 and
		// sorts last even though its index is 0, so start_time decides before index.
		assertArrayEquals(new Step[] { m, tie, sql }, steps);

		Step[] back = Step.toObjects(Step.toBytes(steps));
		assertEquals(3, back.length);
		MethodStepX m2 = (MethodStepX) back[0];
		// Step type values as the round trip must report them: 17 for MethodStepX and 18 for
		// SqlStepX.
		assertEquals(17, m2.getStepType());
		assertEquals(10, m2.start_time);
		assertEquals(0, m2.parent);
		assertEquals("svc", m2.component);
		assertEquals(2, back[1].index);
		SqlStepX s2 = (SqlStepX) back[2];
		assertEquals(18, s2.getStepType());
		assertEquals(77, s2.hash);
		assertEquals(5L, s2.error);
		assertArrayEquals(new byte[] { 1, 2 }, s2.p1);
	}

	@Test
	public void absentKeysReadAsZeroOrNull() {
		MapValue m = new MapValue();
		m.put("n", 3);
		assertEquals(0, m.getInt("mdepth"));
		assertEquals(0L, m.getLong("mtid"));
		assertNull(m.get("ip"));
		assertNull(m.getText("ip"));
		assertNull(m.getList("callstack"));
		assertNull(m.getMap("profileStep"));
		assertEquals(3L, m.getLong("n"));

		ParamPack p = new ParamPack();
		p.put("ptotal", "50");
		assertEquals(0L, p.getLong("etime"));
		assertEquals(0, p.getInt("x"));
		assertNull(p.getText("lastId"));
		// The string "50" is read back by getInt as the number 50.
		assertEquals(50, p.getInt("ptotal"));
	}
}
