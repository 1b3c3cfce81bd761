/*
 * Checks the OSHI and SIGAR proxies that the factories build from the packaged agent jar. home
 * points valvadex.home at a temporary folder. The first test empties lib5 and lib3 beside the jar,
 * builds each proxy, and expects a .done marker, this process's pid and plausible figures. The
 * second test expects the dummy when a unit is disabled. It then runs RemoveLib in a child JVM to
 * strip every unit from a copy of the jar, loads that copy in an isolated class loader, and
 * expects the dummy plus a log line for each missing folder.
 */
package valvadex.agent.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.conf.ConfSysMon;
import valvadex.oshi.Cpu;
import valvadex.util.JarUtil;
import valvadex.util.SysJMX;

/** Run by failsafe (mvn verify) on the packaged agent jar, which holds lib5/ and lib3/. */
public class HostMetricsIT {
	/**
	 * Null when the classes were not loaded from a jar, which home rejects.
	 */
	static String jar = JarUtil.getThisJarName(OshiFactory.class);
	static File tmp;

	@BeforeClass
	public static void home() throws Exception {
		assertNotNull("needs the packaged agent jar", jar);
		tmp = Files.createTempDirectory("hostmetrics").toFile();
		System.setProperty("valvadex.home", tmp.getPath());
	}

	@Test
	public void oshiAndSigarFromTheJarUnits() throws Exception {
		File lib5 = new File(new File(jar).getParentFile(), "lib5");
		File lib3 = new File(lib5.getParentFile(), "lib3");
		// Deletes each folder's files but keeps the folder, so create must extract again and write
		// the marker.
		for (File dir : new File[] { lib5, lib3 }) {
			File[] old = dir.listFiles();
			for (int i = 0; old != null && i < old.length; i++)
				old[i].delete();
			// an install that stopped midway leaves the folder without its .done marker
			dir.mkdirs();
		}
		ConfSysMon.oshi_enabled = true;
		IOshi oshi = OshiFactory.create();
		assertTrue(new File(lib5, "lib5.done").exists());
		int pid = SysJMX.getProcessPID();
		assertEquals(pid, oshi.pid());
		assertTrue(oshi.mem() > 0 && oshi.mem() < 100);
		assertTrue(oshi.procMemRss(pid) > 0);
		// getCpu reports ticks since the previous reading, so the pause lets ticks accumulate.
		Thread.sleep(300);
		Cpu c = oshi.getCpu();
		assertEquals(Runtime.getRuntime().availableProcessors(), c.cores);
		// The four shares leave out other tick types, so their sum can be below 100. The bound
		// 100.1 allows for float rounding.
		float sum = c.user + c.sys + c.wait + c.idle;
		assertTrue(sum > 50 && sum < 100.1);

		ConfSysMon.sigar_enabled = true;
		ISigar sigar = SigarFactory.create();
		assertTrue(new File(lib3, "lib3.done").exists());
		assertNotSame(SigarFactory.dummy, sigar);
		// Only on Linux x86 or amd64 is a working native expected. Elsewhere the proxy must report
		// not ok with an error text.
		if (System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").matches("amd64|x86_64|x86|i386")) {
			assertTrue(sigar.getError(), sigar.isOk());
			assertEquals(pid, sigar.getPid());
			assertTrue(sigar.getProcFd(pid) > 0 && sigar.getMem().usedPercent > 0);
		} else {
			assertFalse(sigar.isOk());
			assertNotNull(sigar.getError());
		}
	}

	@Test
	public void disabledOrRemovedUnitGivesTheDummy() throws Exception {
		ConfSysMon.oshi_enabled = false;
		ConfSysMon.sigar_enabled = false;
		assertSame(OshiFactory.dummy, OshiFactory.create());
		assertSame(SigarFactory.dummy, SigarFactory.create());

		File copy = new File(tmp, new File(jar).getName());
		Files.copy(new File(jar).toPath(), copy.toPath());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", copy.getPath(),
				"valvadex.agent.setup.RemoveLib", "-remove", "all").inheritIO().start();
		assertEquals(0, p.waitFor());
		// RemoveLib writes the stripped jar under out/ beside the input jar.
		URL stripped = new File(tmp, "out/" + copy.getName()).toURI().toURL();
		// A null parent makes the classes come only from the stripped jar, with their own static
		// ConfSysMon separate from the test's.
		ClassLoader cl = new URLClassLoader(new URL[] { stripped }, null);
		Class<?> conf = cl.loadClass(ConfSysMon.class.getName());
		// The flags must be set through reflection on the isolated ConfSysMon, since the test's
		// own copy is a different class.
		conf.getField("oshi_enabled").setBoolean(null, true);
		conf.getField("sigar_enabled").setBoolean(null, true);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captures System.out so the factories' messages about missing folders can be checked.
		System.setOut(new PrintStream(log, true));
		try {
			for (String f : new String[] { "Oshi", "Sigar" }) {
				Class<?> c = cl.loadClass("valvadex.agent.proxy." + f + "Factory");
				assertSame(c.getField("dummy").get(null), c.getMethod("create").invoke(null));
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("[lib5] not in agent jar"));
		assertTrue(log.toString(), log.toString().contains("[lib3] not in agent jar"));
	}
}
