// The collector stand-in: listens for agents, prints every pack they send and sends them requests typed on stdin.
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

/**
 * Run as: java -cp target/valvadex.agent-1.0.0.jar stubs/collector/Collector.java PORT
 * Each stdin line "command key=value ..." goes to the agent that connected last as a ParamPack
 * (values that parse as numbers are sent as numbers); the reply is printed when it comes.
 */
public class Collector {
	static ObjectOutputStream last;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		print("listening on 127.0.0.1:" + port);
		Thread stdin = new Thread() {
			public void run() {
				readStdin();
			}
		};
		stdin.setDaemon(true);
		stdin.start();
		while (true) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					serve(s);
				}
			}.start();
		}
	}

	static void serve(Socket s) {
		String who = "agent " + s.getRemoteSocketAddress();
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			synchronized (Collector.class) {
				last = out;
			}
			print(who + " connected");
			while (true) {
				Object o = in.readObject();
				if (o instanceof ProfilePack) {
					ProfilePack p = (ProfilePack) o;
					StringBuilder sb = new StringBuilder("ProfilePack oid=" + p.oid + " time=" + p.time);
					sb.append("\n    ").append(Value.fieldsOf(p.transaction));
					for (Step step : p.steps == null ? new Step[0] : p.steps) {
						sb.append("\n    ").append(step);
					}
					print(sb.toString());
				} else {
					print(o.toString());
				}
			}
		} catch (Exception e) {
			print(who + " gone: " + e);
		}
	}

	static void readStdin() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = r.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				if (words[0].length() == 0) {
					continue;
				}
				ParamPack p = new ParamPack();
				p.command = words[0];
				for (int i = 1; i < words.length; i++) {
					int eq = words[i].indexOf('=');
					String key = eq < 0 ? words[i] : words[i].substring(0, eq);
					String value = eq < 0 ? "" : words[i].substring(eq + 1);
					try {
						p.put(key, Long.parseLong(value));
					} catch (NumberFormatException e) {
						p.put(key, value);
					}
				}
				synchronized (Collector.class) {
					if (last == null) {
						print("no agent connected");
						continue;
					}
					try {
						last.writeObject(p);
						last.reset();
						last.flush();
						print("sent " + p);
					} catch (Exception e) {
						print("send failed: " + e);
					}
				}
			}
		} catch (Exception e) {
			print("stdin: " + e);
		}
	}

	static synchronized void print(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
	}
}
