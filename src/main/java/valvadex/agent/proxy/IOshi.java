package valvadex.agent.proxy;

import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

/**
 * Host figures read through OSHI. Percents run from 0 to 100 and cover the whole host.
 */
public interface IOshi {
	public int pid();

	/** cpu use since the previous call */
	public Cpu getCpu();

	/** memory in use, percent */
	public float mem();

	public float swap();

	/** used space of the file store holding dir, percent */
	public float disk(String dir);

	/** cpu of the process since the previous call for the same pid, 0 on the first */
	public float procCpu(int pid);

	/** bytes received and sent by each network interface since it came up */
	public TagCountPack network();

	public long procMemRss(int pid);

	/** takes the cpu baselines anew */
	public void loadPlugin();
}
