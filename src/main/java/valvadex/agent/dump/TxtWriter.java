/*
 * Renders an ActiveTxDumpModel as plain text. write emits the dump-wide header and then one
 * section per written transaction, in list order. Each section holds summary lines, a fixed-width
 * step table, the SQL or HTTP call running at dump time, and the thread stack. Every line goes
 * through ln, which ends it with '\n' only, and counts and percentages are formatted through
 * FormatUtil.
 */
package valvadex.agent.dump;

import java.io.IOException;
import java.io.Writer;

import valvadex.lang.pack.CounterPack1;
import valvadex.util.FormatUtil;

/**
 * Writes the text form of an active-tx dump.
 */
class TxtWriter {

	static final String DUMP_HEADER = "------------------------- <Active Tx Dump> --------------------------";
	static final String TX_NUMBER = "------------------------------------------ < No.%d > ------------------------------------------";
	static final String TX_HEADER = "------------------- <ActiveTx Trace - running at dump time> ------------------";
	static final String TABLE_LINE = "-------------------------------------------------------------------";
	static final String TABLE_HEADER = "P-STEP  STEP    TIME           T-GAP(ms)  ELAPSED(ms)  CONTENT";
	/**
	 * Seven spaces, the width of a "[00012]" step number, so rows without a parent keep their
	 * columns aligned.
	 */
	static final String NO_PARENT = "       ";
	/** column where the step content starts */
	static final int CONTENT_COLUMN = 54;
	/**
	 * Divisor that turns the heap byte counts into megabytes for the header.
	 */
	static final double MB = 1024d * 1024d;

	static void write(ActiveTxDumpModel m, Writer w) throws IOException {
		header(m, w);
		for (int i = 0; i < m.txs.size(); i++) {
			tx(m, m.txs.get(i), w);
		}
	}

	static void header(ActiveTxDumpModel m, Writer w) throws IOException {
		ln(w, DUMP_HEADER);
		ln(w, "\u25BA DumpTime = " + m.dateTime(m.dumpTime) + " <=> " + m.dumpTime
				+ ",  Trigger = " + m.trigger + (m.reason == null ? "" : " (" + m.reason + ")"));
		ln(w, "\u25BA OName = " + m.oname + ",  Oid = " + m.oid + ",  ProjectCode = " + m.pcode
				+ ",  Host = " + m.host + ",  Pid = " + m.pid + ",  Agent = " + m.agentVersion);
		CounterPack1 p = m.pack;
		// Without a counter pack, one line replaces all four resource lines.
		if (p == null) {
			ln(w, "\u25BA Resource = not collected yet");
		} else {
			ln(w, "\u25BA SystemCpu = " + f1(p.cpu) + " % (usr " + f1(p.cpu_usr) + " sys "
					+ f1(p.cpu_sys) + " wait " + f1(p.cpu_wait) + "),  ProcessCpu = " + f1(p.cpu_proc)
					+ " %,  Cores = " + p.cpu_cores);
			ln(w, "\u25BA SystemMem = " + f1(p.mem) + " %,  Heap = " + f1(p.heap_use / MB)
					+ " / " + f1(p.heap_tot / MB) + " MB (max " + f1(p.heap_max / MB) + ")");
			// slice needs at least three values, and stat needs one value per key; shorter arrays
			// print nothing.
			ln(w, "\u25BA Active = " + p.active_tx_count + slice(p.active_tx_slice) + stat(p.active_stat));
			ln(w, "\u25BA Tps = " + f1(p.tps) + ",  RespTimeAvg = " + f0(p.resp_time)
					+ " ms,  ArrivalRate = " + f1(p.arrival_rate));
		}
		// total is the number of transactions at dump time, and the written count is the size of
		// txs, which can be smaller.
		ln(w, "\u25BA Transactions = " + m.total + " (written " + m.txs.size()
				+ ", steps for slowest " + m.stepsForSlowest + ")");
		// The legend line appears only when at least one text was missing.
		if (m.textMissing > 0) {
			ln(w, "\u25BA TextMissing = " + m.textMissing + " (texts this agent no longer holds are shown as <kind #hash>)");
		}
		ln(w, "");
	}

	static void tx(ActiveTxDumpModel m, ActiveTxDumpModel.Tx t, Writer w) throws IOException {
		ln(w, String.format(TX_NUMBER, t.no));
		ln(w, TX_HEADER);
		ln(w, "\u25BA TXID = " + t.txid);
		ln(w, "\u25BA TransactionName(url) = " + t.name + ",  UrlHash = " + t.urlHash + ",  Active = true");
		if (t.query != null) {
			ln(w, "\u25BA Query = " + t.query);
		}
		ln(w, "\u25BA Method = " + t.method);
		ln(w, "\u25BA StartTime = " + m.dateTime(t.startTime) + " <=> " + t.startTime);
		ln(w, "\u25BA DumpTime = " + m.dateTime(t.dumpTime) + " <=> " + t.dumpTime + "  (still running)");
		// Cpu is shown whenever it is zero or more, so only a negative value hides it.
		ln(w, "\u25BA Elapsed = " + f0(t.elapsed) + " ms" + (t.cpu >= 0 ? ",  Cpu = " + f0(t.cpu) + " ms" : ""));
		ln(w, "\u25BA MTID = " + t.mtid + ",  MCaller = " + t.mcaller + ",  MCallerStepId = " + t.mcallerStep
				+ ",  Depth = " + t.mdepth);
		ln(w, "\u25BA ProjectCode = " + m.pcode);
		ln(w, "\u25BA OName = " + m.oname + ",  Oid = " + m.oid + ",  SubType = JAVA");
		counts(t, w);
		ln(w, "\u25BA IpAddr = " + t.ip + ",  WClientId = " + t.wclientId);
		if (t.login != null) {
			ln(w, "\u25BA Login = " + t.login);
		}
		ln(w, TABLE_LINE);
		ln(w, TABLE_HEADER);
		ln(w, TABLE_LINE);
		for (int i = 0; i < t.rows.size(); i++) {
			row(m, t.rows.get(i), w);
		}
		ln(w, "");
		active(t, w);
		stack(t, w);
		ln(w, "");
	}

