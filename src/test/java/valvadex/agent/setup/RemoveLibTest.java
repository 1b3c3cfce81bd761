/*
 * Drives RemoveLib.run against a small jar built in a temporary folder. The jar holds one class
 * entry, a lib3 unit with one file and a lib5 unit with two files. run swaps System.out for a
 * buffer, checks the return code and returns the printed text. The tests cover listing, removing
 * oshi into out/agent.jar, running again on the stripped jar, and the messages for bad arguments.
 */
package valvadex.agent.setup;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoveLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File agentJar() throws Exception {
		File jar = new File(tmp.getRoot(), "agent.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// Directory entries end in "/" and get no content. File entries get their own name as
		// bytes.
		for (String name : new String[] { "a/A.class", "lib3/", "lib3/sigar.jar", "lib5/", "lib5/jna-5.jar",
				"lib5/oshi-core.jar" }) {
			out.putNextEntry(new JarEntry(name));
			if (!name.endsWith("/"))
				out.write(name.getBytes());
			out.closeEntry();
		}
		out.close();
		return jar;
	}

	private static String run(File jar, int rc, String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			assertEquals(String.valueOf(buf), rc, RemoveLib.run(jar, args));
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void removeOshiWritesJarWithoutLib5() throws Exception {
		File jar = agentJar();
		String list = run(jar, 0, "-list");
		assertTrue(list, list.contains("oshi   lib5/  embedded") && list.contains("sigar  lib3/  embedded"));
		assertTrue(list, list.contains("lib5/         not found"));

		String out = run(jar, 0, "-remove", "oshi");
		// "2 files" counts the two jars under lib5/ but not the directory entry.
		assertTrue(out, out.contains("Removed [oshi]   lib5/ 2 files"));
		File neu = new File(tmp.getRoot(), "out/agent.jar");
		JarFile jf = new JarFile(neu);
		List<String> names = new ArrayList<String>();
		for (JarEntry e : Collections.list(jf.entries()))
			names.add(e.getName());
		jf.close();
		// The remaining entries keep their original order.
		assertEquals("[a/A.class, lib3/, lib3/sigar.jar]", names.toString());

		// Removing oshi a second time, now from the stripped jar, returns 1.
		assertTrue(run(neu, 1, "-remove", "oshi").contains("Nothing to remove: lib5/ not in agent.jar"));
		assertTrue(run(neu, 0, "-list").contains("oshi   lib5/  removed"));
	}

	@Test
	public void errorAnswers() throws Exception {
		File jar = agentJar();
		// A file name is rejected with the unit that owns it.
		assertTrue(run(jar, 1, "-remove", "jna-5.jar").contains("'jna-5.jar' belongs to unit 'oshi'"));
		assertTrue(run(jar, 1, "-remove", "foo").contains("Unknown lib unit 'foo'"));
		assertTrue(run(jar, 1, "-x").contains("Unknown option -x"));
		assertTrue(run(jar, 1, "-list", "-remove", "oshi").contains("cannot be used together"));
		// -help given after a valid -remove still prints the usage and returns 0.
		assertTrue(run(jar, 0, "-remove", "oshi", "-help").contains("Usage:"));
		run(jar, 0, "-remove", "sigar");
		// The sigar removal above already wrote out/agent.jar, so this run returns 1. The short
		// option -r is accepted here.
		assertTrue(run(jar, 1, "-r", "all").contains("Agent file agent.jar already exists"));
	}
}
