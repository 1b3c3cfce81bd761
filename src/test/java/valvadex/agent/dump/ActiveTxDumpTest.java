/*
 * Exercises ActiveTxDump writing, listing, reading and deleting under a temporary valvadex.home.
 * Two threads started before the tests hold background transactions open until the class ends, so
 * each dump sees two live transactions. Each test writes into its own dump directory, so list
 * counts do not mix between tests. The tests cover the .txt/.json pair in a UTC hourly subfolder,
 * header fields, keep-files cleanup, paged listing and its errors, paged and part-wise json reads,
 * chunked text reads, and deleting once.
 */
package valvadex.agent.dump;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;

public class ActiveTxDumpTest {

	/**
	 * Released in AfterClass so that the two threads can end their transactions.
	 */
	static final CountDownLatch done = new CountDownLatch(1);

	@BeforeClass
	public static void liveTransactions() throws Exception {
		System.setProperty("valvadex.home", Files.createTempDirectory("dump").toString());
		// Waits until both threads have started their transactions, so the first dump already sees
		// them.
		final CountDownLatch started = new CountDownLatch(2);
		for (int i = 0; i < 2; i++) {
			new Thread() {
				public void run() {
					TraceContext c = TxTraceBackground.startTx("/live", null, null, null, null, null);
					started.countDown();
					try {
						done.await();
					} catch (InterruptedException e) {
					}
					TxTraceBackground.endTx(c, null, null);
				}
			}.start();
		}
		started.await();
	}

	@AfterClass
	public static void end() {
		done.countDown();
	}

	/**
	 * Sets the directory and the number of files to keep, then writes n manual dumps and returns
	 * their ids in write order.
	 */
	static String[] dumps(String dir, int n, int keep) {
		ConfActiveTxDump.active_tx_dump_dir = dir;
		ConfActiveTxDump.active_tx_dump_keep_files = keep;
		String[] ids = new String[n];
		for (int i = 0; i < n; i++) {
			ids[i] = ActiveTxDump.write("manual", "test", new CounterPack1());
		}
		return ids;
	}

