/*
 * Chooses the IOshi used for host sampling. create returns the shared no-op dummy in three cases:
 * oshi_enabled is off, the agent jar has no lib5/ entries, or any later step fails. Otherwise it
 * extracts the lib5 entries into a lib5 directory beside the agent jar, gets a loader from
 * LoaderManager by that name, and instantiates OshiMain through it. isEmbedded reads the jar once
 * and keeps the answer in a static field, guarded by the class lock.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.util.AgentJarUtil;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

public class OshiFactory {
	private static final String OSHI = "valvadex.xtra.oshi.OshiMain";

	private static Boolean embedded; // tri-state: null = not checked yet

	// unit is removable -> lib5(oshi) gone; host sampling falls to dummy
	public static synchronized boolean isEmbedded() {
		// This runs once per JVM. found starts as true, so an unknown jar path or a failed read
		// still lets create try the real implementation. Only a read that succeeds and finds no
		// lib5/ entry turns it off.
		if (embedded == null) {
			String jar = JarUtil.getThisJarName(OshiFactory.class);
			boolean found = true;
			if (jar == null) {
				Logger.println("OSHI",
						"cannot check [lib5]: agent jar path unknown - assume embedded");
			} else {
				try {
					found = AgentJarUtil.checkEntryPrefix(jar, "lib5/");
				} catch (Throwable t) {
					Logger.println("OSHI",
							"cannot check [lib5] in agent jar (" + jar + ") - assume embedded", t);
				}
			}
			embedded = found;
		}
		return embedded;
	}

	public static IOshi create() {
		if (ConfSysMon.oshi_enabled == false)
			return dummy;
		if (!isEmbedded()) {
			Logger.println("OSHI", "[lib5] not in agent jar - oshi_enabled ignored");
			return dummy;
		}
		try {
			// Extraction runs before the loader is requested. Any exception it throws lands in the
			// catch below, so a failed install yields dummy.
			deployLib("lib5");
			ClassLoader loader = LoaderManager.getOshiLoader("lib5");
			if (loader == null)
				return dummy;
			// Passing true makes OshiMain's static setup run in that loader now. A missing class,
			// a linkage error or a constructor failure is caught as Throwable.
			Class<?> c = Class.forName(OSHI, true, loader);
			return (IOshi) c.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.println("OSHI", 10, "fail to create", e);
		}
		return dummy;
	}

	private static void deployLib(String libname) throws Exception {
		StopWatch sw = new StopWatch();

		String thisJarPath = JarUtil.getThisJarName(OshiFactory.class);
		String location = new File(thisJarPath).getParent();

		File base = new File(location, libname);
		// The .done marker, written last, tells a complete install from one that stopped midway.
		if (new File(base, libname + ".done").exists()) {
			Logger.println("OSHI", "[" + libname + "] is already installed");
			return;
		}
		base.mkdirs();
		if (SystemUtil.IS_JAVA_1_5 == false) {
			try {
				base.setWritable(true);
				base.setExecutable(true);
			} catch (Throwable e) {
			}
		}

		JarFile jarFile = null;
		try {
			jarFile = new JarFile(thisJarPath);
			Enumeration<JarEntry> en = jarFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				if (ent.getName().startsWith(libname) && ent.isDirectory() == false) {
					// Only the last path segment is kept, so an entry such as lib5/sub/a.jar is
					// written as base/a.jar.
					String justFileName = ent.getName().substring(ent.getName().lastIndexOf("/") + 1);
					InputStream input = null;
					try {
						input = jarFile.getInputStream(ent);
						byte[] data = FileUtil.readAll(input);
						FileUtil.save(new File(base, justFileName), data);
					} finally {
						FileUtil.close(input);
					}
				}
			}
			// This marker is written only after every matching entry was saved.
			FileUtil.save(new File(base, libname + ".done"), new byte[0]);
		} catch (Exception e) {
			Logger.println("A143", 10, e);
			// The exception is rethrown without writing the marker, so the next create repeats the
			// whole extraction.
			throw e;
		} finally {
			FileUtil.close(jarFile);
		}
		Logger.println("A144", 10, "[" + libname + "] is just installed " + sw.getTime() + " ms");
	}

	/**
	 * Returns zeros and an empty Cpu. network returns null, so its callers must handle null.
	 */
	public static final IOshi dummy = new IOshi() {

		public int pid() {
			return 0;
		}

		public Cpu getCpu() {
			return new Cpu();
		}

		public float mem() {
			return 0;
		}

		public float swap() {
			return 0;
		}

		public float disk(String dir) {
			return 0;
		}

		public float procCpu(int pid) {
			return 0;
		}

		public TagCountPack network() {
			return null;
		}

		public long procMemRss(int pid) {
			return 0;
		}

		public void loadPlugin() {
		}

	};
}
