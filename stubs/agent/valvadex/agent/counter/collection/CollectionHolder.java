// Stand-in for the holder of collection-size samples; it holds nothing and the caller relies on nothing from it.
package valvadex.agent.counter.collection;

public class CollectionHolder {
	public static void gc() {
	}
}
