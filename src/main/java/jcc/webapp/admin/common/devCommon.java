package jcc.webapp.admin.common;

import java.util.prefs.Preferences;

/* Device helpers of the web side that the manager uses: viewer MAC filter and the out-of-band dial-up connection. */
public class devCommon
{
	/* MAC filter of viewer logins, kept in the system preferences node /apc/kvmaccess/SystemConfig/MacFilter:
	 * "Mode" 0 off, 1 allow the listed MACs only, 2 refuse the listed MACs; "List" MACs separated by ',', ';' or blanks.
	 * Returns 0 allowed, -1 refused. */
	public static int CheckMacFilter(String mac, String ip)
	{
		Preferences p = Preferences.systemRoot().node("/apc/kvmaccess/SystemConfig/MacFilter");
		int mode = p.getInt("Mode", 0);
		if (mode != 1 && mode != 2)
			return 0;
		boolean listed = false;
		for (String m : p.get("List", "").split("[,;\\s]+"))
			if (m.replaceAll("[:-]", "").equalsIgnoreCase(mac))
				listed = true;
		if (listed == (mode == 1))
			return 0;
		System.out.println("MAC filter refused viewer " + mac + " from " + ip);
		return -1;
	}

	public static void OpenDialupConnection(String entry, String user, String password, String phone)
	{
		if (!DialupModem.dial(entry, user, password, phone))
			System.out.println("Dial-up " + entry + " to " + phone + " failed: no modem");
	}

	public static void HangupConnection(String entry)
	{
		DialupModem.hangup(entry);
	}

	/* IP address of the dial-up connection, "" when not connected */
	public static String getDialupClientInfo()
	{
		return DialupModem.getClientIP();
	}
}
