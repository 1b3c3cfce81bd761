/*
 * Tests TcpRequestMgr's bounded queue and the commands it answers about live transactions. The
 * transaction tests start real transactions through TxTraceBackground or TxChild and query them
 * with request, which wraps a command and one key in a ParamPack and passes it to
 * TcpRequestMgr.process. They end the transactions in finally blocks so later tests do not see
 * them. Sampling is switched off before each transaction starts.
 */
package valvadex.agent.net;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.api.trace.TxChild;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.util.KeyGen;

public class TcpRequestMgrTest {
	@Test
	public void fullQueueDropsAndCounts() {
		TcpRequestMgr m = new TcpRequestMgr();
		// The loop runs QUEUE_MAX + 1 times because of the <=, so exactly one add goes past the
		// limit and must be dropped and counted.
		for (int i = 0; i <= TcpRequestMgr.QUEUE_MAX; i++) {
			m.add(new ParamPack());
		}
		assertEquals(TcpRequestMgr.QUEUE_MAX, m.getQueueSize());
		assertEquals(1, m.dropped);
	}

	static ParamPack request(String command, String key, long value) {
		ParamPack p = new ParamPack();
		p.command = command;
		p.put(key, value);
		return TcpRequestMgr.process(p);
	}

	/**
	 * Compares entries as decimal strings because the list is read back with getString; for
	 * example, value 42 matches the entry "42". Returns -1 when no entry matches.
	 */
	static int indexOf(ListValue list, long value) {
		for (int i = 0; i < list.size(); i++) {
			if (Long.toString(value).equals(list.getString(i)))
				return i;
		}
		return -1;
	}

	@Test
	public void liveTxListDetailAndStack() {
		ConfTrace.trace_sampling_enabled = false;
		TraceContext ctx = TxTraceBackground.startTx("/orders/live", null, null, null, null, null);
		try {
			ParamPack list = request("active_tx_list", "maxcount", 0);
			// The tx_name list runs in parallel with the txid list, so the index found here
			// selects this transaction's name.
			int i = indexOf(list.getList("txid"), ctx.txid);
			assertTrue(i >= 0);
			assertEquals("/orders/live", list.getList("tx_name").getString(i));
			ParamPack detail = request("active_tx_detail", "txid", ctx.txid);
			assertEquals("/orders/live", detail.getText("tx_name"));
			// The detail reply carries the call stack of the thread running the transaction, which
			// is this test method's thread.
			assertTrue(detail.getList("callstack").toString().contains("liveTxListDetailAndStack"));
			assertTrue(request("active_tx_stack", "txid", ctx.txid).getList("stack").toString().contains("liveTxListDetailAndStack"));
			// ctx.txid + 1 names no live transaction, so the replies must lack the data keys.
			assertFalse(request("active_tx_detail", "txid", ctx.txid + 1).containsKey("tx_name"));
			assertFalse(request("active_tx_stack", "txid", ctx.txid + 1).containsKey("stack"));
		} finally {
			TxTraceBackground.endTx(ctx, null, null);
		}
	}

	@Test
	public void mtidListsOnlyItsLiveTransactions() {
		ConfTrace.trace_sampling_enabled = false;
		long mtid = KeyGen.next();
		TraceContext p = TxTraceBackground.startTx("/orders/mtid", null, null, null, null, null);
		// Only the parent's mtid is set. The child c is expected to match as well, and other is
		// moved to mtid + 1 so it must not match.
		p.mtid = mtid;
		TraceContext c = TxChild.startSpringAsync(p, "/orders/async", 0, 0);
		TraceContext other = TxChild.startSpringAsync(p, "/orders/other", 0, 0);
		other.mtid = mtid + 1;
		try {
			ParamPack r = request("active_tx_mtid", "mtid", mtid);
			assertEquals(2, r.getInt("matched_total"));
			ListValue txid = r.getList("txid");
			assertEquals(2, txid.size());
			// Expects the parent first, then the child.
			assertEquals(Long.toString(p.txid), txid.getString(0));
			assertEquals(Long.toString(c.txid), txid.getString(1));
		} finally {
			// Ends the children before their parent.
			TxChild.endChild(other, null);
			TxChild.endChild(c, null);
			TxTraceBackground.endTx(p, null, null);
		}
	}
}
