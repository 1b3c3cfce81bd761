/*
 * Builds MapValue replies that describe live transactions tracked by TraceContextManager.
 * getActiveTxList appends one row per matching context into parallel column lists.
 * getActiveTxDetail and detailOf describe a single context through ctxToMap, and can attach
 * profile steps through addLiveSteps. addLiveSteps merges the open steps with the recently closed
 * ones, then trims closed steps first. getCallStackOnly returns only the stack of the thread. The
 * shared conf decides how tx names are resolved and whether HTTP query strings are included.
 */
package valvadex.agent.control;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.IProfileCollector;
import valvadex.agent.trace.ProfileCircularCollector;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.ProfileSplitTxCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.lang.ThreadStateEnum;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.IntSet;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class ActiveTx {
	static Configure conf = Configure.getInstance();
	/**
	 * Rows are filtered by mintime against getElapsedTime, by exact appctx match when appctx is
	 * non-empty, and by addActiveTxListEnabled. http_query only gets an entry when
	 * active_http_query_enabled is set, and appCtx only when the context has a non-empty appctx,
	 * so those two lists can differ in length from time.
	 */
	public static MapValue getActiveTxList(int mintime, int maxcount, String appctx) {
		MapValue out = new MapValue();

		ListValue time = out.newList("time");
		ListValue tx_hash = out.newList("tx_hash");
		ListValue tx_name = out.newList("tx_name");
		ListValue txid = out.newList("txid");
		ListValue profile = out.newList("profile");
		ListValue ip = out.newList("ip");
		ListValue domain = out.newList("domain");
		ListValue userid = out.newList("userid");
		ListValue wclientId = out.newList("wclientId");
		ListValue elapsed = out.newList("elapsed");
		ListValue cputime = out.newList("cputime");
		ListValue malloc = out.newList("malloc");
		ListValue sqlCount = out.newList("sqlCount");
		ListValue sqlTime = out.newList("sqlTime");
		ListValue fetchCount = out.newList("fetchCount");
		ListValue fetchTime = out.newList("fetchTime");
		ListValue dbcTime = out.newList("dbcTime");
		
		ListValue httpcCount = out.newList("httpcCount");
		ListValue httpcTime = out.newList("httpcTime");

		ListValue threadId = out.newList("threadId");

		// act_xxx columns
		ActColumns act = new ActColumns(out);

		ListValue act_yellow_time = out.newList("act_yellow_time");
		ListValue act_red_time = out.newList("act_red_time");
		
		ListValue http_query = out.newList("http_query");

		 ListValue appCtx = out.newList("appCtx"); 
		 ListValue mtid = out.newList("mtid");		 
		
		long currentTime = DateUtil.currentTime();
		// A maxcount of zero or less means no row limit, so the size check below never stops the
		// loop.
		if (maxcount <= 0) {
			maxcount = Integer.MAX_VALUE; // unlimited
		}

        Enumeration<TraceContext> en = null;
        // Sorting only happens when every context fits under maxcount. The order is currentElapsed
        // descending, then txid ascending: elapsed 500/txid 9, 500/txid 3 and 200 come out as txid
        // 3, txid 9, then the 200 one. Otherwise the manager's enumeration order is used unsorted.
        if (maxcount > TraceContextManager.size()) {
        	LongKeyLinkedMap<TraceContext> m = TraceContextManager.getContextList();
        	m.sortOut(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>>() {
        		public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o1,
        				LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o2) {
        			int x = CompareUtil.compareTo(o2.getValue().currentElapsed, o1.getValue().currentElapsed);
        			if (x != 0) {
        				return x;
        			}
        			return CompareUtil.compareTo(o1.getValue().txid, o2.getValue().txid);
        		}
        	});
        	en = m.values();
        } else {
        	en = TraceContextManager.getContextEnumeration();
        }        
		boolean hasAppCtx = StringUtil.isNotEmpty(appctx);
		
		while (en.hasMoreElements()) {
			// filters : mintime, appctx, addActiveTxListEnabled; limit : maxcount
			TraceContext ctx = en.nextElement();
			// The enumeration can yield null entries, which are skipped.
			if (ctx == null) {
				continue;
			}
			// respTime is read once and reused for the elapsed column and for ActColumns, so all
			// values in a row share one elapsed reading.
			int respTime = ctx.getElapsedTime();
			if (respTime < mintime || (hasAppCtx && !appctx.equals(ctx.appctx))) {
				continue;
			}
			if (ctx.addActiveTxListEnabled == false) {
				continue;
			}
			
			time.add(currentTime);
			tx_hash.add(ctx.service_hash);
			tx_name.add(resolveTxName(ctx));
			txid.add(ctx.txid);
			// The profile column carries the txid as its key, the same value as the txid column.
			profile.add(ctx.txid);
			ip.add(ctx.remoteIp);
			domain.add(ctx.http_host_hash);
			// userid is filled from wclientId, the same as the wclientId column.
			userid.add(ctx.wclientId);
			wclientId.add(ctx.wclientId);
			elapsed.add(respTime);			
			// Without CPU sampling, the first listing stores the current thread CPU time in
			// start_cpu2 and reports 0. Later listings report the difference from that baseline,
			// so the value counts from the first listing. A baseline read of 0 makes the next call
			// set the baseline again.
			if (ctx.cpu_sampled) {	            
                cputime.add((int)(SysJMX.getThreadCpuTime(ctx.thread.getId())- ctx.start_cpu));
            } else {
                if (ctx.start_cpu2 == 0) {
                    ctx.start_cpu2 = SysJMX.getThreadCpuTime(ctx.thread.getId());
                    cputime.add(0L);
                } else {
                     cputime.add((int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu2));
                }
            }	            
            // Allocation bytes follow the same scheme as cputime, with start_malloc2 as the lazily
            // taken baseline.
            if(ctx.malloc_sampled){
                malloc.add(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
            } else {
                if(ctx.start_malloc2 ==0){
                    ctx.start_malloc2 = SysJMX.getThreadAllocBytes(ctx.thread.getId());
                    malloc.add(0L);
                } else {                
                    malloc.add(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc2) ;
                }
            }
            
			sqlCount.add(ctx.sql_count);
			sqlTime.add(ctx.sql_time);
			fetchCount.add(ctx.rs_count);
			fetchTime.add(ctx.rs_time);
			dbcTime.add(ctx.dbc_time);

			httpcCount.add(ctx.httpc_count);
			httpcTime.add(ctx.httpc_time);
			threadId.add(ctx.thread==null?0L : ctx.thread.getId());

			// Appends the six act_* columns for this row, using the same respTime.
			act.addRow(ctx, respTime);
			
			mtid.add(ctx.mtid);
			act_yellow_time.add(ctx.trace_active_transaction_yellow_time);
			act_red_time.add(ctx.trace_active_transaction_red_time);
			
			if (conf.active_http_query_enabled) {
				http_query.add(StringUtil.limiting(ctx.http_query, conf.http_query_max_length));
			}
			
			if(StringUtil.isNotEmpty(ctx.appctx)){
			    appCtx.add(ctx.appctx);
			}
			// The check runs after the row is appended, so the list stops at exactly maxcount
			// rows.
			if (time.size() >= maxcount)
				break;
		}

		return out;
	}

	/**
	 * origin_url is used only when actx_origin_url_enabled is set and the URL is non-null;
	 * otherwise service_name is returned.
	 */
	static String resolveTxName(TraceContext ctx) {
		if (conf.actx_origin_url_enabled && ctx.origin_url != null) {
			return ctx.origin_url;
		}
		return ctx.service_name;
	}

	/**
	 * Shared zero-length result of activeSteps for collectors that expose no open steps.
	 */
	static final Step[] NO_STEPS = new Step[0];

	public static MapValue getActiveTxDetail(long txid, int stepMaxCount) {

		final TraceContext ctx = TraceContextManager.getContext(txid);
		// An unknown txid yields an empty map, not null (getCallStackOnly returns null instead).
		return ctx == null ? new MapValue() : detailOf(ctx, stepMaxCount);
	}

	/**
	 * Build the active-tx detail payload for an already-resolved {@link TraceContext}.
	 *
	 * @param ctx the live transaction context; must be non-null
	 * @param stepMaxCount max steps to attach; {@code <= 0} skips profile steps entirely
	 */
	public static MapValue detailOf(TraceContext ctx, int stepMaxCount) {
		final MapValue out = new MapValue();
		ctxToMap(out, ctx);
		if (stepMaxCount > 0) {
			addLiveSteps(out, ctx, stepMaxCount);
		}
		return out;
	}

	/**
	 * Attach a live snapshot of the currently-running in-flight (open) steps and the most recent
	 * closed steps. In-flight is fetched first so it survives trimming, then the result is dedup'ed
	 * and trimmed to {@code maxcount}.
	 */
	static void addLiveSteps(MapValue out, TraceContext ctx, int maxcount) {
		final IProfileCollector col = ctx.profile;
		// The caller's limit is capped by ConfTrace.trace_step_max_count.
		maxcount = Math.min(maxcount, ConfTrace.trace_step_max_count);
		MapValue step = new MapValue();
		out.put("profileStep", step);
		// mode and pcrc are written before the isReal check, so a non-real collector still yields
		// a profileStep map, without steps.
		step.put("mode", modeOf(col));
		step.put("pcrc", ParamSecurity.keyHash);
		if (!col.isReal()) {
			return;
		}
		// 우선 수행중인 stepInstance(in-flight)부터 충분히 가져오고...
		final Step[] open = activeSteps(col);
		// 그 다음 완료된 stepInstance
		final Step[] recent = col.getLastSteps(maxcount);
		// open is passed first, so when both arrays hold the same index, the open step is kept.
		final Step[] merged = mergeByIndex(open, recent);
		// 완료된 오래된 스텝부터 버려 maxcount 이하로 줄인다.
		final Step[] steps = trimOldestClosed(merged, open, maxcount);
		// With nothing to report, neither steps nor active_index is written.
		if (steps.length == 0) {
			return;
		}
		step.put("steps", new BlobValue(Step.toBytes(steps)));
		// 오픈된 스텝의 인덱스 목록을 제공한다.
		ListValue activeIndex = step.newList("active_index");
		for (int i = 0; i < open.length; i++) {
			activeIndex.add(open[i].index);
		}
	}

	/** merge two step arrays, drop duplicate step.index values, then sort */
	static Step[] mergeByIndex(Step[] open, Step[] recent) {
		final Step[] merged = new Step[open.length + recent.length];
		int n = 0;
		final IntSet seen = new IntSet();
		for (Step[] source : new Step[][] { open, recent }) {
			for (int i = 0; i < source.length; i++) {
				if (seen.put(source[i].index)) {
					merged[n++] = source[i];
				}
			}
		}
		final Step[] sorted = new Step[n];
		System.arraycopy(merged, 0, sorted, 0, n);
		Arrays.sort(sorted);
		return sorted;
	}

	/**
	 * Drops the earliest closed step(s) to get under {@code maxcount}, keeping the in-flight steps
	 * from {@code open}.
	 */
	static Step[] trimOldestClosed(Step[] steps, Step[] open, int maxcount) {
		// Walks the steps from the front in sort order and marks closed steps until the excess is
		// used up; open steps are never marked. If there are too few closed steps, the result
		// stays above maxcount. For example, 10 steps (2 closed, 8 open) with maxcount 6 give
		// excess 4; only 2 steps are dropped, leaving excess 2, and kept has 6 + 2 = 8 entries.
		int excess = steps.length - maxcount;
		if (excess <= 0) {
			return steps;
		}
		final boolean[] drop = new boolean[steps.length];
		for (int i = 0; i < steps.length && excess > 0; i++) {
			if (!checkOpen(open, steps[i])) {
				drop[i] = true;
				excess--;
			}
		}
		// maxcount plus the remaining excess equals the number of unmarked steps, so the copy loop
		// fills kept exactly.
		final Step[] kept = new Step[maxcount + excess];
		int k = 0;
		for (int i = 0; i < steps.length; i++) {
			if (!drop[i]) {
				kept[k++] = steps[i];
			}
		}
		return kept;
	}

	/**
	 * Only ProfileNormalCollector supplies open steps; for every other collector, all steps count
	 * as closed when trimming.
	 */
	static Step[] activeSteps(IProfileCollector col) {
		if (col instanceof ProfileNormalCollector) {
			return ((ProfileNormalCollector) col).getActiveSteps();
		}
		return NO_STEPS;
	}

	/**
	 * Linear match on step index, run once per step during trimming.
	 */
	static boolean checkOpen(Step[] open, Step s) {
		for (int i = 0; i < open.length; i++) {
			if (open[i].index == s.index) {
				return true;
			}
		}
		return false;
	}

	/** 1:normal, 2:circular, 3:large, 4:split, 0:unknown/noop */
	static int modeOf(IProfileCollector c) {
		if (c instanceof ProfileNormalCollector) {
			return 1;
		}
		if (c instanceof ProfileCircularCollector) {
			return 2;
		}
		if (c instanceof ProfileLargeCollector) {
			return 3;
		}
		if (c instanceof ProfileSplitTxCollector) {
			return 4;
		}
		return 0;
	}

	/**
	 * Populate the per-tx fields of an active-tx reply from a live {@link TraceContext}.
	 * Values are a snapshot at call time.
	 */
	static MapValue ctxToMap(MapValue out, TraceContext ctx) {
		// The timestamp comes from DateUtil.now(), while list rows use DateUtil.currentTime().
		out.put("time", DateUtil.now());
		out.put("tx_hash", ctx.service_hash);
		out.put("tx_name", resolveTxName(ctx));
		out.put("profile", ctx.txid);
		out.put("txid", ctx.txid);

		// For IPv6 peers the full remoteAddr is reported instead of remoteIp.
		if (ctx.remoteAddrIPv6) {
			out.put("ip", ctx.remoteAddr);
		} else {
			out.put("ip", ctx.remoteIp);
		}

		out.put("userid", ctx.wclientId);
		out.put("wclientId", ctx.wclientId);

		out.put("elapsed", ctx.getElapsedTime());

		// Unlike the list, the unsampled case reports the raw thread total under a separate key
		// (cputime_thread or malloc_thread) and does not set the start_cpu2 or start_malloc2
		// baseline.
		if (ctx.cpu_sampled) {
			out.put("cputime", (int)(SysJMX.getThreadCpuTime(ctx.thread.getId())- ctx.start_cpu));
		} else {
			out.put("cputime_thread", SysJMX.getThreadCpuTime(ctx.thread.getId()));
		}
		if (ctx.malloc_sampled) {
            out.put("malloc", SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
        } else {
            out.put("malloc_thread", SysJMX.getThreadAllocBytes(ctx.thread.getId()));            
        }
		out.put("sqlCount", ctx.sql_count);
		out.put("sqlTime", ctx.sql_time);

		out.put("fetchCount", ctx.rs_count);
		out.put("fetchTime", ctx.rs_time);

		out.put("dbcTime", ctx.dbc_time);

		out.put("httpcCount", ctx.httpc_count);
		out.put("httpcTime", ctx.httpc_time);

		if (ctx.thread != null) {
			out.put("threadId", ctx.thread.getId());
			out.put("threadStateName", ctx.thread.getState().name());
			out.put("threadStat", ThreadStateEnum.getState(ctx.thread));
		}

		if (ctx.http_host != null)
			out.put("httpHost", ctx.http_host);

		if (ctx.http_content_type != null)
			out.put("httpContentType", ctx.http_content_type);

		if (ctx.http_url != null) {

			out.put("httpURL", ctx.http_url.toString());
		}
		out.put("act_status", ctx.getActiveStatus());

		final SqlStepX sql = ctx.sql;
		if (sql != null) {
			if (sql.sid != 0) {
				// dbtype is "none" when the context has no sid, even though sql.sid is non-zero.
				String dbtype = ctx.sid == null ? "none" : DBType.getString(ctx.sid.dbtype);
				out.put("dbtype", dbtype);
				out.put("sid", sql.sid);
			}
			if (sql.serial != 0) {
				out.put("inst", sql.inst);
				out.put("serial", sql.serial);
			}
			out.put("act_dbc", sql.dbc);
			out.put("act_sql", sql.hash);
			if (sql.p1 != null) {
				out.put("act_sql_p1", new BlobValue(sql.p1));
			}
			if (sql.p2 != null)
				out.put("act_sql_p2", new BlobValue(sql.p2));
			// act_elapsed is time spent in the current SQL, clamped at 0 when start_time is past
			// the elapsed value.
			int tm = ctx.getElapsedTime() - sql.start_time;
			out.put("act_elapsed", tm < 0 ? 0 : tm);
			out.put("act_sql_pcrc", ParamSecurity.keyHash);
		}
		// When an HTTP call is also active, its act_elapsed is written later and replaces the SQL
		// value.
		if (ctx.active_httpc_hash != 0) {
			out.put("act_httpc", ctx.active_httpc_hash);
			out.put("act_httpc_host", ctx.httpc_host);
			out.put("act_httpc_port", ctx.httpc_port);
			int tm = ctx.getElapsedTime() - ctx.httpc_stime;
			out.put("act_elapsed", tm < 0 ? 0 : tm);
		}
		out.put("method", ctx.http_method);

		if (ctx.mcaller_pcode != 0) {
			out.put("mcaller_pcode", ctx.mcaller_pcode);
			out.put("mcaller_oid", ctx.mcaller_oid);
		}

		if (ctx.mtid != 0) {
			out.put("mtid", ctx.mtid);
			out.put("mdepth", ctx.mdepth);
			out.put("mcaller", ctx.mcaller_txid);
			out.put("mcaller_step", ctx.mcaller_stepId);
		}

		out.put("act_yellow_time", ctx.trace_active_transaction_yellow_time);
		out.put("act_red_time", ctx.trace_active_transaction_red_time);

		// Call Stack 항상 들어감..
		StackTraceElement[] se = ctx.thread.getStackTrace();
		// A stack of one frame or fewer is left out, matching getCallStackOnly.
		if (se != null && se.length > 1) {
			ListValue stack = new ListValue();
			for (int i = 0; i < se.length; i++) {
				stack.add(se[i].toString());
			}
			out.put("callstack", stack);
		}
		out.put("http_query", ctx.http_query);			
		if (ctx.appctx != null ){
			out.put("appCtx", ctx.appctx);
		}
		
		
		return out;
	}

	/**
	 * Returns the stack-trace strings of the thread running {@code txid}, and nothing else.
	 *
	 * <p>Returns {@code null} when the transaction is not found (or its txid does not match),
	 * when the thread reference is gone, or when no usable stack (single frame or empty)
	 * is available.
	 */
	public static Value getCallStackOnly(long txid) {
		TraceContext ctx = TraceContextManager.getContext(txid);
		// The txid is checked again against the context returned by the lookup.
		if (ctx == null || ctx.txid != txid || ctx.thread == null) {
			return null;
		}
		StackTraceElement[] se = ctx.thread.getStackTrace();
		if (se == null || se.length <= 1) {
			return null;
		}
		ListValue stack = new ListValue();
		for (int i = 0; i < se.length; i++) {
			stack.add(se[i].toString());
		}
		return stack;
	}

	/**
	 * Holds the six parallel {@code act_*} columns of the active-tx list. When a tx is inside a SQL
	 * step the SQL values are filled and the HTTPC values zeroed; otherwise vice versa.
	 */
	static final class ActColumns {
		final ListValue act_sql;
		final ListValue act_httpc;
		final ListValue act_elapsed;
		final ListValue act_target;
		final ListValue act_port;
		final ListValue act_status;

		ActColumns(MapValue out) {
			this.act_sql = out.newList("act_sql");
			this.act_httpc = out.newList("act_httpc");
			this.act_elapsed = out.newList("act_elapsed");
			this.act_target = out.newList("act_target");
			this.act_port = out.newList("act_port");
			this.act_status = out.newList("act_status");
		}

		void addRow(TraceContext ctx, int respTime) {
			act_status.add(ctx.getActiveStatus());
			SqlStepX sql = ctx.sql;
			// A SQL step takes priority over HTTP call data; the fields that do not apply get 0.
			if (sql != null) {
				act_sql.add(sql.hash);
				act_httpc.add(0L);
				int elapsed = respTime - sql.start_time;
				act_elapsed.add(elapsed < 0 ? 0L : (long) elapsed);
				act_target.add(sql.dbc);
				act_port.add(0L);
			} else {
				act_sql.add(0L);
				act_httpc.add(ctx.active_httpc_hash);
				// With no active call, elapsed is 0. For example, respTime 1200 and httpc_stime
				// 1000 give 200, while a start past respTime gives a negative value that is
				// clamped to 0.
				int elapsed = ctx.active_httpc_hash == 0 ? 0 : (respTime - ctx.httpc_stime);
				act_elapsed.add(elapsed < 0 ? 0L : (long) elapsed);
				act_target.add(ctx.httpc_host_hash);
				act_port.add(ctx.httpc_port);
			}
		}
	}
}
