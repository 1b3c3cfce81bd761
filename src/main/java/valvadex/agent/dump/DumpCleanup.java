/*
 * Deletes dumps under one agent root by age and then by count and size limits, expires old dumps
 * in other agent directories under the same base, and removes leftover .tmp files and empty hour
 * and day directories. One Counts object is shared by every step to tally deletions by age, over
 * the limit, and failures. Age deletion happens during the walk, so only unexpired dumps reach
 * trim, and empty directories are removed only after all deletions.
 */
package valvadex.agent.dump;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.util.StringUtil;

class DumpCleanup {

	static int cleanup(final File root, final int keepDays, final int keepFiles, final long keepMb) {
		// keepDays of 0 or less turns age expiry off: minTime becomes Long.MIN_VALUE, so no bucket
		// qualifies and expireOthers lists nothing. Seven days gives now - 604,800,000 ms.
		final long minTime = keepDays > 0 ? System.currentTimeMillis() - keepDays * 86400000L
				: Long.MIN_VALUE;
		final List<File> hours = new ArrayList<File>();
		final List<DumpDir.Dump> dumps = new ArrayList<DumpDir.Dump>();
		final Counts n = new Counts();

		// hour bucket 의 끝이 보존 기한 이전이면 그 bucket 의 dump 를 모두 지운다.
		DumpDir.walkHours(root, Long.MIN_VALUE, Long.MAX_VALUE, true, null, new DumpDir.HourVisitor() {
			public boolean visit(File hour, long start) {
				hours.add(hour);
				removeTmp(hour);
				List<DumpDir.Dump> found = DumpDir.dumps(root, hour);
				// The whole hour must end by minTime: a bucket starting at 10:00 goes when minTime
				// is 11:00, not when it is 10:59.
				if (start + 3600000L <= minTime) {
					for (int i = 0; i < found.size(); i++) {
						n.count(remove(root, found.get(i).id), true);
					}
				} else {
					// trim deletes from the front of this list in walk order.
					dumps.addAll(found);
				}
				return true;
			}
		});

		expireOthers(root, minTime, n);
		trim(root, dumps, keepFiles, keepMb * DumpDir.MB, n);
		removeEmpty(hours);

		String summary = "cleanup deleted=" + (n.old + n.overLimit) + " (old=" + n.old + " over limit="
				+ n.overLimit + ") failed=" + n.failed + " remain=" + n.remain + " bytes=" + n.bytes + "/"
				+ keepMb * DumpDir.MB + " keep_files=" + keepFiles + " keep_days=" + keepDays + " root=" + root.getPath();
		if (n.old + n.overLimit + n.failed > 0) {
			Logger.println("ActiveTxDump", summary);
		} else {
			DumpDir.debug(summary);
		}
		// Returns deletions only; failures are not counted.
		return n.old + n.overLimit;
	}

	// 같은 base 아래 다른 agent 디렉터리에서 보존 기간이 지난 dump 를 지운다.
	// canonical 경로가 base 바로 아래가 아닌 것(symlink 등)은 건드리지 않는다.
	static void expireOthers(File root, final long minTime, final Counts n) {
		final File base = DumpDir.getBase();
		File[] agents = minTime == Long.MIN_VALUE ? null : base.listFiles();
		for (int i = 0; agents != null && i < agents.length; i++) {
			final File other = DumpDir.canonical(agents[i]);
			if (other == null || !other.isDirectory() || !base.equals(other.getParentFile())
					|| other.getName().equals(root.getName()) || !DumpDir.AGENT.matcher(other.getName()).matches()) {
				continue;
			}
			// 보존 기한 이전에 끝난 hour bucket 만 처리한다.
			final List<File> hours = new ArrayList<File>();
			DumpDir.walkHours(other, Long.MIN_VALUE, minTime, true, null, new DumpDir.HourVisitor() {
				public boolean visit(File hour, long start) {
					// The walk is bounded by minTime, but the last hour can still end after it, so
					// that hour is filtered out here.
					if (start + 3600000L > minTime) {
						return true;
					}
					hours.add(hour);
					List<DumpDir.Dump> found = DumpDir.dumps(other, hour);
					for (int k = 0; k < found.size(); k++) {
						n.count(remove(other, found.get(k).id), true);
					}
					return true;
				}
			});
			removeEmpty(hours);
		}
	}

