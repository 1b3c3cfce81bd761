package valvadex.agent.net;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.lang.pack.ParamPack;

public class TcpRequestMgrTest {
	@Test
	public void fullQueueDropsAndCounts() {
		TcpRequestMgr m = new TcpRequestMgr();
		for (int i = 0; i <= TcpRequestMgr.QUE1_MAX; i++) {
			m.add(new ParamPack());
		}
		assertEquals(TcpRequestMgr.QUE1_MAX, m.getSizeQue1());
		assertEquals(1, m.sendDropped1);
	}
}
