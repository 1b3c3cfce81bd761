// Stand-in for the metering counter task; it puts nothing into the pack and the caller relies on nothing from it.
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class MeteringInfo implements ICounterTask {
	public void process(CounterPack1 pack) {
	}
}
