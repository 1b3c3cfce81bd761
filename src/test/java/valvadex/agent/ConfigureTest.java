/*
 * Checks that Configure loads the properties file named by the valvadex.config system property. It
 * fills the instance fields and the static fields of the conf classes, and derives sets, patterns
 * and flags from the text values. A second write with a later modification time makes check()
 * reload the file; that reload runs a registered ConfObserver once and gives removed or unparsable
 * keys their initial values back. A separate test shows Logger.checkOk letting each key through
 * once per interval.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;

public class ConfigureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwrites the file with UTF-8 text, which the next check() reads.
	 */
	static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void loadsFieldsAndDerivedRulesThenReloads() throws Exception {
		File f = new File(tmp.getRoot(), "valvadex.conf");
		write(f, "net_port=7001\npcode=12345678901\ntransaction_enabled=false\ndebug_cpu_trigger=3\n"
				+ "oshi_enabled=true\ntrace_collecting_mode=2\ntrace_ignore_url_prefix= /health , /ping\n"
				+ "trace_ignore_url_set=/a,/b\ntrace_ignore_url_match=/x/*\n"
				+ "biz_exceptions=java.lang.IllegalStateException\nbiz_exceptions_status=java.io.IOException:404:500\n"
				+ "ignore_exception_tx_pattern=java.lang.RuntimeException:/batch/*\nvertx_context_path_set=/app,/api\n");
		// Set before getInstance so that the shared instance loads this temporary file.
		System.setProperty("valvadex.config", f.getPath());
		Configure conf = Configure.getInstance();
		try {
			conf.check();
			assertEquals(7001, conf.net_port);
			assertEquals(12345678901L, conf.pcode);
			assertFalse(conf.transaction_enabled);
			assertEquals(3, ConfDebug.debug_cpu_trigger);
			assertTrue(ConfSysMon.oshi_enabled);
			assertEquals(2, ConfTrace._trace_collecting_mode);
			// IgnoreCheck compares the field and splits getValue: both must give the same text
			assertEquals("/health , /ping", conf.trace_ignore_url_prefix);
			assertEquals(conf.trace_ignore_url_prefix, conf.getValue("trace_ignore_url_prefix"));
			assertArrayEquals(new String[] { "/health", "/ping" },
					conf.toStringSet(conf.getValue("trace_ignore_url_prefix"), ",").getArray());
			assertTrue(conf._has_trace_ignore_url_prefix);
			assertFalse(conf._is_trace_ignore_url_all);
			// The URL set holds the HashUtil.hash of each comma-separated entry, so lookups must
			// use the same hash.
			assertTrue(conf.trace_ignore_url_set.contains(HashUtil.hash("/b")));
			assertTrue(conf._has_trace_ignore_url_match);
			assertTrue(conf.trace_ignore_url_match[0].include("/x/y"));
			// TxTraceBackground looks exceptions up by getClass().getName().hashCode()
			assertTrue(conf._enable_biz_exceptions);
			assertTrue(conf.biz_exceptions.contains(new IllegalStateException().getClass().getName().hashCode()));
			// "class:code:code" becomes a map from the String hashCode of the class name to a set
			// of codes, here {404, 500}.
			IntSet s = conf.biz_exceptions_status.get("java.io.IOException".hashCode());
			assertTrue(s.contains(404) && s.contains(500) && !s.contains(200));
			assertTrue(conf._enable_ignore_exception_tx);
			assertTrue(conf.ignore_exception_tx_pattern.get("java.lang.RuntimeException".hashCode()).get(0)
					.include("/batch/1"));
			assertTrue(conf.vertx_context_path_set.contains("/api"));
			// A marker entry lets the reload be shown to clear ignoreExTxMap; afterwards get
			// returns 0.
			conf.ignoreExTxMap.put(1L, 1);

			final int[] runs = { 0 };
			ConfObserver.add("ConfigureTest", new Runnable() {
				public void run() {
					runs[0]++;
				}
			});
			// "*" in trace_ignore_url_set turns on the all-URLs flag, and "x" is not a number, so
			// net_port falls back to its initial value.
			write(f, "trace_ignore_url_set=*\nnet_port=x\n");
			// Moves the stamp 5 s ahead so that check() sees a change even though the rewrite came
			// within the same second.
			f.setLastModified(f.lastModified() + 5000);
			conf.check();
			// Exactly one reload took place, so the observer ran once.
			assertEquals(1, runs[0]);
			// a removed key or a bad number gives the field its initial value back
			assertEquals(6600, conf.net_port);
			assertEquals(0L, conf.pcode);
			assertEquals(0, ConfDebug.debug_cpu_trigger);
			assertEquals(1, ConfTrace._trace_collecting_mode);
			assertNull(conf.trace_ignore_url_prefix);
			assertFalse(conf._has_trace_ignore_url_prefix);
			assertTrue(conf._is_trace_ignore_url_all);
			assertFalse(conf._enable_biz_exceptions || conf._enable_biz_exceptions_status || conf._enable_ignore_exception_tx);
			assertEquals(0, conf.ignoreExTxMap.get(1L));
		} finally {
			// Reloads with the property cleared so that values from this file do not stay in the
			// shared instance.
			System.clearProperty("valvadex.config");
			conf.check();
		}
	}

	@Test
	public void checkOkOncePerInterval() throws Exception {
		// A key passes the first time within a 1-second interval and is refused on repeats; each
		// distinct key is counted on its own.
		assertTrue(Logger.checkOk("ConfigureTest-a", 1));
		assertFalse(Logger.checkOk("ConfigureTest-a", 1));
		assertTrue(Logger.checkOk("ConfigureTest-b", 1));
		// Waiting past the 1 s interval lets the same key pass again.
		Thread.sleep(1100);
		assertTrue(Logger.checkOk("ConfigureTest-a", 1));
	}
}
