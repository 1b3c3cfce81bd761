/*
 * Builds an in-memory snapshot of the running transactions for one dump. build records agent
 * identity, takes open contexts sorted by elapsed time, longest first, and captures each one into
 * a Tx: counters, client data, the active SQL or HTTP call, a trimmed call stack and step rows.
 * Only the first active_tx_dump_step_tx_max candidates are captured with steps, so only the
 * slowest transactions carry them. Every Tx's rows begin with a start row, then hold either one
 * note row or the profiled steps, and end with a running-at-dump-time row. The model keeps
 * SimpleDateFormat instances, which are not thread-safe, and a DumpStepText whose missing-text
 * count builds up across every capture.
 */
package valvadex.agent.dump;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.control.ActiveTx;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.CompareUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class ActiveTxDumpModel {

	// dump 시점을 나타내는 row 의 step 번호
	public static final int RUNNING_STEP = 0;

	/**
	 * Indexed by act_status; a value outside the array is shown as its number instead.
	 */
	static final String[] STATUS = { "METHOD", "SQL", "HTTPC", "DBC", "SOCKET" };

	// elapsed 내림차순, 같으면 txid 오름차순
	static final Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>> ELAPSED_DESC = new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>>() {
		public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o1,
				LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o2) {
			int x = CompareUtil.compareTo(o2.getValue().currentElapsed, o1.getValue().currentElapsed);
			return x != 0 ? x : CompareUtil.compareTo(o1.getValue().txid, o2.getValue().txid);
		}
	};

	/**
	 * Taken when build starts; each Tx records its own dumpTime after its detail is read.
	 */
	final long dumpTime;
	final String trigger;
	final String reason;
	String tz;
	String oname;
	int oid;
	long pcode;
	String host;
	int pid;
	String agentVersion;
	CounterPack1 pack;
	/**
	 * Counts every open, listed context, including those past active_tx_dump_max_count, so it can
	 * exceed txs.size().
	 */
	int total;
	// step 을 담은 transaction 수 (active_tx_dump_step_max 가 0 이면 0)
	int stepsForSlowest;
	// unresolved text hash 합계
	int textMissing;

	final List<Tx> txs = new ArrayList<Tx>();

	/**
	 * Read once in identity; it limits the step detail request and also decides the note in
	 * stepNote.
	 */
	int stepMax;
	private final DumpStepText stepText = new DumpStepText();
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	static class Tx {
		int no;
		long txid;
		String name;
		int urlHash;
		String method;
		String query;
		long startTime;
		long dumpTime;
		int elapsed;
		int cpu;
		String status;
		String thread;

		int dbcTime;
		int sqlCount;
		int sqlTime;
		int fetchCount;
		long fetchTime;
		int httpcCount;
		int httpcTime;

		String ip;
		long wclientId;
		String login;

		long mtid;
		int mdepth;
		long mcaller;
		long mcallerStep;

		String activeSql;
		String activeHttpc;
		int activeElapsed;

		String[] stack;
		int stackMore;

		final List<StepRow> rows = new ArrayList<StepRow>();
	}

	/**
	 * Step numbers never collide: the start row is 1, the dump mark is 0, and a real step with
	 * index k is k + 2 (index 0 becomes 2).
	 */
	static class StepRow {
		// pstep < 0 이면 transaction(root) 바로 아래, 아니면 부모 step index + 2 이다.
		final int pstep;
		final int step;
		final long time;
		final int gap;
		final int elapsed;
		String content;
		String type;
		int cpu;
		boolean running;
		boolean textMissing;
		String note;

		StepRow(int pstep, int step, long time, int gap, int elapsed, String content) {
			this.pstep = pstep;
			this.step = step;
			this.time = time;
			this.gap = gap;
			this.elapsed = elapsed;
			this.content = content;
		}
	}

	ActiveTxDumpModel(long dumpTime, String trigger, String reason) {
		this.dumpTime = dumpTime;
		this.trigger = trigger;
		this.reason = reason;
	}

	/**
	 * Candidates are captured in elapsed order; any capture that returns null or throws is counted
	 * as skipped.
	 */
	static ActiveTxDumpModel build(String trigger, String reason, CounterPack1 pack) {
		long t0 = System.currentTimeMillis();
		ActiveTxDumpModel m = new ActiveTxDumpModel(t0, trigger, reason);
		m.identity(pack);

		List<TraceContext> list = m.candidates();

		int stepTxMax = ConfActiveTxDump.active_tx_dump_step_tx_max;
		int skipped = 0;
		for (int i = 0; i < list.size(); i++) {
			TraceContext ctx = list.get(i);
			try {
				// The number uses the written count, so numbers stay consecutive across skips, but
				// withSteps uses the candidate index, so a skipped candidate still uses up a step
				// slot.
				Tx tx = m.capture(ctx, m.txs.size() + 1, i < stepTxMax);
				if (tx == null) {
					skipped++;
				} else {
					m.txs.add(tx);
				}
			} catch (Throwable t) {
				skipped++;
				if (Logger.checkOk("ActiveTxDump-capture", 60)) {
					Logger.println("ActiveTxDump", "capture failed txid=" + ctx.txid + " " + t);
				}
			}
		}
		// For example, step_tx_max 10 with 4 written gives 4; it is 0 when step_max is 0.
		m.stepsForSlowest = m.stepMax > 0 ? Math.min(stepTxMax, m.txs.size()) : 0;
		m.textMissing = m.stepText.missingCount;
		DumpDir.debug("captured total=" + m.total + " candidates=" + list.size() + " written=" + m.txs.size()
				+ " skipped=" + skipped + " stepsForSlowest=" + m.stepsForSlowest + " steps=" + m.stepRowCount()
				+ " textMissing=" + m.textMissing + " " + (System.currentTimeMillis() - t0) + "ms cache "
				+ DumpTextCache.sizes());
		return m;
	}

	// identity 단위 필드.
	void identity(CounterPack1 counterPack) {
		SecurityMaster secu = SecurityMaster.getInstance();
		this.pack = counterPack;
		// The offset of the default time zone at dumpTime, the same zone the two formatters use.
		this.tz = new SimpleDateFormat("Z").format(new Date(dumpTime));
		this.oname = secu.ONAME;
		this.oid = secu.OID;
		this.pcode = secu.PCODE;
		this.host = SysJMX.getHostName();
		this.pid = SysJMX.getProcessPID();
		this.agentVersion = Version.getVersion();
		this.stepMax = ConfActiveTxDump.active_tx_dump_step_max;
	}

	/**
	 * Skips null, closed and unlisted contexts, counts the rest in total, and keeps the first max
	 * of them; with max 0 or less the list is empty while total still counts.
	 */
	List<TraceContext> candidates() {
		LongKeyLinkedMap<TraceContext> m = TraceContextManager.getContextList().sortOut(ELAPSED_DESC);
		int max = ConfActiveTxDump.active_tx_dump_max_count;
		List<TraceContext> out = new ArrayList<TraceContext>();
		for (Enumeration<TraceContext> en = m.values(); en.hasMoreElements();) {
			TraceContext ctx = en.nextElement();
			if (ctx == null || ctx.closed || !ctx.addActiveTxListEnabled) {
				continue;
			}
			total++;
			if (out.size() < max) {
				out.add(ctx);
			}
		}
		return out;
	}

	/**
	 * closed is checked again after detailOf because the transaction can end while its detail is
	 * gathered. startTime is derived: now 10,000 minus elapsed 2,500 gives 7,500. cpu is -1 when
	 * cputime is absent.
	 */
	Tx capture(TraceContext ctx, int no, boolean withSteps) throws IOException {
		Thread t = ctx.thread;
		if (ctx.closed || t == null) {
			return null;
		}
		// Without steps the step limit passed is 0.
		MapValue d = ActiveTx.detailOf(ctx, withSteps ? stepMax : 0);
		long now = System.currentTimeMillis();
		// 수거 중 종료된 transaction 은 쓰지 않는다.
		if (ctx.closed) {
			return null;
		}
		Tx tx = new Tx();
		tx.no = no;
		tx.txid = d.getLong("txid");
		tx.name = d.getText("tx_name");
		tx.urlHash = d.getInt("tx_hash");
		tx.method = d.getText("method");
		tx.elapsed = d.getInt("elapsed");
		tx.dumpTime = now;
		tx.startTime = now - tx.elapsed;
		tx.cpu = d.containsKey("cputime") ? d.getInt("cputime") : -1;
		int st = d.getInt("act_status");
		tx.status = st >= 0 && st < STATUS.length ? STATUS[st] : String.valueOf(st);
		tx.thread = "[" + d.getLong("threadId") + "] " + t.getName() + " " + d.getText("threadStateName");

		counts(tx, d);
		client(tx, d, ctx);
		active(tx, d, ctx);
		stack(tx, d);
		rows(tx, d, withSteps);
		return tx;
	}

	void counts(Tx tx, MapValue d) {
		tx.dbcTime = d.getInt("dbcTime");
		tx.sqlCount = d.getInt("sqlCount");
		tx.sqlTime = d.getInt("sqlTime");
		tx.fetchCount = d.getInt("fetchCount");
		tx.fetchTime = d.getLong("fetchTime");
		tx.httpcCount = d.getInt("httpcCount");
		tx.httpcTime = d.getInt("httpcTime");
		tx.mtid = d.getLong("mtid");
		tx.mdepth = d.getInt("mdepth");
		tx.mcaller = d.getLong("mcaller");
		tx.mcallerStep = d.getLong("mcaller_step");
	}

	void client(Tx tx, MapValue d, TraceContext ctx) {
		Value ip = d.get("ip");
		// The IP arrives either as text or as an int, which is converted with IPUtil.
		tx.ip = ip instanceof TextValue ? ((TextValue) ip).value : IPUtil.toString(d.getInt("ip"));
		tx.wclientId = d.getLong("wclientId");
		tx.login = ctx.login;
		Configure conf = Configure.getInstance();
		String q = d.getText("http_query");
		// The query is kept only when enabled and non-empty, truncated to http_query_max_length.
		if (conf.active_http_query_enabled && StringUtil.isNotEmpty(q)) {
			tx.query = StringUtil.limiting(q, conf.http_query_max_length);
		}
	}

	/**
	 * An active SQL call wins over an HTTP call. When the context's live call has the same hash,
	 * elapsed is recomputed from the live start, e.g. 2,500 - 1,800 = 700, clamped at 0.
	 */
	void active(Tx tx, MapValue d, TraceContext ctx) {
		if (d.containsKey("act_sql")) {
			int hash = d.getInt("act_sql");
			tx.activeElapsed = d.getInt("act_elapsed");
			SqlStepX s = ctx.sql;
			boolean same = s != null && s.hash == hash;
			if (same) {
				tx.activeElapsed = Math.max(0, tx.elapsed - s.start_time);
			}
			String raw = ctx.sqlText;
			int max = ConfActiveTxDump.active_tx_dump_sql_max_length;
			// Live text is used unnormalized; otherwise cached text follows
			// trace_sql_normalize_enabled, and with no cache entry a missing placeholder is
			// recorded in stepText.
			if (same && raw != null) {
				tx.activeSql = DumpStepText.cut(DumpStepText.sqlText(raw, false), max);
			} else {
				String cached = DumpTextCache.get((byte) 2, hash);
				tx.activeSql = cached != null
						? DumpStepText.cut(DumpStepText.sqlText(cached,
								Configure.getInstance().trace_sql_normalize_enabled), max)
						: stepText.missing("sql", hash);
			}
		} else if (d.containsKey("act_httpc")) {
			tx.activeElapsed = d.getInt("act_elapsed");
			if (ctx.active_httpc_hash == d.getInt("act_httpc")) {
				tx.activeElapsed = Math.max(0, tx.elapsed - ctx.httpc_stime);
			}
			String h = d.getText("act_httpc_host");
			int port = d.getInt("act_httpc_port");
			// The cached URL is preferred, then the context's URL; the result is host, then
			// ":port" only when port is positive, then the URL.
			String url = DumpTextCache.get((byte) 4, d.getInt("act_httpc"));
			if (url == null) {
				url = ctx.httpc_url;
			}
			tx.activeHttpc = (h == null ? "" : h) + (port > 0 ? ":" + port : "") + (url == null ? "" : url);
		}
	}

	/**
	 * Keeps the first active_tx_dump_stack_depth frames and counts the rest, e.g. 40 frames with
	 * depth 25 gives stackMore 15.
	 */
	void stack(Tx tx, MapValue d) {
		ListValue cs = d.getList("callstack");
		int n = cs == null ? 0 : cs.size();
		int depth = Math.min(n, ConfActiveTxDump.active_tx_dump_stack_depth);
		tx.stack = new String[depth];
		for (int i = 0; i < depth; i++) {
			tx.stack[i] = cs.getString(i);
		}
		tx.stackMore = n - depth;
	}

	void rows(Tx tx, MapValue d, boolean withSteps) throws IOException {
		StepRow start = new StepRow(RUNNING_STEP - 1, RUNNING_STEP + 1, tx.startTime, 0, 0, "Start Transaction");
		start.type = "start";
		tx.rows.add(start);

		// prev ends as the start offset of the last step, so the dump mark's gap is measured from
		// it: elapsed 2,500 with the last step at 2,100 gives 400, and with no steps the gap
		// equals elapsed.
		long prev = 0;
		String note = stepNote(d, withSteps);
		if (note != null) {
			StepRow r = new StepRow(-1, -1, 0, 0, 0, null);
			r.note = note;
			tx.rows.add(r);
		} else {
			prev = addSteps(tx, d.getMap("profileStep"));
		}

		StepRow mark = new StepRow(RUNNING_STEP - 1, RUNNING_STEP, tx.dumpTime, gap(tx.elapsed, prev), tx.elapsed,
				"Running at dump time");
		mark.type = "dump";
		tx.rows.add(mark);
	}

	/**
	 * Returns null only when steps should be added; the configuration checks come before the
	 * profile check, so their notes take priority.
	 */
	String stepNote(MapValue d, boolean withSteps) {
		if (stepMax <= 0) {
			return "steps not captured: active_tx_dump_step_max=0";
		}
		if (!withSteps) {
			return "steps not captured: active_tx_dump_step_tx_max";
		}
		MapValue ps = d.getMap("profileStep");
		// profileStep 이 없거나 mode 가 0 이면 profile 되지 않은 것으로 본다.
		if (ps != null && ps.getInt("mode") != 0) {
			return null;
		}
		return "steps not available: transaction is not profiled";
	}

	/**
	 * Returns 0 when there is no step blob. Steps listed in active_index are still open: they are
	 * marked running, and their elapsed is the transaction's elapsed minus their start offset
	 * instead of the recorded value. Row time is startTime plus the offset, and gap is measured
	 * from the previous step's start.
	 */
	long addSteps(Tx tx, MapValue ps) throws IOException {
		Value blob = ps.get("steps");
		if (!(blob instanceof BlobValue)) {
			return 0;
		}
		Step[] steps = Step.toObjects(((BlobValue) blob).value);
		IntSet open = new IntSet();
		ListValue ai = ps.getList("active_index");
		for (int i = 0; ai != null && i < ai.size(); i++) {
			open.put(ai.getInt(i));
		}
		long prev = 0;
		for (int i = 0; i < steps.length; i++) {
			Step s = steps[i];
			int tm = s.start_time;
			boolean isOpen = open.contains(s.index);
			StepRow r = new StepRow(s.parent < 0 ? RUNNING_STEP - 1 : s.parent + 2, s.index + 2, tx.startTime + tm,
					gap(tm, prev), isOpen ? tx.elapsed - tm : DumpStepText.elapsedOf(s), null);
			r.running = isOpen;
			r.cpu = DumpStepText.cpuOf(s);
			r.type = DumpStepText.type(s);
			r.content = stepText.content(r, s);
			tx.rows.add(r);
			prev = tm;
		}
		return prev;
	}

	/**
	 * Returns 0 when tm is not later than prev, so out-of-order starts never give a negative gap.
	 */
	static int gap(long tm, long prev) {
		return (int) (tm > prev ? tm - prev : 0);
	}

	int stepRowCount() {
		int n = 0;
		for (int i = 0; i < txs.size(); i++) {
			n += txs.get(i).rows.size();
		}
		return n;
	}

	String dateTime(long t) {
		return dateTimeFormat.format(new Date(t));
	}

	String time(long t) {
		return timeFormat.format(new Date(t));
	}
}