	static void counts(ActiveTxDumpModel.Tx t, Writer w) throws IOException {
		// The DB lines appear only when there was SQL. The fetch figures are added only when
		// fetchCount is positive.
		if (t.sqlCount > 0) {
			ln(w, "\u25BA DbcTime = " + t.dbcTime + " ms");
			ln(w, "\u25BA SqlCount = " + f0(t.sqlCount) + ",  SqlTime = " + f0(t.sqlTime) + " ms"
					+ (t.fetchCount > 0 ? ",  FetchCount = " + f0(t.fetchCount) + ",  FetchTime = " + f0(t.fetchTime) + " ms" : ""));
		}
		if (t.httpcCount > 0) {
			ln(w, "\u25BA HttpCallCount = " + f0(t.httpcCount) + ",  HttpCallTime = " + f0(t.httpcTime) + " ms");
		}
	}

	static void row(ActiveTxDumpModel m, ActiveTxDumpModel.StepRow r, Writer w) throws IOException {
		// A note row replaces the whole table row and skips all columns.
		if (r.note != null) {
			ln(w, "       (" + r.note + ")");
			return;
		}
		StringBuffer sb = new StringBuffer(128);
		// A negative parent step prints blanks, and step 0 prints "[*****]" in the step column.
		sb.append(r.pstep < 0 ? NO_PARENT : num5(r.pstep)).append(' ');
		sb.append(r.step == 0 ? "[*****]" : num5(r.step)).append(' ');
		sb.append(m.time(r.time)).append("  ");
		sb.append(pad10(f0(r.gap))).append("  ");
		sb.append(pad10(f0(r.elapsed))).append("  ");
		// Continuation lines of multi-line content are indented by CONTENT_COLUMN spaces.
		sb.append(indent(r.content, CONTENT_COLUMN));
		// The cpu suffix is added only for a positive value.
		if (r.cpu > 0) {
			sb.append("  Cpu: ").append(f0(r.cpu)).append("ms ");
		}
		ln(w, sb.toString());
	}

	static void active(ActiveTxDumpModel.Tx t, Writer w) throws IOException {
		// Active SQL takes precedence over an active HTTP call. The indent of 2 matches the "  "
		// prefix of its first line.
		if (t.activeSql != null) {
			ln(w, "[Active SQL] elapsed " + f0(t.activeElapsed) + " ms");
			ln(w, "  " + indent(t.activeSql, 2));
		} else if (t.activeHttpc != null) {
			ln(w, "[Active HttpCall] " + t.activeHttpc + "  elapsed " + f0(t.activeElapsed) + " ms");
		}
	}

	static void stack(ActiveTxDumpModel.Tx t, Writer w) throws IOException {
		ln(w, "[Active Stack at dump time] thread " + t.thread);
		for (int i = 0; i < t.stack.length; i++) {
			ln(w, "\t" + t.stack[i]);
		}
		// stackMore counts frames not stored in stack and is printed only when positive.
		if (t.stackMore > 0) {
			ln(w, "\t... " + t.stackMore + " more");
		}
	}

	/** continuation lines padded so a multi-line step keeps the column */
	static String indent(String text, int column) {
		if (text == null) {
			return "";
		}
		// Single-line text is returned unchanged without copying.
		if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer(text.length() + 64);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Carriage returns are dropped, so "a\r\nb" becomes "a\n", then column spaces, then
			// "b".
			if (c == '\r') {
				continue;
			}
			sb.append(c);
			if (c == '\n') {
				for (int k = 0; k < column; k++) {
					sb.append(' ');
				}
			}
		}
		return sb.toString();
	}

	static String slice(short[] s) {
		return s != null && s.length >= 3 ? " (normal " + s[0] + " / yellow " + s[1] + " / red " + s[2] + ")" : "";
	}

	static String stat(short[] st) {
		if (st == null || st.length < CounterPack1.active_stat_keys.length) {
			return "";
		}
		StringBuffer sb = new StringBuffer(",");
		for (int i = 0; i < CounterPack1.active_stat_keys.length; i++) {
			sb.append("  ").append(CounterPack1.active_stat_keys[i]).append(' ').append(st[i]);
		}
		return sb.toString();
	}

	static String num5(int n) {
		// 12 prints as "[00012]". Numbers above five digits widen the column instead of being cut.
		return String.format("[%05d]", n);
	}

	static String pad10(String s) {
		// Right-aligns in 10 characters. Longer text is not truncated, so it shifts the later
		// columns.
		return String.format("%10s", s);
	}

	static String f0(long n) {
		return FormatUtil.prt0(n);
	}

	static String f1(double n) {
		return FormatUtil.prt1(n);
	}

	static void ln(Writer w, String s) throws IOException {
		w.write(s);
		w.write('\n');
	}
}
