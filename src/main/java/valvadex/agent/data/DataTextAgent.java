package valvadex.agent.data;

import valvadex.agent.dump.DumpTextCache;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.TextPack;
import valvadex.util.IntSet;

/**
 * One text table per text type: a (type, hash, text) is sent to the collector once, the first
 * time its hash is added, and kept for the active-tx dumps.
 */
public class DataTextAgent {
	public static final DataTextAgent SERVICE = new DataTextAgent((byte) 1);
	public static final DataTextAgent MESSAGE = new DataTextAgent((byte) 11);

	public final byte type;
	private final IntSet sent = new IntSet();

	DataTextAgent(byte type) {
		this.type = type;
	}

	public void add(int hash, String text) {
		if (text == null) {
			return;
		}
		synchronized (sent) {
			if (sent.put(hash) == false) {
				return;
			}
		}
		TextPack p = new TextPack();
		p.type = type;
		p.hash = hash;
		p.text = text;
		TcpSession.send(p);
		DumpTextCache.put(type, hash, text);
	}
}
