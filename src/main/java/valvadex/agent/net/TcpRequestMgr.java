/*
 * TcpSession's reader thread hands each request to add, which only queues it. The lazily started
 * singleton thread takes requests in arrival order, and process picks the active-tx or dump
 * handler by command name. The filled pack then goes back through TcpSession's send queue. The
 * dropped count is shared with the counter tick, whose logSelf reports its growth.
 */
package valvadex.agent.net;

import java.util.concurrent.ArrayBlockingQueue;

import valvadex.agent.Logger;
import valvadex.agent.control.ActiveTx;
import valvadex.agent.control.ActiveTxMtid;
import valvadex.agent.dump.ActiveTxDump;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.Value;

/**
 * Runs the collector's requests one at a time on its own thread and sends back the request
 * ParamPack filled in. A full queue drops the request.
 */
public class TcpRequestMgr extends Thread {
	static final int QUEUE_MAX = 100;

	private static TcpRequestMgr instance;

	/**
	 * Synchronized so that concurrent first calls start only one daemon thread.
	 */
	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			instance.setName("ValvaDex-TcpRequestMgr");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	final ArrayBlockingQueue<ParamPack> queue = new ArrayBlockingQueue<ParamPack>(QUEUE_MAX);
	public long dropped;
	/**
	 * The dropped total already logged, so each tick reports only the new drops.
	 */
	private long loggedDropped;

	TcpRequestMgr() {
	}

	public void add(ParamPack p) {
		// offer never blocks, so a slow handler cannot stall the socket reader that calls add.
		if (queue.offer(p) == false) {
			dropped++;
		}
	}

	public int getQueueSize() {
		return queue.size();
	}

	/** Logs the requests dropped since the last counter tick. */
	public void logSelf(CounterPack1 pack) {
		if (dropped > loggedDropped) {
			Logger.println("TcpRequestMgr", "queue dropped " + (dropped - loggedDropped) + " requests, queue=" + queue.size());
			loggedDropped = dropped;
		}
	}

	public void run() {
		while (true) {
			try {
				// take blocks until a request arrives; a failure in send is logged and the loop
				// keeps running.
				TcpSession.send(process(queue.take()));
			} catch (Throwable t) {
				Logger.println("TcpRequestMgr", 10, t);
			}
		}
	}

	/**
	 * Fills the pack it is given and returns that same pack, so the reply keeps the request's own
	 * fields.
	 */
	static ParamPack process(ParamPack p) {
		String cmd = p.command;
		try {
			if ("active_tx_list".equals(cmd)) {
				p.putAll(ActiveTx.getActiveTxList(p.getInt("mintime"), p.getInt("maxcount"), p.getText("appctx")));
			} else if ("active_tx_detail".equals(cmd)) {
				p.putAll(ActiveTx.getActiveTxDetail(p.getLong("txid"), p.getInt("step_max")));
			} else if ("active_tx_stack".equals(cmd)) {
				Value stack = ActiveTx.getCallStackOnly(p.getLong("txid"));
				if (stack != null) {
					p.put("stack", stack);
				}
			} else if ("active_tx_mtid".equals(cmd)) {
				p.putAll(ActiveTxMtid.getActiveTxListByMtid(p.getLong("mtid"), p.getInt("maxcount")));
			} else if ("active_tx_dump_list".equals(cmd)) {
				ActiveTxDump.list(p);
			} else if ("active_tx_dump_read".equals(cmd)) {
				ActiveTxDump.read(p);
			} else if ("active_tx_dump_delete".equals(cmd)) {
				ActiveTxDump.delete(p);
			} else {
				// An unknown command still gets a reply, carrying the error.
				p.put("error", "unknown command: " + cmd);
			}
		} catch (Throwable t) {
			// Any handler failure, an Error included, is logged and returned as error text, so a
			// failing handler still yields a reply pack.
			Logger.println("TcpRequestMgr", 10, t);
			p.put("error", t.toString());
		}
		return p;
	}
}
