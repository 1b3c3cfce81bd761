// Stand-in for the infra metadata reader; it reads nothing and the caller relies on nothing from it.
package valvadex.agent.infra;

public class InfraMetaReader {
	public static void load() {
	}
}
