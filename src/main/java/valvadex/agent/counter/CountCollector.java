/*
 * Runs a single daemon thread that, on each realtime_interval tick, builds a CounterPack1, lets
 * the registered counter tasks fill it, sends it and then runs periodic housekeeping. Ticks are
 * aligned to wall-clock multiples of the interval, with a separate path for the 5-second case.
 * Tasks registered before the first tick wait in pendingTasks and are merged into tasks when
 * initTask runs.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.Configure;
import valvadex.agent.ContainerConf;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.ActiveTxDumpTask;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.MeteringInfo;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadCount;
import valvadex.agent.counter.task.ResThreadState;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceHttpCall;
import valvadex.agent.counter.task.ServiceSql;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.ThreadDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.infra.InfraMetaReader;
import valvadex.agent.infra.InfraMetaWriter;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.slog.SLog;
import valvadex.logsink.fw.LogSenderThread;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.logsink.zip.ZipSendProxyThread;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CountCollector extends Thread {

	private static CountCollector instance;

	/**
	 * Creates, names, daemonizes and starts the collector on the first call; synchronization keeps
	 * concurrent first callers from starting two threads.
	 */
	public final static synchronized CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName("ValvaDex-CountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * A copy-on-write list lets registerTask add tasks while the collector thread iterates over
	 * them.
	 */
	protected List<ICounterTask> tasks = new CopyOnWriteArrayList<ICounterTask>();
	/**
	 * Holds tasks registered before initTask; drained under the same monitor that registerTask
	 * takes.
	 */
	private static final List<ICounterTask> pendingTasks = new ArrayList<ICounterTask>();
	private static boolean initialized = false;
	public static ICounterTask customTask = null;

	public void run() {
		Configure conf = Configure.getInstance();

		// Interval and feature flags are read from the configuration, so the loop waits until it
		// is initialized.
		conf.waitForInit();

		Fix5SecCollector.getInstance();

		long lastSysTime = DateUtil.nanoToMillis();

		initialized = false;

		int interval = conf.realtime_interval;

		// The first deadline is the next multiple of the interval; with interval 3000 at time
		// 10,400 it is 9,000 + 3,000 = 12,000.
		long next = interval + System.currentTimeMillis() / interval * interval;

		while (true) {
			interval = conf.realtime_interval;
			long time;
			// The 5-second path relies on sleepx to land on a second divisible by 5, then floors
			// the time to a multiple of 5000.
			if (interval == 5000) {
				sleepx(interval / 1000);
				time = System.currentTimeMillis() / 5000 * 5000;
			} else {
				long now = System.currentTimeMillis();
				// Other intervals poll every 100 ms until the deadline, then floor to the
				// boundary; next is derived from the floored time, so a late wake does not shift
				// later ticks.
				while (now < next) {
					ThreadUtil.sleep(100);
					now = System.currentTimeMillis();
				}
				now = now / interval * interval;
				time = now;
				next = time + interval;
			}
			CounterPack1 pack = new CounterPack1();
			pack.time = time;
			pack.collect_interval_ms = DateUtil.nanoToMillis() - lastSysTime;
			// Rounds the measured gap to the nearest second: 4,600 ms gives 5, while 400 ms gives
			// 0.
			pack.duration = (int) ((pack.collect_interval_ms + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();

			lastSysTime = DateUtil.nanoToMillis();

			// A tick under 500 ms after the previous one is skipped entirely; lastSysTime is
			// already reset, so the next gap is measured from here.
			if (pack.duration <= 0) {
				continue;
			}

			// Tasks are created on the first tick that is not skipped, not when the thread starts.
			if (initialized == false) {
				initialized = true;
				initTask();
			}

			if (conf.counter_enabled) {
				process(pack);
				processCustom(pack);
				PluginExtraCounter.process(pack);
			}

			// A failure in logging or sending is logged and does not stop the housekeeping below
			// or the loop.
			try {
				LogSenderThread.getInstance().logSelf(pack);
				StdErrSenderThread.getInstance().logSelf(pack);
				StdOutSenderThread.getInstance().logSelf(pack);
				ZipSendProxyThread.getInstance().logSelf(pack);
				TcpRequestMgr.getInstance().logSelf(pack);
				DataPackSender.send(pack);

				//디버그 로그
				long lastRecvTime = TcpSession.getLastRecvTime();

				if (ConfDebug.debug_counterpack_enabled) {
					// The warning is logged once the waiting pack count or the last receive time
					// reaches its debug threshold.
					if (CounterPack1.TRACE_WAITING_PACK_COUNT >= ConfDebug.debug_counterpack_factor
							|| lastRecvTime >= ConfDebug.debug_counterpack_recvtime) {
						warning(lastRecvTime);
					}
				}

			} catch (Throwable t) {
				Logger.println("A205", 10, t);
			}

			if (ConfOpenMx.openmx_enabled) {
				OpenMxEng.getInstance();
			}

			// Housekeeping runs on every non-skipped tick whether or not counters are enabled.
			ParamSecurity.reload();
			ContainerConf.load();
			InfraMetaReader.load();
			InfraMetaWriter.save();
			BlockingDetect.getInstance().save();
			PerfXExecutor.start();
			ThreadDiskUsage.startThread();
			CollectionHolder.gc();
		}
	}

	/**
	 * The order of adds is the order in which process runs the tasks; pending tasks follow the
	 * built-in ones. A throwable stops the remaining additions and is only logged.
	 */
	private void initTask() {
		try {
			tasks.add(new ServiceTransaction());
			tasks.add(new ServiceActiveTransaction());
			tasks.add(new RealtimeUser());
			tasks.add(new ResProcGC());
			tasks.add(new ResProcHeap());
			tasks.add(new ServiceHttpCall());
			tasks.add(new ResProcCPU());
			tasks.add(new ResSysCPU());
			tasks.add(new ServiceSql());
			tasks.add(new ResThreadCount());
			tasks.add(new ResThreadState());
			tasks.add(new AgentInfo());
			tasks.add(new ResDBCount());
			tasks.add(new ResWasThreadPool());
			tasks.add(new ResProcFD());
			tasks.add(new MeteringInfo());
			tasks.add(new ActiveTxDumpTask());
			BlockingDetect.getInstance().load();
			if (ConfLogSink.logsink_stdout_enabled) {
				StdOutSenderThread.getInstance();
			}
			if (ConfLogSink.logsink_stderr_enabled) {
				StdErrSenderThread.getInstance();
			}
			synchronized (this) {
				for (ICounterTask task: pendingTasks) {
					tasks.add(task);
				}
				pendingTasks.clear();
			}
		} catch (Throwable t) {
			Logger.println(getClass().getName(), t);
		}
	}

	/**
	 * A null task is ignored. Before initialization the task is queued; afterwards it goes
	 * straight into the running singleton's list.
	 */
	public synchronized void registerTask(ICounterTask task) {
		if (task == null) {
			return;
		}
		if (initialized == false) {
			pendingTasks.add(task);
		} else {
			if (instance != null && instance.tasks != null) {
				instance.tasks.add(task);
			}
		}
	}

	protected void processCustom(CounterPack1 pack) {
		Configure conf = Configure.getInstance();
		// customTask is read once into a local, so a concurrent reassignment cannot change it
		// between the null check and the call.
		ICounterTask custom = customTask;
		if (conf.custom_task_enabled == false || custom == null)
			return;
		try {
			custom.process(pack);
		} catch (Throwable e) {
			Logger.println("CountCollectorCustom", 10, e);
		}
	}

	protected void warning(long lastRecvTime) {
		TcpRequestMgr tcpr = TcpRequestMgr.getInstance();
		SLog sb = new SLog();
		sb.red("id", "WARNING");
		sb.red("wait", CounterPack1.TRACE_WAITING_PACK_COUNT);
		// The drop count is shown only when it is nonzero.
		if (tcpr.dropped > 0) {
			sb.green("drop", tcpr.dropped);
		}
		sb.a("q1-size", tcpr.getQueueSize());
		sb.red("last-recvtime", lastRecvTime);
		sb.green("localport", TcpSession.connection_localport);
		sb.green("pid", SysJMX.getProcessPID());
		Logger.println(sb.str());
	}

	/**
	 * Each task runs in its own try, so one throwing task does not keep later tasks from filling
	 * the pack.
	 */
	private void process(CounterPack1 pw) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pw);
			} catch (Throwable t) {
				Logger.println("CountCollector", 10, t);
			}
		}
	}

	/**
	 * Sleeps 2 s first so the boundary just handled is not matched again, then polls every 200 ms
	 * until the current second is a multiple of interval; with interval 5, waking at second 12
	 * returns at second 15. A backward clock jump of 3000 ms or more is logged as fatal; a smaller
	 * one is logged only when timecheck_print_enabled is set.
	 */
	static void sleepx(int interval) {
		long lasttime = System.currentTimeMillis();
		ThreadUtil.sleep(2000);
		for (;;) {
			long nowtime = System.currentTimeMillis();
			if (nowtime < lasttime) {
				if (lasttime - nowtime >= 3000) {
					Logger.println("TIMECHECK", 10, AnsiPrint.red("fatal warning time-reverse " + (nowtime - lasttime) + "ms"));
				} else if (Configure.getInstance().timecheck_print_enabled) {
					Logger.println("TIMECHECK", 10, "warning time-reverse " + (nowtime - lasttime) + "ms");
				}
			}
			lasttime = nowtime;

			long now = DateUtil.currentTime() / 1000;
			if (now == now / interval * interval)
				break;
			ThreadUtil.sleep(200);
		}
	}

	private CountCollector() {}
}
