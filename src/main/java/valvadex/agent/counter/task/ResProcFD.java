package valvadex.agent.counter.task;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.ISigar;
import valvadex.lang.pack.CounterPack1;

/**
 * Open file descriptors of this process. OSHI has no such figure, so it comes from Sigar when
 * working, else from JMX (Unix only).
 */
public class ResProcFD implements ICounterTask {
	public void process(CounterPack1 p) {
		ISigar s = ResSysCPU.oshi() == null ? ResSysCPU.sigar() : null;
		OperatingSystemMXBean os = ResSysCPU.os();
		if (s != null) {
			p.proc_fd = (int) s.getProcFd(s.getPid());
		} else if (os instanceof UnixOperatingSystemMXBean) {
			p.proc_fd = (int) ((UnixOperatingSystemMXBean) os).getOpenFileDescriptorCount();
		}
	}
}
