/*
 * Runs one background daemon thread that, while enabled and after the debug trigger value changes,
 * samples the CPU time and allocated bytes of every JVM thread at a fixed interval. Each session
 * starts with a baseline round and then appends rounds to one dump file. Each written round holds
 * process CPU and GC deltas, the threads with the most growth, any transaction on each thread, and
 * its stack. lastValTable carries per-thread readings between rounds.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.var.L2;
import valvadex.util.AnsiPrint;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CpuProfile extends Thread {
	private static CpuProfile instance = null;

	/**
	 * Synchronized, so two concurrent first calls still start only one profiler thread.
	 */
	public final static synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	Configure conf = Configure.getInstance();

	public void run() {
		
		// With boot start, -1 differs from any configured trigger other than -1, so the first
		// enabled pass opens a session at once.
		int trigger = ConfDebug.debug_cpu_boot_start ? -1 : ConfDebug.debug_cpu_trigger;
		File root = new File(System.getProperty("valvadex.home", "."), "dump");
		if (!root.exists()) {
			root.mkdirs();
		}
		String time = DateUtil.ymdhms(DateUtil.currentTime());
		// no dumps until the trigger value changes
		int dump_id = Integer.MAX_VALUE;
		long lastCpu = SysJMX.getProcessCPU();
		long[] lastGc = SysJMX.getCurrentProcGcInfo();

		while (true) {
			ThreadUtil.sleep(ConfDebug.debug_cpu_interval);
			if (ConfDebug.debug_cpu_enabled == false)
				continue;

			// A changed trigger opens a new session. The counter restarts, a new timestamp names a
			// new file, and stale per-thread baselines are dropped.
			if (trigger != ConfDebug.debug_cpu_trigger) {
				dump_id = 0;
				time = DateUtil.ymdhms(DateUtil.currentTime());
				lastValTable.clear();
				trigger = ConfDebug.debug_cpu_trigger;
			}

			// Example: with a dump count of 3, rounds 0, 1 and 2 run (one baseline and two
			// written), then the loop idles until the trigger changes again.
			if (dump_id >= ConfDebug.debug_cpu_dump_count)
				continue;

			SecurityMaster secu = SecurityMaster.getInstance();
			if (dump_id == 0) {
				// first round only records baseline values
				try {
					lastCpu = SysJMX.getProcessCPU();
					lastGc = SysJMX.getCurrentProcGcInfo();
					process(null);
				} catch (Throwable e) {
				}
			} else {
				PrintWriter out = null;
				try {

					// Every round in a session appends to the same file, because the name uses the
					// session's start time.
					File file = getDumpFile(root, "valvadex-cpu-"+secu.PCODE +"-"+secu.ONAME, time);
					out = new PrintWriter(new FileWriter(file, true));
					out.println();
					long nowCpu = SysJMX.getProcessCPU();
					long[] nowGc = SysJMX.getCurrentProcGcInfo();
					StringBuffer sb = new StringBuffer();
					sb.append(AnsiPrint.green("#" + dump_id + " Time: " + DateUtil.timestamp()));
					// These are deltas since the previous round. lastCpu and lastGc are advanced
					// afterward, so the next round measures only its own interval.
					sb.append(AnsiPrint.green(" @cpu ")).append( FormatUtil.print(nowCpu - lastCpu, "#,##0"));
					sb.append(AnsiPrint.green(" @gc ")).append( FormatUtil.print(nowGc[0] - lastGc[0], "#,##0"));
					sb.append(AnsiPrint.green(" @gcTime ")).append( FormatUtil.print(nowGc[1] - lastGc[1], "#,##0"));
					lastCpu = nowCpu;
					lastGc = nowGc;
					out.println(sb);
					process(out);
					out.flush();
				} catch (Throwable e) {
				} finally {
					FileUtil.close(out);
				}
			}
			dump_id++;

		}

	}

	public static File getDumpFile(File root, String prefix, String time) {
		String name = prefix+"." + time + ".wdmp";
		return new File(root, name);
	}

	/**
	 * Keyed by thread id. v1 holds the last CPU reading and v2 the last allocation reading. create
	 * supplies an entry for an id not seen before, and setMax caps the map at 2000.
	 */
	private LongKeyLinkedMap<L2> lastValTable = new LongKeyLinkedMap<L2>() {
		protected L2 create(long key) {
			return new L2();
		}

	}.setMax(2000);

	private static class VALUE {
		String name;
		long cpu;
		long mem;
		long dcpu, dmem;

		public VALUE(String name, long cpu, long mem, long dcpu, long dmem) {
			this.name = name;
			this.cpu = cpu;
			this.mem = mem;
			this.dcpu = dcpu;
			this.dmem = dmem;
		}
	}

	private void process(PrintWriter out) {

		LongKeyLinkedMap<VALUE> thisList = new LongKeyLinkedMap<VALUE>();
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long[] thread = tmb.getAllThreadIds();
		for (int i = 0; i < thread.length; i++) {
			ThreadInfo fo = tmb.getThreadInfo(thread[i]);
			if (fo == null)
				continue;
			long id = fo.getThreadId();
			String name = fo.getThreadName();
			long mem = SysJMX.getThreadAllocBytes(thread[i]);
			// Thread CPU time is reported in nanoseconds, so 2,500,000,000 becomes 2,500
			// milliseconds.
			long cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;

			// Computes this round's growth against the stored reading, then stores the new
			// reading. This is why a baseline round must precede any written round.
			L2 v = lastValTable.intern(id);
			long dcpu = cpu - v.v1;
			long dmem = mem - v.v2;
			v.v1 = cpu;
			v.v2 = mem;
			
			thisList.put(id, new VALUE(name, cpu, mem, dcpu, dmem));
		}

		// The baseline round stops here after refreshing the readings, without writing anything.
		if (out == null)
			return;

		
		// Sorts in descending order by allocation growth, then CPU growth, then thread id.
		thisList.sort(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<VALUE>>() {
			public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<VALUE> o1, LongKeyLinkedMap.LongKeyLinkedEntry<VALUE> o2) {
				int d = CompareUtil.compareTo(o2.getValue().dmem, o1.getValue().dmem);
				if (d != 0)
					return d;

				d = CompareUtil.compareTo(o2.getValue().dcpu, o1.getValue().dcpu);
				if (d != 0)
					return d;

				return CompareUtil.compareTo(o2.getKey(), o1.getKey());
			}
		});
		
		LongEnumer en = thisList.keys();
		for (int i = 0; i < ConfDebug.debug_cpu_dump_thread_count && en.hasMoreElements(); i++) {
			long id = en.nextLong();
			VALUE v = thisList.get(id);
			out.println("");
			out.print(":::thread::: " + id + " ");
			out.print(v.name + " ");
			out.print("cpu " + FormatUtil.print(v.cpu, "#,##0"));
			out.print(AnsiPrint.green(" @cpu " + FormatUtil.print(v.dcpu, "#,##0")));
			out.print(" mem " + FormatUtil.print(v.mem, "#,##0"));
			out.print(AnsiPrint.green(" @mem " + FormatUtil.print(v.dmem, "#,##0")));

			// Shows the transaction running on this thread, with its elapsed time and the CPU used
			// since it started. Memory is printed only when the transaction sampled its starting
			// allocation.
			TraceContext ctx = TraceContextManager.findThread(id);
			if (ctx != null) {
				out.print(" :::tx::: " + ctx.txid + " " + ctx.service_name + " ");
				out.print(ctx.getElapsedTime() + "ms ");
				out.print((v.cpu - ctx.start_cpu) + "cpu");

				if (ctx.malloc_sampled)
					out.print((v.mem - ctx.start_malloc) + "mem");
			}
			out.println("");
			try {
				// Asks for up to 500 frames. A failure here is ignored, so one thread cannot abort
				// the dump.
				printStack(out, tmb.getThreadInfo(id, 500));
			} catch (Throwable e) {
			}
		}
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		if (f == null)
			return;
		StackTraceElement[] se = f.getStackTrace();
		if (se == null)
			return;
		for (int i = 0; i < se.length; i++) {
			if (se[i] == null)
				continue;
			out.println("\t" + se[i]);
		}
	}
}
