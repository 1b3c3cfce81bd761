// Stand-in for the OpenMx metrics engine; it runs nothing and the caller relies on nothing from it.
package valvadex.agent.open;

public class OpenMxEng {
	private static final OpenMxEng instance = new OpenMxEng();

	public static OpenMxEng getInstance() {
		return instance;
	}
}
