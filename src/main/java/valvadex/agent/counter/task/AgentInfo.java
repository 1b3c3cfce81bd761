package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import valvadex.Version;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * The agent starts with the JVM (premain), so its start is the JVM's.
 */
public class AgentInfo implements ICounterTask {
	private final long start = ManagementFactory.getRuntimeMXBean().getStartTime();

	public void process(CounterPack1 p) {
		p.agent_version = Version.getVersion();
		p.agent_start_time = start;
	}
}