	/**
	 * Turns alternating key and value arguments into a ParamPack; String values stay text and any
	 * other Number is stored as a long.
	 */
	static ParamPack req(Object... kv) {
		ParamPack p = new ParamPack();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof String) {
				p.put((String) kv[i], (String) kv[i + 1]);
			} else {
				p.put((String) kv[i], ((Number) kv[i + 1]).longValue());
			}
		}
		return p;
	}

	static ListValue list(Object... kv) {
		ParamPack p = req(kv);
		ActiveTxDump.list(p);
		return p.getList("id");
	}

	@Test
	public void writeTxtAndJsonThenCleanup() throws Exception {
		String id = dumps("j9", 1, 2)[0];
		File json = DumpDir.resolve(DumpDir.getDir(), id, ".json");
		JSONObject h = new JSONObject(DumpFileReader.header(json));
		String hour = DumpDir.utcFormat("yyyyMMdd/HH").format(new Date(h.getLong("dumpTimeMs")));
		// The subfolder is built from dumpTimeMs formatted in UTC as yyyyMMdd/HH, so the test
		// recomputes it from the header.
		assertEquals(new File(DumpDir.getDir(), hour), json.getParentFile());
		assertTrue(new File(json.getParentFile(), id + ".txt").isFile());
		assertEquals("manual", h.getString("trigger"));
		assertEquals("test", h.getString("reason"));
		assertEquals(2, h.getJSONObject("transactionCount").getInt("total"));
		assertEquals(2, h.getJSONObject("transactionCount").getInt("written"));
		assertTrue(h.getJSONObject("resource").has("heap_use"));
		// Reading from the start returns two blocks, matching the two written transactions.
		DumpFileReader.Page page = DumpFileReader.blocks(json, 0, 0, 10, 1 << 20, 1 << 20);
		assertEquals(2, page.blocks.size());
		assertEquals("/live", new JSONObject(page.blocks.get(1)).getString("name"));
		// Two more dumps with keep 2 in the same directory leave two listed; the older files are
		// removed.
		dumps("j9", 2, 2);
		assertEquals(2, list().size());
	}

	@Test
	public void listPagesAndRefuses() {
		String[] ids = dumps("j10", 3, 100);
		long e = System.currentTimeMillis() + 60000;
		// Pages of 2 with etime a minute ahead list newest first, and next is the last id on the
		// page; passing it as lastId continues after it.
		ParamPack p = req("ptotal", 2, "etime", e);
		ActiveTxDump.list(p);
		assertEquals(ids[2], p.getList("id").getString(0));
		assertEquals(ids[1], p.getText("next"));
		assertEquals(ids[0], list("ptotal", 2, "etime", e, "lastId", ids[1]).getString(0));
		// "forward" lists oldest first, so the second entry is ids[1].
		assertEquals(ids[1], list("ptotal", 2, "etime", e, "option", "forward").getString(1));
		// A lastId that is not a dump id is refused.
		p = req("lastId", "x");
		ActiveTxDump.list(p);
		assertEquals("invalid lastId", p.getText("error"));
		// Equal stime and etime are rejected, just as a later start would be.
		p = req("stime", e, "etime", e);
		ActiveTxDump.list(p);
		assertEquals("stime must be before etime", p.getText("error"));
	}

	@Test
	public void readJsonPagesAndPartsAndTxtChunks() throws Exception {
		String id = dumps("j11", 1, 100)[0];
		// With max 1, the first read returns the header, one block and the position of the next
		// block.
		ParamPack p = req("id", id, "type", "json", "max", 1);
		ActiveTxDump.read(p);
		assertTrue(new JSONObject(p.getText("header")).has("transactionCount"));
		String first = p.getList("blocks").getString(0);
		p = req("id", id, "type", "json", "max", 1, "pos", p.getLong("next"));
		ActiveTxDump.read(p);
		// Later pages carry no header; the second block has no 2, and next -1 marks the end.
		assertNull(p.getText("header"));
		assertEquals(2, new JSONObject(p.getList("blocks").getString(0)).getInt("no"));
		assertEquals(-1, p.getLong("next"));
		StringBuffer parts = new StringBuffer();
		long partPos = 0;
		// Reads the first block in pieces of length 100 from partPos until partNext is no longer
		// positive; joined, the pieces equal the whole block.
		do {
			p = req("id", id, "type", "json", "partPos", partPos, "length", 100);
			ActiveTxDump.read(p);
			parts.append(p.getText("part"));
			partPos = p.getLong("partNext");
		} while (partPos > 0);
		assertEquals(first, parts.toString());
		File txt = DumpDir.resolve(DumpDir.getDir(), id, ".txt");
		StringBuffer text = new StringBuffer();
		long pos = 0;
		// Reads the text in chunks of length 7; end gives where the next chunk starts, and the
		// loop stops at the file length.
		do {
			p = req("id", id, "type", "txt", "pos", pos, "length", 7);
			ActiveTxDump.read(p);
			text.append(p.getText("text"));
			pos = p.getLong("end");
		} while (pos < txt.length());
		assertEquals(new String(Files.readAllBytes(txt.toPath()), "UTF-8"), text.toString());
	}

	@Test
	public void deleteOnceThenRefuse() {
		String id = dumps("j12", 1, 100)[0];
		File txt = DumpDir.resolve(DumpDir.getDir(), id, ".txt");
		File json = DumpDir.resolve(DumpDir.getDir(), id, ".json");
		ParamPack p = req("id", id);
		// The first delete removes both files and sets no error.
		ActiveTxDump.delete(p);
		assertNull(p.getText("error"));
		assertFalse(txt.exists() || json.exists());
		// Deleting the same id again gives "not found".
		ActiveTxDump.delete(p);
		assertEquals("not found", p.getText("error"));
		// An id that contains "../" is refused as invalid.
		p = req("id", "../" + id);
		ActiveTxDump.delete(p);
		assertEquals("invalid id", p.getText("error"));
	}
}
