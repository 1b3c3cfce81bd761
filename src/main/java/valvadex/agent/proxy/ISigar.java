/*
 * Declares the host and process figures read through the Sigar types. These cover process
 * descriptors, cpu and memory for a pid given as a long, and host cpu both overall and as arrays.
 * They also cover memory, swap and network statistics, file systems and their usage by directory,
 * and network interfaces looked up by name.
 */
package valvadex.agent.proxy;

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

/**
 * Host figures read through Sigar. When isOk() is false (no native for this platform) every
 * figure reads 0 and getError() tells why.
 */
public interface ISigar {
	public boolean isOk();

	public String getError();

	public long getPid();

	public long getProcFd(long pid);

	public ProcCpu getProcCpu(long pid);

	public ProcMem getProcMem(long pid);

	public CpuPerc getCpuPerc();

	public CpuPerc[] getCpuPercList();

	public Cpu getCpu();

	public Cpu[] getCpuList();

	public Mem getMem();

	public NetStat getNetStat();

	public Swap getSwap();

	public FileSystem[] getFileSystemList();

	public FileSystemUsage getFileSystemUsage(String dir);

	public String[] getNetInterfaceList();

	public NetInterfaceConfig getNetInterfaceConfig(String name);

	public NetInterfaceStat getNetInterfaceStat(String name);
}
