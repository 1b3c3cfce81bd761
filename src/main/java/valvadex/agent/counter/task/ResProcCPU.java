package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.ISigar;
import valvadex.lang.pack.CounterPack1;

/**
 * This process's cpu in percent of the whole host, from the same source as ResSysCPU.
 */
public class ResProcCPU implements ICounterTask {
	public void process(CounterPack1 p) {
		IOshi o = ResSysCPU.oshi();
		ISigar s = o == null ? ResSysCPU.sigar() : null;
		if (o != null) {
			p.cpu_proc = o.procCpu(o.pid());
		} else if (s != null) {
			p.cpu_proc = s.getProcCpu(s.getPid()).percent;
		} else {
			p.cpu_proc = (float) Math.max(0, ResSysCPU.os().getProcessCpuLoad() * 100);
		}
	}
}
