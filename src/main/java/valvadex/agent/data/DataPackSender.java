/*
 * Hands a counter pack to the collector link's send queue.
 */
package valvadex.agent.data;

import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;

public class DataPackSender {
	public static void send(CounterPack1 pack) {
		TcpSession.send(pack);
	}
}
