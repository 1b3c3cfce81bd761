package valvadex.lang;

public class ThreadStateEnum {

	/** the code of the thread's state: the ordinal of Thread.State (NEW 0 .. TERMINATED 5) */
	public static int getState(Thread t) {
		return t.getState().ordinal();
	}
}
