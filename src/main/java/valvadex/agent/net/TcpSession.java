/*
 * The singleton's run loop is the only writer and owns the ObjectOutputStream. For each link a
 * reader thread reads objects and stamps lastRecv. Either thread may close the socket. The writer
 * notices within about a second, since it polls the queue with a one-second timeout. Packs queued
 * while the link is down wait in the bounded queue for the next link.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.util.ThreadUtil;

/**
 * The link to the collector: packs queued by send() go out on one ObjectOutputStream, requests
 * read on the same socket go to TcpRequestMgr. Any IO error closes the socket; the link is made
 * again after RECONNECT_MS.
 */
public class TcpSession extends Thread {
	public static final int SEND_QUEUE_MAX = 2000;
	static final int RECONNECT_MS = 3000;

	private static TcpSession instance;
	private static final ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(SEND_QUEUE_MAX);
	public static long sendDropped;
	public static int connection_localport;
	/**
	 * Volatile because the reader thread writes it while other threads read it.
	 */
	private static volatile long lastRecv = System.currentTimeMillis();

	public static synchronized TcpSession getInstance() {
		if (instance == null) {
			instance = new TcpSession();
			instance.setName("ValvaDex-TcpSession");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/** Queues a pack for the collector; a full queue drops it. */
	public static void send(Object pack) {
		if (queue.offer(pack) == false) {
			sendDropped++;
		}
		// The waiting count is published to the counter pack on every send, and again on each
		// poll.
		CounterPack1.TRACE_WAITING_PACK_COUNT = queue.size();
	}

	/** Milliseconds since anything was last read from the collector (or since the link was made). */
	public static long getLastRecvTime() {
		return System.currentTimeMillis() - lastRecv;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			Socket socket = new Socket();
			try {
				// Connecting is also capped at RECONNECT_MS, so an unreachable collector delays
				// each attempt by at most 3 s plus the sleep.
				socket.connect(new InetSocketAddress(conf.net_ip, conf.net_port), RECONNECT_MS);
				connection_localport = socket.getLocalPort();
				// Reset on connect so that a fresh link does not look silent.
				lastRecv = System.currentTimeMillis();
				ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				// Sends the stream header at once, because the peer's ObjectInputStream
				// constructor blocks until it reads it.
				out.flush();
				startReader(socket);
				Logger.println("TcpSession", "connected " + conf.net_ip + ":" + conf.net_port + " localport=" + connection_localport);
				while (socket.isClosed() == false) {
					// The timed poll lets the loop see a socket that the reader closed.
					Object p = queue.poll(1000, TimeUnit.MILLISECONDS);
					CounterPack1.TRACE_WAITING_PACK_COUNT = queue.size();
					if (p != null) {
						out.writeObject(p);
						// reset clears the stream's table of objects already written, so a reused
						// pack goes out in full again and the table does not keep growing.
						out.reset();
						// Flushes only once the queue is drained, so a burst goes out in fewer
						// writes.
						if (queue.isEmpty()) {
							out.flush();
						}
					}
				}
			} catch (Throwable t) {
				Logger.println("TcpSession", 60, "no link to " + conf.net_ip + ":" + conf.net_port + ": " + t);
			}
			close(socket);
			connection_localport = 0;
			ThreadUtil.sleep(RECONNECT_MS);
		}
	}

	private static void startReader(final Socket socket) {
		Thread reader = new Thread("ValvaDex-TcpSession-Reader") {
			public void run() {
				try {
					ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
					while (true) {
						Object o = in.readObject();
						lastRecv = System.currentTimeMillis();
						if (o instanceof ParamPack) {
							TcpRequestMgr.getInstance().add((ParamPack) o);
						}
					}
				} catch (Throwable t) {
					// Closing here ends the writer's loop, either at its isClosed check or when
					// its next write fails.
					close(socket);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (Throwable t) {
		}
	}
}
