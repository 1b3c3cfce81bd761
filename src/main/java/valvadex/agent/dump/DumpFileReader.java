/*
 * Reads slices of dump files by byte position. Lines scans a file line by line and matches the
 * fixed, indented marker lines of the pretty-printed JSON layout; readHeader uses it to return the
 * object text before the transactions array, and blocks pages through that array a block at a
 * time, handing an oversized block out in parts. chunk returns a window of a text file. Each
 * result carries the position to pass back for the next call, and text is cut on UTF-8 character
 * boundaries.
 */
package valvadex.agent.dump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import valvadex.util.FileUtil;

class DumpFileReader {

	static final byte[] ROOT_OPEN = ascii("{");
	static final byte[] DUMP_OPEN = ascii("  \"activeTxDump\": {");
	static final byte[] TX_OPEN = ascii("    \"transactions\": [");
	static final byte[] TX_CLOSE = ascii("    ]");
	static final byte[] BLOCK_OPEN = ascii("      {");
	static final byte[] BLOCK_CLOSE = ascii("      }");
	static final byte[] BLOCK_CLOSE_MORE = ascii("      },");
	static final int HEADER_MAX = 64 * 1024;
	static final String LAYOUT = "unexpected file layout";

	static String header(File json) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(json, "r");
		try {
			return readHeader(new Lines(raf, 0)).text;
		} finally {
			FileUtil.close(raf);
		}
	}

	/**
	 * Needs '{' and the activeTxDump line as the first two lines, then looks for the transactions
	 * line within HEADER_MAX bytes. The lines between are stripped of trailing whitespace and one
	 * trailing comma and wrapped in braces to form a standalone object; firstBlock is just past
	 * the transactions line.
	 */
	static Header readHeader(Lines in) throws IOException {
		if (!in.next() || !in.is(ROOT_OPEN) || !in.next()
				|| !in.is(DUMP_OPEN)) {
			throw new IOException(LAYOUT);
		}
		long from = in.pos;
		while (in.next() && in.pos <= HEADER_MAX) {
			if (in.is(TX_OPEN)) {
				String lines = utf8(read(in.raf, from, (int) (in.lineStart - from)),
						0, (int) (in.lineStart - from));
				int end = lines.length();
				while (end > 0 && Character.isWhitespace(lines.charAt(end - 1))) {
					end--;
				}
				if (end > 0 && lines.charAt(end - 1) == ',') {
					end--;
				}
				return new Header("{\n" + lines.substring(0, end) + "\n}",
						in.pos);
			}
		}
		throw new IOException(LAYOUT);
	}

	/**
	 * pos of 0 or less starts at the first block, any other pos must start a block line, and
	 * partPos above 0 continues a split block. Blocks are added up to max or until the next would
	 * pass softCap; the first block is always taken unless it exceeds hardCap, when only its first
	 * part is returned.
	 */
	static Page blocks(File json, long pos, long partPos, int max,
			int softCap, int hardCap) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(json, "r");
		try {
			Page page = new Page(raf.length());
			long start = pos <= 0 ? readHeader(new Lines(raf, 0)).firstBlock
					: checkBlockStart(raf, pos, page.size);
			if (partPos > 0) {
				return part(raf, page, start, partPos, hardCap);
			}
			Lines in = new Lines(raf, start);
			long total = 0;
			for (;;) {
				boolean line = in.next();
				if (line && in.is(TX_CLOSE) && page.blocks.isEmpty()) {
					return page;
				}
				if (!line || !in.is(BLOCK_OPEN)) {
					throw new IOException(LAYOUT);
				}
				long blockStart = in.lineStart;
				if (page.blocks.size() >= max) {
					page.next = blockStart;
					return page;
				}
				boolean more = closeBlock(in);
				// Length from the opening brace through the closing brace, leaving out the newline
				// and, for '},', the comma, so each entry is a standalone object.
				long n = in.lineStart + BLOCK_CLOSE.length - blockStart;
				if (page.blocks.isEmpty() && n > hardCap) {
					return part(raf, page, blockStart, 0, hardCap);
				}
				if (!page.blocks.isEmpty() && total + n > softCap) {
					page.next = blockStart;
					return page;
				}
				page.blocks.add(utf8(read(raf, blockStart, (int) n), 0, (int) n));
				total += n;
				if (!more) {
					return page;
				}
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	/**
	 * Re-scans the block for its end and returns up to hardCap bytes from offset, moved back to a
	 * character boundary unless the block end is reached. For a 250-byte block and hardCap 100,
	 * offset 0 gives partNext 100, or 98 if a three-byte character starts at byte 98.
	 */
	static Page part(RandomAccessFile raf, Page page, long blockStart,
			long offset, int hardCap) throws IOException {
		Lines in = new Lines(raf, blockStart);
		if (!in.next() || !in.is(BLOCK_OPEN)) {
			throw new IOException("invalid position " + blockStart);
		}
		boolean more = closeBlock(in);
		long blockEnd = in.lineStart + BLOCK_CLOSE.length;
		long from = blockStart + offset;
		if (offset < 0 || from >= blockEnd) {
			throw new IOException("invalid part position " + offset);
		}
		int n = (int) Math.min(hardCap, blockEnd - from);
		byte[] b = read(raf, from, n);
		// An offset on a continuation byte is inside a character.
		if ((b[0] & 0xc0) == 0x80) {
			throw new IOException("invalid part position " + offset);
		}
		int cut = from + n < blockEnd ? utf8Cut(b, n) : n;
		page.part = utf8(b, 0, cut);
		page.partNext = from + cut < blockEnd ? offset + cut : -1;
		page.next = more ? in.pos : -1;
		return page;
	}

	/**
	 * True for '},' (more blocks follow), false for '}' (last block); end of file or another
	 * structural line first means a broken layout.
	 */
	static boolean closeBlock(Lines in) throws IOException {
		for (;;) {
			if (!in.next()) {
				break;
			}
			if (in.is(BLOCK_CLOSE_MORE)) {
				return true;
			}
			if (in.is(BLOCK_CLOSE)) {
				return false;
			}
			if (in.is(BLOCK_OPEN) || in.is(TX_OPEN) || in.is(TX_CLOSE)) {
				break;
			}
		}
		throw new IOException(LAYOUT);
	}

	/**
	 * The byte before pos and the byte after the marker must both be newlines, so pos is exactly
	 * the start of a block-open line.
	 */
	static long checkBlockStart(RandomAccessFile raf, long pos, long size)
			throws IOException {
		int n = BLOCK_OPEN.length + 2;
		if (pos - 1 + n > size) {
			throw new IOException("invalid position " + pos);
		}
		byte[] b = read(raf, pos - 1, n);
		boolean ok = b[0] == '\n' && b[n - 1] == '\n';
		for (int i = 0; ok && i < BLOCK_OPEN.length; i++) {
			ok = b[i + 1] == BLOCK_OPEN[i];
		}
		if (!ok) {
			throw new IOException("invalid position " + pos);
		}
		return pos;
	}

	/**
	 * A negative pos reads the last length bytes; pos equal to size gives empty text. Leading
	 * continuation bytes are skipped and a trailing partial character dropped unless the window
	 * reaches end of file; start and end give the range actually decoded.
	 */
	static Chunk chunk(File txt, long pos, int length) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(txt, "r");
		try {
			Chunk c = new Chunk();
			c.size = raf.length();
			long s = pos < 0 ? Math.max(0L, c.size - length) : pos;
			if (s > c.size) {
				throw new IOException("invalid position " + pos);
			}
			long e = Math.min(c.size, s + length);
			byte[] b = read(raf, s, (int) (e - s));
			int from = 0;
			while (s > 0 && from < b.length
					&& (b[from] & 0xc0) == 0x80) {
				from++;
			}
			int to = Math.max(
					from,
					e < c.size ? utf8Cut(b, b.length) : b.length);
			c.start = s + from;
			c.end = s + to;
			c.text = utf8(b, from, to - from);
			return c;
		} finally {
			FileUtil.close(raf);
		}
	}

	/**
	 * Steps back over at most three continuation bytes to the lead byte and keeps n if that
	 * character fits, else cuts before it: a three-byte lead at n-2 needs 3, so n-2 is returned.
	 */
	static int utf8Cut(byte[] b, int n) {
		if (n == 0) {
			return 0;
		}
		int i = n - 1;
		int back = 0;
		while (i > 0 && back < 3 && (b[i] & 0xc0) == 0x80) {
			i--;
			back++;
		}
		int lead = b[i] & 0xff;
		int need = lead >= 0xf0 ? 4 : lead >= 0xe0 ? 3 : lead >= 0xc0 ? 2 : 1;
		return i + need <= n ? n : i;
	}

	static byte[] read(RandomAccessFile raf, long pos, int n)
			throws IOException {
		byte[] b = new byte[n];
		raf.seek(pos);
		raf.readFully(b);
		return b;
	}

	static String utf8(byte[] b, int off, int len)
			throws UnsupportedEncodingException {
		return new String(b, off, len, "UTF-8");
	}

	static byte[] ascii(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * lineStart and lineEnd bound the current line without its newline and pos is just past it;
	 * head keeps only the first 32 bytes, enough for every marker here.
	 */
	static class Lines {

		final RandomAccessFile raf;
		final byte[] buf = new byte[8192];
		final byte[] head = new byte[32];
		long bufPos;
		int len;
		int i;
		int headLen;
		long lineStart;
		long lineEnd;
		long pos;

		Lines(RandomAccessFile raf, long start) {
			this.raf = raf;
			this.bufPos = start;
			this.pos = start;
		}

		boolean next() throws IOException {
			lineStart = pos;
			headLen = 0;
			boolean any = false;
			for (;;) {
				if (i >= len && !fill()) {
					lineEnd = pos;
					return any;
				}
				byte b = buf[i++];
				pos++;
				if (b == '\n') {
					lineEnd = pos - 1;
					return true;
				}
				any = true;
				if (headLen < head.length) {
					head[headLen++] = b;
				}
			}
		}

		boolean is(byte[] line) {
			if (lineEnd - lineStart != line.length) {
				return false;
			}
			for (int k = 0; k < line.length; k++) {
				if (head[k] != line[k]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Seeks on every fill because read() on the same file moves the pointer between calls to
		 * next.
		 */
		private boolean fill() throws IOException {
			bufPos += len;
			raf.seek(bufPos);
			int n = raf.read(buf, 0, buf.length);
			len = n < 0 ? 0 : n;
			i = 0;
			return len > 0;
		}
	}

	static class Header {

		final String text;
		final long firstBlock;

		Header(String text, long firstBlock) {
			this.text = text;
			this.firstBlock = firstBlock;
		}
	}

	/**
	 * next is where the following block starts and partNext the next offset within a split block;
	 * -1 in either means nothing remains.
	 */
	static class Page {

		final long size;
		final List<String> blocks = new ArrayList<String>();
		String part;
		long partNext = -1;
		long next = -1;

		Page(long size) {
			this.size = size;
		}
	}

	static class Chunk {

		long start;
		long end;
		long size;
		String text;
	}
}
