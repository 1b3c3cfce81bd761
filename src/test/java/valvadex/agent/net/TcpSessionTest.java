/*
 * Starts the agent against a loopback ServerSocket that plays the collector, then talks to it over
 * Java object streams. linked registers three texts under hash 7007, sends an unknown command and
 * a known one, and reads until a CounterPack1 arrives. request writes one pack and reads objects
 * until the reply with the same command comes back. On the way it counts TextPacks with hash 7007
 * in the shared texts field.
 */
package valvadex.agent.net;

import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TextPack;

public class TcpSessionTest {
	ObjectInputStream in;
	ObjectOutputStream out;
	int texts;

	/** premain links to the collector, which gets texts once, request replies and counters. */
	@Test
	public void startLinksToCollector() throws Exception {
		// Port 0 picks a free port. The 20 s timeout makes accept fail instead of hanging when the
		// agent never connects.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		Configure conf = Configure.getInstance();
		conf.net_ip = "127.0.0.1";
		conf.net_port = server.getLocalPort();
		JavaAgent.premain(null, null);
		Socket s = server.accept();
		try {
			s.setSoTimeout(20000);
			// The output stream is created and flushed first because the ObjectInputStream
			// constructor blocks until it reads the peer's stream header. If both ends opened
			// input first, each would wait for the other.
			out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			in = new ObjectInputStream(s.getInputStream());
			linked();
		} finally {
			server.close();
			s.close();
		}
	}

	void linked() throws Exception {
		DataTextAgent.MESSAGE.add(7007, "a");
		DataTextAgent.MESSAGE.add(7007, "b");
		DataTextAgent.SERVICE.add(7007, "s");
		ParamPack r = request("no_such_command");
		// Of the three adds sharing hash 7007, exactly two TextPacks must have arrived before the
		// first reply.
		assertEquals(2, texts);
		assertNotNull(r.getText("error"));
		r = request("active_tx_mtid");
		assertNull(r.getText("error"));
		assertTrue(r.containsKey("matched_total"));
		// Discards everything until the first counter pack. The socket timeout fails the test if
		// none arrives.
		while (!(in.readObject() instanceof CounterPack1)) {
		}
	}

	ParamPack request(String command) throws Exception {
		ParamPack p = new ParamPack();
		p.command = command;
		out.writeObject(p);
		out.flush();
		for (;;) {
			Object o = in.readObject();
			if (o instanceof TextPack && ((TextPack) o).hash == 7007) {
				texts++;
			}
			if (o instanceof ParamPack && command.equals(((ParamPack) o).command)) {
				return (ParamPack) o;
			}
		}
	}
}
