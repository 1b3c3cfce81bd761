/*
 * Boots the agent at JVM start by creating its singletons in order, then logs the collector
 * address.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.Version;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.CpuProfile;

/** The premain start named in the jar's manifest. */
public class JavaAgent {
	public static void premain(String args, Instrumentation inst) {
		// Configure loads the file before returning, so the singletons created next read current
		// settings.
		Configure conf = Configure.getInstance();
		TcpSession.getInstance();
		TcpRequestMgr.getInstance();
		CountCollector.getInstance();
		CpuProfile.getInstance();
		Logger.println("JavaAgent", "ValvaDex agent " + Version.getVersion() + " started, collector " + conf.net_ip + ":" + conf.net_port);
	}
}
