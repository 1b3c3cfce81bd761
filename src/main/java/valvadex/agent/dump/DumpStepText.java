/*
 * Turns one recorded trace step into the display text of a dump row. content dispatches on the
 * numeric step type to a formatter for each kind. The formatters resolve hashed ids through
 * DumpTextCache with a text type byte per kind. On a cache miss they set the row's textMissing,
 * increment missingCount and render the hash as "<kind #hash>". Long free text is bounded by
 * limit, which appends a " ... (+N chars)" mark, and SQL gets its literals substituted back unless
 * normalization is on. Static helpers also give a short type token, a bracketed DB kind taken from
 * a JDBC URL, and the elapsed and cpu values of a step.
 */
package valvadex.agent.dump;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.DBCStepX;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.RemoteStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.BitUtil;
import valvadex.util.EscapeLiteralSQL;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

/**
 * Resolves and formats step rows. A text lookup miss never drops a row: it is
 * kept, and the raw hash rendered visibly.
 */
class DumpStepText {

	static final String CUT_MARK = " ... (+";
	static final String CUT_END = " chars)";

	/** number of hashes rendered without a text */
	int missingCount;

	String content(ActiveTxDumpModel.StepRow r, Step s) {
		// Each case number is a step type code. Unknown codes render as "step type N" rather than
		// failing.
		switch (s.getStepType()) {
		case 17:
			return method(r, (MethodStepX) s);
		case 18:
			return sql(r, (SqlStepX) s);
		case 8:
			DBCStep c = (DBCStep) s;
			// A plain DBCStep has no sid, serial or instance, so zeros are passed and those
			// suffixes never appear.
			return dbc(r, c.hash, 0, 0, 0) + errorInt(r, c.error);
		case 21:
			DBCStepX x = (DBCStepX) s;
			return dbc(r, x.hash, x.sid, x.serial, x.inst_id) + errorInt(r, x.error);
		case 19:
			return httpc(r, (HttpcStepX) s);
		case 7: {
			return message(r, (MessageStep) s);
		}
		case 22: {
			MessageStepX m = (MessageStepX) s;
			String body = body(m.desc);
			return limit(m.title) + (body != null ? "\n" + body : "");
		}
		case 15:
			// A SecureMsgStep shows only its message text, resolved with the same type 11 as a
			// MessageStep, with no value or body.
			return text(r, (byte) 11, ((SecureMsgStep) s).hash, "message");
		case 20: {
			RemoteStep rs = (RemoteStep) s;
			return "[RemoteStep] host: " + text(r, (byte) 10, rs.host, "host") + ", query: " + limit(rs.query) + errorLong(r, rs.error);
		}
		case 5: {
			SocketStep k = (SocketStep) s;
			return "[TcpConnect] " + IPUtil.toString(k.ipaddr) + ":" + k.port + errorLong(r, k.error);
		}
		case 6:
			return "ActiveStack <Seq: " + ((ActiveStackStep) s).seq + ">";
		case 3:
			// A negative fetch count is shown as 0.
			return "[RESULT SET] Fetch: " + Math.max(((ResultSetStep) s).fetch, 0);
		default:
			return "step type " + s.getStepType();
		}
	}

	String method(ActiveTxDumpModel.StepRow r, MethodStepX m) {
		// A component text, when present, wins over the hashed method name, and the exception is
		// appended only when it is non-empty.
		if (m.component != null) {
			return limit(m.component) + (StringUtil.isNotEmpty(m.exception) ? " Exception: " + limit(m.exception) : "");
		}
		String name = DumpTextCache.get((byte) 6, m.hash);
		// The cache is read directly here so a hit can be reshaped by classMethod. On a miss, text
		// looks up the hash again and does the missing bookkeeping.
		return name == null ? text(r, (byte) 6, m.hash, "method") : classMethod(name);
	}

