package valvadex.agent.dump;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;

/**
 * Writes active-tx dumps and answers the collector's requests about them. Each request method
 * fills the request pack in place, with "error" set when it is refused.
 */
public class ActiveTxDump {

	static final int DEFAULT_LENGTH = 64 * 1024;
	static final int MAX_LENGTH = 1024 * 1024;
	static final int DEFAULT_BLOCKS = 20;

	/**
	 * Writes root/yyyyMMdd/HH/<id>.txt and <id>.json, each through a .tmp file, then runs the
	 * cleanup. Returns the id, or null when nothing was written.
	 */
	public static String write(String trigger, String reason, CounterPack1 pack) {
		ActiveTxDumpModel m = ActiveTxDumpModel.build(trigger, reason, pack);
		synchronized (DumpDir.LOCK) {
			File root = DumpDir.getDir();
			String id = DumpDir.newId(root, new Date(m.dumpTime));
			if (id == null) {
				Logger.println("ActiveTxDump", "no free dump id in " + root.getPath());
				return null;
			}
			File hour = DumpDir.hourDir(root, id);
			hour.mkdirs();
			File txt = new File(hour, id + DumpDir.TXT + DumpDir.TMP);
			File json = new File(hour, id + DumpDir.JSON + DumpDir.TMP);
			try {
				save(txt, m, false);
				save(json, m, true);
				rename(txt, new File(hour, id + DumpDir.TXT));
				rename(json, new File(hour, id + DumpDir.JSON));
			} catch (IOException e) {
				txt.delete();
				json.delete();
				Logger.println("ActiveTxDump", "write failed " + hour.getPath() + " " + id + " " + e);
				return null;
			}
			Logger.println("ActiveTxDump", "dump " + id + " trigger=" + trigger + " reason=" + reason
					+ " total=" + m.total + " written=" + m.txs.size());
			DumpCleanup.cleanup(root, ConfActiveTxDump.active_tx_dump_keep_days,
					ConfActiveTxDump.active_tx_dump_keep_files, ConfActiveTxDump.active_tx_dump_keep_mb);
			return id;
		}
	}

	static void save(File f, ActiveTxDumpModel m, boolean json) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
		try {
			if (json) {
				JsonWriter.write(m, w);
			} else {
				TxtWriter.write(m, w);
			}
		} finally {
			w.close();
		}
	}

	static void rename(File from, File to) throws IOException {
		if (!from.renameTo(to)) {
			throw new IOException("cannot rename " + from.getName());
		}
	}

	public static void list(ParamPack p) {
		DumpList l = new DumpList(DumpDir.getDir(), p, System.currentTimeMillis());
		DumpDir.debug("list " + l.run(p));
	}

	/**
	 * txt: the chunk of at most length bytes at pos, with start, end and size. json: the header on
	 * the first page (pos and partPos not set), then up to max blocks from pos with next. length
	 * caps the bytes of one reply: a page ends before it, and a single block over it comes in parts
	 * with partNext, asked for again with the same pos.
	 */
	public static void read(ParamPack p) {
		File root = DumpDir.getDir();
		String id = p.getText("id");
		String ext = "." + p.getText("type");
		File f = DumpDir.resolve(root, id, ext);
		if (f == null) {
			p.put("error", DumpDir.reject(root, id, ext));
			return;
		}
		int length = p.getInt("length");
		length = length <= 0 ? DEFAULT_LENGTH : Math.min(length, MAX_LENGTH);
		long pos = p.getLong("pos");
		try {
			if (DumpDir.TXT.equals(ext)) {
				DumpFileReader.Chunk c = DumpFileReader.chunk(f, pos, length);
				p.put("text", c.text);
				p.put("start", c.start);
				p.put("end", c.end);
				p.put("size", c.size);
				return;
			}
			long partPos = p.getLong("partPos");
			if (pos <= 0 && partPos <= 0) {
				p.put("header", DumpFileReader.header(f));
			}
			int max = p.getInt("max");
			DumpFileReader.Page page = DumpFileReader.blocks(f, pos, partPos, max <= 0 ? DEFAULT_BLOCKS : max,
					length, length);
			ListValue blocks = p.newList("blocks");
			for (int i = 0; i < page.blocks.size(); i++) {
				blocks.add(page.blocks.get(i));
			}
			if (page.part != null) {
				p.put("part", page.part);
				p.put("partNext", page.partNext);
			}
			p.put("next", page.next);
			p.put("size", page.size);
		} catch (IOException e) {
			p.put("error", e.getMessage());
		}
	}

	public static void delete(ParamPack p) {
		String fail;
		synchronized (DumpDir.LOCK) {
			fail = DumpCleanup.delete(DumpDir.getDir(), p.getText("id"), "request");
		}
		if (fail != null) {
			p.put("error", fail);
		}
	}
}
