/*
 * Runs every registered runnable after a reload, in name order of first adding; a throw from one
 * is logged and the rest still run.
 */
package valvadex.lang.conf;

import java.util.LinkedHashMap;

import valvadex.agent.Logger;

/** Runnables run after each configuration reload, one per name. */
public class ConfObserver {
	private static final LinkedHashMap<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		// Adding a name again replaces its runnable but keeps its first place in the order.
		observers.put(name, r);
	}

	public static void run() {
		Runnable[] all;
		synchronized (ConfObserver.class) {
			// The runnables run from a copy, so an add during the runs cannot disturb the loop.
			all = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : all) {
			try {
				r.run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", t);
			}
		}
	}
}
