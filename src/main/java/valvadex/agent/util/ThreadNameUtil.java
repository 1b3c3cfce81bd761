package valvadex.agent.util;

public class ThreadNameUtil {
	/**
	 * Names an agent thread after its class, e.g. "ValvaDex-CpuProfile".
	 */
	public static void valvadex(Thread t) {
		t.setName("ValvaDex-" + t.getClass().getSimpleName());
	}
}
