package valvadex.agent.dump;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

import valvadex.lang.pack.CounterPack1;

/**
 * Writes the JSON form of an active-tx dump in the line layout DumpFileReader matches: one header
 * key per line at 4 spaces, blocks opened and closed at 6 spaces, one block key per line at 8
 * spaces and one row per line at 10. Strings are escaped, so no value can break a line.
 */
class JsonWriter {

	static final String HEAD = "    ";
	static final String FIELD = "        ";

	static void write(ActiveTxDumpModel m, Writer w) throws IOException {
		ln(w, "{");
		ln(w, "  \"activeTxDump\": {");
		fields(w, HEAD, "dumpTimeMs", m.dumpTime, "dumpTime", m.dateTime(m.dumpTime), "timezone", m.tz,
				"trigger", m.trigger, "reason", m.reason, "oname", m.oname, "oid", m.oid, "pcode", m.pcode,
				"host", m.host, "pid", m.pid, "agentVersion", m.agentVersion, "resource", resource(m.pack),
				"transactionCount", obj("total", m.total, "written", m.txs.size(), "stepsForSlowest",
						m.stepsForSlowest), "textMissing", m.textMissing);
		ln(w, "    \"transactions\": [");
		for (int i = 0; i < m.txs.size(); i++) {
			tx(m, m.txs.get(i), w);
			ln(w, i < m.txs.size() - 1 ? "      }," : "      }");
		}
		ln(w, "    ]");
		ln(w, "  }");
		ln(w, "}");
	}

	static Object resource(CounterPack1 p) {
		if (p == null) {
			return null;
		}
		return obj("cpu", p.cpu, "cpu_usr", p.cpu_usr, "cpu_sys", p.cpu_sys, "cpu_wait", p.cpu_wait,
				"cpu_proc", p.cpu_proc, "cpu_cores", p.cpu_cores, "mem", p.mem, "heap_use", p.heap_use,
				"heap_tot", p.heap_tot, "heap_max", p.heap_max, "active_tx_count", p.active_tx_count,
				"active_tx_slice", p.active_tx_slice, "active_stat", stat(p.active_stat), "tps", p.tps,
				"resp_time", p.resp_time, "arrival_rate", p.arrival_rate);
	}

	static Object stat(short[] st) {
		String[] keys = CounterPack1.active_stat_keys;
		if (st == null || st.length < keys.length) {
			return null;
		}
		Object[] kv = new Object[keys.length * 2];
		for (int i = 0; i < keys.length; i++) {
			kv[2 * i] = keys[i];
			kv[2 * i + 1] = st[i];
		}
		return obj(kv);
	}

	static void tx(ActiveTxDumpModel m, ActiveTxDumpModel.Tx t, Writer w) throws IOException {
		ln(w, "      {");
		fields(w, FIELD, "no", t.no, "txid", t.txid, "name", t.name, "urlHash", t.urlHash, "method", t.method,
				"query", t.query, "startTimeMs", t.startTime, "startTime", m.dateTime(t.startTime),
				"dumpTimeMs", t.dumpTime, "elapsed", t.elapsed, "cpu", t.cpu, "status", t.status,
				"thread", t.thread, "dbcTime", t.dbcTime, "sqlCount", t.sqlCount, "sqlTime", t.sqlTime,
				"fetchCount", t.fetchCount, "fetchTime", t.fetchTime, "httpcCount", t.httpcCount,
				"httpcTime", t.httpcTime, "ip", t.ip, "wclientId", t.wclientId, "login", t.login,
				"mtid", t.mtid, "mdepth", t.mdepth, "mcaller", t.mcaller, "mcallerStep", t.mcallerStep,
				"activeSql", t.activeSql, "activeHttpc", t.activeHttpc, "activeElapsed", t.activeElapsed,
				"stack", t.stack, "stackMore", t.stackMore);
		ln(w, "        \"rows\": [");
		for (int i = 0; i < t.rows.size(); i++) {
			ActiveTxDumpModel.StepRow r = t.rows.get(i);
			ln(w, "          " + obj("pstep", r.pstep, "step", r.step, "time", r.time, "gap", r.gap,
					"elapsed", r.elapsed, "type", r.type, "content", r.content, "cpu", r.cpu,
					"running", r.running, "textMissing", r.textMissing, "note", r.note)
					+ (i < t.rows.size() - 1 ? "," : ""));
		}
		ln(w, "        ]");
	}

	/** Writes each key and value on its own line, every line ending in a comma. */
	static void fields(Writer w, String indent, Object... kv) throws IOException {
		for (int i = 0; i < kv.length; i += 2) {
			ln(w, indent + JSONObject.quote((String) kv[i]) + ": " + value(kv[i + 1]) + ",");
		}
	}

	static Raw obj(Object... kv) {
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ", ").append(JSONObject.quote((String) kv[i])).append(": ")
					.append(value(kv[i + 1]));
		}
		return new Raw(sb.append('}').toString());
	}

	/** JSON has no NaN or infinity, so such a figure is written as null. */
	static String value(Object v) {
		if (v instanceof Raw) {
			return v.toString();
		}
		double d = v instanceof Number ? ((Number) v).doubleValue() : 0;
		return Double.isNaN(d) || Double.isInfinite(d) ? "null" : JSONObject.valueToString(v);
	}

	static void ln(Writer w, String s) throws IOException {
		w.write(s);
		w.write('\n');
	}

	/** Text already in JSON form. */
	static class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}

		public String toString() {
			return json;
		}
	}
}
