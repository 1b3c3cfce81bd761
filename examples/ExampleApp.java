import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import valvadex.agent.api.trace.TxChild;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.KeyGen;

/**
 * Calls the tracing API for the given number of seconds (default 60), run under the agent:
 * java -javaagent:target/valvadex.agent-1.0.0.jar -Dvalvadex.home=. -cp target/valvadex.agent-1.0.0.jar examples/ExampleApp.java 60
 * Every second: /orders/list, /orders/pay (ends with an exception), /health/check (ignored by
 * trace_ignore_url_prefix) and /orders/submit with an executor task and a child. /batch/long-running,
 * with its own task and async child under one mtid, runs the whole time.
 */
public class ExampleApp {
	static final ExecutorService pool = Executors.newCachedThreadPool();

	public static void main(String[] args) throws Exception {
		int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 60;
		final long end = System.currentTimeMillis() + seconds * 1000L;

		Future<?> longRunning = pool.submit(new Runnable() {
			public void run() {
				family("/batch/long-running", end - System.currentTimeMillis(), true);
			}
		});
		for (int n = 1; System.currentTimeMillis() < end; n++) {
			TraceContext ctx = start("/orders/list");
			pause(40);
			TxTraceBackground.endTx(ctx, null, null);

			ctx = start("/orders/pay");
			try {
				pause(20);
				throw new IllegalStateException("payment " + n + " declined");
			} catch (IllegalStateException e) {
				TxTraceBackground.endTx(ctx, null, e);
			}

			ctx = start("/health/check");
			TxTraceBackground.endTx(ctx, null, null);

			family("/orders/submit", 60, false);
			pause(1000);
		}
		longRunning.get();
		pool.shutdown();
	}

	/** a transaction with an executor task (deferred link) and a child, all under one mtid */
	static void family(String name, final long ms, final boolean async) {
		final TraceContext parent = start(name);
		// a multi-transaction id, as an incoming call would carry it
		parent.mtid = KeyGen.next();
		final TraceContext task = TxTraceBackground.startTxForExecutor(parent, "sendMail", true);
		Future<?> f1 = pool.submit(new Runnable() {
			public void run() {
				TraceContextManager.startDeferred(task);
				pause(20);
				TraceContextManager.getLocalContext();
				pause(ms - 20);
				TxTraceBackground.endTx(task, null, null);
			}
		});
		Future<?> f2 = pool.submit(new Runnable() {
			public void run() {
				TraceContext child = async ? TxChild.startSpringAsync(parent, "audit", 0, 0) : TxChild.startChild(parent, "audit");
				TxChild.attachChild(child);
				pause(ms - 10);
				TxChild.endChild(child, null);
			}
		});
		try {
			f1.get();
			f2.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		TxTraceBackground.endTx(parent, null, null);
	}

	static TraceContext start(String name) {
		return TxTraceBackground.startTx(name, "ExampleApp", "main", "()V", null, null);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(Math.max(0, ms));
		} catch (InterruptedException e) {
		}
	}
}