	/** "pkg.Class.method(args)" becomes "pkg.Class#method". */
	static String classMethod(String fullName) {
		// For example, "a.B.run(int)" cuts to "a.B.run" and becomes "a.B#run". A '(' at index 0 or
		// a name without a dot leaves the name unchanged.
		int x = fullName.indexOf('(');
		String name = x > 0 ? fullName.substring(0, x) : fullName;
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) + "#" + name.substring(dot + 1) : name;
	}

	String sql(ActiveTxDumpModel.StepRow r, SqlStepX q) {
		String s = DumpTextCache.get((byte) 2, q.hash);
		// A SQL miss is marked the same way text marks one. The error suffix is still appended
		// after the placeholder.
		if (s == null) {
			r.textMissing = true;
			return missing("sql", q.hash) + errorLong(r, q.error);
		}
		return sqlText(s, Configure.getInstance().trace_sql_normalize_enabled) + errorLong(r, q.error);
	}

	String httpc(ActiveTxDumpModel.StepRow r, HttpcStepX h) {
		StringBuffer sb = new StringBuffer("[HttpCall] ");
		sb.append(text(r, (byte) 10, h.host, "host"));
		if (h.port > 0) {
			sb.append(':').append(h.port);
		}
		// The original URL text is preferred, and the hashed url is looked up only when it is
		// empty. The port is appended only when positive.
		sb.append(StringUtil.isNotEmpty(h.originUrl) ? limit(h.originUrl) : text(r, (byte) 4, h.url, "url"));
		if (h.driver != null) {
			sb.append(" <").append(h.driver).append(':').append(h.stepId).append('>');
		}
		return sb.append(errorLong(r, h.error)).toString();
	}

	String dbc(ActiveTxDumpModel.StepRow r, int hash, int sid, int serial, int inst) {
		// A zero hash is rendered as a connection being opened, not looked up.
		if (hash == 0) {
			return "[DB] (opening connection)";
		}
		String url = text(r, (byte) 3, hash, "dbc");
		StringBuffer sb = new StringBuffer(dbType(url)).append(' ').append(url);
		if (sid != 0) {
			sb.append(" sid: ").append(sid);
		}
		// The instance id is printed only together with a non-zero serial.
		if (serial != 0) {
			sb.append(" serial: ").append(serial).append(" inst: ").append(inst);
		}
		return sb.toString();
	}

	String message(ActiveTxDumpModel.StepRow r, MessageStep m) {
		String s = text(r, (byte) 11, m.hash, "message");
		if (m.value > 0) {
			s += " #" + m.value;
		}
		String body = body(m.desc);
		return body != null ? s + "\n" + body : s;
	}

	/** body only when non-blank after trimming trailing whitespace; inner whitespace kept verbatim */
	static String body(String desc) {
		if (desc == null) {
			return null;
		}
		int end = desc.length();
		// Trailing whitespace is trimmed by index. For example, "ab \n" keeps "ab", while text
		// that is all whitespace yields null, so no empty body line is added.
		while (end > 0 && Character.isWhitespace(desc.charAt(end - 1))) {
			end--;
		}
		return end == 0 ? null : limit(desc.substring(0, end));
	}

	/** high and low halves of the error are two error text hashes */
	String errorLong(ActiveTxDumpModel.StepRow r, long error) {
		// Zero means no error. Otherwise each half is looked up on its own, so one error can count
		// two misses.
		if (error == 0) {
			return "";
		}
		return "\n<ERROR>  " + text(r, (byte) 5, BitUtil.getHigh(error), "error") + ", "
				+ text(r, (byte) 5, BitUtil.getLow(error), "error");
	}

	String errorInt(ActiveTxDumpModel.StepRow r, int error) {
		return error == 0 ? "" : "\n<ERROR>  " + text(r, (byte) 5, error, "error");
	}

	String text(ActiveTxDumpModel.StepRow r, byte type, int hash, String kind) {
		String s = DumpTextCache.get(type, hash);
		if (s == null) {
			r.textMissing = true;
			return missing(kind, hash);
		}
		return s;
	}

	String missing(String kind, int hash) {
		// Every miss counts, including repeats of the same hash.
		missingCount++;
		return "<" + kind + " #" + hash + ">";
	}

	/**
	 * Substitutes the literal values back into the SQL text unless
	 * normalization is enabled.
	 */
	static String sqlText(String sql, boolean normalized) {
		// Null or normalized text passes through unchanged.
		if (sql == null || normalized) {
			return sql;
		}
		// keep our own " ... (+N chars)" cut mark out of the parser
		int mark = cutAt(sql);
		try {
			// Only the part before an existing cut mark is parsed, and the mark is re-appended
			// afterwards. Any parse failure yields a fixed placeholder instead of the SQL.
			EscapeLiteralSQL els = new EscapeLiteralSQL(mark < 0 ? sql : sql.substring(0, mark));
			els.process();
			return mark < 0 ? els.getParsedSql() : els.getParsedSql() + sql.substring(mark);
		} catch (Throwable t) {
			return "(sql text unavailable)";
		}
	}

	/**
	 * Cuts the text to max chars and appends a cut mark. Never splits a
	 * surrogate pair at the boundary.
	 */
	static String cut(String s, int max) {
		// Text that already ends in a cut mark is returned as is, so cached text is never cut
		// twice. Text of exactly max chars is also kept whole.
		if (s == null || s.length() <= max || cutAt(s) >= 0) {
			return s;
		}
		// For example, with max 10 and a high surrogate at index 9, only 9 chars are kept and the
		// mark reports length minus 9.
		int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
		return s.substring(0, end) + CUT_MARK + (s.length() - end) + CUT_END;
	}

	/** start of a trailing "... (+N chars)" note, or -1 */
	static int cutAt(String s) {
		int i = s.lastIndexOf(CUT_MARK);
		// The mark counts only when the text also ends with CUT_END; otherwise an inner " ... (+"
		// is ordinary text.
		return i >= 0 && s.endsWith(CUT_END) ? i : -1;
	}

	static String limit(String s) {
		return cut(s, ConfActiveTxDump.active_tx_dump_step_text_max_length);
	}

	/** short step type token (never empty) */
	static String type(Step s) {
		switch (s.getStepType()) {
		case 18:
			return "sql";
		case 3:
			return "rs";
		case 8:
		case 21:
			return "dbc";
		case 7:
		case 15:
		case 22:
			return "msg";
		case 19:
			return "httpc";
		case 17:
			return "method";
		case 5:
			return "socket";
		case 20:
			return "remote";
		case 6:
			return "stack";
		default:
			return "other";
		}
	}

	static String dbType(String url) {
		if (url != null && url.startsWith("jdbc:")) {
			int e = url.indexOf(':', 5);
			if (e > 5) {
				return "[" + url.substring(5, e).toUpperCase() + "]";
			}
		}
		return "[DB]";
	}

	static int elapsedOf(Step s) {
		// A MessageStep reports its own time field instead of getElapsed.
		return s instanceof MessageStep ? ((MessageStep) s).time : s.getElapsed();
	}

	/** cpu at step start, for the step types that carry it; 0 otherwise */
	static int cpuOf(Step s) {
		if (s instanceof MethodStepX) {
			return ((MethodStepX) s).start_cpu;
		}
		if (s instanceof SqlStepX) {
			return ((SqlStepX) s).start_cpu;
		}
		if (s instanceof HttpcStepX) {
			return ((HttpcStepX) s).start_cpu;
		}
		if (s instanceof RemoteStep) {
			return ((RemoteStep) s).start_cpu;
		}
		return 0;
	}
}
