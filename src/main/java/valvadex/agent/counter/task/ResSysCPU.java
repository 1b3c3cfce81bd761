package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.OshiFactory;
import valvadex.agent.proxy.SigarFactory;
import valvadex.lang.pack.CounterPack1;
import valvadex.oshi.Cpu;
import valvadex.sigar.CpuPerc;

/**
 * Host cpu and memory in percent: from OSHI when oshi_enabled, else from Sigar when sigar_enabled
 * and it works, else from JMX (which has no usr/sys/wait split).
 */
public class ResSysCPU implements ICounterTask {
	private static IOshi oshi;
	private static ISigar sigar;

	/** The OSHI source shared by the host tasks, or null when off or not available. */
	static synchronized IOshi oshi() {
		if (ConfSysMon.oshi_enabled == false)
			return null;
		if (oshi == null)
			oshi = OshiFactory.create();
		return oshi == OshiFactory.dummy ? null : oshi;
	}

	/** The Sigar source shared by the host tasks, or null when off or not working. */
	static synchronized ISigar sigar() {
		if (ConfSysMon.sigar_enabled == false)
			return null;
		if (sigar == null) {
			sigar = SigarFactory.create();
			if (sigar.isOk() == false && sigar.getError() != null)
				Logger.println("SysCpu", "sigar not used: " + sigar.getError());
		}
		return sigar.isOk() ? sigar : null;
	}

	static OperatingSystemMXBean os() {
		return (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	public void process(CounterPack1 p) {
		IOshi o = oshi();
		ISigar s = o == null ? sigar() : null;
		if (o != null) {
			Cpu c = o.getCpu();
			p.cpu = c.total;
			p.cpu_usr = c.user;
			p.cpu_sys = c.sys;
			p.cpu_wait = c.wait;
			p.cpu_cores = c.cores;
			p.mem = o.mem();
		} else if (s != null) {
			CpuPerc c = s.getCpuPerc();
			p.cpu = c.combined;
			p.cpu_usr = c.user;
			p.cpu_sys = c.sys;
			p.cpu_wait = c.wait;
			p.cpu_cores = s.getCpuList().length;
			p.mem = s.getMem().usedPercent;
		} else {
			OperatingSystemMXBean os = os();
			p.cpu = (float) Math.max(0, os.getSystemCpuLoad() * 100);
			p.cpu_cores = os.getAvailableProcessors();
			long tot = os.getTotalPhysicalMemorySize();
			p.mem = tot <= 0 ? 0 : (tot - os.getFreePhysicalMemorySize()) * 100f / tot;
		}
	}
}
