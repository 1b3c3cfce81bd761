package valvadex.agent;

import valvadex.util.HashUtil;

/** keyHash is the hash of the param_security_key setting, 0 when it is empty. */
public class ParamSecurity {
	public static int keyHash;
	private static String key = "";

	static {
		reload();
	}

	public static void reload() {
		String k = Configure.getInstance().param_security_key;
		if (k == null)
			k = "";
		if (k.equals(key))
			return;
		key = k;
		keyHash = k.length() == 0 ? 0 : HashUtil.hash(k);
	}
}
