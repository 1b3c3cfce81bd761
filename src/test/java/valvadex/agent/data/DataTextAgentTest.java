package valvadex.agent.data;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.dump.DumpTextCache;

public class DataTextAgentTest {
	/** The dumps get the first text of a (type, hash); the same hash under another type is its own text. */
	@Test
	public void keepsFirstTextPerTypeAndHash() {
		DataTextAgent sql = new DataTextAgent((byte) 2);
		sql.add(4242, "select 1");
		sql.add(4242, "select 2");
		new DataTextAgent((byte) 4).add(4242, "/url");
		assertEquals("select 1", DumpTextCache.get((byte) 2, 4242));
		assertEquals("/url", DumpTextCache.get((byte) 4, 4242));
	}
}
