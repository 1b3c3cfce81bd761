/*
 * Builds the identity on the first getInstance and registers a ConfObserver hook, so each changed
 * configuration load runs reload again.
 */
package valvadex.agent;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/** The agent's identity: ONAME from object_name or the host name, OID its hash, PCODE from pcode. */
public class SecurityMaster {
	private static SecurityMaster instance;

	public int OID;
	public String ONAME;
	public long PCODE;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
			instance.reload();
			ConfObserver.add(SecurityMaster.class.getName(), new Runnable() {
				public void run() {
					instance.reload();
				}
			});
		}
		return instance;
	}

	void reload() {
		Configure conf = Configure.getInstance();
		String name = conf.object_name;
		if (name == null || name.length() == 0)
			name = SysJMX.getHostName();
		// PCODE is refreshed on every reload, even when an unchanged name returns early.
		PCODE = conf.pcode;
		if (name.equals(ONAME))
			return;
		ONAME = name;
		OID = HashUtil.hash(name);
		// Mirrors OID into Configure's static so code holding only Configure sees the same id.
		Configure.OID = OID;
		Logger.println("SecurityMaster", "oname=" + ONAME + " oid=" + OID + " pcode=" + PCODE);
	}
}
