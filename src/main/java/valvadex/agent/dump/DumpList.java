/*
 * Lists stored dumps whose id time falls in a time window, one page at a time. The constructor
 * reads the range, direction, page size and resume id from the request pack, and records a problem
 * in error instead of throwing. run then either echoes that error or walks hour directories
 * through DumpDir, scanning each one until an accepted dump beyond the page size shows up. rows
 * turns the collected dumps into parallel column lists in the same pack and sets "next" for the
 * following request.
 */
package valvadex.agent.dump;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import org.json.JSONObject;

class DumpList {

	static final int DEFAULT_ROWS = 100;
	static final int MAX_ROWS = 200;

	final File root;
	final long stime;
	final long etime;
	final boolean forward;
	final int max;
	final String lastId;
	final DumpDir.Dump last;

	final List<DumpDir.Dump> out = new ArrayList<DumpDir.Dump>();
	boolean more;
	String error;
	int opened;

	DumpList(File root, ParamPack p, long now) {
		this.root = root;
		long e = p.getLong("etime");
		this.etime = e > 0 ? e : now;
		long s = p.getLong("stime");
		// default range: one day back from etime
		this.stime = s > 0 ? s : etime - 86400000L;
		this.forward = "forward".equals(p.getText("option"));
		int n = p.getInt("ptotal");
		// A ptotal of zero or below means 100 rows, and anything above 200 is capped: 0 gives 100,
		// 50 gives 50 and 500 gives 200.
		this.max = n <= 0 ? DEFAULT_ROWS : Math.min(n, MAX_ROWS);
		String id = p.getText("lastId");
		this.lastId = id == null || id.length() == 0 ? null : id;
		// An empty lastId counts as absent, so only a non-empty id that DumpDir.checkId rejects
		// leaves last null and triggers the error below.
		this.last = lastId != null && DumpDir.checkId(lastId) ? new DumpDir.Dump(lastId, null) : null;
		// The invalid-id check comes first, so a bad lastId is reported even when the range is
		// also wrong.
		if (lastId != null && last == null) {
			this.error = "invalid lastId";
		} else if (stime >= etime) {
			this.error = "stime must be before etime";
		}
	}

	String run(ParamPack p) {
		if (error != null) {
			p.put("error", error);
			return "rejected " + error;
		}
		DumpDir.walkHours(root, stime, etime, forward,
				last == null ? null : DumpDir.hourKey(lastId),
				new DumpDir.HourVisitor() {
					// Returning false once more is set stops the walk after the page fills. opened
					// counts the hours actually visited, for the summary line.
					public boolean visit(File hour, long start) {
						opened++;
						scan(hour);
						return !more;
					}
				});
		rows(p);
		// The returned text is a one-line summary. next is read back from the pack, where rows has
		// already written it.
		return "range=" + stime + ".." + etime + (forward ? " forward" : " backward")
				+ " lastId=" + lastId + " max=" + max
				+ " hours=" + opened + " rows=" + out.size()
				+ " next=" + p.getText("next");
	}

	void scan(File hour) {
		List<DumpDir.Dump> found = DumpDir.candidates(root, hour);
		// Backward listing takes the candidates in the reverse of the order DumpDir.candidates
		// returns them.
		if (!forward) {
			Collections.reverse(found);
		}
		File canonHour = DumpDir.canonical(hour);
		// stime is truncated to a whole second while etime stays exclusive. For example, stime
		// 12345 becomes 12000, so a dump whose id time is 12000 is still in range.
		long from = stime / 1000L * 1000L;
		for (int i = 0; i < found.size() && !more; i++) {
			DumpDir.Dump d = found.get(i);
			// With a resume id, only dumps strictly past it in the listing direction count, so the
			// resume dump itself is not listed again.
			if (last != null && !after(d)) {
				continue;
			}
			long t = DumpDir.idTime(d.id);
			if (t < from || t >= etime) {
				continue;
			}
			if (DumpDir.accept(root, canonHour, d)) {
				// The first accepted dump past max is not added. It only sets more, which also
				// ends this loop and the hour walk.
				if (out.size() >= max) {
					more = true;
				} else {
					out.add(d);
				}
			}
		}
	}

	boolean after(DumpDir.Dump d) {
		int c = DumpDir.ID_ORDER.compare(d, last);
		return forward ? c > 0 : c < 0;
	}

	void rows(ParamPack p) {
		Columns c = new Columns(p);
		for (int i = 0; i < out.size(); i++) {
			DumpDir.Dump d = out.get(i);
			File json = new File(d.hour, d.id + DumpDir.JSON);
			long time = DumpDir.idTime(d.id);
			String trigger = "";
			String reason = "";
			long active = -1L;
			long written = -1L;
			// A value of -1 marks a field as unknown. Header values exist only for dumps with a
			// JSON file, and time falls back to the time in the id.
			if (d.json) {
				try {
					JSONObject h = new JSONObject(DumpFileReader.header(json));
					time = h.optLong("dumpTimeMs", time);
					trigger = h.optString("trigger", "");
					reason = h.optString("reason", "");
					JSONObject n = h.optJSONObject("transactionCount");
					active = n == null ? -1L : n.optLong("total", -1L);
					written = n == null ? -1L : n.optLong("written", -1L);
				} catch (Throwable t) {
					// header unreadable -> still listable on file name + size
					reason = "header unreadable: " + t.getMessage();
				}
			}
			c.id.add(d.id);
			c.time.add(time);
			c.trigger.add(trigger);
			c.reason.add(reason);
			c.active.add(active);
			c.written.add(written);
			// -1 is stored when the TXT file is absent. The length is read at listing time.
			c.txtBytes.add(d.txt ? new File(d.hour, d.id + DumpDir.TXT).length() : -1L);
			c.jsonBytes.add(d.json ? json.length() : -1L);
		}
		// more is set only after max dumps are already in out, so out is non-empty here. next is
		// the last listed id, or empty when the list is complete.
		p.put("next", more ? out.get(out.size() - 1).id : "");
	}

	/** Column lists of one result page. */
	static class Columns {
		final ListValue id;
		final ListValue time;
		final ListValue trigger;
		final ListValue reason;
		final ListValue active;
		final ListValue written;
		final ListValue txtBytes;
		final ListValue jsonBytes;

		/**
		 * Each list is created under its key in the pack. rows appends to all eight lists for
		 * every dump, so equal indices describe the same dump.
		 */
		Columns(ParamPack p) {
			this.id = p.newList("id");
			this.time = p.newList("time");
			this.trigger = p.newList("trigger");
			this.reason = p.newList("reason");
			this.active = p.newList("active");
			this.written = p.newList("written");
			this.txtBytes = p.newList("txtBytes");
			this.jsonBytes = p.newList("jsonBytes");
		}
	}
}
