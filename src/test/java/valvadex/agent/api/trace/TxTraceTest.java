/*
 * Drives the background transaction tracer end to end. A temporary valvadex.conf points the
 * agent's TCP session at a ServerSocket opened by the test, and profile() reads serialized packs
 * from it until the wanted transaction arrives. conf() rewrites the file, raises its modification
 * time, invokes Configure.check by reflection and then runs the observers, so each test sets its
 * rules just before it acts. The socket stream, the seen txids and the stamp are static and shared
 * by all tests, and profile() skips packs of other transactions.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class TxTraceTest {
	static Configure conf = Configure.getInstance();
	static File file;
	static ServerSocket server;
	static ObjectInputStream in;
	/**
	 * Holds the txid of every profile read so far, so a test can show that an ignored transaction
	 * never reached the collector.
	 */
	static HashSet<Long> seen = new HashSet<Long>();
	/**
	 * Fake modification time, raised by 1000 ms on each conf() call so that every rewrite counts
	 * as a change even within one clock second.
	 */
	static long stamp = 1000000000000L;

	/** valvadex.conf with the link to this test's collector plus text, loaded as on a file change */
	static void conf(String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// Every version of the file starts with the link to the local collector port, so a reload
		// never points the session elsewhere.
		out.write(("net_ip=127.0.0.1\nnet_port=" + server.getLocalPort() + "\n" + text).getBytes("UTF-8"));
		out.close();
		file.setLastModified(stamp += 1000);
		// Reflection with setAccessible reaches check from outside its package; ConfigureTest
		// calls it directly from valvadex.agent.
		Method check = Configure.class.getDeclaredMethod("check");
		check.setAccessible(true);
		check.invoke(conf);
		// Applies the registered listeners at once, so the rebuilt rules are in force for the
		// test's next statement.
		ConfObserver.run();
	}

	@BeforeClass
	public static void link() throws Exception {
		// Port 0 lets the OS choose a free port, and conf() writes that port into the file.
		server = new ServerSocket(0);
		file = new File(Files.createTempDirectory("txtrace").toFile(), "valvadex.conf");
		System.setProperty("valvadex.config", file.getPath());
		conf("");
		// The session starts only after the file names the collector, so it connects to this
		// server.
		TcpSession.getInstance();
	}

	/** reads packs at the collector until the profile of txid */
	static ProfilePack profile(long txid) throws Exception {
		// The agent's single connection is accepted on the first call, and its stream is kept for
		// later tests.
		if (in == null) {
			// The 20 s timeouts on accept and read make a missing connection fail the test instead
			// of hanging.
			server.setSoTimeout(20000);
			Socket s = server.accept();
			s.setSoTimeout(20000);
			in = new ObjectInputStream(s.getInputStream());
		}
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			Object o = in.readObject();
			// Packs of other types, or with no transaction, are skipped. Every profile's txid goes
			// into seen, including ones that are not the wanted one.
			if (o instanceof ProfilePack && ((ProfilePack) o).transaction != null) {
				ProfilePack p = (ProfilePack) o;
				seen.add(p.transaction.txid);
				if (p.transaction.txid == txid)
					return p;
			}
		}
		throw new AssertionError("no profile of txid " + txid);
	}

	static TraceContext start(String name) {
		// All optional arguments are null. The result is null when sampling drops the transaction,
		// as the sampling test shows.
		return TxTraceBackground.startTx(name, null, null, null, null, null);
	}

	@Test
	public void backgroundTxProfileReachesCollectorButIgnoredDoesNot() throws Exception {
		conf("trace_ignore_url_prefix=/health\n");
		TraceContext ignored = start("/health/live");
		TxTraceBackground.endTx(ignored, null, null);
		TraceContext bad = start("/bg/fail");
		TxTraceBackground.endTx(bad, null, new IllegalStateException("boom"));
		// Reading up to the failing transaction's profile gives the ignored one, which ended
		// earlier, its chance to show up in seen.
		TxRecord tx = profile(bad.txid).transaction;
		assertFalse(seen.contains(ignored.txid));
		assertEquals("/bg/fail", tx.txName);
		assertEquals(IllegalStateException.class.getName(), tx.error_class);
		assertEquals("boom", tx.error_message);
		assertEquals(20, tx.errorLevel);
		assertNotEquals(0, tx.error);
	}

	@Test
	public void executorDeferredLinkCarriesParentOffset() throws Exception {
		conf("");
		TraceContext p = start("/order");
		// The 30 ms pause guarantees the child's offset from the parent's start is at least 30.
		Thread.sleep(30);
		TraceContext c = TxTraceBackground.startTxForExecutor(p, "job", true);
		// startDeferred makes the child the thread's context without adding a step to the parent;
		// the link step appears only after getLocalContext fetches the context.
		TraceContextManager.startDeferred(c);
		assertEquals(0, p.profile.getSteps().length);
		assertSame(c, TraceContextManager.getLocalContext());
		TraceContextManager.getLocalContext();
		Step[] steps = p.profile.getSteps();
		assertEquals(1, steps.length);
		MessageStepX link = (MessageStepX) steps[0];
		// The title joins the parent name and the child name with " : ".
		assertEquals("/order : job", link.title);
		assertTrue(c.parentOffsetTime >= 30);
		// The link's attributes carry the child's offset from the parent, the caller step id and
		// the child's txid.
		assertEquals(c.parentOffsetTime, link.attr.getLong("offset"));
		assertEquals(c.mcaller_stepId, link.attr.getLong("stepId"));
		assertEquals(c.txid, link.attr.getLong("ctxid"));
		TxTraceBackground.endTx(c, null, null);
		TxTraceBackground.endTx(p, null, null);
	}

	@Test
	public void childProfileCarriesMtidAndCaller() throws Exception {
		conf("");
		TraceContext p = start("/parent");
		// A set mtid shows that the child inherits it.
		p.mtid = 4242;
		TraceContext c = TxChild.startChild(p, "sub");
		TxChild.endChild(c, null);
		MessageStepX link = (MessageStepX) p.profile.getSteps()[0];
		TxRecord tx = profile(c.txid).transaction;
		assertEquals(4242, tx.mtid);
		assertEquals(p.txid, tx.mcaller);
		// The child's mcallerStepId equals the stepId in the parent's link step, which ties the
		// two profiles together.
		assertEquals(link.attr.getLong("stepId"), tx.mcallerStepId);
		TxTraceBackground.endTx(p, null, null);
	}

	@Test
	public void errorClassification() throws Exception {
		// txtext_error_length=4 cuts error messages to 4 characters, so "abcdef" becomes "abcd".
		conf("biz_exceptions=java.lang.IllegalStateException\nbiz_exceptions_status=java.io.IOException:404\n"
				+ "ignore_exceptions=java.lang.ArithmeticException\n"
				+ "ignore_exception_tx_pattern=java.lang.RuntimeException:/batch/*\ntxtext_error_length=4\n");
		assertTrue(TxTrace.isBizException(new IllegalStateException()));
		assertFalse(TxTrace.isBizException(new IOException()));
		assertTrue(TxTrace.isBizExceptionAndStatus(new IOException(), 404));
		assertFalse(TxTrace.isBizExceptionAndStatus(new IOException(), 500));
		// An exception listed in ignore_exceptions is ignored whatever the URL hash.
		assertTrue(TxTrace.isIgnoreExceptionTx(new ArithmeticException(), 1, "/web"));
		// Two passes check that the answers stay the same when the same URL hash is asked again.
		for (int i = 0; i < 2; i++) {
			assertTrue(TxTrace.isIgnoreExceptionTx(new RuntimeException(), HashUtil.hash("/batch/a"), "/batch/a"));
			assertFalse(TxTrace.isIgnoreExceptionTx(new RuntimeException(), HashUtil.hash("/web"), "/web"));
		}
		ErrorArg e = new ErrorArg();
		e.className = "X";
		e.message = "abcdef";
		TxRecord tx = new TxRecord();
		TxTrace.errorMessageToTx(tx, e);
		assertEquals("abcd", tx.error_message);
	}

	@Test
	public void ignoreRulesAndReload() throws Exception {
		// Sets all three ignore rules at once: a prefix, an exact URL in the set, and a wildcard
		// pattern.
		conf("trace_ignore_url_prefix=/health\ntrace_ignore_url_set=/ping\ntrace_ignore_url_match=*.css\n");
		assertTrue(ignored("/health/x"));
		assertTrue(ignored("/ping"));
		assertTrue(ignored("/a.css"));
		assertFalse(ignored("/app"));
		// The reload replaces every rule, and with trace_ignore_url_set absent, /ping is no longer
		// ignored.
		conf("trace_ignore_url_prefix=/status\ntrace_ignore_url_match=*.js\n");
		assertFalse(ignored("/health/x"));
		assertTrue(ignored("/status/1"));
		assertFalse(ignored("/ping"));
		assertFalse(ignored("/a.css"));
		assertTrue(ignored("/b.js"));
	}

	static boolean ignored(String name) {
		// The name goes in twice: as its hash for the set lookup and as text for the prefix and
		// pattern checks.
		return IgnoreCheck.isIgnore(HashUtil.hash(name), name);
	}

	@Test
	public void samplingKeepsRatePerHundredAndFakeEndsClean() throws Exception {
		// With rate 0, the first start returns a fake context and the next returns null.
		conf("trace_sampling_enabled=true\ntrace_sampling_rate=0\n");
		TraceContext fake = start("/s");
		assertTrue(fake.isFake());
		assertNull(start("/s"));
		TxTraceBackground.endTx(fake, null, null);
		conf("trace_sampling_enabled=true\ntrace_sampling_rate=30\n");
		int real = 0;
		// Rate 30 over 100 starts must give exactly 30 real contexts, which shows the rate is kept
		// per hundred rather than drawn at random.
		for (int i = 0; i < 100; i++) {
			TraceContext c = start("/s");
			real += c.isFake() ? 0 : 1;
			TxTraceBackground.endTx(c, null, null);
		}
		assertEquals(30, real);
	}
}
