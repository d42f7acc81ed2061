// Stand-in for the host's dial-up modem access (Windows RAS phone-book entry / Linux pppd) that
// jcc.webapp.admin.common.devCommon drives for the out-of-band PPP connection: this host has no modem.
package jcc.webapp.admin.common;

class DialupModem
{
	// dials the entry; false: no modem
	static boolean dial(String entry, String user, String password, String phone)
	{
		return false;
	}

	static void hangup(String entry)
	{
	}

	// IP address the ISP gave to the connection, "" when not connected
	static String getClientIP()
	{
		return "";
	}
}
