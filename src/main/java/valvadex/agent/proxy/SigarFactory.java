/*
 * Chooses the ISigar used for host sampling. create returns the shared no-op dummy in three cases:
 * sigar_enabled is off, the agent jar has no lib3/ entries, or any later step fails. Otherwise it
 * extracts the lib3 entries into a lib3 directory beside the agent jar, gets a loader from
 * LoaderManager by that name, and instantiates SigarMain through it. isEmbedded reads the jar once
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
import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

public class SigarFactory {
	private static final String SIGAR = "valvadex.xtra.sigar.SigarMain";

	private static Boolean embedded; // tri-state: null = not checked yet

	// unit is removable -> lib3(sigar) gone; host sampling falls to dummy
	public static synchronized boolean isEmbedded() {
		// This runs once per JVM. found starts as true, so an unknown jar path or a failed read
		// still lets create try the real implementation. Only a read that succeeds and finds no
		// lib3/ entry turns it off.
		if (embedded == null) {
			String jar = JarUtil.getThisJarName(SigarFactory.class);
			boolean found = true;
			if (jar == null) {
				Logger.println("SigarFactory",
						"cannot check [lib3]: agent jar path unknown - assume embedded");
			} else {
				try {
					found = AgentJarUtil.checkEntryPrefix(jar, "lib3/");
				} catch (Throwable t) {
					Logger.println("SigarFactory",
							"cannot check [lib3] in agent jar (" + jar + ") - assume embedded", t);
				}
			}
			embedded = found;
		}
		return embedded;
	}

	public static ISigar create() {
		if (ConfSysMon.sigar_enabled == false)
			return dummy;
		if (!isEmbedded()) {
			Logger.println("SigarFactory", "[lib3] not in agent jar - sigar_enabled ignored");
			return dummy;
		}
		try {
			// Extraction runs before the loader is requested. Any exception it throws lands in the
			// catch below, so a failed install yields dummy.
			deployLib("lib3");
			ClassLoader loader = LoaderManager.getSigarLoader("lib3");
			if (loader == null)
				return dummy;
			// Passing true makes SigarMain's static setup run in that loader now. A missing class,
			// a linkage error or a constructor failure is caught as Throwable.
			Class<?> c = Class.forName(SIGAR, true, loader);
			return (ISigar) c.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.println("A141", 10, "fail to create", e);
		}
		return dummy;
	}

	private static void deployLib(String libname) throws Exception {
		StopWatch sw = new StopWatch();

		String thisJarPath = JarUtil.getThisJarName(SigarFactory.class);
		String location = new File(thisJarPath).getParent();

		File base = new File(location, libname);
		// The .done marker, written last, tells a complete install from one that stopped midway.
		if (new File(base, libname + ".done").exists()) {
			Logger.println("SysCpu", "[" + libname + "] is already installed");
			return;
		}
		base.mkdirs();
		// setWritable and setExecutable are skipped when IS_JAVA_1_5 is set. Any error they raise
		// is ignored, so the install goes on with the directory as created.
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
					// Only the last path segment is kept, so an entry such as lib3/sub/a.so is
					// written as base/a.so.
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
			// This line is reached only after every matching entry was saved. An exception skips
			// it and is logged, then rethrown to create, so the next start extracts again.
			FileUtil.save(new File(base, libname + ".done"), new byte[0]);
		} catch (Exception e) {
			Logger.println("SigarFactory", 10, e);
			throw e;
		} finally {
			FileUtil.close(jarFile);
		}
		Logger.println("SigarFactory", 10, "[" + libname + "] is just installed " + sw.getTime() + " ms");
	}

	/**
	 * isOk is false and getError is null. Every getter returns a new empty object or a zero-length
	 * array, never null, so callers can read results without null checks.
	 */
	public static final ISigar dummy = new ISigar() {

		public boolean isOk() {
			return false;
		}

		public String getError() {
			return null;
		}

		public long getPid() {
			return 0;
		}

		public long getProcFd(long pid) {
			return 0;
		}

		public ProcCpu getProcCpu(long pid) {
			return new ProcCpu();
		}

		public ProcMem getProcMem(long pid) {
			return new ProcMem();
		}

		public CpuPerc getCpuPerc() {
			return new CpuPerc();
		}

		public CpuPerc[] getCpuPercList() {
			return new CpuPerc[0];
		}

		public Cpu getCpu() {
			return new Cpu();
		}

		public Cpu[] getCpuList() {
			return new Cpu[0];
		}

		public Mem getMem() {
			return new Mem();
		}

		public NetStat getNetStat() {
			return new NetStat();
		}

		public Swap getSwap() {
			return new Swap();
		}

		public FileSystem[] getFileSystemList() {
			return new FileSystem[0];
		}

		public FileSystemUsage getFileSystemUsage(String dir) {
			return new FileSystemUsage();
		}

		public String[] getNetInterfaceList() {
			return new String[0];
		}

		public NetInterfaceConfig getNetInterfaceConfig(String name) {
			return new NetInterfaceConfig();
		}

		public NetInterfaceStat getNetInterfaceStat(String name) {
			return new NetInterfaceStat();
		}
	};
}
