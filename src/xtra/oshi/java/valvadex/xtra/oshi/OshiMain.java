/*
 * Implements IOshi with the OSHI library, covering CPU, memory, swap, disk, per-process and
 * network figures. getCpu and procCpu return changes since their previous call, using state kept
 * in ticks and proc. The constructor sets that state through loadPlugin, and loadPlugin resets it.
 * All three methods are synchronized because they read and replace that state. Percentages go
 * through pct, which gives 0 when the total is 0 or below.
 */
package valvadex.xtra.oshi;

import java.io.File;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.hardware.VirtualMemory;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import valvadex.agent.proxy.IOshi;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.oshi.Cpu;

/**
 * Loaded from the extracted lib5 folder, which holds this jar, oshi-core, jna, jna-platform and
 * slf4j-api.
 */
public class OshiMain implements IOshi {
	private final SystemInfo si = new SystemInfo();
	private final CentralProcessor processor = si.getHardware().getProcessor();
	private final GlobalMemory memory = si.getHardware().getMemory();
	private final OperatingSystem os = si.getOperatingSystem();
	/**
	 * System CPU tick counters from the last getCpu or loadPlugin. They are set in the
	 * constructor, so getCpu always has a baseline.
	 */
	private long[] ticks;
	/**
	 * Process snapshot from the last procCpu call. Null until the first call and after loadPlugin.
	 */
	private OSProcess proc;

	public OshiMain() {
		loadPlugin();
	}

	public int pid() {
		return os.getProcessId();
	}

	private static float pct(long part, long all) {
		// For example, pct(25, 200) is 12.5, and pct(5, 0) is 0.
		return all <= 0 ? 0 : part * 100f / all;
	}

	public synchronized Cpu getCpu() {
		long[] now = processor.getSystemCpuLoadTicks();
		long[] d = new long[now.length];
		long all = 0;
		for (int i = 0; i < now.length; i++) {
			// all sums the deltas of every tick type, including STEAL, which none of the four
			// fields take. So user + sys + wait + idle can be under 100.
			d[i] = now[i] - ticks[i];
			all += d[i];
		}
		ticks = now;
		Cpu c = new Cpu();
		c.cores = processor.getLogicalProcessorCount();
		c.user = pct(d[TickType.USER.getIndex()] + d[TickType.NICE.getIndex()], all);
		c.sys = pct(d[TickType.SYSTEM.getIndex()] + d[TickType.IRQ.getIndex()] + d[TickType.SOFTIRQ.getIndex()], all);
		c.wait = pct(d[TickType.IOWAIT.getIndex()], all);
		c.idle = pct(d[TickType.IDLE.getIndex()], all);
		// total counts everything but idle, wait included. For example, deltas user 30, iowait 10,
		// idle 60 give total 40.
		c.total = all <= 0 ? 0 : 100 - c.idle;
		return c;
	}

	public float mem() {
		return pct(memory.getTotal() - memory.getAvailable(), memory.getTotal());
	}

	public float swap() {
		VirtualMemory vm = memory.getVirtualMemory();
		return pct(vm.getSwapUsed(), vm.getSwapTotal());
	}

	public float disk(String dir) {
		String path = new File(dir).getAbsolutePath();
		OSFileStore best = null;
		for (OSFileStore fs : os.getFileSystem().getFileStores()) {
			String m = fs.getMount();
			// Picks the longest mount that equals the path or is a parent folder. Adding "/" keeps
			// /data from matching /database.
			if ((path.equals(m) || path.startsWith(m.endsWith("/") ? m : m + "/"))
					&& (best == null || m.length() > best.getMount().length()))
				best = fs;
		}
		return best == null ? 0 : pct(best.getTotalSpace() - best.getUsableSpace(), best.getTotalSpace());
	}

	public synchronized float procCpu(int pid) {
		OSProcess now = os.getProcess(pid);
		if (now == null)
			return 0;
		float v = 0;
		// The first call for a pid, or the first after the pid changes, has no baseline and
		// returns 0. The load is divided by the logical processor count so the result is a share
		// of the whole machine.
		if (proc != null && proc.getProcessID() == pid)
			v = (float) (now.getProcessCpuLoadBetweenTicks(proc) * 100 / processor.getLogicalProcessorCount());
		proc = now;
		return v;
	}

	public TagCountPack network() {
		TagCountPack p = new TagCountPack();
		p.tag = "network";
		p.data = new MapValue();
		for (NetworkIF n : si.getHardware().getNetworkIFs()) {
			MapValue m = new MapValue();
			m.put("rx_bytes", n.getBytesRecv());
			m.put("tx_bytes", n.getBytesSent());
			// One entry per interface name holding cumulative byte counters. A repeated name
			// overwrites the earlier entry.
			p.data.put(n.getName(), m);
		}
		return p;
	}

	public long procMemRss(int pid) {
		OSProcess p = os.getProcess(pid);
		return p == null ? 0 : p.getResidentSetSize();
	}

	public synchronized void loadPlugin() {
		ticks = processor.getSystemCpuLoadTicks();
		proc = null;
	}
}
