/*
 * Writes a conf file that enables CPU dumps with the trigger at 0, points valvadex.home at its
 * folder, and registers a TraceContext bound to a sleeping thread. It then changes the trigger to
 * 1 and polls home/dump for up to 15 s for a valvadex-cpu-*.wdmp file containing that
 * transaction's marker. finally unregisters the context and interrupts the thread.
 */
package valvadex.agent.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.FileUtil;
import valvadex.util.KeyGen;

public class CpuProfileTest {
	@Test
	public void triggerChangeInConfWritesThreadsWithTheirTransaction() throws Exception {
		File home = Files.createTempDirectory("cpu").toFile(), conf = new File(home, "valvadex.conf");
		String set = "debug_cpu_enabled=true\ndebug_cpu_interval=100\ndebug_cpu_dump_thread_count=1000\ndebug_cpu_trigger=";
		FileUtil.save(conf, (set + "0").getBytes());
		System.setProperty("valvadex.home", home.getPath());
		Configure.getInstance();
		Thread w = new Thread() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
			}
		};
		w.start();
		TraceContext c = new TraceContext(0);
		c.txid = KeyGen.next();
		c.service_name = "/cpu-job";
		c.thread = w;
		TraceContextManager.register(c);
		// Marker line expected in the dump for the thread that runs this transaction.
		String want = ":::tx::: " + c.txid + " /cpu-job ";
		try {
			CpuProfile.getInstance();
			// Lets the profiler read the trigger at 0 before the file changes to 1.
			Thread.sleep(300);
			FileUtil.save(conf, (set + "1").getBytes());
			// Moves the modification time 10 s ahead so it differs from the first save's even when
			// both saves fall in the same second.
			conf.setLastModified(System.currentTimeMillis() + 10000);
			for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
				File[] fs = new File(home, "dump").listFiles();
				for (int i = 0; fs != null && i < fs.length; i++) {
					if (fs[i].getName().matches("valvadex-cpu-.*\\.wdmp") && new String(Files.readAllBytes(fs[i].toPath())).contains(want))
						return;
				}
			}
			fail("no " + want + " in " + home);
		} finally {
			TraceContextManager.unregister(c.txid);
			w.interrupt();
		}
	}
}
