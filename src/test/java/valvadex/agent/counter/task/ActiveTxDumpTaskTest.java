/*
 * Checks that ActiveTxDumpTask writes an automatic dump only when active_tx_count reaches the
 * threshold, at most once per interval, and not at all when disabled. Dumps are counted by the ids
 * that ActiveTxDump.list returns.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.dump.ActiveTxDump;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;

public class ActiveTxDumpTaskTest {

	static ParamPack dumps() {
		ParamPack p = new ParamPack();
		ActiveTxDump.list(p);
		return p;
	}

	@Test
	public void dumpsAtThresholdOncePerInterval() throws Exception {
		// A fresh temporary valvadex.home keeps dumps from other runs out of the listing.
		System.setProperty("valvadex.home", Files.createTempDirectory("task").toString());
		ConfActiveTxDump.active_tx_dump_dir = "task";
		ConfActiveTxDump.active_tx_dump_threshold = 3;
		ConfActiveTxDump.active_tx_dump_interval = 60000;
		ConfActiveTxDump.active_tx_dump_enabled = true;
		ActiveTxDumpTask task = new ActiveTxDumpTask();
		CounterPack1 pack = new CounterPack1();
		// 2 is below the threshold of 3, so no dump is written.
		pack.active_tx_count = 2;
		task.process(pack);
		assertEquals(0, dumps().getList("id").size());
		pack.active_tx_count = 3;
		task.process(pack);
		// The second call falls within the 60 s interval, so only one id exists.
		task.process(pack);
		ParamPack p = dumps();
		assertEquals(1, p.getList("id").size());
		assertEquals("auto", p.getList("trigger").getString(0));
		// The reason text records the count and the threshold.
		assertEquals("active_tx_count 3 >= 3", p.getList("reason").getString(0));
		// An interval of 0 removes the wait, so the next call dumps again.
		ConfActiveTxDump.active_tx_dump_interval = 0;
		task.process(pack);
		assertEquals(2, dumps().getList("id").size());
		ConfActiveTxDump.active_tx_dump_enabled = false;
		task.process(pack);
		assertEquals(2, dumps().getList("id").size());
	}
}
