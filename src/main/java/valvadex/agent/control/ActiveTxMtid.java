/*
 * Builds a column-oriented reply listing the active transactions that share one multi-transaction
 * id (mtid). collectByMtid walks the live trace contexts once, keeps one context per txid, and
 * notes every caller txid so a match can be flagged when another match names it as its caller.
 * Each match is then snapshotted with its elapsed time and reported error, sorted by
 * MTID_SURVIVAL_ORDER, and cut to maxcount. emitMtidRows writes the surviving rows into parallel
 * lists of the MapValue. checkRecordedError settles which error, if any, a context reports.
 */
package valvadex.agent.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.LongSet;
import valvadex.util.StringUtil;

public class ActiveTxMtid {
    static Configure conf = Configure.getInstance();
    static final int MTID_MAXCOUNT_FALLBACK = 100;
    static final int ERROR_MESSAGE_MAX = 200;

    /**
     * Puts the matches most worth keeping first, so the maxcount cut drops the rest: callers of
     * another match come first, then erroring ones (err 1 before 0), then longer elapsed; e.g. a
     * linked match with elapsed 10 sorts before an unlinked erroring one with elapsed 900.
     */
    static final Comparator<MtidMatch> MTID_SURVIVAL_ORDER = new Comparator<MtidMatch>() {
        @Override
        public int compare(MtidMatch a, MtidMatch b) {
            if (a.linkedTo != b.linkedTo) {
                return a.linkedTo ? -1 : 1;
            }
            if (a.err != b.err) {
                return a.err > b.err ? -1 : 1;
            }
            if (a.elapsed != b.elapsed) {
                return a.elapsed > b.elapsed ? -1 : 1;
            }
            return 0;
        }
    };

    public static MapValue getActiveTxListByMtid(long mtid, int maxcount) {
        MapValue out = new MapValue();
        // An mtid of 0 means there is no multi-transaction link, so the reply holds only a zero
        // count and no columns.
        if (mtid == 0) {
            out.put("matched_total", 0);
            return out;
        }

        // A non-positive maxcount falls back to 100 rows.
        if (maxcount <= 0) {
            maxcount = MTID_MAXCOUNT_FALLBACK;
        }

        MtidScanResult scan = collectByMtid(mtid);
        List<MtidMatch> matched = scan.matched;

        // Sorting happens before the cut so that the first emitCount entries are the ones kept;
        // with 250 matches and maxcount 100, rows 0..99 are emitted while matched_total still
        // reports 250.
        Collections.sort(matched, MTID_SURVIVAL_ORDER);

        int emitCount = matched.size() < maxcount ? matched.size() : maxcount;

        emitMtidRows(out, matched, emitCount, mtid);

        out.put("matched_total", matched.size());
        // scan_failed tells the caller that the enumeration threw partway, so the rows and total
        // may be incomplete.
        if (scan.aborted) {
            out.put("scan_failed", 1);
        }

        if (conf.debug_actx_mtid_enabled) {
            Logger.println("ActMtid", "reply mtid=" + mtid +
                " oid=" + Configure.OID +
                " matched_total=" + matched.size() +
                " returned=" + emitCount);
        }
        return out;
    }

    /**
     * A txid seen twice keeps only the first context. linkedTo is decided after the whole scan
     * because a caller may be enumerated after the child that names it in mcaller_txid.
     */
    private static MtidScanResult collectByMtid(long mtid) {
        ArrayList<TraceContext> ctxs = new ArrayList<>();
        LongSet seenTxids = new LongSet();
        LongSet parentIds = new LongSet();
        boolean aborted = false;
        try {
            Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
            while (en.hasMoreElements()) {
                TraceContext ctx = en.nextElement();
                if (ctx == null || ctx.mtid != mtid) continue;
                if (ctx.isFake() || ctx.closed || !ctx.addActiveTxListEnabled) continue;
                if (seenTxids.contains(ctx.txid)) continue;
                seenTxids.add(ctx.txid);
                ctxs.add(ctx);
                if (ctx.mcaller_txid != 0) parentIds.add(ctx.mcaller_txid);
            }
        } catch (Throwable t) {
            // Contexts gathered before the failure are still returned, with aborted set.
            aborted = true;
            Logger.println("ActMtid", 10, "context scan aborted mtid=" + mtid, t);
        }

        // Each MtidMatch reads elapsed time and error once here, so the sort compares fixed
        // snapshots rather than live contexts that keep changing.
        List<MtidMatch> matched = new ArrayList<>(ctxs.size());
        for (int i = 0; i < ctxs.size(); i++) {
            TraceContext ctx = ctxs.get(i);
            matched.add(new MtidMatch(ctx, parentIds.contains(ctx.txid)));
        }
        return new MtidScanResult(matched, aborted);
    }

