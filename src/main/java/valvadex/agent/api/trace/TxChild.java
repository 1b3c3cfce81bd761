/*
 * Builds child trace contexts under a parent transaction and finishes them as separate transaction
 * records linked back to the parent. startChild records the fork as a step in the parent profile,
 * while startSpringAsync takes a step id from its caller and registers the context at once.
 * endChild closes the context and builds a TxRecord with timings, SQL and HTTP counts and one
 * classified error. It then sends the result as a child profile and resets the context.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TxChild {
	/**
	 * Returns null without a parent. The context is not registered here, so the caller attaches it
	 * with attachChild on the thread that runs it. Meter counting is turned off for these
	 * children.
	 */
	public static TraceContext startChild(TraceContext pctx, String name) {
		if (pctx == null) {
			return null;
		}
		// Two separate keys are taken: ctxid becomes the child's txid and stepId names the parent
		// step. The child stores stepId as mcaller_stepId to point back at that step.
		long ctxid = KeyGen.next();
		// The parent's elapsed time at the fork. For example, at 250 it is stored as the step's
		// offset attribute and as the OffsetTime field "250", and it is passed to resetStartTime.
		int parentOffsetTime = pctx.getElapsedTime();
		// For a parent service "/order", the title is "(SubTx)/order". It serves as both the step
		// title and the child's service name, so the child's hash is computed from the prefixed
		// name.
		String title = "(SubTx)" + pctx.service_name;
		MessageStepX step = new MessageStepX();
		step.start_time = pctx.getElapsedTime();
		step.title = title;
		step.desc = name + "#" + ctxid;
		step.setAttr("ctxid", new DecimalValue(ctxid));
		step.setAttr("offset", new DecimalValue(parentOffsetTime));
		long stepId = KeyGen.next();
		step.setAttr("stepId", new DecimalValue(stepId));
		pctx.profile.add(step);
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
		ctx.service_name = title;
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;
		ctx.resetStartTime(parentOffsetTime);
		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
		ctx.addMeterServiceEnabled = false;

		return ctx;
	}

	/**
	 * A childTxId of 0 means a new id is generated. Unlike startChild, no step is added to the
	 * parent, the service name is kept as given, and the context is registered through
	 * TraceContextManager.start.
	 */
	public static TraceContext startSpringAsync(TraceContext pctx, String name, long stepId, long childTxId) {
		if (pctx == null) {
			return null;
		}
		long ctxid = childTxId;
		if (ctxid == 0) {
			ctxid = KeyGen.next();
		}
		int parentOffsetTime = pctx.getElapsedTime();
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;
		ctx.startResourceBaseline();
		ctx.resetStartTime(parentOffsetTime);
		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
		TraceContextManager.start(ctx);
		checkTraceAsyncAnnotation(ctx);
		return ctx;
	}

	/**
	 * Each disabled config flag turns off one per-context feature. Meter counting is also turned
	 * off whenever the parent is a background transaction, whatever the flag says.
	 */
	private static void checkTraceAsyncAnnotation(TraceContext ctx) {
		if (!ConfTrace.trace_spring_async_annotation_activetx_list_enabled) {
			ctx.addActiveTxListEnabled = false;
		}
		if (!ConfTrace.trace_spring_async_annotation_activetx_counter_enabled) {
			ctx.addActiveTxCounterEnabled = false;
		}
		if (!ConfTrace.trace_spring_async_annotation_counter_enabled) {
			ctx.addMeterServiceEnabled = false;
		}
		if (ctx.parent != null && ctx.parent.isBackground) {
			ctx.addMeterServiceEnabled = false;
		}
	}

	static Configure conf = Configure.getInstance();
	
	public static void attachChild(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}

	public static void endChild(TraceContext ctx, Throwable thr) {
		if (ctx != null) {
			endChildTx(ctx, thr);
		}
	}

	private static void endChildTx(TraceContext ctx, Throwable thr) {
		ctx.close();
		ctx.handleEndTxErrorStack(thr);
		// When overwriting is enabled and the recorded error belongs to a different exception, the
		// error is dropped. The exception branch below then classifies ctx.exception instead.
		if (ConfTrace.trace_exception_overwrite_enabled) {
			if (ctx.exception != null && ctx.error != null) {
				if (ctx.exception != ctx.error.exception) {
					ctx.error = null;
				}
			}
		}
		TraceContextManager.end(ctx.txid);
		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
		ProfilePack profile = new ProfilePack();
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		if (ConfTrace.txtext_txname_enabled) {
			tx.txName = ctx.service_name;
		}
		tx.wclientId = ctx.wclientId;
		tx.cipher = ParamSecurity.keyHash;
		tx.userAgent = ctx.userAgent;
	    tx.mcaller_pcode = ctx.mcaller_pcode;
	    tx.mcaller_okind = ctx.mcaller_okind;
	    tx.mcaller_oid = ctx.mcaller_oid;
	    tx.custid = ctx.custid;
	    tx.mtid = ctx.mtid;
	    tx.mdepth = ctx.mdepth;
	    tx.mcaller = ctx.mcaller_txid;
	    tx.mcallerStepId = ctx.mcaller_stepId;
	    if (ConfTrace.trace_origin_url_enabled) {
	    	tx.originUrl = ctx.origin_url;
	    }
		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		// A negative elapsed time is stored as 0 on both the record and the context.
		if (tx.elapsed < 0) {
			ctx.elapsed = tx.elapsed = 0;
		}
		tx.service = ctx.service_hash;
		// CPU and allocation are reported as deltas from the start values, and only when those
		// were sampled.
		if (ctx.cpu_sampled) {
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		}
		if (ctx.malloc_sampled) {
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}
		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;
		tx.dbcTime = ctx.dbc_time;
		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;
		// Only one error source is reported, in this order: the recorded error, then the
		// exception, then an unclosed connection, then an unclosed statement, then a custom leak.
		// Business exceptions get level 10 and the others get level 20.
		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;
			if (TxTrace.isBizException(ctx.error.className.hashCode()) == true) {
				tx.errorLevel = 10;
			}

			TxTrace.errorMessageToTx(tx, ctx.error);
		} else if (ctx.exception != null) {
			// An ignored exception leaves tx.error unset and skips the alert.
			if (TxTrace.isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {

			} else {
				ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.message = ctx.exception.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);
				tx.error = StatError.getInstance().addError(arg);
				if (TxTrace.isBizException(ctx.exception) || TxTrace.isBizExceptionAndStatus(ctx.exception, ctx.status)) {
					tx.errorLevel = 10;
				} else {
					tx.errorLevel = 20;
					// Only exceptions at level 20 reach ExceptionAlert.
					ExceptionAlert.getInstance().service(ctx, arg);
				}

				TxTrace.errorMessageToTx(tx, arg);
			}
		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			// The stack trace of the first unclosed connection in the map is reported as the leak
			// site.
			StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedConnMap.entries().nextElement()).getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);

		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedStmtMap.entries().nextElement()).getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		} else if (ctx.customLeak > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		}
		tx.domain = ctx.http_host_hash;
		tx.referer = ctx.referer;
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;
		// An IPv6 address goes into an extra field instead of ipaddr.
		if (ctx.remoteAddrIPv6) {
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}
		tx.fields = ctx.fields;
		if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		}
		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
			ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));
		}
		// This is always false for contexts made by startChild.
		if(ctx.addMeterServiceEnabled) MeterService.getInstance().addVirtualTx(tx);
		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		// The last argument is true only when thr is the TxTrace.REJECT instance.
		DataProfileAgent.sendChildProfile(ctx, profile, (thr==TxTrace.REJECT));
		ctx.reset();
	}
}
