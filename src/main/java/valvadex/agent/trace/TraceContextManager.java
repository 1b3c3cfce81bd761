/*
 * Tracks active transaction contexts in two places: a map shared by all threads and keyed by txid,
 * which other threads use to list or find running transactions, and a per-thread slot for the
 * current context. The start methods fill both places, attach and detach touch only the slot, and
 * the end methods clear the slot and drop the map entry. startDeferred delays the map insert until
 * getLocalContext is first called on that thread.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongKeyMap;

public class TraceContextManager {
	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>(1007, 0.7f);
	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	/**
	 * Builds a snapshot copy and refreshes each context's currentElapsed along the way. Any
	 * exception during the walk is swallowed, so the caller may get a partial list.
	 */
	public static LongKeyLinkedMap<TraceContext> getContextList() {
		LongKeyLinkedMap<TraceContext> out = new LongKeyLinkedMap<TraceContext>();
		try {
			Enumeration<TraceContext> tr = entry.values();
			while (tr.hasMoreElements()) {
				TraceContext ctx = tr.nextElement();
				if (ctx != null) {
					ctx.currentElapsed = ctx.getElapsedTime();
					out.put(ctx.txid, ctx);
				}
			}
		} catch (Exception e) {

		}
		return out;
	}

	/**
	 * Scans the map in a loop and returns the first context whose thread has this id. It returns
	 * null when nothing matches or when the walk throws.
	 */
	public static TraceContext findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx != null && ctx.thread.getId() == threadid) {
					return ctx;
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	/**
	 * Finishes a deferred start. On the first call on this thread, the context is published to the
	 * map and its link is written. The flag is cleared before that, so later calls skip the step.
	 */
	public static TraceContext getLocalContext() {
		TraceContext ctx = local.get();
		if (ctx != null && ctx.deferredRegistration) {
			ctx.deferredRegistration = false;
			entry.put(ctx.txid, ctx);
			TxTraceBackground.writeDeferredLink(ctx);
		}
		return ctx;
	}

	public static long getCurrentTraceId() {
		TraceContext ctx = local.get();
		return ctx == null ? 0 : ctx.txid;
	}
	public static TraceContext getCurrentAsyncContext() {
		return local.get();
	}

	private static void debug(TraceContext ctx) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(p.hash, "AsyncCtx");
		p.desc = ctx.thread.getId() + " " + ctx.thread.getName();
		ctx.profile.add(p);
	}

	public static void start(TraceContext o) {
		local.set(o);
		entry.put(o.txid, o);
	}

	public static void startDeferred(TraceContext o) {
		o.deferredRegistration = true;
		local.set(o);
	}

	/**
	 * The flag is cleared only when this thread's context has the given txid. The slot is emptied
	 * and the map entry removed in every case, so a mismatched txid still detaches the current
	 * thread.
	 */
	public static void end(long txid) {
		TraceContext cur = local.get();
		if (cur != null && cur.txid == txid) {
			cur.deferredRegistration = false;
		}
		local.set(null);
		entry.remove(txid);
	}
	public static void register(TraceContext ctx) {
		entry.put(ctx.txid, ctx);
	}
	public static void unregister(long txid) {
		entry.remove(txid);
	}
	/**
	 * A txid of 0 means no id has been assigned yet, so a fresh one is set before the context is
	 * used as a map key.
	 */
	public static void startBatch(TraceContext o) {		
		if(o.txid == 0) {
			o.txid = KeyGen.next();
		}
		local.set(o);
		entry.put(o.txid, o);
	}
	public static void endBatch(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void startAsync(TraceContext o) {
		local.set(o);
		entry.put(o.txid, o);
	}
	/**
	 * The map entry stays in place, so the transaction remains visible to other threads until
	 * endAsync or unregister removes it.
	 */
	public static void endLocalThreading(TraceContext ctx) {
		local.set(null);
	}
	public static void endAsync(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	/**
	 * This goes through getLocalContext, so calling it also completes a deferred registration.
	 */
	public static Step[] getTxProfile(int n) {
		TraceContext ctx = getLocalContext();
		if (ctx == null)
			return null;

		return ctx.profile.getLastSteps(n);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}
	
	public static TraceContext peekLocalContext() {
		return local.get();
	}
	
	public static void detach() {
		local.set(null);
	}	
	
	
	/**
	 * Any non-null value marks the thread as running async work, and isAsyncRun tests only for
	 * that.
	 */
	private static ThreadLocal<Object> asyncFlag = new ThreadLocal<>();
	public static boolean isAsyncRun() {
		return asyncFlag.get()!=null;
	}
	public static void closeAsync() {
		asyncFlag.set(null);
	}
	public static void openAsync() {
		asyncFlag.set("");
	}
	
	
}