	// hour 디렉터리에 남은 미완성 .tmp 파일을 지운다.
	static void removeTmp(File hour) {
		String[] names = hour.list();
		for (int i = 0; names != null && i < names.length; i++) {
			String name = names[i];
			if (!name.endsWith(DumpDir.TMP)
					|| !DumpDir.checkId(DumpDir.baseOf(name.substring(0, name.length() - DumpDir.TMP.length())))) {
				continue;
			}
			File f = new File(hour, name);
			boolean ok = f.delete();
			Logger.println("ActiveTxDump", "delete unfinished " + f.getPath() + " ok=" + ok);
		}
	}

	// 목록 앞에서부터 지우며 크기 합계에서 뺀다. 마지막 1건은 상한을 넘어도 남긴다.
	static void trim(File root, List<DumpDir.Dump> dumps, int keepFiles, long maxBytes, Counts n) {
		long total = 0;
		for (int i = 0; i < dumps.size(); i++) {
			total += dumps.get(i).bytes;
		}
		while (dumps.size() > 1 && (keepFiles > 0 && dumps.size() > keepFiles || total > maxBytes)) {
			DumpDir.Dump d = dumps.remove(0);
			total -= d.bytes;
			n.count(remove(root, d.id), false);
		}
		n.remain = dumps.size();
		n.bytes = total;
	}

	/**
	 * Logs the id truncated to 100 characters along with the number of files removed.
	 */
	static String delete(File root, String id, String why) {
		int[] removed = new int[1];
		String fail = remove(root, id, removed);
		Logger.println("ActiveTxDump", "delete dump " + StringUtil.truncate(String.valueOf(id), 100)
				+ " files=" + removed[0] + " reason=" + why + (fail == null ? "" : " failed=" + fail));
		return fail;
	}

	// 성공하면 null, 아니면 실패 사유를 돌려준다.
	static String remove(File root, String id) {
		return remove(root, id, new int[1]);
	}

	/**
	 * An invalid id is refused without touching any file; when nothing was removed and nothing
	 * failed, the result is "not found", which Counts records as a failure.
	 */
	static String remove(File root, String id, int[] removed) {
		String fail = DumpDir.checkId(id) ? deleteFiles(root, id, removed) : "invalid id";
		return fail == null && removed[0] == 0 ? "not found" : fail;
	}

	/**
	 * Tries both extensions even after one fails; DumpDir.reject can refuse a file, and the last
	 * failure reason is what gets returned.
	 */
	static String deleteFiles(File root, String id, int[] removed) {
		File hour = DumpDir.hourDir(root, id);
		String[] exts = { DumpDir.TXT, DumpDir.JSON };
		String fail = null;
		for (int i = 0; i < exts.length; i++) {
			File f = new File(hour, id + exts[i]);
			if (!f.isFile()) {
				continue;
			}
			String refused = DumpDir.reject(root, id, exts[i]);
			if (refused != null) {
				fail = refused;
			} else if (f.delete()) {
				removed[0]++;
			} else {
				fail = "cannot delete " + f.getName();
			}
		}
		return fail;
	}

	static void removeEmpty(List<File> hours) {
		for (int i = 0; i < hours.size(); i++) {
			File hour = hours.get(i);
			String[] left = hour.list();
			// The hour is deleted only when it is empty, and its day directory only when it then
			// becomes empty too.
			if (left == null || left.length != 0 || !hour.delete()) {
				continue;
			}
			File day = hour.getParentFile();
			String[] dayLeft = day.list();
			if (dayLeft != null && dayLeft.length == 0) {
				day.delete();
			}
			DumpDir.debug("removed empty " + hour.getPath());
		}
	}

	static class Counts {
		int old, overLimit, failed, remain;
		long bytes;

		/**
		 * A non-null result means failure, whatever the deletion was for.
		 */
		void count(String deleteResult, boolean byAge) {
			if (deleteResult != null) {
				failed++;
			} else if (byAge) {
				old++;
			} else {
				overLimit++;
			}
		}
	}
}
