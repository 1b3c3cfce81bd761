// Stand-in for the container settings loader; it loads nothing and the caller relies on nothing from it.
package valvadex.agent;

public class ContainerConf {
	public static void load() {
	}
}
