package valvadex.agent.data;

import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpSession;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;

/**
 * Sends an ended transaction's profile with the steps its context collected. A transaction that
 * ended with the REJECT error was refused, so its profile is not sent.
 */
public class DataProfileAgent {
	public static void sendProfile(TraceContext ctx, ProfilePack p, boolean rejected) {
		if (rejected) {
			return;
		}
		p.steps = ctx.profile.getSteps();
		TcpSession.send(p);
	}

	public static void sendChildProfile(TraceContext ctx, ProfilePack p, boolean rejected) {
		sendProfile(ctx, p, rejected);
	}

	/** A full part of a split-tx profile, sent before the end under the transaction's txid and name. */
	public static void sendSplitPart(TraceContext ctx, Step[] steps) {
		ProfilePack p = new ProfilePack();
		p.oid = SecurityMaster.getInstance().OID;
		p.time = DateUtil.currentTime();
		p.transaction = new TxRecord();
		p.transaction.txid = ctx.txid;
		p.transaction.txName = ctx.service_name;
		p.transaction.service = ctx.service_hash;
		p.steps = steps;
		TcpSession.send(p);
	}
}
