/*
 * Acts as a process-wide singleton that servlet code calls to reach the manager core through a
 * MainEventListener. Most methods turn servlet-side text (MAC strings, user names, status IDs,
 * comma- or '#'-separated port lists) into the byte forms the listener expects, forward the call,
 * and map the answer into small integer codes or into fields of a ServletData holder. init must be
 * given a listener before any method that uses it runs, because only GetNewMessageFlag checks for
 * a null listener. Apart from init, every public instance method is synchronized on the one shared
 * instance, so concurrent requests are handled one at a time. Login, logout and kill-session also
 * build framed packets with a six-byte header and hand them to the listener to forward to the next
 * server.
 */
package jcc.manager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import jcc.loglib.mail.SMTPClient;

/**
 * Holds no per-request state; the only instance field is the listener, and callers reach the
 * object through getInstance.
 */
public class ServletUser implements Serializable {

	/**
	 * Target of nearly every call below; it stays null until init runs.
	 */
	private MainEventListener listener = null;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ServletUser servletuser = new ServletUser();
	
	public static ServletUser getInstance()	{
		return servletuser;
	}		

	/**
	 * Replaces the delegate for all later calls; it is not synchronized, so it is meant to run
	 * before requests arrive.
	 */
	public void init(MainEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Builds a Session from the login data, registers it through i2cUserLogin and, for non-zero
	 * user types, forwards a framed login packet to the next server. Returns the new session uid,
	 * -1 on an encoding failure, a null sdata, an address lookup failure or any exception while
	 * packing, and -2 when i2cUserLogin answers non-zero.
	 */
	public synchronized int LoginSuccessInform(int tp, int unexpectedTPLimit, int usertype, String username, String password, String szLocalIP, String szServerIP,
			String serverSVID, int exchagnelmt, ServletData sdata) {

		String serverIPv6 = "";
		String userIPv6	= "";
		Session session = new Session();
		int internal_ip = 0, external_ip = 0;
		int localrole = 0;
		int remoterole = 0;
		Object elif = null;
		Object event = null;
		byte [] unbyte = null;
		byte [] pwbyte = null;
		int unlen = 0;
		int pwlen = 0;
		
		// The packet is sized by UTF-8 byte counts, not character counts; a name of three two-byte
		// characters gives unlen 6. Each length is later written into a single byte, which keeps
		// only its low 8 bits.
		try {
			unbyte = username.getBytes("UTF-8");
			pwbyte = password.getBytes("UTF-8");
			unlen = unbyte.length;
			pwlen = pwbyte.length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return -1;
		}
		
		// This check comes after the name and password are encoded, and only
		// UnsupportedEncodingException is caught above, so a null username or password throws
		// before it is reached.
		if (sdata == null) {
			return -1;
		}
		
		int iv6 = 0, uv6 = 0;
		try {
			
			// For a loopback server, both the server and the user address become this machine's
			// IPv4 address from NetworkManager, and both IPv6 strings are left empty.
			if (szServerIP.equals("127.0.0.1") || szServerIP.equalsIgnoreCase("localhost")) {
				szServerIP = NetworkManager.getInstance().getMyLocalIPv4();
				szLocalIP = szServerIP;
				session.szServerIPv6 = "";
				session.szUserIPv6 = "";
				// sip and uip take exactly four bytes, so the address resolved here has to be
				// IPv4.
				System.arraycopy(InetAddress.getByName(szServerIP).getAddress(), 0, session.sip, 0, 4);
				session.szServerIP = MyUtils.getIPString(session.sip);
				System.arraycopy(InetAddress.getByName(szLocalIP).getAddress(), 0, session.uip, 0, 4);
				session.szUserIP = MyUtils.getIPString(session.uip);
			}
			else {
				// A server address that is not four bytes long is IPv6: NetworkManager maps it to
				// a local IPv4 for the four-byte field, and the textual IPv6 form is kept in
				// szServerIPv6 for the packet.
				InetAddress ia = InetAddress.getByName(szServerIP);
				if (ia.getAddress().length != 4) {
					szServerIP = NetworkManager.getInstance().getMyLocalIPv4(ia.getHostAddress());
					session.szServerIPv6 = ia.getHostAddress();
				}
				else {
					session.szServerIPv6 = "";
				}
				
				System.arraycopy(InetAddress.getByName(szServerIP).getAddress(), 0, session.sip, 0, 4);
				session.szServerIP = MyUtils.getIPString(session.sip);
		
				// A client with only an IPv6 address gets the server's IPv4 in its four-byte slot,
				// and its own IPv6 text is carried separately in szUserIPv6.
				ia = InetAddress.getByName(szLocalIP);
				if (ia.getAddress().length != 4) {
					szLocalIP = session.szServerIP;
					session.szUserIPv6 = ia.getHostAddress();
				}
				else {
					session.szUserIPv6 = "";
				}
				
				System.arraycopy(InetAddress.getByName(szLocalIP).getAddress(), 0, session.uip, 0, 4);
				session.szUserIP = MyUtils.getIPString(session.uip);
			}
			
			// Lengths are measured with the platform default charset, the same charset used to
			// copy the strings into the packet, so the length bytes match the copied data. Both
			// are 0 when IPv4 was used.
			iv6 = session.szServerIPv6.getBytes().length;
			uv6 = session.szUserIPv6.getBytes().length;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		// 17 covers the header and the fixed-width fields up to and including the name length
		// byte; each +1 is the length byte ahead of the password, server IPv6 and user IPv6.
		// Example: user "ab", password "xyz", IPv4 only gives 17+2+1+3+1+0+1+0 = 25 bytes.
		byte[] bt = new byte[17+unlen+1+pwlen+1 +iv6+1+uv6];
		int cursor = 0;

		// The first two bytes hold 1 and 17; the logout and kill-session packets put 1 with 22 and
		// 21 in the same positions.
		bt[cursor++] = 1;
		bt[cursor++] = 17;

		try {
			// asmPkt returns how many bytes it wrote, and that moves the cursor. Each value is
			// also stored on the session, so the registered session matches the forwarded packet.
			cursor += MyUtils.asmPkt(bt, cursor, session.sip, 4);
			cursor += MyUtils.asmPkt(bt, cursor, session.uip, 4);
			cursor += MyUtils.asmPkt(bt, cursor, (byte) usertype);
			session.ut = usertype;
			cursor += MyUtils.asmPkt(bt, cursor, tp);
			session.setTP(tp);
			
			cursor += MyUtils.asmPkt(bt, cursor, unexpectedTPLimit);
			session.setUnexpectedTP(unexpectedTPLimit);
			
			cursor += MyUtils.asmPkt(bt, cursor, (byte) exchagnelmt);
			// The exchange limit is kept as a byte on the session and in the packet, so only its
			// low 8 bits survive.
			session.lmt = (byte) exchagnelmt;

			// The session keeps its own exact-length copies of the name and password bytes,
			// separate from the packet buffer.
			session.un = new byte[unlen];
			cursor += MyUtils.asmPkt(bt, cursor, (byte) unlen);
			cursor += MyUtils.asmPkt(bt, cursor, unbyte, unlen);
			System.arraycopy(unbyte, 0, session.un, 0, unlen);

			session.psw = new byte[pwlen];
			cursor += MyUtils.asmPkt(bt, cursor, (byte) pwlen);
			cursor += MyUtils.asmPkt(bt, cursor, pwbyte, pwlen);
			System.arraycopy(pwbyte, 0, session.psw, 0, pwlen);

			//server IPv6		
			bt[cursor++] = (byte) iv6;
			// Copies iv6 bytes of the default-charset encoding. The length byte written just above
			// lets a reader skip an empty field.
			System.arraycopy(session.szServerIPv6.getBytes(), 0, bt, cursor, iv6);
			cursor += iv6;
			
			//user IPv6
			bt[cursor++] = (byte) uv6;
			System.arraycopy(session.szUserIPv6.getBytes(), 0, bt, cursor, uv6);
			cursor += iv6;
			
			// i2cUserLogin is expected to assign session.uid, which is read right after. sdata is
			// filled before the result is checked, so it holds the uid and server ID even when -2
			// is returned.
			internal_ip = listener.i2cUserLogin(session);
			
			byte[] localid = listener.getLocalServerID();
			sdata.iUserID = session.uid;
			// The local server ID bytes are decoded with the platform default charset.
			sdata.szUserServerID = new String(localid, 0, localid.length);
			
			int length = bt.length;
            // The frame starts with four fixed bytes, then the packet length as two big-endian
            // bytes, then the packet itself. A 25-byte packet gives length bytes 0 and 25; lengths
            // above 65535 lose their high bits.
            byte[] encryInfo = {27, 36, -78, -77, (byte)(length>>8), (byte)(length&0x0ff)};
            byte[] encryBt = new byte[length+6];
            System.arraycopy(encryInfo, 0, encryBt, 0, 6);
            System.arraycopy(bt, 0, encryBt, 6, length);
				
			if (internal_ip != 0) {
				return -2;
			}
			else {
				
                
				// Sessions with user type 0 are registered locally but never forwarded.
				if (session.ut != 0)
				{
					listener.i2cFWD2NextServer(encryBt, 0, encryBt.length, session.uid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		
		// The log records the uid and user name at level 3; the password is not logged.
		DebugCenter.putDebug(
				"***** InternalUser login uid=" + session.uid
						+ " username=" + new String(session.un)
				, 3);

		// Same value as session.uid, copied into sdata above.
		return sdata.iUserID;
	}

	/**
	 * Ends a session with reason 0 and forwards a logout packet when the listener found the
	 * session and its user type is non-zero. Returns 0 when a session was removed and 2 when the
	 * uid was unknown.
	 */
	public synchronized int LogoutRequest(int uid) {

		int reason = 0;

		// A null result means no session with that uid; ret then becomes 2 and nothing is
		// forwarded.
		Session session = listener.i2cLogoutSession(uid, reason);

		int ret = (session == null) ? 2 : 0;

		//build forward packet
		byte[] bt = new byte[5];
		int cursor = 0;

		// Packet layout: bytes 1 and 22, the uid, then the reason as one byte, framed below with
		// the same six-byte header as the login packet.
		bt[cursor++] = 1;
		bt[cursor++] = 22;
		cursor += MyUtils.asmPkt(bt, cursor, uid);
		cursor += MyUtils.asmPkt(bt, cursor, (byte) reason);
		
		int length = bt.length;
        byte[] encryInfo = {27, 36, -78, -77, (byte)(length>>8), (byte)(length&0x0ff)};
        byte[] encryBt = new byte[length+6];
        System.arraycopy(encryInfo, 0, encryBt, 0, 6);
        System.arraycopy(bt, 0, encryBt, 6, length);

		// session.ut is only read when ret is 0, which guarantees the session is not null.
		if (ret == 0) {

			if (session.ut != 0)
			{
				listener.i2cFWD2NextServer(encryBt, 0, encryBt.length, uid);
			}
		}

		// The debug line is written whether or not a session was found.
		DebugCenter
				.putDebug("***** InternalUser logout uid=" + uid,
						3);
		return ret;
	}

	/**
	 * Passes the kill request to the listener and returns its code unchanged. Only when that code
	 * is 0 does it forward a packet built from the requester uid, the target uid and the server
	 * ID, using srouid as the forwarding uid.
	 */
	public synchronized int KillSession(int srouid, int uid, String svid) {

		int ret = listener.i2cKillSession(srouid, uid, svid);

		//build forward packet
		byte[] bt = new byte[14];
		int cursor = 0;

		// Bytes 1 and 21 lead a 14-byte buffer filled by asmPkt with the two uids and the svid
		// string.
		bt[cursor++] = 1;
		bt[cursor++] = 21;
		cursor += MyUtils.asmPkt(bt, cursor, srouid);
		cursor += MyUtils.asmPkt(bt, cursor, uid);
		cursor += MyUtils.asmPkt(bt, cursor, svid);
		
		int length = bt.length;
        byte[] encryInfo = {27, 36, -78, -77, (byte)(length>>8), (byte)(length&0x0ff)};
        byte[] encryBt = new byte[length+6];
        System.arraycopy(encryInfo, 0, encryBt, 0, 6);
        System.arraycopy(bt, 0, encryBt, 6, length);

		if (ret == 0) {
			listener.i2cFWD2NextServer(encryBt, 0, encryBt.length, srouid);
		}

		DebugCenter
				.putDebug("***** InternalUser kill session uid=" + uid 
						+ " @ SVID=" + svid,
						3);
		return ret;
	}

	/**
	 * Returns 1 while the session exists and has not timed out. Otherwise it logs the session out
	 * with reason -1 and returns -1; this also happens when no session exists for the uid.
	 */
	public synchronized int IsSessionTimeout(int uid) {

		Session session = listener.i2cGetSessionStatus(uid);

		if (session != null && !session.isTimeout()) {
			return 1;
		}

		// Debug and session-log entries are written only for a real timeout, not for an unknown
		// uid.
		if (session != null && session.isTimeout()) { // over time
			DebugCenter.putDebug("Session " + session.toString() + " timed out, uid=" + session.uid,
					3);
			DebugCenter
					.putDebug("***** InternalUser session timed out when get session status, uid=" + uid,
							3);
			
			// Records a SES_TIMEOUT event with the session's user name and client IP.
			LogCenter.getInstance().putSessionLog(ManagerConstants.SES_TIMEOUT, session.getUsername(), session.getClientIP());
		}

		// Reason -1 marks a forced logout, unlike the reason 0 used by LogoutRequest. It is sent
		// even when the session lookup returned null.
		listener.i2cLogoutSession(uid, -1);
		return -1;
	}

	/**
	 * Maps the listener's 0 (refreshed) to 1 and any other code to -1, which matches the 1/-1
	 * convention of IsSessionTimeout.
	 */
	public synchronized int ClearSessionTimer(int uid) {

		int ret = 0;

		ret = listener.i2cRefreshSession(uid);

		return (ret == 0) ? 1 : -1;
	}

	/**
	 * Lists active sessions with a formatted login time and idle time. max is both the count limit
	 * passed to the listener and the minute offset used for the time zone below; url is compared
	 * with the local database server ID.
	 */
	public synchronized Object[] EnumerateSession(int startindex, int max, String url) {
		HashMap m = new HashMap();
		Object[] ret = null;

		ret = listener.i2cGetActiveSessionsInfo(startindex, max, url);
		// An empty or missing result gives null, not an empty array.
		if (ret == null || ret.length == 0) {
			ret = null;
		} else {
			
			String localID = listener.getDBLocalServerID();
			
			for (int i = 0; i < ret.length; i++) {
				Session session = (Session) ret[i];
				// Sessions with user type 0 are left out of the result.
				if (session.ut != 0) {
					// Offsets are in minutes with the sign reversed and whole hours only: max 480
					// gives "GMT-8", max -300 gives "GMT+5", and max 330 gives "GMT-5" because
					// integer division drops the 30 minutes.
					String gmtzone = "";
					if (max > 0)
						gmtzone = "GMT-" + (max/60);
					else if (max < 0)
						gmtzone = "GMT+" + (0-max/60);
					else
						gmtzone = "GMT";
					
					// This changes the zone of the Calendar held by the session object the
					// listener returned.
					session.gmt.setTimeZone(TimeZone.getTimeZone(gmtzone));
					Calendar c = session.gmt;
				
					// Builds "yyyy/MM/dd HH:mm:ss". The month gets +1 because Calendar months
					// start at 0, so January prints as "01".
					String strg = "" + c.get(Calendar.YEAR) + "/" + fillInt(c.get(Calendar.MONTH)+1) 
							+ "/" + fillInt(c.get(Calendar.DAY_OF_MONTH));
					strg += " " + fillInt(c.get(Calendar.HOUR_OF_DAY)) + ":" + fillInt(c.get(Calendar.MINUTE))
							+ ":" + fillInt(c.get(Calendar.SECOND));
					
					// Writes the text from index 0 of lt, so lt must hold at least its byte length
					// (19 for a four-digit year). Any later bytes in lt are not cleared.
					System.arraycopy(strg.getBytes(), 0, session.lt, 0, strg.getBytes().length);
					// Idle time is reported only for the local server; when url names another
					// server, -1 is sent instead.
					session.it = session.getSessionIdleTime();
					if (!url.equals(localID))
						session.it = -1;
					
					// Keyed by uid, so a duplicate uid keeps the last session, and the output
					// order follows the HashMap, not the listener.
					m.put(new Integer(session.uid), session);
				}
			}
			
			ret = m.values().toArray();
		}

		return ret;
	}
	
	/**
	 * Pads values below 10 with a leading zero, so 7 becomes "07"; 10 and above are unchanged.
	 */
	String fillInt(int i) {
		
		return (i < 10)? "0" + i : "" + i;
	}
	
	/**
	 * Keeps only unregistered devices whose installation and status info have both arrived,
	 * removes duplicates by MAC ID, and returns an empty array rather than null when nothing
	 * qualifies.
	 */
	public synchronized Object[] GetUnregisterDeviceList(int type) {
		HashMap m = new HashMap();
		Object[] ret = null;

		ret = listener.getUnregisterDevices(type);
		if (ret != null) {
			for (int i=0; i<ret.length; i++) {
				DeviceInformation di = (DeviceInformation)ret[i];
				if (di.binstInfoUpdate && di.bsttsInfoUpdate)
					m.put(di.getMacID(), (DeviceInformation)ret[i]);
			}
		}
		ret = m.values().toArray();

		return ret;
	}

	/**
	 * The hostname argument is parsed as MAC text by str2mac; the listener's code is returned as
	 * is.
	 */
	public synchronized int SetRegisterDeviceInfo(int userid, String hostname, int status) {
		int ret = 0;
		byte[] mac = MyUtils.str2mac(hostname);

		ret = listener.i2cSetRegisteredDeviceInformation(userid, mac, status);

		return ret;
	}

	/**
	 * Parses the MAC text and passes the listener's result through unchanged.
	 */
	public synchronized int DeleteRegisterDeviceInfo(int userid, String macStr, String svid) {
		int ret = 0;
		byte[] mac = MyUtils.str2mac(macStr);

		ret = listener.i2cDeleteDevice(userid, mac, svid);

		return ret;
	}

	/**
	 * Fills dd for an online, fully reported device and returns its status code. It returns 0 when
	 * the device is unknown, offline or not fully reported, and -1 when dd is null.
	 */
	public synchronized int IsDeviceActive(int srcSVID, String szMAC, ServletData dd) {
		byte[] mac = MyUtils.str2mac(szMAC);
		
		if (dd == null)
			return -1;
		
		dd.iDevStatus = 0;
		
		DeviceInformation di = listener.i2cGetDeviceInfo(srcSVID, mac);

		if (di == null) {
			dd.iDevStatus = 0;
			return  dd.iDevStatus;
		}
		
		// A device counts as active only when it is online and both its installation and status
		// info have been received.
		if (di.isOnline() && di.binstInfoUpdate && di.bsttsInfoUpdate) {
			// device active
			dd.iDevStatus = di.ds;

			dd.iDevType = di.dt;
			dd.iDownPort = 0;
			dd.szDevIP = di.szDevWebIP;

			dd.szModelName = new String(di.mn, 0, di.mn.length);

			dd.iDevAType = di.at;
			// Access type 0 takes port hp and type 1 takes hsp; any other type leaves iDevAPort as
			// it was.
			if (di.at == 0) {
				dd.iDevAPort = di.hp;
			} else if (di.at == 1) {
				dd.iDevAPort = di.hsp;
			}

			dd.szManagerIP = di.szMngWebIP;
			// Both the manager port and the device server HTTPS port are taken from mnghttps.
			dd.iManagerPort = di.mnghttps;
			
			dd.szDevServerID = di.registeredServID;
			dd.iDevServerHttpsPort = di.mnghttps;
		} else {
			dd.iDevStatus = 0;
		}

		return dd.iDevStatus;
	}

	/**
	 * Returns a copy of the online device's installation info, so callers cannot change the device
	 * record. The result is an empty array when the device is offline or has no info; uid is not
	 * used.
	 */
	public synchronized byte[] GetDevInstallationInfo(int uid, String hwaddr) {

		byte[] mac = MyUtils.str2mac(hwaddr);
		
		DeviceInformation di = listener.i2cGetOnlineDevice4PLC(mac);
		
		if (di == null || di.installinfo == null) {
			return new byte[0];
		}
		
		int size=di.installinfo.length;
		byte [] bt = new byte[size];
		System.arraycopy(di.installinfo, 0, bt, 0, size);
		return bt;
	}

	/**
	 * Filters an online device's status text down to the entries for the requested IDs. The id
	 * string is placed into bt through asmPkt, and 16-byte status IDs are read from bt starting at
	 * the cursor it returns.
	 */
	public synchronized byte[] GetDevStatusInfo(int uid, String hwaddr, int cnt, String id) {

		byte[] mac = MyUtils.str2mac(hwaddr);
		byte[] result = null;
		
		DeviceInformation di = listener.i2cGetOnlineDevice4PLC(mac);
		if (di == null)
		{
			return new byte[0];
		}
		byte [] bt = new byte[cnt * 16];
		int cursor = 0;
		cursor += MyUtils.asmPkt(bt, cursor, id);
		
		int count = cnt;
		String sid = null;
		
		//get and check status ID
		byte[] bid = new byte[16];
		System.arraycopy(bt, cursor, bid, 0, 16);
		cursor += 16;
		sid = new String(bid);
		
		result = di.getStatusInfo();
		if (result == null)
			return new byte[0];
		// One requested ID made of sixteen '0' characters asks for everything, and the whole blob
		// comes back unfiltered.
		if (count == 1 && sid.equals("0000000000000000")) { // return all
			return result;
		} else {
			String totalstatus = "";
			
			String rs = new String(result);
			
			while (count > 0)
			{
				// An entry runs from "ID=<sid>" to the next "ID=" or the end of the text. For
				// "ID=A\nX=1\nID=B\nX=2\n" with sid "A" the result is "ID=A\nX=1\n". An ID that is
				// absent adds nothing.
				int pos = rs.indexOf("ID=" + sid);
				int posn = rs.indexOf("ID=", pos+3);
				if (pos>=0 && posn < 0)
					posn = rs.length();
				if (pos >= 0 && posn > 0 && posn > pos)
					totalstatus += rs.substring(pos, posn);
				count--;
				// After the last requested ID the loop stops, so bt is never read past cnt IDs.
				if (count >0)
				{
					System.arraycopy(bt, cursor, bid, 0, 16);
					cursor += 16;
					sid = new String(bid);
				}
				else
				{
					break;
				}
			}
			
			// Empty when no ID matched; entries come back in request order.
			result = totalstatus.getBytes();
			
			return result;
		}
	}
	
	
	
	/**
	 *  Returns the collected status entries only, without total count and total length.
	 */
	public synchronized byte[] GetDevStatusInfo(int srouid, int cnt, String id) {
		String totalstatus = "";
		byte [] result = null;
		byte [] bt = new byte[cnt * 16];
		int i = 0;
		int cursor = 0;
		cursor += MyUtils.asmPkt(bt, cursor, id);
		
		int count = cnt;
		
		Object[] dis = null;
		for (i = 0; i<cnt; i++) {
			
			//get and check status ID
			byte[] bid = new byte[16];
			System.arraycopy(bt, cursor, bid, 0, 16);
			cursor += 16;
			String sid = new String(bid);
			
			// An empty string means the ID maps to no device, which falls through to the search
			// over all devices.
			String sHW = listener.s2cGetDeviceMAC(sid);
			if (sHW.length() > 0) {
				byte[] mac = MyUtils.str2mac(sHW); 
				DeviceInformation di = listener.i2cGetOnlineDevice4PLC(mac);
				if (di != null) {
					result = di.getStatusInfo();
					if (result == null) {
						continue;
					}
					if (count == 1 && sid.equals("0000000000000000")) {
						// all status requested; nothing is collected here
					} else {
						String tmp = new String(result);
						int pos = tmp.indexOf("ID=" + sid);
						int posn = tmp.indexOf("ID=", pos+3);
						if (pos>=0 && posn < 0)
							posn = tmp.length();
						if (pos >= 0 && posn > 0 && posn > pos)
							totalstatus += tmp.substring(pos, posn);
					}
				}
				// Skips the search over all devices once a MAC was found, even if that device
				// added nothing.
				continue;
			}
			
			// Fetched again for each requested ID; a null list just moves on to the next ID.
			dis = listener.getAllOnlineDevices(srouid);

			// No any connected devices
			if (dis == null)
				continue;
			
			for (int m=0; m < dis.length; m++) {
				DeviceInformation di = (DeviceInformation) dis[m];
				result = di.getStatusInfo();
				
				if (result == null) {
					continue;
				}
				if (count == 1 && sid.equals("0000000000000000")) {
					// An all-status request adds nothing; it only stops the scan at the first
					// device that has status info.
					break;
				} else {
					String tmp = new String(result);
					int pos = tmp.indexOf("ID=" + sid);
					int posn = tmp.indexOf("ID=", pos+3);
					if (pos>=0 && posn < 0)
						posn = tmp.length();
					if (pos >= 0 && posn > 0 && posn > pos) {
						totalstatus += tmp.substring(pos, posn);
						// The first device holding the ID wins, and later devices are not searched
						// for it.
						break;
					}
				}
			}
		} // end of cnt

		// Returns an empty array when nothing matched.
		result = totalstatus.getBytes(); 
		return result;
	}

	/**
	 * Same ID filtering as the status variant above, applied to the device's monitoring text
	 * instead of its status text.
	 */
	public synchronized byte[] GetDevMonitoringInfo(int uid, String hwaddr, int cnt, String id) {

		byte[] mac = MyUtils.str2mac(hwaddr);
		byte[] result = null;
		
		DeviceInformation di = listener.i2cGetOnlineDevice4PLC(mac);
		if (di == null)
		{
			return new byte[0];
		}

		byte [] bt = new byte[cnt * 16];
		int cursor = 0;
		cursor += MyUtils.asmPkt(bt, cursor, id);
		
		int count = cnt;
		String sid = null;
		
		//get and check status ID
		byte[] bid = new byte[16];
		System.arraycopy(bt, cursor, bid, 0, 16);
		cursor += 16;
		sid = new String(bid);
		
		result = di.getMonitoringInfo();
		if (result == null)
			return new byte[0];
		// Sixteen '0' characters as the only ID returns the whole monitoring blob.
		if (count == 1 && sid.equals("0000000000000000")) { // return all
			return result;
		} else {
			String totalstatus = "";
			
			String rs = new String(result);
			
			while (count > 0)
			{
				int pos = rs.indexOf("ID=" + sid);
				int posn = rs.indexOf("ID=", pos+3);
				if (pos>=0 && posn < 0)
					posn = rs.length();
				if (pos >= 0 && posn > 0 && posn > pos)
					totalstatus += rs.substring(pos, posn);
				count--;
				if (count >0)
				{
					System.arraycopy(bt, cursor, bid, 0, 16);
					cursor += 16;
					sid = new String(bid);
				}
				else
				{
					break;
				}
			}
			
			result = totalstatus.getBytes();
			
			return result;
		}
	}

	/**
	 * Fills dt's viewer fields from the routing parameters and returns the connection type. Type 0
	 * is direct; type 4 puts the temporary IP in place of the device IP and is reported as 0;
	 * types 1 to 3 add the first, second and third hop in turn. Returns -1 when there are no
	 * parameters.
	 */
	public synchronized int GetDeviceViewerParameters(int srouid, String hwaddr, ServletData dt) {
		ProxyParameter pp;
		
		byte[] mac = MyUtils.str2mac(hwaddr);
		
		pp = listener.i2cGetDeviceViewerParameters(srouid, mac);
		
		if (pp == null)
		{
			return -1;
		}
		dt.szViewerDIP = pp.szDIP;
		dt.viewerDPT = pp.dpt;
		int vct = pp.vct;

		if (pp.vct == 0) {
			// not need proxy. Viewer connect to device directly
		} else if (pp.vct == 4) {
			dt.szViewerTempIP = pp.szTempIP;
			dt.szViewerDIP = pp.szTempIP;
			// Callers see type 4 as 0 because after the swap the viewer connects to one address
			// directly.
			vct = 0;
		} else if (pp.vct == 1) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
		} else if (pp.vct == 2) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = pp.szSSIP;
			dt.viewerSSPT = pp.sspt;

		} else if (pp.vct == 3) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = pp.szSSIP;
			dt.viewerSSPT = pp.sspt;

			dt.szViewerMSIP = pp.szMSIP;
			dt.viewerMSPT = pp.mspt;
		}

		return vct;
	}

	/**
	 * Passes the listener's settings string through unchanged.
	 */
	public synchronized String GetDeviceViewerSettings(int uid) {
		
		String ret = listener.i2cGetDeviceViewerSettings(uid);

		return ret;
	}
	
	
	/**
	 * Logs into the device and copies its temporary values into dt. Returns -1 when the login
	 * fails, is refused (ack not 0) or dt is null. An exception inside the try is printed, and 0
	 * is still returned with dt possibly filled only in part.
	 */
	public synchronized int LoginDevice4PLC(int uid, String svid, String hw, ServletData dt) {
		DeviceInformation dif = null;

		try	{
			byte[] mac = MyUtils.str2mac(hw);
			dif = listener.i2cLoginDevice4PLC(uid, svid, mac);
			if (dif == null || dif.ack != 0 || dt == null)
				return -1;
			
			// trim removes trailing padding such as NUL bytes, which are at or below the space
			// character, so "abc\0\0" becomes "abc". pi is not null-checked, unlike the optional
			// fields below.
			dt.szDevTmpPI = new String(dif.pi).trim();
			
			if (dif.tmpdir != null)
				dt.szDevTmpDIR = new String(dif.tmpdir).trim();
			else
				dt.szDevTmpDIR = "";
			
			if (dif.tmpupc != null)
				dt.szDevTmpUPC = new String(dif.tmpupc).trim();
			else
				dt.szDevTmpUPC = "";
			
			if (dif.tmpusc != null)
				dt.szDevTmpUSC = new String(dif.tmpusc).trim();
			else
				dt.szDevTmpUSC = "";
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Returns the device's webDirectDS after a direct-access login that was accepted, or -1 when
	 * the login fails, is refused, or dt is null. dt receives the trimmed direct URL (empty if
	 * absent) and the device's registered server ID.
	 */
	public synchronized int LoginDeviceDirectAccess(int uid, int vct, int loguser, String ssid, String hw, ServletData dt) {
		DeviceInformation dif = null;
		byte[] mac = MyUtils.str2mac(hw);

		dif = listener.i2cLoginDeviceDirectAccess(uid, vct, loguser, ssid, mac);
		if (dif == null || dif.ack != 0 || dt == null)
			return -1;
		else {
			if (dif.webDirectURL != null )
				dt.szDirectWebURL = new String(dif.webDirectURL).trim();
			else
				dt.szDirectWebURL = "";
			
			dt.szDirectWebSVID = dif.registeredServID;
				
		}

		return dif.webDirectDS;
	}
	
	
	/**
	 * Combines both steps: first the routing parameters go into dt's direct fields, then the
	 * direct-access login runs. Returns -1 when there are no parameters, -2 when the login fails
	 * or is refused, and otherwise the routing type, with 4 reported as 0.
	 */
	public synchronized int AtenDeviceDirectAccess(int userid, int vct, int loguser, String svid, String hwaddr, ServletData dt) {
		ProxyParameter pp;
		DeviceInformation dif = null;
		
		byte[] mac = MyUtils.str2mac(hwaddr);
		
		pp = listener.i2cGetDeviceViewerParameters(userid, mac);
		
		if (pp == null)
		{
			return -1;
		}
		dt.szDirectDIP = pp.szDIP;
		dt.directDPT = pp.dpt;
		int dvct = pp.vct;

		if (pp.vct == 0) {
			// not need proxy. Viewer connect to device directly
		} else if (pp.vct == 4) {
			dt.szDirectTempIP = pp.szTempIP;
			dt.szDirectDIP = pp.szTempIP;
			dvct = 0;
		} else if (pp.vct == 1) {
			dt.szDirectFSIP = pp.szFSIP;
			dt.directFSPT = pp.fspt;
		} else if (pp.vct == 2) {
			dt.szDirectFSIP = pp.szFSIP;
			dt.directFSPT = pp.fspt;
			dt.szDirectSSIP = pp.szSSIP;
			dt.directSSPT = pp.sspt;

		} else if (pp.vct == 3) {
			dt.szDirectFSIP = pp.szFSIP;
			dt.directFSPT = pp.fspt;
			dt.szDirectSSIP = pp.szSSIP;
			dt.directSSPT = pp.sspt;

			dt.szDirectMSIP = pp.szMSIP;
			dt.directMSPT = pp.mspt;
		}
		
		// The vct argument here is the caller's, not the routing type just read, and the direct
		// URL from this login overwrites any earlier one in dt.
		dif = listener.i2cLoginDeviceDirectAccess(userid, vct, loguser, svid, mac);
		if (dif == null || dif.ack != 0 || dt == null)
			return -2;
		else {
			if (dif.webDirectURL != null)
				dt.szDirectWebURL = new String(dif.webDirectURL).trim();
			else
				dt.szDirectWebURL = "";
			
			dt.szDirectWebSVID = dif.registeredServID;
				
		}

		return dvct;
	}

	/**
	 * Requires the device to be online and parameter to be non-null, or -1 is returned. The text
	 * is sent as default-charset bytes, and a null directurl is passed on as null. A listener
	 * result of 0 or more becomes 1; a negative result is logged with newlines flattened and
	 * becomes -1.
	 */
	public synchronized int SetDevPortStatus(int uid, String svid, String dvhw, int port,
			String parameter, String directurl) {
		
		byte[] mac = MyUtils.str2mac(dvhw);
		
		DeviceInformation di = listener.i2cGetOnlineDevice4PLC(mac);
		
		if (di == null) {
			return -1;
		}
		
		if (parameter == null)
		{
			return -1;
		}
		byte[] status = parameter.getBytes();
		
		byte[] directurlbyte = null;
		
		if (directurl == null)
		{
			directurlbyte = null ;
		}
		else
		{
			directurlbyte = directurl.getBytes();
		}	
		
		int ret = 0;
		
		ret = listener.i2cSetDeviceStatusByPLC(uid, svid, mac, port, status, directurlbyte);

		if (ret >= 0)
			return 1;
		else {
			DebugCenter.putDebug("Failed to set device status by web: + " 
					+ new String(status).replace('\n', ' ') + ", error: " + ret,
					0);
			return -1;
		}

	}
	

	/**
	 * Same checks and result mapping as SetDevPortStatus, plus nic and rport for the redundant
	 * link.
	 */
	public synchronized int SetDevRedundantPortStatus(int uid, String svid, String dvhw, int port, int nic, int rport,
			String parameter, String directurl) {
		
		byte[] mac = MyUtils.str2mac(dvhw);
		
		DeviceInformation di = listener.i2cGetOnlineDevice4PLC(mac);
		
		if (di == null) {
			return -1;
		}
		
		if (parameter == null)
		{
			return -1;
		}
		byte[] status = parameter.getBytes();
		
		byte[] directurlbyte = null;
		
		if (directurl == null)
		{
			directurlbyte = null ;
		}
		else
		{
			directurlbyte = directurl.getBytes();
		}	
		
		int ret = 0;
		
		ret = listener.i2cSetDevRedundantPortStatus(uid, svid, mac, port, nic, rport, status, directurlbyte);

		if (ret >= 0)
			return 1;
		else {
			DebugCenter.putDebug("Failed to set redundant port status by web: + " 
					+ new String(status).replace('\n', ' ') + ", error: " + ret,
					0);
			return -1;
		}

	}
	
	/**
	 * Returns two bytes, server status then server role, each cut to its low 8 bits, or null when
	 * the listener knows no such server.
	 */
	public synchronized byte[] GetCCServerStatus(int uid, String svid) {
		byte[] ret = new byte[2];
		ExchangeServerInfo tt = listener.i2cGetCCServerStatus(uid, svid);
		
		if (tt != null) {
			ret[0]=(byte)tt.serverstatus;
			ret[1]=(byte)tt.m_ServerRole;
		} else {
			return null;
		}

		return ret;
	}
	
	/**
	 * Always returns 0; the listener call has no result.
	 */
	public synchronized int UpgradeAuthKeyInfo(int uid, String svid) {
		
		listener.i2cUpgradeAuthKeyInfo(uid, svid);
		
		return 0;
	}

	
	/**
	 * Chooses the server operation by type: 0 update, 1 delete, 2 promote, 3 restart, and any
	 * other value returns 2 without a call.
	 */
	public synchronized int UpdateCCServerInfo(int uid, String svid, int type) {

		int ret = 0;
		DebugCenter.putDebug("***** InternalUser update server info uid=" + uid
				+ " & SVID=" + svid + " OP=" + type,
					3);

		switch (type) {
		case 0:
			ret = listener.i2cUpdateServerSettings(uid, svid, type);
			break;
		case 1:
			ret = listener.i2cDeleteServer(uid, svid, type);
			break;
		case 2:
			ret = listener.i2cPromoteServer(uid, svid, type);
			break;
		case 3:
			ret = listener.i2cRestartServer(uid, svid, type);
			break;
		default:
			ret = 2;
			break;
		}

		// A promote also waits 3 seconds and then calls promoteRole2Master, whatever the promote
		// result was. The method is synchronized, so the wait blocks every other call on this
		// instance.
		if ( type == 2) {
			MyUtils.sleep(3000);
			listener.promoteRole2Master(svid, false);
		}

		return ret;
	}

	public synchronized int RegisterCCServerInfo(int requesttimes, String svid,
			int priority, int stype, String lastupdatetime, String regtime) {
	
		int ret = 0;
		
		// The listener's return value is what the debug line reports as the priority.
		ret = listener.i2cRegisterServerInfo(requesttimes, svid, priority, stype, lastupdatetime, regtime);
			
		DebugCenter.putDebug("***** InternalUser register server info iRT=" + requesttimes
					+ " & SVID=" + svid + " priority=" + ret,
						3);

		return ret;
	}

	public synchronized int TaskRequest(int requesttime, 
			String svid, int tasktype, long taskID, 
			String TaskParam1, String TaskParam2) {
	
		int ret = 0;
		// The long task ID is narrowed to int, keeping the low 32 bits; 4294967297L becomes 1.
		int TID = (int)taskID;
		ret = 	listener.i2cTaskRequest(requesttime, svid,tasktype, TID, TaskParam1, TaskParam2);
		DebugCenter.putDebug("***** InternalUser task request iRTT=" + requesttime
				+ " & iTID=" + TID ,
					3);
		return ret;
	}

	/**
	 * Goes straight to the SMTPClient singleton; the listener is not involved.
	 */
	public synchronized void UpdateSMTPSettings (String smtpHost, boolean authentication, String username, String password, int port, int timeout, String sender) {
		
		SMTPClient.getInstance().updateSMTPSettings(smtpHost, authentication, username, password, port, timeout, sender);
		
		
	}

	/** 
	 * get device MAC by device ID
	 * @param deviceid : device ID
	 * @return : MAC address
	 */
	public synchronized String GetDeviceMac(String deviceid) {
		// Passes the listener's answer back unchanged.
		String rt = listener.s2cGetDeviceMAC(deviceid);
		return rt;
	}
	
	public synchronized int BroadcastServerSettings2Device(int uid, String multicastip) {
		
		int ret = 0;
		
		// A null multicast address means broadcast; otherwise the settings go to that multicast
		// group.
		if (multicastip == null) {
			ret = listener.i2cBroadcastCCSetings2Device(uid);
		} else {
			ret = listener.i2cMulticastCCSetings2Device(uid, multicastip);
		}

		return ret;
	}
	
	
	public synchronized Object[] GetUnsupportDeviceList(int uid) {
		
		Object[] macs = listener.getUnsupportDevices(uid);

		return macs;
	}
	
	public synchronized int UpgradeDeviceFirmware(int uid, String serverSVID, String deviceSVID, String fwname, String fwversion) {
		
		return 0;
	}
	
	/**
	 * Returns three strings in fixed order: pi text at index 0, device IP at 1, hsp as text at 2.
	 * Returns null when the listener has no device info.
	 */
	public synchronized ArrayList<String> GetDeviceFirmwareUpgradeInfo(int uid, String mac) {
		
		ArrayList<String> ret = new ArrayList<String>();
		DeviceInformation di = listener.s2cGetDeviceFirmwareUpgradeInfo(uid, mac);
		if (di != null) {
			ret.add(0, new String(di.pi));
			ret.add(1, di.getIP());
			ret.add(2, di.hsp + "");
		} else {
			return null;
		}
		
		return ret;
	}
	
	
	public synchronized Object[] GetLocalOnlineDeviceList(int uid) {
		
		Object[] macs = listener.getLocalOnlineDevices(uid);
		
		return macs;
	}
	
	public synchronized String GetCCServerVersion() {
		
		
		// Delegates to VersionManager; no listener is needed.
		String ret = VersionManager.GetCCServerVersion();
		
		return ret;
	}
	
	public synchronized boolean IsSupportCCServer(String CCVersion) {
		
		boolean ret = VersionManager.IsSupportCCServer(CCVersion);
		
		return ret; 
	}

	/**
	 * Reports VersionManager's answer for the model name.
	 */
	public synchronized boolean isSupportDevice(String modelname) {
		
		boolean ret = false;

		if (VersionManager.IsSupportDevice(modelname))
			ret = true;
		
		return ret;
	}
	
	
	/**
	 * Returns "No Version Info" unless the device is online and its fwversion is present; the
	 * returned text is szFWVersion.
	 */
	public synchronized String GetDeviceVersion(int uid, String mac) {
		String ret = "No Version Info";
		byte[] btmac = MyUtils.str2mac(mac);
		DeviceInformation di = listener.i2cGetOnlineDevice4PLC(btmac);
		if (di != null) {
			if (di.fwversion != null)
				ret = di.szFWVersion;
		}
		return ret;
	}
	
	/**
	 * Starts the NTP client with exactly two server entries and returns its code.
	 */
	public synchronized int NTPAdjustTime(String ip1, String ip2) {
		int rtc = 0;
		
		String[] ntpIPs = new String[2];
		ntpIPs[0] = ip1;
		ntpIPs[1] = ip2;
		rtc = NTPClient.startNTPClient(ntpIPs);
		
		return rtc;
	}
	
	public synchronized int NTPUpdateSettings(boolean enabled, String ip1, String ip2, int tzone) {
		
		return listener.i2cUpdateNTPSettings(enabled, ip1, ip2, tzone);
	}
	
	public synchronized void UpdateNamePushPullSettings(boolean enablepush, boolean synws,
			boolean syncsw, boolean synopw, boolean pulldev, boolean enshare,
			boolean powermngy, boolean logmngy){
		
		listener.i2cUpdateNamePushPullSettings(enablepush, synws,
				syncsw, synopw, pulldev, enshare,
				powermngy, logmngy);
		
	}
	
	/**
	 * Logs into the device, then sends one "ID=<id>\nNM=<name>\n" record per ID as status on port
	 * 0. Returns -1 for null input, -2 when the login fails or is refused, -3 when the listener
	 * rejects the status, and 1 on success. name must have at least as many entries as id.
	 */
	public synchronized int PushName2Device(int uid, String svid, String hwaddr, String[] id, String[] name) {
		if (svid==null || hwaddr==null || id==null || name==null)
		{
			DebugCenter.putDebug("Failed to push device name by web because of null input parameters",
					0);
			return -1;
		}
		
		byte[] mac = MyUtils.str2mac(hwaddr);
		
		DeviceInformation di = listener.i2cLoginDevice4PLC(uid, svid, mac);
		
		if (di == null || di.ack != 0) {
			DebugCenter.putDebug("Failed to push device name by web because login failed",
					0);
			return -2;
		}
		
		// format: ID=<id>\nNM=<name>\n
		String hexstr = "";
		int index = 0;
		int size = 0;
		ArrayList ar = new ArrayList();
		byte[] b = null;
		
		// Names that multiLanguageFilter converts get a two-byte prefix, 0 and the encoded length,
		// so a 6-byte result becomes 8 bytes. Other names use default-charset bytes.
		for (int i=0; i<id.length; i++){
			b = MyUtils.multiLanguageFilter(name[i]);
			if (b!=null) {
				byte[] bs = new byte[b.length+2];
				bs[0] = 0;
				bs[1] = (byte)(b.length);
				System.arraycopy(b, 0, bs, 2, b.length);
				ar.add(bs);
				// Each record reserves 8 bytes of fixed text plus 16 for the ID plus the name
				// bytes. A 16-byte ID and the name "Rack" give 28 bytes: "ID=" 3, ID 16, "\nNM="
				// 4, name 4, newline 1. IDs are therefore expected to encode to 16 bytes.
				size+=("ID=\nNM=\n".length())+16+bs.length;
				continue;
			}
			b = name[i].getBytes();
			ar.add(b);
			size+=("ID=\nNM=\n".length())+16+b.length;
		}
		
		byte[] status = new byte[size];
		
		for (int i=0; i<id.length; i++){
			String str = "ID="+id[i]+"\nNM=";
			System.arraycopy(str.getBytes(), 0, status, index, str.getBytes().length);
			index+=str.getBytes().length;
			System.arraycopy((byte[])ar.get(i), 0, status, index, ((byte[])ar.get(i)).length);		
			index += ((byte[])ar.get(i)).length;
			// A newline ends each record; the size sum above already counts it among the 8 fixed
			// bytes.
			status[index++] = 0x0A; 
		}
		
		
		int ret = 0;
		
		// Port 0 and a null direct URL mark a name push rather than a port status change.
		ret = listener.i2cSetDeviceStatusByPLC(uid, svid, mac, 0, status, null);

		if (ret >= 0)
			return 1;
		else {
			DebugCenter.putDebug("Failed to push device name by web: + " 
					+ new String(status).replace('\n', ' ') + ", ack: " + ret,
					0);
			return -3;
		}

	}
	
	/**
	 * Like PushName2Device, but the names are already encoded bytes and are copied unfiltered. id
	 * and name must have the same length or more names than IDs.
	 */
	public synchronized int PushName2DeviceII(int uid, String svid, String hwaddr, ArrayList<String> id, ArrayList<byte[]> name) {
		if (svid==null || hwaddr==null || id==null || name==null)
		{
			DebugCenter.putDebug("Failed to push device name by web because of null input parameters",
					0);
			return -1;
		}
		
		byte[] mac = MyUtils.str2mac(hwaddr);
		
		DeviceInformation di = listener.i2cLoginDevice4PLC(uid, svid, mac);
		
		if (di == null || di.ack != 0) {
			DebugCenter.putDebug("Failed to push device name by web because login failed",
					0);
			return -2;
		}
		
		// format: ID=<id>\nNM=<name>\n
		String hexstr = "";
		int index = 0;
		int size = 0;
		
		
		for (int i=0; i<id.size(); i++){
			size+=("ID=\nNM=\n".length())+16+name.get(i).length;
		}
		
		byte[] status = new byte[size];
		
		for (int i=0; i<id.size(); i++){
			String str = "ID="+id.get(i)+"\nNM=";
			System.arraycopy(str.getBytes(), 0, status, index, str.getBytes().length);
			index+=str.getBytes().length;
			System.arraycopy(name.get(i), 0, status, index, name.get(i).length);		
			index += name.get(i).length;
			status[index++] = 0x0A; 
		}
		
		
		int ret = 0;
		
		ret = listener.i2cSetDeviceStatusByPLC(uid, svid, mac, 0, status, null);

		if (ret >= 0)
			return 1;
		else {
			DebugCenter.putDebug("Failed to push device name by web: + " 
					+ new String(status).replace('\n', ' ') + ", ack: " + ret,
					0);
			return -3;
		}

	}
	
	/**
	 * Reads the device's current ID/name pairs from its status text and pushes only names that
	 * differ for IDs the device already has. IDs the device lacks are ignored. Returns 0 when
	 * nothing differs, and otherwise uses the same -1, -2, -3 and 1 codes as PushName2Device.
	 */
	public synchronized int SyncNameWithServer(int uid, String svid, String hwaddr, ArrayList<String> id, ArrayList<String> name) {
		if (svid==null || hwaddr==null || id==null || name==null)
		{
			DebugCenter.putDebug("Failed to synchronize name with server by web because of null input parameters",
					0);
			return -1;
		}
		
		byte[] mac = MyUtils.str2mac(hwaddr);
		
		DeviceInformation di = listener.i2cLoginDevice4PLC(uid, svid, mac);
		
		if (di == null || di.ack != 0) {
			DebugCenter.putDebug("Failed to synchronize name with server by web because login failed",
					0);
			return -2;
		}
		
		ArrayList<byte[]> ar = new ArrayList<byte[]>();
		ArrayList<String> serverid = new ArrayList<String>();
		ArrayList<String> servername = new ArrayList<String>();
		int index = 0;
		int size = 0;
		byte[] stbs = null;
		
		// split the device's status info into entries starting with "ID="
		stbs = di.getStatusInfo();
		if (stbs == null)
			stbs = new byte[0];
		// Splits the status into entries starting at each "ID=". An entry ends where the next
		// "ID=" begins; when none follows, the rest of the buffer is the last entry and the scan
		// stops. "ID=1\nNM=a\nID=2\nNM=b\n" gives two entries. Buffers of fewer than four bytes
		// give none.
		for (int i=0; i<stbs.length-3; i++) {
			if (stbs[i] == 'I' && stbs[i+1] == 'D' && stbs[i+2] == '=') {
				int j;
				for (j=i+3; j<stbs.length-3; j++)
					if (stbs[j] == 'I' && stbs[j+1] == 'D' && stbs[j+2] == '=') {
						// entry runs up to the next "ID="
						byte[] bs = new byte[j-i];
						System.arraycopy(stbs, i, bs, 0, j-i);
						ar.add(bs);
						break;
					}
				if (j == stbs.length-3) { // can't find one more entry
					byte[] bs = new byte[stbs.length-i];
					System.arraycopy(stbs, i, bs, 0, stbs.length-i);
					ar.add(bs);
					break;
				}
			}
		}
		
		
		for (int i=0; i<ar.size(); i++) {
			byte[] bs = ar.get(i);
			String _str = new String(bs);
			int a = 0;
			int b = 0;
			// The ID is the text between "ID=" and the next newline; entries without that newline
			// or without "NM=" are skipped.
			a = _str.indexOf("ID=");
			b = _str.indexOf("\n", a+3);
			if (a<0 || b<=0 || b<=a)
				continue;
			String sid = _str.substring(a, b);
			a = _str.indexOf("NM=");
			if (a<0)
				continue;
			
			sid = sid.substring(3);
			// The name is decoded by multiLanguageDecoder starting right after "NM=", so names
			// written with the filter prefix are read back.
			String sname = MyUtils.multiLanguageDecoder(bs, a+3);
			
			serverid.add(sid);
			servername.add(sname);
			
		}
		
		ArrayList<String> sid = new ArrayList<String>();
		ArrayList<String> sname = new ArrayList<String>();
		size = 0;
		index = 0;
		
		// For each requested ID the device entries are searched. A differing name queues the
		// update and stops the search; a matching name does not, so a later entry with the same ID
		// but another name can still queue it.
		for (int i=0; i<id.size(); i++){
			for (int j=0; j<serverid.size(); j++){
				if (!id.get(i).equals(serverid.get(j)))
					continue;
				if (!name.get(i).equals(servername.get(j))) {
					sid.add(id.get(i));
					sname.add(name.get(i));
					break;
				}
			}
		}
		
		if (sid.size()==0)
			return 0;
		
		// fill status
		ArrayList<byte[]> ar_bs = new ArrayList<byte[]>();
		byte[] b = null;
		// Encodes names exactly as PushName2Device does, filter prefix included, so the device
		// reads both paths the same way.
		for (int i=0; i<sid.size(); i++){
			b = MyUtils.multiLanguageFilter(sname.get(i));
			if (b!=null) {
				byte[] bs = new byte[b.length+2];
				bs[0] = 0;
				bs[1] = (byte)(b.length);
				System.arraycopy(b, 0, bs, 2, b.length);
				ar_bs.add(bs);
				size+=("ID=\nNM=\n".length())+16+bs.length;
				continue;
			}
			b = sname.get(i).getBytes();
			ar_bs.add(b);
			size+=("ID=\nNM=\n".length())+16+b.length;
		}
		
		byte[] status = new byte[size];
		
		for (int i=0; i<sid.size(); i++){
			String str = "ID="+sid.get(i)+"\nNM=";
			System.arraycopy(str.getBytes(), 0, status, index, str.getBytes().length);
			index+=str.getBytes().length;
			System.arraycopy((byte[])ar_bs.get(i), 0, status, index, ((byte[])ar_bs.get(i)).length);		
			index += ((byte[])ar_bs.get(i)).length;
			status[index++] = 0x0A; 
		}
		
		
		int ret = 0;
		
		ret = listener.i2cSetDeviceStatusByPLC(uid, svid, mac, 0, status, null);

		if (ret >= 0)
			return 1;
		else {
			DebugCenter.putDebug("Failed to synchronize name with server by web: + " 
					+ new String(status).replace('\n', ' ') + ", ack: " + ret,
					0);
			return -3;
		}	
	}
	
	/**
	 * Only svid and hwaddr are checked; id and name go to the listener as given, null included.
	 */
	public synchronized int SyncNameWithDevice(int uid, String svid, String hwaddr, ArrayList<String> id, ArrayList<String> name) {
		if (svid==null || hwaddr==null)
		{
			DebugCenter.putDebug("Failed to synchronize name with device because of null input parameters",
					0);
			return -1;
		}
		
		byte[] mac = MyUtils.str2mac(hwaddr);
		
		
		int ret;
		
		ret = listener.i2cSyncNameWithDevice(uid, svid, mac, id, name);
		
		return ret;
	}
	
	// if port info has been connected, then bring viewer to top; else, launch viewer
	public synchronized int LaunchDeviceViewer(int vieweruid, int viewerport, Object[] ps) {		
		int result = 0;
		
		String localserverid = listener.getDBLocalServerID();
		
		PortInfo tmp;
		Viewer v;
		Session session = listener.i2cGetSessionStatus(vieweruid);
		
		if (session == null)
			return -1;
		
		v = session.getViewer(viewerport);
		if (v == null && ps == null)
			return -2; //no exist viewer and no portinfo
		
		// Only a viewer that is connected is reused; one that exists but is not connected is
		// replaced by the new Viewer built below.
		if (v!=null && v.connectedFlag > 0) {	
			listener.i2cViewerPush2Top(vieweruid, viewerport);
			return 0;
		}
		if (ps == null)
			return -3;
		
		v = new Viewer();
		
		for (int i=0; i<ps.length; i++) {
			tmp = (PortInfo)ps[i];
			v.addPort(tmp);
			DeviceInformation d = null;
			
			// A MAC of twelve zeros marks a port with no device behind it: its model name becomes
			// "N/A" and an empty DeviceInformation stands in for the device.
			if (tmp.szMac.equals("000000000000")) {
				tmp.szModelName = "N/A";
				v.addDevice(new DeviceInformation());
			}
			else {
				// Twelve hex characters become the six MAC bytes used for the lookup. A device
				// with several ports is added to the viewer once, checked by its MAC.
				MyUtils.hexStringToBytes(tmp.szMac, tmp.mac, 0, 12);
				d = listener.i2cGetOnlineDevice4PLC(tmp.mac);
				if (d != null) {
					tmp.szModelName = d.getModelName();
					if (v.getDevice(d.mac) == null)
						v.addDevice(d);
				}
				else
					System.out.println("Device is offline when servlet is going to launch viewer to access it, what happened for: " + tmp.szMac);
			}
		}
		
		// The viewer is marked as launched but not yet connected; a later call sees connectedFlag
		// 0 and does not raise it.
		v.launchedFlag = 1;
		v.connectedFlag = 0;
		v.szSVID = localserverid;
		
		result = listener.i2cViewerRegister(vieweruid, viewerport, v);
		
		return result;
	}
	
	/**
	 * Parses port descriptions into PortInfo objects and launches a viewer with them; the launch
	 * result is discarded. A non-empty UAR means one comma-separated entry; an empty UAR means
	 * several entries separated by '#', each with its own UAR.
	 */
	public synchronized void SetPortInfo(String input, String UAR, int viewerport, int vieweruid) {
		ArrayList ps = new ArrayList();
		PortInfo tmp;
		String[] entries, params, fields, strs, ports;	
		int a;
		
		if (UAR.length() != 0) { // single port entry
			tmp = new PortInfo();
			// Single-entry fields: [0] user name, [1] "DID:MAC:prefix:encoded port name:encoded
			// device name", [2] viewer type, [3] routing type, [4] "DIP|port#port2", [5] to [7]
			// "IP|port" for each hop, and [13], [14] the blade fields.
			params = input.split(",");
			// The blade fields exist only when there are more than 14 fields; '@' in them stands
			// for a comma, since commas separate fields.
			if ( params.length > 14) {
				tmp.szBladeHotKey = params[13].replaceAll("@", ",");
				tmp.szBladeNumbers = params[14].replaceAll("@", ",");
			}
			tmp.szUserName = params[0];
			tmp.szUAR = UAR;
			tmp.iUAR = GetUARFlag(tmp.szUAR);
			// get parameter of PortInfo: device ID, MAC, port name and device name
			fields = params[1].split(":");
			tmp.szDID = fields[0];
			tmp.szMac = fields[1];
			
			try {
				// UTF-8 is a charset every Java runtime must support, so the catch branch with the
				// raw text is not reached in practice.
				tmp.szPortName = fields[2] + " " + URLDecoder.decode(fields[3], "UTF-8");
				tmp.szDeviceName = URLDecoder.decode(fields[4], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				tmp.szPortName = fields[2] + " " + fields[3];
				tmp.szDeviceName = fields[4];
			}
			
			tmp.viewerType = Integer.parseInt(params[2]);
			tmp.iVCT = Integer.parseInt(params[3]);
			// "host|9000#9001" gives DIP "host", DJCP 9000 and DJLP 9001; the second port is
			// optional.
			strs = params[4].split("\\|");
			tmp.szDIP = strs[0];
			ports = strs[1].split("#");
			tmp.iDJCP = Integer.parseInt(ports[0]);
			if (ports.length>1)
				tmp.iDJLP = Integer.parseInt(ports[1]);
			strs = params[5].split("\\|");
			// A hop field without '|' leaves that hop's address and port at their defaults.
			if (strs.length > 1) {
				tmp.szFSIP = strs[0];
				tmp.iFSPT = Integer.parseInt(strs[1]);
			}
			strs = params[6].split("\\|");
			if (strs.length > 1) {
				tmp.szSSIP = strs[0];
				tmp.iSSPT = Integer.parseInt(strs[1]);
			}
			strs = params[7].split("\\|");
			if (strs.length > 1) {
				tmp.szMSIP = strs[0];
				tmp.iMSPT = Integer.parseInt(strs[1]);
			}
			
			tmp.szPortID = listener.s2cGetDevicePortID(tmp.szDID);
			tmp.sysMacroID = listener.s2cGetSystemMacroID(tmp.szDID, tmp.viewerType);
			ps.add(tmp);
		}
		else { // several port entries separated by '#'
			entries = input.split("#");
			for (int i = 0; i < entries.length; i++) {
				tmp = new PortInfo();
				params = entries[i].split(",");
				// Here the blade fields sit one position later, at 14 and 15, and need more than
				// 15 fields.
				if (params.length > 15) {
					tmp.szBladeHotKey = params[14].replaceAll("@", ",");
					tmp.szBladeNumbers = params[15].replaceAll("@", ",");
				}
				// "GEN" in field 9 marks a generic entry: [0] login name, [1] password, [2] viewer
				// type, [3] routing type, [4] "DIP|port", [8] encoded device name, [10] device ID.
				// It has no MAC and no user access string.
				if (params[9].equalsIgnoreCase("GEN")) { //generic
					tmp.szLoginName = params[0];
					tmp.szLoginPSW = params[1];
					tmp.iGenericFlag = 1;
					
					tmp.viewerType = Integer.parseInt(params[2]);
					tmp.iVCT = Integer.parseInt(params[3]);
					strs = params[4].split("\\|");
					tmp.szDIP = strs[0];
					tmp.iDJCP = Integer.parseInt(strs[1]);
					strs = params[5].split("\\|");
					if (strs.length > 1) {
						tmp.szFSIP = strs[0];
						tmp.iFSPT = Integer.parseInt(strs[1]);
					}
					strs = params[6].split("\\|");
					if (strs.length > 1) {
						tmp.szSSIP = strs[0];
						tmp.iSSPT = Integer.parseInt(strs[1]);
					}
					strs = params[7].split("\\|");
					if (strs.length > 1) {
						tmp.szMSIP = strs[0];
						tmp.iMSPT = Integer.parseInt(strs[1]);
					}
					try {
						tmp.szDeviceName = URLDecoder.decode(params[8], "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// Viewer types 100 and 101 get the port names "SSH" and "TELNET"; other
					// generic types keep the default name.
					if (tmp.viewerType == 100)
						tmp.szPortName = "SSH";
					if (tmp.viewerType == 101)
						tmp.szPortName = "TELNET";
					
					tmp.szDID = params[10]; // device id
					// pad device id to 16 bytes
					a = 16-tmp.szDID.getBytes().length;
					for (int j = 0; j < a; j++)
						tmp.szDID += '\0';
					// Generic ports get the access string "F" with all flag bits set (0xFF), not a
					// value from GetUARFlag.
					tmp.szUAR = "F";
					tmp.iUAR = 0xFF;
				}
				else {
					tmp.szUserName = params[0];
					tmp.viewerType = Integer.parseInt(params[2]);
					fields = params[1].split(":");
					tmp.szDID = fields[0];
					tmp.szMac = fields[1];
					// The access string comes from the entry itself, with '@' standing for commas.
					tmp.szUAR = fields[4].replaceAll("@", ",");
					tmp.iUAR = GetUARFlag(tmp.szUAR);
					
					try {
						tmp.szPortName = fields[2] + " " + URLDecoder.decode(fields[3], "UTF-8");
					} catch (UnsupportedEncodingException e) {
						tmp.szPortName = fields[2] + " " + fields[3];
					}
					
					tmp.iVCT = Integer.parseInt(params[3]);
					
					strs = params[4].split("\\|");
					tmp.szDIP = strs[0];
					// Ports inside an entry are split on '^', not '#' as in the single-entry form,
					// because '#' already separates entries here.
					ports = strs[1].split("\\^");
					tmp.iDJCP = Integer.parseInt(ports[0]);
					if (ports.length>1)
						tmp.iDJLP = Integer.parseInt(ports[1]);
					strs = params[5].split("\\|");
					if (strs.length > 1) {
						tmp.szFSIP = strs[0];
						tmp.iFSPT = Integer.parseInt(strs[1]);
					}
					strs = params[6].split("\\|");
					if (strs.length > 1) {
						tmp.szSSIP = strs[0];
						tmp.iSSPT = Integer.parseInt(strs[1]);
					}
					strs = params[7].split("\\|");
					if (strs.length > 1) {
						tmp.szMSIP = strs[0];
						tmp.iMSPT = Integer.parseInt(strs[1]);
					}
						
					try {
						tmp.szDeviceName = URLDecoder.decode(params[8], "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// The port ID and system macro ID are looked up only for non-generic entries.
					tmp.szPortID = listener.s2cGetDevicePortID(tmp.szDID);
					tmp.sysMacroID = listener.s2cGetSystemMacroID(tmp.szDID, tmp.viewerType);
				}
				ps.add(tmp);
			}
		}
		
		LaunchDeviceViewer(vieweruid, viewerport, ps.toArray());
		
		return;
	}
	
	/**
	 * Maps an access string to flag bits; the first match in the order below wins, compared
	 * without regard to case. "F,M1" and "J,W,S,M" give 7; "J,W" and "J" give 1; "F" alone gives
	 * 1; "PV", "J,W,V", "J,V" and "V" give 0, as does anything else. "J,W,V" has to be tested
	 * before "J,W", or it would get 1.
	 */
	public synchronized int GetUARFlag(String UAR) {
		int result = 0;
		
		String upper = UAR.toUpperCase();
		
		if (upper.indexOf("F,M1") > -1)
			result|=7;
		else if (upper.indexOf("PV") > -1)
			return result;
		else if (upper.indexOf("J,W,S,M") > -1)
			result|=7;
		else if (upper.indexOf("J,W,V") > -1)
			return result;
		else if (upper.indexOf("J,W") > -1)
			result|=1;
		else if (upper.indexOf("J,V") > -1)
			result = result;
		else if (upper.indexOf("J") > -1)
			result|=1;
		else if (upper.indexOf("V") > -1)
			return result;
		else if (upper.indexOf("F") > -1)
			result|=1;
		
		return result;
	}
	
	/**
	 * Always returns 0; the listener's handling has no result.
	 */
	public synchronized int EndViewerConnection(int vieweruid, int viewerport, String location) {
		int result = 0;
		
		listener.i2cEndViewerConnection(vieweruid, viewerport, location);
		
		return result;
	}
	
	/**
	 * Returns the addresses that fail the ping test, so an empty list means all answered. The
	 * checks run while the instance lock is held.
	 */
	public synchronized ArrayList<String> OOBVerifyPingList(String[] ips) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		NetworkMonitor nma = NetworkMonitor.getInstance();
		
		for (int i=0; i<ips.length; i++) {
				
			if (nma.PingAServerTest(ips[i]) == false)
				result.add(ips[i]);
		}
		
		return result;
	}
	
	/**
	 * Returns the URLs that fail the connection test; an empty list means all succeeded.
	 */
	public synchronized ArrayList<String> OOBVerifyHttpList(String[] ips) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		NetworkMonitor nma = NetworkMonitor.getInstance();
		
		for (int i=0; i<ips.length; i++) {
				
			if (nma.URLConnectionTest(ips[i]) == false)
				result.add(ips[i]);
		}
		
		return result;
	}
	
	/**
	 * Tells NetworkMonitor to reload its settings and always returns 0.
	 */
	public synchronized int OOBUpdateSettings() {
		 
		NetworkMonitor nm = NetworkMonitor.getInstance();
		nm.UpdateOOBSettings();
		
		return 0;
	}
	
	public synchronized void OOBHangupConnection() {
		
		NetworkMonitor nm = NetworkMonitor.getInstance();
		nm.HangupPPPConnection();
	}
	
	/**
	 * Copies the arguments into a GenericDevInfo and hands it to the listener; portinfo goes into
	 * m_UUID. With monitoring 0 the interval is forced to 20 whatever checkinterval says.
	 */
	public synchronized void AddMonitorGenericDevice(String svid, String did,
			String ip, int port, int type, String subtype,
			String adminname, String adminpwd, int timeout, String portinfo,
			int networktype, String uAC, String pAC, int port2, int monitoring, int checkinterval) {
		
		GenericDevInfo gdi = new GenericDevInfo();
		
		gdi.m_iType = type;
		gdi.m_subType = subtype;
		gdi.m_DID = did;
		gdi.m_SVID = svid;
		gdi.m_IP = ip;
		gdi.m_iPort = port;
		gdi.m_adminName = adminname;
		gdi.m_adminPSW = adminpwd;
		gdi.m_iTimeout = timeout;
		gdi.m_UUID = portinfo;
		gdi.m_iConnType = networktype;
		gdi.m_unField = uAC;
		gdi.m_pswField = pAC;
		gdi.m_iPort2 = port2;
		gdi.m_iMonitFlag = monitoring;
		gdi.m_iMonitInterval = checkinterval;
		if (gdi.m_iMonitFlag == 0)
			gdi.m_iMonitInterval = 20;  //default value
		
		// A null SVID, or one shorter than 8 characters, is replaced by eight '0' characters.
		if (gdi.m_SVID==null || gdi.m_SVID.length() < 8)
			gdi.m_SVID = "00000000";
		
		listener.i2cAddMonitorGenericDevice(gdi);
		
	}
	
	// Update Generic Device after it changed
	public synchronized void UpdateMonitorGenericDevice(String svid, String did,
			String ip, int port, int type, String subtype,
			String adminname, String adminpwd, int timeout, String portinfo,
			int networktype, String uAC, String pAC, int port2, int monitoring, int checkinterval) {
		
		// Builds the record with exactly the same field mapping and defaults as
		// AddMonitorGenericDevice, so an update stores the same shape as an add.
		GenericDevInfo gdi = new GenericDevInfo();
		
		gdi.m_iType = type;
		gdi.m_subType = subtype;
		gdi.m_DID = did;
		gdi.m_SVID = svid;
		gdi.m_IP = ip;
		gdi.m_iPort = port;
		gdi.m_adminName = adminname;
		gdi.m_adminPSW = adminpwd;
		gdi.m_iTimeout = timeout;
		gdi.m_UUID = portinfo;
		gdi.m_iConnType = networktype;
		gdi.m_unField = uAC;
		gdi.m_pswField = pAC;
		gdi.m_iPort2 = port2;
		gdi.m_iMonitFlag = monitoring;
		gdi.m_iMonitInterval = checkinterval;
		if (gdi.m_iMonitFlag == 0)
			gdi.m_iMonitInterval = 20;  //default value
		
		if (gdi.m_SVID==null || gdi.m_SVID.length() < 8)
			gdi.m_SVID = "00000000";
		
		listener.i2cUpdateMonitorGenericDevice(gdi);
	}
	
	/**
	 * Deletion goes by device ID alone; svid is not used.
	 */
	public synchronized void DeleteMonitorGenericDevice(String svid, String did) {
		
		listener.i2cDeleteMonitorGenericDevice(did);
		
	}
	
	public synchronized int pollingGenericDeviceStatus(String did)  {
		
		int result =listener.i2cPollingGenericDeviceStatus(did);
		
		return result;
	}
	
	
	/**
	 * Puts the given server address and port and the device's server ID into dt, adds the first
	 * hop when the routing type is non-zero, and returns that type unchanged; type 4 is not turned
	 * into 0 here. Returns -1 without parameters or without dt.
	 */
	public synchronized int GetGenericDeviceStatus(int srouid, String srcSVID, String xenSVID, String svipaddress, int svport, ServletData dt) {
		ProxyParameter pp;
		
		pp = listener.i2cGetGenericDeviceStatus(srouid, xenSVID, svipaddress, svport);
		
		if (pp == null)
		{
			return -1;
		}
		
		if (dt == null)
		{
			return -1;
		}
		
		dt.szServerDIP = svipaddress;
		dt.serverDPT = svport;
		
		dt.szDevServerID = pp.szDeviceSVID;
		
		int svct = pp.vct;

		if (pp.vct != 0) {
			dt.szServerFSIP = pp.szFSIP;
			dt.serverFSPT = pp.fspt;
		}

		return svct;
		
	}
	
	//Get parameter for viewer that connect to generic device(network equipment or other device that not need device login)
	public synchronized int GetGenericViewerParameters(int srouid, String srcSVID, String xenSVID, String xenSVIP, int xenPort, String loginparam, int servertype, ServletData dt) {
		ProxyParameter pp;
		
		pp = listener.i2cGetGenericDeviceViewerParameters(srouid, xenSVID, xenSVIP, xenPort, loginparam, servertype);
		
		if (pp == null)
		{
			return -1;
		}
		
		if (dt == null)
		{
			return -1;
		}
		
		dt.szViewerDIP = xenSVIP;
		dt.viewerDPT = xenPort;

		int vct = pp.vct;

		if (pp.vct == 0) {
			// not need proxy. Viewer connect to device directly
		} else if (pp.vct == 4) {
			dt.szViewerTempIP = pp.szTempIP;
			dt.szViewerDIP = pp.szTempIP;
			vct = 0;
		} else if (pp.vct == 1) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = "0.0.0.0";
			dt.viewerSSPT = 0;
		} else if (pp.vct == 2) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = pp.szSSIP;
			dt.viewerSSPT = pp.sspt;

		} else if (pp.vct == 3) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = pp.szSSIP;
			dt.viewerSSPT = pp.sspt;

			dt.szViewerMSIP = pp.szMSIP;
			dt.viewerMSPT = pp.mspt;
		}

	    dt.szViewerHttpsIP = pp.szHttpsIP;
		dt.viewerHttpsPT =  pp.httpsPort;
		
		return vct;
	}
	
	public synchronized String getGenericDeviceInstInfo(String did) {
		String ret = null;
		GenericDevInfo gdi = null;
		
		gdi = listener.i2cGetGenericDeviceInstallInfo(did);
		if (gdi!=null && gdi.m_instInfo != null)
			ret = gdi.m_instInfo;
		return ret;
	}
	
	public synchronized int updateGenericDeviceInstInfo(int uid, String did, String instinfo) {
		listener.i2cUpdateGenericDevice(uid, did, instinfo);
		return 0;
	}
	
	public synchronized GenericDevInfo getOnlineGenericDevice(String did) {
		GenericDevInfo gdi = listener.i2cGetOnlineGenericDevice(did);
		
		if (gdi==null)
			return null;
		return gdi;
	}
	
	public synchronized Object[] getOnlineGenericDevices() {
		return listener.i2cGetOnlineGenericDevices();
	}
	
	/**
	 * Handles only types 0, 4 and 1; for types 2 and 3 only the device address and port are
	 * filled, and the type is returned as is.
	 */
	public synchronized int GetServerLoginParameters(int srouid, String agentSVID, ServletData dt) {
		ProxyParameter pp;
		
		pp = listener.i2cGetServerLoginParameters(srouid, agentSVID);
		
		if (pp == null)
		{
			return -1;
		}
		
		dt.szServerDIP = pp.szDIP;
		dt.serverDPT = pp.dpt;
		int vct = pp.vct;
		
	
		if (pp.vct == 0) {
			// not need proxy. Viewer connect to device directly
		} else if (pp.vct == 4) {
			dt.szServerTempIP = pp.szTempIP;
			dt.szServerDIP = pp.szTempIP;
			vct = 0;
		} else if (pp.vct == 1) {
			dt.szServerFSIP = pp.szFSIP;
			dt.serverFSPT = pp.fspt;

		} else if (pp.vct == 2) {
			// not support
		} else if (pp.vct == 3) {
			// not support
		}

	    //not support httpsIP and httpsPort
		
		return vct;

	}
	
	public synchronized String getNetworkBridgeInfo(String srcSVID, String bridgeSVID) {
		
		// Either ID being null gives an empty string without calling the listener.
		if (srcSVID == null || bridgeSVID == null)
			return "";
		
		String ret = listener.i2cGetNetworkBridgeInfo(srcSVID, bridgeSVID);
		
		return ret;
	}
	
	/**
	 * Builds the viewer command-line options in dt.szViewerStartupParam. VNC uses -HOST, -PORT,
	 * -USER, -PASSWORD and -VCTPARAM; RDP uses a title plus -h, -t, -u, -p and -v. Any other
	 * protocol returns -2 after the device address is already set in dt. Returns the routing type,
	 * with 4 reported as 0.
	 */
	public synchronized int GetGenericStartupParameters(int srouid, String srcSVID, String xenSVID, String xenSVIP, int xenPort, String loginparam, 
			String protocol, String hwname, String pwd, ServletData dt) {
		ProxyParameter pp;
		
		pp = listener.i2cGetGenericDeviceViewerParameters(srouid, xenSVID, xenSVIP, xenPort, loginparam, 0);
		
		if (pp == null)
		{
			return -1;
		}
		
		if (dt == null)
		{
			return -1;
		}
		
		dt.szViewerDIP = xenSVIP;
		dt.viewerDPT = xenPort;
		
		String viewerpara1 = "", viewerpara2 = "", viewerpara3 = "", viewerpara4 = "",viewerpara5 = "",viewerpara6 = "";
		
		if (protocol.indexOf("VNC")>=0) {
			viewerpara2 = " -HOST ";
			viewerpara3 = " -PORT ";
			viewerpara4 = " -USER ";
			viewerpara5 = " -PASSWORD ";
			viewerpara6 = " -VCTPARAM ";
		}
		else if (protocol.indexOf("RDP")>=0) {
			viewerpara1 = " -T " + VersionManager.GetRDPViewerTitle();
			viewerpara2 = " -h ";
			viewerpara3 = " -t ";
			viewerpara4 = " -u ";
			viewerpara5 = " -p ";
			viewerpara6 = " -v ";
		}
		else
			return -2;
		
		// viewerpara1 collects the trailing options: user, then the password in encoded form, so
		// the raw password never appears in the string.
		if (hwname != null && hwname.length() > 0)
			viewerpara1 += viewerpara4 + hwname;
		
		if (pwd != null && pwd.length() > 0) {
			String encryptpsw = MyUtils.getMyEncodedParam(pwd.getBytes());
			viewerpara1 = viewerpara1 + viewerpara5 + encryptpsw;
		}
		
		int svct = pp.vct;
		
	
		if (pp.vct == 0) {
			// not need proxy. Viewer connect to device directly
			dt.szViewerStartupParam = viewerpara2 + dt.szViewerDIP + viewerpara3 + dt.viewerDPT + viewerpara1;
		} else if (pp.vct == 4) {
			dt.szViewerTempIP = pp.szTempIP;
			dt.szViewerDIP = pp.szTempIP;
			svct = 0;
			dt.szViewerStartupParam = viewerpara2 + dt.szViewerDIP + viewerpara3 + dt.viewerDPT + viewerpara1;
		} else if (pp.vct == 1) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = "0.0.0.0";
			dt.viewerSSPT = 0;

			// With a hop, the viewer connects to the first-hop address and port, and the real
			// target goes in the routing option: " -HOST fs -PORT 8443 -VCTPARAM
			// VCT=1;DIP=host;DPT=5900;" followed by the trailing options.
			dt.szViewerStartupParam = viewerpara2 + dt.szViewerFSIP + viewerpara3 + dt.viewerFSPT + 
					viewerpara6 + "VCT=1;DIP=" + dt.szViewerDIP + ";DPT=" + dt.viewerDPT + ";" + viewerpara1;		
		} 
		else if (pp.vct == 2) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = pp.szSSIP;
			dt.viewerSSPT = pp.sspt;

			dt.szViewerStartupParam = viewerpara2 + dt.szViewerFSIP + viewerpara3 + dt.viewerFSPT + 
					viewerpara6 + "VCT=2;SSIP=" + dt.szViewerSSIP + ";SSPT=" + dt.viewerSSPT + ";" +
					"DIP=" + dt.szViewerDIP + ";DPT=" + dt.viewerDPT + ";" + viewerpara1;
			
		} 
		else if (pp.vct == 3) {
			dt.szViewerFSIP = pp.szFSIP;
			dt.viewerFSPT = pp.fspt;
			dt.szViewerSSIP = pp.szSSIP;
			dt.viewerSSPT = pp.sspt;

			dt.szViewerMSIP = pp.szMSIP;
			dt.viewerMSPT = pp.mspt;

			dt.szViewerStartupParam = viewerpara2 + dt.szViewerFSIP + viewerpara3 + dt.viewerFSPT + 
					viewerpara6 + "VCT=3;MSIP=" + dt.szViewerMSIP + ";MSPT=" + dt.viewerMSPT + ";" +
					"SSIP=" + dt.szViewerSSIP + ";SSPT=" + dt.viewerSSPT + ";" + 
					"DIP=" + dt.szViewerDIP + ";DPT=" + dt.viewerDPT + ";" + viewerpara1;
		}

	    dt.szViewerHttpsIP = pp.szHttpsIP;
		dt.viewerHttpsPT =  pp.httpsPort;
		
		return svct;
	}
	
	
	/**
	 * Builds a routing string for the server viewer, or "" for types 0 and 4 and on failure. The
	 * format is "VCT=n;DIP=..;DPT=..;" with any MSIP and SSIP pairs, then "#" and the first hop
	 * "FSIP=..;FSPT=..;".
	 */
	public synchronized String GetXenViewerProxyParameter(int srouid, String srcSVID, String xenSVID,
			String svipaddress, int svport, ServletData dt) {
		ProxyParameter pp;
		String xenProxyString = "";
		
		pp = listener.i2cGetGenericDeviceStatus(srouid, xenSVID, svipaddress, svport);
		
		if (pp == null)
		{
			return "";
		}
		
		if (dt == null)
		{
			return "";
		}
		
		dt.szServerDIP = svipaddress;
		dt.serverDPT = svport;
		
		dt.szDevServerID = pp.szDeviceSVID;
		
		int svct = pp.vct;

		if (pp.vct == 0) {
			// not need proxy. Viewer connect to server directly
			xenProxyString = "";
		} else if (pp.vct == 4) {
			xenProxyString = "";
		} else if (pp.vct == 1) {
			// DIP and DPT come from dt's viewer fields as the caller left them, while svipaddress
			// only fills the server fields above, so callers must set the viewer fields first.
			xenProxyString = "VCT=1;DIP=" + dt.szViewerDIP + ";DPT=" + dt.viewerDPT + ";"
			+ "#FSIP=" + pp.szFSIP + ";FSPT=" + pp.fspt + ";" ;

		} else if (pp.vct == 2) {
			xenProxyString = "VCT=2;DIP=" + dt.szViewerDIP + ";DPT=" + dt.viewerDPT + ";" +
			"SSIP=" + pp.szSSIP + ";SSPT=" + pp.sspt + ";" + "#FSIP=" + pp.szFSIP + ";FSPT=" + pp.fspt + ";" ;

		} else if (pp.vct == 3) {
			xenProxyString = "VCT=3;DIP=" + dt.szViewerDIP + ";DPT=" + dt.viewerDPT + ";" 
			+ "MSIP=" + pp.szMSIP + ";MSPT=" + pp.mspt + ";" + "SSIP=" + pp.szSSIP + ";SSPT=" + pp.sspt + ";" 
			+ "#FSIP=" + pp.szFSIP + ";FSPT=" + pp.fspt + ";" ;
		}

		return xenProxyString;
		
	}
	
	/**
	 * Passes the task status straight to the listener.
	 */
	public synchronized void UpdateTaskStatusServerRegister( String tid,String svid, int status, byte[]  mobject )
	{
		listener.i2cUpdateTaskStatusServerRegister(tid, svid, status, mobject);
	}
	
	//================== functions to define message board ==========
	public synchronized ArrayList<MessageUser> GetOnlineMessageUsers(int uid) {
		ArrayList<MessageUser> result = new ArrayList<MessageUser>();		

		// messageuserid = sessionID@serverID
		// messageusername = user@clientIP

		ArrayList sessionresult = listener.i2cGetAllOnlineSessions(uid);

		// A null session list gives an empty result, not null.
		if (sessionresult != null) {
			for (int i = 0; i < sessionresult.size(); i++) {
				Session session = ((Session) sessionresult.get(i));
				MessageUser mu = new MessageUser();
				mu.msgUserID = session.getSessionID() + "@"
						+ session.getServerID();
				mu.msgUserName = session.getUserName() + "@"
						+ session.getClientIP();
				result.add(mu);
			}

		} else {
			System.out.println("No any active sessions when get online message users - uid: " + uid);
		}

		return result;		
	}

	public synchronized ArrayList<MessageRecord> GetMyMessageBoard(int uid) {
		return listener.i2cGetMyMessageBoard(uid);
	}
	
	public synchronized void ClearMyMessageBoard(int uid) {
		listener.i2cClearMyMessageBoard(uid);
	}
	
	/**
	 * Sends after checking the format. The sender must contain '@', every comma-separated
	 * recipient must contain '@', and the message must split on the DEL character (0x7F) into at
	 * least two parts. Any failure returns an empty list. The original strings, not the split
	 * parts, go to the listener.
	 */
	public synchronized ArrayList<MessageRecord> SendMessage2OnlineUser(String szFromUser, String szToUsers, String szMessage) {
		String[] from = szFromUser.split("@");
		String[] to = szToUsers.split(",");
		String[] msg = szMessage.split(String.valueOf('\u007f'));
		ArrayList<MessageRecord> ret = new ArrayList<MessageRecord>();
		
		// Verified input parameters
		if (from==null || from.length<2 || to==null || to.length<1 || msg==null || msg.length<2) {
			System.out.println("*** Input parameters error when send message to onine user - form: " + szFromUser +
					", to: " + szToUsers + ", Msg: " + szMessage);
			return ret;
		}
		for (int i=0; i<to.length; i++) {
			String[] userid = to[i].split("@");
			if (userid==null || userid.length<2) {
				System.out.println("***** Input parameters error when send message to onine user - form: " + szFromUser +
						", to: " + szToUsers + ", Msg: " + szMessage);
				return ret;
			}
		}
		// end of verification of input parameters
		
		return listener.i2cSendMessage2OnineUser(szFromUser, szToUsers, szMessage);
		
	}
	
	/**
	 * Returns 0 before init instead of throwing, which lets pollers run early.
	 */
	public synchronized int GetNewMessageFlag(int uid) {
		if (listener==null)
			return 0;
		
		return listener.i2cGetNewMessageFlag(uid);
	}
	
	public synchronized int LockPortStatus(String szSessionkey, int semi) {
		int result = 0;
		
		result = listener.i2cLockPortStatus(szSessionkey, semi);
		
		return result;
	}
	
	
	public synchronized int UnlockPortStatus(String szSessionkey) {
		int result = 0;
		
		// The result is always 0; the listener's unlock gives none.
		listener.i2cUnlockPortStatus(szSessionkey);
		
		return result;
	}
	
	public synchronized boolean CheckPortLockStatus(String szSessionkey) {
		
		boolean result = false;
		
		result = listener.i2cCheckPortLockStatus(szSessionkey);
		
		return result;
	}

	// local request, macroIDs, macroValues not allow null, but macroIDs.size() == macroValues.size()
	public synchronized int LocalSetDeviceSystemMacro(int uid, String svid, String sid, ArrayList<String> macroIDs, ArrayList<String> macroValues) {
		if (svid==null || sid==null || macroIDs==null || macroValues==null || macroIDs.size()!=macroValues.size()) {
			DebugCenter.putDebug("Failed to update System Macro to SN1148 by local request",
					0);
			return -1;
		}
		
		byte[] mac = MyUtils.str2mac(sid);
		
		int num = macroIDs.size();
		int cursor = 0;
		int size = 1;
		for (int i=0; i<macroIDs.size(); i++) {
			size += 1+16+1+macroValues.get(i).getBytes().length;
		}
		byte[] bt = new byte[size];
		
		// The count and each value length are single bytes, so only their low 8 bits are kept.
		bt[cursor++] = (byte)num;
		for (int i=0; i<macroIDs.size(); i++) {
			bt[cursor++] = 16;
			System.arraycopy(macroIDs.get(i).getBytes(), 0, bt, cursor, 16);
			cursor += 16;
			bt[cursor++] = (byte)macroValues.get(i).getBytes().length;
			System.arraycopy(macroValues.get(i).getBytes(), 0, bt, cursor, macroValues.get(i).getBytes().length);
			cursor += macroValues.get(i).getBytes().length;
		}
		
		int ret = listener.i2cSetDeviceSystemMacro(uid, svid, mac, bt);
		return ret;
	}
	
	
	public synchronized int RemoteSetDeviceSystemMacro(int uid, String svid, String sid, String force) {
		if (svid==null || sid==null || force==null) {
			DebugCenter.putDebug("Failed to update System Macro to SN1148 by remote request",
					0);
			return -1;
		}
		
		byte[] mac = MyUtils.str2mac(sid);

		// The remote form sends the force string's default-charset bytes as the whole payload,
		// with no macro framing.
		byte[] status = force.getBytes();
		
		
		int ret = listener.i2cSetDeviceSystemMacro(uid, svid, mac, status);
		
		return ret;
	}
	
	
	/**
	 * Returns the listener's server list unchanged.
	 */
	public synchronized Object[] EnumerateCCServers() {
		return listener.g2cEnumerateCCServers();
	}
}
