/*
 * Checks the counter collector and two of its tasks. A custom-task hook catches each CounterPack1
 * the running collector builds. ServiceTransaction is fed finished TxRecords with chosen end times
 * to show which fall inside the interval. ServiceActiveTransaction is fed registered contexts of
 * chosen ages and states to show the slice and status counts.
 */
package valvadex.agent.counter;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.meter.tx.MeterServiceBackground;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.SqlStepX;
import valvadex.util.KeyGen;

public class CountCollectorTest {
	/**
	 * Builds a context with a fresh txid, a unique service name and this thread, whose start time
	 * is moved back elapsed ms so that it counts as running that long.
	 */
	static TraceContext ctx(int elapsed) {
		TraceContext c = new TraceContext(0);
		c.txid = KeyGen.next();
		c.service_name = "/t" + c.txid;
		c.thread = Thread.currentThread();
		c.resetStartTime(elapsed);
		return c;
	}

	static TxRecord tx(long end, int elapsed, long error) {
		TxRecord t = new TxRecord();
		t.endTime = end;
		t.elapsed = elapsed;
		t.error = error;
		return t;
	}

	static CounterPack1 run(ICounterTask task, long time) {
		CounterPack1 p = new CounterPack1();
		p.time = time;
		task.process(p);
		return p;
	}

	@Test
	public void collectorSendsFilledPackEachInterval() throws Exception {
		Configure.getInstance().realtime_interval = 1000;
		LinkedBlockingQueue<CounterPack1> q = new LinkedBlockingQueue<CounterPack1>();
		// The hook receives each pack the collector builds, and q::add queues it for the poll
		// below.
		CountCollector.customTask = q::add;
		TraceContext c = ctx(0);
		// A running context keeps active_tx_count at 1 or more.
		TraceContextManager.start(c);
		CountCollector.getInstance();
		CounterPack1 p = null;
		try {
			// For up to 15 s, adds a 40 ms transaction each round and keeps the latest pack; the
			// loop ends once a pack with tx_count > 0 arrives.
			for (long end = System.currentTimeMillis() + 15000; (p == null || p.tx_count == 0) && System.currentTimeMillis() < end;) {
				MeterServiceBackground.getInstance().add(tx(System.currentTimeMillis(), 40, 0));
				CounterPack1 x = q.poll(50, TimeUnit.MILLISECONDS);
				p = x == null ? p : x;
			}
		} finally {
			// The hook is reset and the context ended in finally, so later tests see neither.
			CountCollector.customTask = null;
			TraceContextManager.end(c.txid);
		}
		assertTrue(p.tps > 0 && p.resp_time > 0 && p.active_tx_count >= 1);
		assertTrue(p.heap_use > 0 && p.thread_count > 0 && p.cpu_cores > 0 && p.thread_state != null);
		assertNotNull(p.agent_version);
	}

	@Test
	public void serviceTransactionCountsEachSecondOfBothMetersOnce() {
		Configure.getInstance().realtime_interval = 5000;
		long t = 10000000000000L;
		MeterServiceBackground bg = MeterServiceBackground.getInstance();
		// With a 5000 ms interval ending at t, the window is [t-5000, t). So t-5001 falls outside,
		// t-5000, t-1 and the virtual t-2500 fall inside, and t itself waits for the next run.
		bg.add(tx(t - 5001, 999, 0));
		bg.add(tx(t - 5000, 100, 0));
		bg.add(tx(t - 1, 200, 7));
		MeterService.getInstance().addVirtualTx(tx(t - 2500, 300, 0));
		bg.add(tx(t, 50, 0));
		ServiceTransaction st = new ServiceTransaction();
		// Three records: (100 + 200 + 300) / 3 = 200 ms average, 3 / 5 s = 0.6 tps, and one has an
		// error.
		CounterPack1 p = run(st, t);
		assertEquals(3, p.tx_count);
		assertEquals(1, p.tx_error);
		assertEquals(200, p.resp_time);
		assertEquals(0.6f, p.tps, 1e-6);
		TraceContext c = ctx(0);
		TraceContextManager.register(c);
		// The next run picks up the record ending at t: one transaction of 50 ms. The registered
		// running context counts toward arrivals only.
		p = run(st, t + 5000);
		TraceContextManager.unregister(c.txid);
		assertEquals(1, p.tx_count);
		assertEquals(50, p.resp_time);
		// one ended and one still running arrived in these 5 s
		assertEquals(0.4f, p.arrival_rate, 1e-6);
	}

	@Test
	public void activeTransactionsBySliceAndStatus() {
		// Ages are 0, 4000, 9000, 200 and 9000 ms. The last is left out by its flag, so four are
		// counted.
		TraceContext[] c = { ctx(0), ctx(4000), ctx(9000), ctx(200), ctx(9000) };
		c[1].sql = new SqlStepX();
		c[2].active_httpc_hash = 5;
		c[3].trace_active_transaction_yellow_time = 50;
		c[3].trace_active_transaction_red_time = 100;
		c[4].addActiveTxCounterEnabled = false;
		for (TraceContext x : c)
			TraceContextManager.register(x);
		CounterPack1 p = run(new ServiceActiveTransaction(), 0);
		for (TraceContext x : c)
			TraceContextManager.unregister(x.txid);
		assertEquals(4, p.active_tx_count);
		// The 9000 ms context and the 200 ms one, whose own yellow and red times are 50 and 100,
		// both land in the last slice.
		assertArrayEquals(new short[] { 1, 1, 2 }, p.active_tx_slice);
		// Counts two with no current call, one in SQL and one in an HTTP call.
		assertArrayEquals(new short[] { 2, 1, 1, 0, 0 }, p.active_stat);
	}
}
