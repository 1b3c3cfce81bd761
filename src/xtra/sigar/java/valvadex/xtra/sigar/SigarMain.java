/*
 * Implements ISigar over the Hyperic SIGAR library, copying each result into the agent's own value
 * types. The constructor looks for a libsigar native for this architecture in the folder of the
 * jar holding this class, points SIGAR at that folder and makes a first native call. Any failure
 * there leaves sigar null and stores a message in error. Every getter catches Throwable and
 * returns an empty or zeroed object, so with sigar null the resulting NullPointerException ends in
 * the same default. fail logs only when sigar loaded, so an unavailable native is reported once,
 * by the constructor.
 */
package valvadex.xtra.sigar;

import java.io.File;

import org.hyperic.jni.ArchName;
import org.hyperic.sigar.Sigar;

import valvadex.agent.Logger;
import valvadex.agent.proxy.ISigar;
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
import valvadex.util.JarUtil;

/**
 * Loaded from the extracted lib3 folder, which holds this jar, the sigar jar and the
 * libsigar-*-linux natives. A platform without a native leaves isOk() false and every figure 0.
 */
public class SigarMain implements ISigar {
	private Sigar sigar;
	private String error;
	/**
	 * Processor count read in the constructor, at least 1, used to scale per-process CPU. Stays 1
	 * when loading fails.
	 */
	private int cores = 1;

	public SigarMain() {
		try {
			File dir = new File(JarUtil.getThisJarName(SigarMain.class)).getAbsoluteFile().getParentFile();
			String lib = "libsigar-" + ArchName.getName();
			// list returns null when dir is not a readable folder, which the loop guard allows
			// for.
			String[] names = dir.list();
			boolean found = false;
			for (int i = 0; names != null && i < names.length; i++)
				found |= names[i].startsWith(lib);
			if (!found)
				throw new UnsatisfiedLinkError("no " + lib + " native in " + dir);
			// A path already set in the system property is kept.
			if (System.getProperty("org.hyperic.sigar.path") == null)
				System.setProperty("org.hyperic.sigar.path", dir.getPath());
			Sigar s = new Sigar();
			// The first native call happens inside the try, so a missing or broken library fails
			// here rather than in a later getter.
			s.getPid();
			cores = Math.max(1, s.getCpuList().length);
			// sigar is assigned only after every call succeeded, so isOk is true only for a
			// working instance.
			sigar = s;
			Logger.println("SigarMain", "sigar loaded " + Sigar.NATIVE_VERSION_STRING);
		} catch (Throwable t) {
			error = "sigar not available on " + System.getProperty("os.name") + " "
					+ System.getProperty("os.arch") + ": " + t;
			Logger.println("SigarMain", error);
		}
	}

	public boolean isOk() {
		return sigar != null;
	}

	public String getError() {
		return error;
	}

	private void fail(Throwable t) {
		if (sigar != null)
			Logger.println("SigarMain", 10, t);
	}

	public long getPid() {
		// Checks for null itself and returns 0, unlike the other getters, which rely on their
		// catch.
		return sigar == null ? 0 : sigar.getPid();
	}

	public long getProcFd(long pid) {
		try {
			return sigar.getProcFd(pid).getTotal();
		} catch (Throwable t) {
			fail(t);
			return 0;
		}
	}

	public ProcCpu getProcCpu(long pid) {
		ProcCpu p = new ProcCpu();
		try {
			org.hyperic.sigar.ProcCpu s = sigar.getProcCpu(pid);
			// Scaled by 100 and divided by cores. For example, 1.5 on 4 cores gives 37.5.
			p.percent = (float) (s.getPercent() * 100 / cores);
			p.total = s.getTotal();
		} catch (Throwable t) {
			fail(t);
		}
		return p;
	}

	public ProcMem getProcMem(long pid) {
		ProcMem p = new ProcMem();
		try {
			org.hyperic.sigar.ProcMem s = sigar.getProcMem(pid);
			p.resident = s.getResident();
			p.size = s.getSize();
		} catch (Throwable t) {
			fail(t);
		}
		return p;
	}

	private static CpuPerc perc(org.hyperic.sigar.CpuPerc s) {
		CpuPerc p = new CpuPerc();
		// SIGAR's fractions are scaled to percent. user includes nice, and sys includes irq and
		// softirq, the same grouping OshiMain uses.
		p.user = (float) ((s.getUser() + s.getNice()) * 100);
		p.sys = (float) ((s.getSys() + s.getIrq() + s.getSoftIrq()) * 100);
		p.wait = (float) (s.getWait() * 100);
		p.idle = (float) (s.getIdle() * 100);
		p.combined = (float) (s.getCombined() * 100);
		return p;
	}

