// Stand-in for the OpenMx metrics engine (getInstasnce spelled as its caller calls it); it runs nothing and the caller relies on nothing from it.
package valvadex.agent.open;

public class OpenMxEng {
	private static final OpenMxEng instance = new OpenMxEng();

	public static OpenMxEng getInstasnce() {
		return instance;
	}
}
