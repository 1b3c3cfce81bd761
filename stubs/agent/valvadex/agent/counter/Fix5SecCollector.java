// Stand-in for the 5-second fixed-interval collector; it collects nothing and the caller relies on nothing from it.
package valvadex.agent.counter;

public class Fix5SecCollector {
	private static final Fix5SecCollector instance = new Fix5SecCollector();

	public static Fix5SecCollector getInstance() {
		return instance;
	}
}
