/*
 * Lets a task write its own figures into a shared counter pack.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

public interface ICounterTask {
	public void process(CounterPack1 pack);
}