    private static void emitMtidRows(MapValue out, List<MtidMatch> matched,
            int emitCount, long mtid) {
        MtidReplyColumns c = new MtidReplyColumns(out);
        // One timestamp is shared by every row of the reply.
        long currentTime = DateUtil.currentTime();
        // Each pass appends one value to every ListValue column, keeping them the same length so
        // index i in any column describes the same transaction.
        for (int i = 0; i < emitCount; i++) {
            MtidMatch m = matched.get(i);
            TraceContext ctx = m.ctx;
            int respTime = m.elapsed;

            c.time.add(currentTime);
            c.tx_hash.add(ctx.service_hash);
            c.tx_name.add(ActiveTx.resolveTxName(ctx));
            c.txid.add(ctx.txid);
            c.elapsed.add(respTime);
            c.act.addRow(ctx, respTime);
            c.act_yellow_time.add(ctx.trace_active_transaction_yellow_time);
            c.act_red_time.add(ctx.trace_active_transaction_red_time);
            c.mtid.add(mtid);
            c.mdepth.add(ctx.mdepth);
            c.mcaller.add(ctx.mcaller_txid);
            c.mcaller_stepId.add(ctx.mcaller_stepId);
            c.mcaller_oid.add(ctx.mcaller_oid);
            c.mcaller_pcode.add(ctx.mcaller_pcode);
            // okind comes from this agent's configuration and is the same on every row, unlike the
            // per-context mcaller_okind.
            c.okind.add(conf.OKIND);
            c.mcaller_okind.add(ctx.mcaller_okind);
            c.status.add(ctx.status);
            // A missing error is written as 0 and empty strings rather than skipped, which keeps
            // the columns aligned.
            c.has_exception.add(m.error != null ? 1L : 0L);
            c.error_class.add(m.error == null ? "" : m.error.className);
            c.error_message.add(m.error == null ? "" : m.error.message);
        }
    }

    /**
     * When both an ErrorArg and a different exception are present and overwrite is enabled, the
     * ErrorArg is dropped so the exception is reported. A missing class name falls back to the
     * class of the ErrorArg's exception. A bare exception counts only if TxTrace does not ignore
     * it for this service. Returns null when nothing is reported.
     */
    static RecordedError checkRecordedError(TraceContext ctx) {
        ErrorArg error = ctx.error;
        Throwable exception = ctx.exception;
        if (error != null && exception != null && exception != error.exception) {
            if (ConfTrace.trace_exception_overwrite_enabled) {
                error = null;
            }
        }
        if (error != null) {
            String className = error.className;
            if ((className == null) && (error.exception != null)) {
                className = error.exception.getClass().getName();
            }
            return new RecordedError(className, error.message);
        } else if (exception != null && !TxTrace.isIgnoreExceptionTx(
                exception, ctx.service_hash, ctx.service_name)) {
            return new RecordedError(exception.getClass().getName(), messageOf(exception));
        }
        return null;
    }

    /**
     * A failing getMessage yields null instead of propagating out of the error check.
     */
    private static String messageOf(Throwable t) {
        String message = null;
        try {
            message = t.getMessage();
        } catch (Throwable e) {
            // Ignore any exception thrown from message retrieval.
        }
        return message;
    }

    static final class MtidScanResult {
        final List<MtidMatch> matched;
        final boolean aborted;

        MtidScanResult(List<MtidMatch> matched, boolean aborted) {
            this.matched = matched;
            this.aborted = aborted;
        }
    }

    /**
     * Snapshot of one matched context with its sort keys; err is 1 when a recorded error exists or
     * status is 400 or more, so status 503 with no exception still sorts as erroring.
     */
    static final class MtidMatch {
        final TraceContext ctx;
        final int elapsed;
        final RecordedError error;
        final int err;
        final boolean linkedTo;

        MtidMatch(TraceContext ctx, boolean linkedTo) {
            this.ctx = ctx;
            this.elapsed = ctx.getElapsedTime();
            this.error = checkRecordedError(ctx);
            this.err = (error != null || ctx.status >= 400) ? 1 : 0;
            this.linkedTo = linkedTo;
        }
    }

    static final class RecordedError {
        final String className;
        final String message;

        RecordedError(String className, String message) {
            this.className = StringUtil.nullToEmpty(className);
            // A null class name becomes empty; the message is trimmed and limited to
            // ERROR_MESSAGE_MAX (200) characters.
            this.message = StringUtil.truncate(StringUtil.trimEmpty(message), ERROR_MESSAGE_MAX);
        }
    }

    static final class MtidReplyColumns {
        final ListValue time;
        final ListValue tx_hash;
        final ListValue tx_name;
        final ListValue txid;
        final ListValue elapsed;
        final ActiveTx.ActColumns act;
        final ListValue act_yellow_time;
        final ListValue act_red_time;
        final ListValue mtid;
        final ListValue mdepth;
        final ListValue mcaller;
        final ListValue mcaller_stepId;
        final ListValue mcaller_oid;
        final ListValue mcaller_pcode;
        final ListValue okind;
        final ListValue mcaller_okind;
        final ListValue status;
        final ListValue has_exception;
        final ListValue error_class;
        final ListValue error_message;

        MtidReplyColumns(MapValue out) {
            time = out.newList("time");
            tx_hash = out.newList("tx_hash");
            tx_name = out.newList("tx_name");
            txid = out.newList("txid");
            elapsed = out.newList("elapsed");
            act = new ActiveTx.ActColumns(out);
            act_yellow_time = out.newList("act_yellow_time");
            act_red_time = out.newList("act_red_time");
            mtid = out.newList("mtid");
            mdepth = out.newList("mdepth");
            mcaller = out.newList("mcaller");
            mcaller_stepId = out.newList("mcaller_stepId");
            mcaller_oid = out.newList("mcaller_oid");
            mcaller_pcode = out.newList("mcaller_pcode");
            okind = out.newList("okind");
            mcaller_okind = out.newList("mcaller_okind");
            status = out.newList("status");
            has_exception = out.newList("has_exception");
            error_class = out.newList("error_class");
            error_message = out.newList("error_message");
        }
    }
}