	public CpuPerc getCpuPerc() {
		try {
			return perc(sigar.getCpuPerc());
		} catch (Throwable t) {
			fail(t);
			return new CpuPerc();
		}
	}

	public CpuPerc[] getCpuPercList() {
		try {
			org.hyperic.sigar.CpuPerc[] s = sigar.getCpuPercList();
			CpuPerc[] p = new CpuPerc[s.length];
			for (int i = 0; i < s.length; i++)
				p[i] = perc(s[i]);
			return p;
		} catch (Throwable t) {
			fail(t);
			return new CpuPerc[0];
		}
	}

	private static Cpu cpu(org.hyperic.sigar.Cpu s) {
		Cpu c = new Cpu();
		// Keeps SIGAR's raw counters, summed in the same groups, with no conversion to percent.
		c.user = s.getUser() + s.getNice();
		c.sys = s.getSys() + s.getIrq() + s.getSoftIrq();
		c.wait = s.getWait();
		c.idle = s.getIdle();
		c.total = s.getTotal();
		return c;
	}

	public Cpu getCpu() {
		try {
			return cpu(sigar.getCpu());
		} catch (Throwable t) {
			fail(t);
			return new Cpu();
		}
	}

	public Cpu[] getCpuList() {
		try {
			org.hyperic.sigar.Cpu[] s = sigar.getCpuList();
			Cpu[] c = new Cpu[s.length];
			for (int i = 0; i < s.length; i++)
				c[i] = cpu(s[i]);
			return c;
		} catch (Throwable t) {
			fail(t);
			return new Cpu[0];
		}
	}

	public Mem getMem() {
		Mem m = new Mem();
		try {
			org.hyperic.sigar.Mem s = sigar.getMem();
			m.total = s.getTotal();
			// used is SIGAR's actual-used figure. usedPercent is taken as SIGAR returns it, with
			// no ×100 step, unlike usePercent and the CpuPerc fields.
			m.used = s.getActualUsed();
			m.usedPercent = (float) s.getUsedPercent();
		} catch (Throwable t) {
			fail(t);
		}
		return m;
	}

	public NetStat getNetStat() {
		NetStat n = new NetStat();
		try {
			org.hyperic.sigar.NetStat s = sigar.getNetStat();
			n.tcpEstablished = s.getTcpEstablished();
			n.tcpListen = s.getTcpListen();
		} catch (Throwable t) {
			fail(t);
		}
		return n;
	}

	public Swap getSwap() {
		Swap w = new Swap();
		try {
			org.hyperic.sigar.Swap s = sigar.getSwap();
			w.total = s.getTotal();
			w.used = s.getUsed();
		} catch (Throwable t) {
			fail(t);
		}
		return w;
	}

	public FileSystem[] getFileSystemList() {
		try {
			org.hyperic.sigar.FileSystem[] s = sigar.getFileSystemList();
			FileSystem[] f = new FileSystem[s.length];
			for (int i = 0; i < s.length; i++) {
				f[i] = new FileSystem();
				f[i].dirName = s[i].getDirName();
				f[i].devName = s[i].getDevName();
			}
			return f;
		} catch (Throwable t) {
			fail(t);
			return new FileSystem[0];
		}
	}

	public FileSystemUsage getFileSystemUsage(String dir) {
		FileSystemUsage u = new FileSystemUsage();
		try {
			org.hyperic.sigar.FileSystemUsage s = sigar.getFileSystemUsage(dir);
			u.total = s.getTotal();
			u.used = s.getUsed();
			// SIGAR's use fraction is scaled to percent.
			u.usePercent = (float) (s.getUsePercent() * 100);
		} catch (Throwable t) {
			fail(t);
		}
		return u;
	}

	public String[] getNetInterfaceList() {
		try {
			// Returns SIGAR's name array as is.
			return sigar.getNetInterfaceList();
		} catch (Throwable t) {
			fail(t);
			return new String[0];
		}
	}

	public NetInterfaceConfig getNetInterfaceConfig(String name) {
		NetInterfaceConfig c = new NetInterfaceConfig();
		try {
			org.hyperic.sigar.NetInterfaceConfig s = sigar.getNetInterfaceConfig(name);
			c.name = s.getName();
			c.address = s.getAddress();
		} catch (Throwable t) {
			fail(t);
		}
		return c;
	}

	public NetInterfaceStat getNetInterfaceStat(String name) {
		NetInterfaceStat n = new NetInterfaceStat();
		try {
			org.hyperic.sigar.NetInterfaceStat s = sigar.getNetInterfaceStat(name);
			n.rxBytes = s.getRxBytes();
			n.txBytes = s.getTxBytes();
		} catch (Throwable t) {
			fail(t);
		}
		return n;
	}
}
