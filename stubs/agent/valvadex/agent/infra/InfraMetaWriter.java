// Stand-in for the infra metadata writer; it writes nothing and the caller relies on nothing from it.
package valvadex.agent.infra;

public class InfraMetaWriter {
	public static void save() {
	}
}
