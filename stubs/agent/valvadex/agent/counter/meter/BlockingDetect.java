// Stand-in for the blocking-call detector and its saved state; it detects nothing and the caller relies on nothing from it.
package valvadex.agent.counter.meter;

public class BlockingDetect {
	private static final BlockingDetect instance = new BlockingDetect();

	public static BlockingDetect getInstance() {
		return instance;
	}

	public void load() {
	}

	public void save() {
	}
}
