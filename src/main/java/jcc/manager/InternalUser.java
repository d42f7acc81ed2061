/*
 * Answers requests that arrive as byte frames. processProtocol skips a 6-byte header, reads a
 * command type byte and a subcommand byte, then decodes that command's fields from pd.buf in
 * network byte order, moving pd.curpos past each one. Each request goes to a listener method, and
 * the result comes back through sendAck as a status code plus an optional payload built in a new
 * byte array. Long or multi-record answers are sent as a series of acks flagged to show whether
 * more follow: active sessions, unregistered devices, and PLC install and status info. Some
 * successful session requests are also forwarded raw through i2cFWD2NextServer.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * listener, sendAck and sendData are not declared here; they come from ProtocolParser or its
 * parents.
 */
public class InternalUser extends ProtocolParser {
	/**
	 * Pads a value to two digits for the date text, so 7 gives "07" and 12 stays "12".
	 */
	String fillInt(int a) {
		if(a < 10)
			return "0" + a;
		else
			return "" + a;
	}

	/**
	 * Tells whether any session at index from or later has a nonzero ut, meaning another record
	 * will still be sent. When from equals the array length the answer is false.
	 */
	private boolean hasMoreSessions(Object[] sinfo, int from) {
		for(int j = from; j < sinfo.length; j ++) {
			if(((Session)sinfo[j]).ut != 0)
				return true;
		}
		return false;
	}

	InternalUser() {
		super(2);
	}

	/**
	 * Relays the frame unchanged, starting at its header position and running pd.len bytes, with
	 * no parsing.
	 */
	@Override
	public void processDataFromInternal(ProtocolData pd) {
		sendData(pd.buf, pd.headerpos, pd.len);
	}

	/**
	 * Reads a 2-byte uid, a 2-byte time-zone offset in minutes and an 8-byte server ID, then sends
	 * one ack per session whose ut is nonzero. Returns -1 when the listener gives null or no
	 * record was sent, so the caller can send the list-end reply; otherwise returns 0.
	 */
	public int processGetActiveSessionInfo(ProtocolData pd) {
		byte[] b = new byte[8];
		int uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
		pd.curpos += 2;
		int tz = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
		// Only values whose top four bits are all set are treated as negative and sign-extended,
		// so 0xFE20 becomes -480 rather than 65056.
		if((tz & 0xF000) == 0xF000)
			tz |= 0xFFFF0000;
		pd.curpos += 2;
		System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
		pd.curpos += 8;
		// Built with the platform default charset; it is compared with the local server ID below
		// to decide the idle field.
		String svid = new String(b);
		Object sinfo[] = listener.i2cGetActiveSessionsInfo(uid, tz, svid);

		if(sinfo == null)
			return -1;

		// Stays 0 unless at least one record is sent, and that decides the return value.
		int totallen = 0;
		String myserverID = listener.getDBLocalServerID();
		for(int i = 0; i < sinfo.length; i ++) {
			Session ses = (Session)sinfo[i];
			// hasMoreSessions also ignores sessions with ut 0, so the 0 "last" flag lands on the
			// last record actually sent.
			if(ses.ut == 0)
				continue;
			int lastafter;
			if(!hasMoreSessions(sinfo, i + 1))
				lastafter = 0;
			else
				lastafter = 1;
			// Record layout is flag 1, uid 2, user IP 4, ut 1, device number 2, connection number
			// 2, local time 20, idle 4, then the username with a 2-byte length. The fixed part, 21
			// + 1 + 16, is those 38 bytes.
			byte[] response = new byte[21 + 1 + ses.un.length + 16];
			int curpos = 0;

			response[curpos++] = (byte)lastafter;
			ProtocolData.htons((short)ses.uid, response, curpos);
			curpos += 2;
			System.arraycopy(ses.uip, 0, response, curpos, 4);
			curpos += 4;
			response[curpos++] = (byte)ses.ut;
			ProtocolData.htons((short)ses.getDeviceNumber(), response, curpos);
			curpos += 2;
			// Written at curpos without advancing it. The matching curpos += 2 comes after the
			// time text is built, so the time field starts right after these two bytes.
			ProtocolData.htons((short)ses.get2LevelConnectionNumber(), response, curpos);
			String stz;
			// A positive offset gives a GMT-h zone and a negative one gives GMT+h: 300 gives
			// "GMT-5" and -480 gives "GMT+8".
			if(tz > 0)
				stz = "GMT-" + tz / 60;
			else if(tz < 0)
				stz = "GMT+" + (0 - tz / 60);
			else
				stz = "GMT";

			// Setting the zone on the calendar changes the fields read next, so the text is the
			// session time in the caller's zone, as yyyy/MM/dd HH:mm:ss.
			ses.gmt.setTimeZone(TimeZone.getTimeZone(stz));
			String stime = "" + ses.gmt.get(Calendar.YEAR) + "/" + fillInt(ses.gmt.get(Calendar.MONTH) + 1) + "/" + fillInt(ses.gmt.get(Calendar.DAY_OF_MONTH));
			stime = stime + " " + fillInt(ses.gmt.get(Calendar.HOUR_OF_DAY)) + ":" + fillInt(ses.gmt.get(Calendar.MINUTE)) + ":" + fillInt(ses.gmt.get(Calendar.SECOND));

			// The text overwrites the start of ses.lt, which must hold at least the 20 bytes
			// copied out next.
			System.arraycopy(stime.getBytes(), 0, ses.lt, 0, stime.getBytes().length);
			curpos += 2;

			System.arraycopy(ses.lt, 0, response, curpos, 20);
			curpos += 20;

			int idle = ses.getSessionIdleTime();
			// The idle time is only sent as-is when the requested server ID is this server's; for
			// any other ID it is sent as -1.
			if(!svid.equals(myserverID))
				idle = -1;

			ProtocolData.htoni(idle, response, curpos);
			curpos += 4;

			// The username goes out with a 2-byte length prefix, which is why curpos moves by 2
			// plus its length.
			ProtocolData.putLNData(ses.un, 2, response, curpos);
			curpos += 2 + ses.un.length;

			sendAck(pd, 0, response);

			totallen = curpos;
		}

		if(totallen == 0)
			return -1;
		else
			return 0;
	}


	/**
	 * Parses one frame starting at position and keeps the header position in pd, which every
	 * sendAck call receives. Unknown command types or subcommands fall to a default that sends no
	 * reply.
	 */
	@Override
	void processProtocol(byte[] buf, int position, int len) {
		ProtocolData pd = new ProtocolData();
		pd.headerpos = position;
		// curpos skips the 6-byte header; the cmdtype and subcmd bytes follow, and curpos then
		// moves 2 more past them.
		pd.curpos = position + 6;
		pd.buf = buf;
		pd.len = len;

		int i = pd.curpos;
		int internaluser_cmdtype, internaluser_subcmd;
		internaluser_cmdtype = buf[i++] & 0xFF;
		internaluser_subcmd = buf[i] & 0xFF;
		pd.cmdtype = (short)internaluser_cmdtype;
		pd.subcmd = (short)internaluser_subcmd;
		pd.curpos += 2;

		int uid;
		// Shared 8-byte buffer for the server IDs (SVID) read by several commands; each use
		// overwrites it before a String is built from it.
		byte[] b = new byte[8];
		String s = null;
		switch(pd.cmdtype) {
		case 1:
			switch(pd.subcmd) {
			// Request layout is server IP 4, user IP 4, ut 1, two 2-byte values for setTP and
			// setUnexpectedTP, line mode 1, then username and password, each with a 1-byte length.
			// The reply holds uid (2 bytes) and the local server ID (8 bytes).
			case 17: // login
				int session_ack = 0;
				Session ses = new Session();
				System.arraycopy(pd.buf, pd.curpos, ses.sip, 0, 4);
				pd.curpos += 4;
				System.arraycopy(pd.buf, pd.curpos, ses.uip, 0, 4);
				pd.curpos += 4;
				ses.ut = pd.buf[pd.curpos++] & 0xFF;
				ses.setTP(ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF);
				pd.curpos += 2;
				ses.setUnexpectedTP(ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF);
				pd.curpos += 2;
				//linemode
				ses.lmt = pd.buf[pd.curpos++] & 0xFF;
				//username
				int usernamelen, passwordlen;
				try {
					// The length byte is signed, so 0x80 and above give a negative size; the
					// allocation then throws and the catch below answers code 2.
					usernamelen = pd.buf[pd.curpos++];
					ses.un = new byte[usernamelen];
					System.arraycopy(pd.buf, pd.curpos, ses.un, 0, usernamelen);
					pd.curpos += usernamelen;
					//password
					passwordlen = pd.buf[pd.curpos++];
					ses.psw = new byte[passwordlen];
					System.arraycopy(pd.buf, pd.curpos, ses.psw, 0, passwordlen);
					pd.curpos += passwordlen;
					// ses.uid is not set in this method, so the reply and the forward carry
					// whatever value i2cUserLogin leaves in it.
					session_ack = listener.i2cUserLogin(ses);
					byte[] svid = listener.getLocalServerID();
					byte[] response = new byte[10];
					int ii = 0;
					ProtocolData.htons((short)ses.uid, response, ii);
					ii += 2;
					System.arraycopy(svid, 0, response, ii, 8);
					ii += 8;
					sendAck(pd, session_ack, response);
					// Only successful logins with nonzero ut are forwarded: the raw buffer from
					// offset 0, pd.len + 6 bytes long.
					if(session_ack == 0 && ses.ut != 0) {
						listener.i2cFWD2NextServer(buf, 0, pd.len + 6, ses.uid);
					}
				} catch(Exception ex) {
					// Any failure while decoding or logging in answers code 2, with two zero bytes
					// where the uid would be.
					session_ack = 2;
					sendAck(pd, session_ack, new byte[2]);
				}

				DebugCenter.putDebug("***** InternalUser login uid=" + ses.uid + " username=" + new String(ses.un), 3);
				break;
			case 22: // logout
				// Layout is a 2-byte uid and a 1-byte reason. The ack is 0 when the listener
				// returns the logged-out session and 2 when it returns null.
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				int reason = pd.buf[pd.curpos++]; //reason
				Session logoutses = listener.i2cLogoutSession(uid, reason);
				session_ack = logoutses == null ? 2 : 0;
				sendAck(pd, session_ack, null);
				// logoutses is non-null here, because session_ack is 0 only when a session was
				// returned.
				if(session_ack == 0 && logoutses.ut != 0) {
					listener.i2cFWD2NextServer(buf, 0, pd.len + 6, uid);
				}
				DebugCenter.putDebug("***** InternalUser logout uid=" + uid, 3);
				break;
			case 24: // refresh session
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				// The listener's result is used directly as the ack code.
				int refreshError = listener.i2cRefreshSession(uid);
				sendAck(pd, refreshError, null);
				break;
			case 23: // get session status
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				Session sesRtn = listener.i2cGetSessionStatus(uid);
				byte[] response = new byte[2];
				// A missing or timed-out session answers code 1 with two zero bytes, then
				// continues to the timeout log and logout below. A live session answers 0 with its
				// device number and breaks out before them.
				if(sesRtn == null || sesRtn.isTimeout())
					sendAck(pd, 1, response);
				else {
					if(sesRtn != null)
						ProtocolData.htons((short)sesRtn.getDeviceNumber(), response, 0);
					sendAck(pd, 0, response);
					break;
				}
				// Only an existing session that timed out is logged, but the logout call below
				// runs for a missing session too.
				if(sesRtn != null && sesRtn.isTimeout()) {
					DebugCenter.putDebug("Session " + sesRtn.toString() + " timed out, uid=" + sesRtn.uid, 3);
					DebugCenter.putDebug("***** InternalUser session timed out when get session status, uid=" + uid, 3);
					LogCenter.getInstance().putSessionLog(ManagerConstants.SES_TIMEOUT, sesRtn.getUsername(), sesRtn.getClientIP());
				}

				listener.i2cLogoutSession(uid, -1);
				break;
			case 27: // change password
				int olen = 0, newlen = 0, confirmlen = 0;
				String oldpwd = null, newpwd = null, confirmpwd = null;

				// Three strings follow, each with a 1-byte length, decoded as UTF-8. Every Java
				// platform must support UTF-8, so the strings passed on are not null in practice.
				// The listener's result becomes the ack.
				olen = pd.buf[pd.curpos++];
				byte[] oldpwdbyte = new byte[olen];
				System.arraycopy(pd.buf, pd.curpos, oldpwdbyte, 0, olen);
				pd.curpos += olen;

				newlen = pd.buf[pd.curpos++];
				byte[] newpwdbyte = new byte[newlen];
				System.arraycopy(pd.buf, pd.curpos, newpwdbyte, 0, newlen);
				pd.curpos += newlen;

				confirmlen = pd.buf[pd.curpos++];
				byte[] confirmpwdbyte = new byte[confirmlen];
				System.arraycopy(pd.buf, pd.curpos, confirmpwdbyte, 0, confirmlen);
				pd.curpos += confirmlen;

				try {
					oldpwd = new String(oldpwdbyte, "UTF-8");
					newpwd = new String(newpwdbyte, "UTF-8");
					confirmpwd = new String(confirmpwdbyte, "UTF-8");
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
				int chPwdError = listener.i2cChangePassword(oldpwd, newpwd, confirmpwd);
				sendAck(pd, chPwdError, null);
				break;
			case 16: // get license info
				LicenseInfo licinfo;
				licinfo = listener.i2cGetLicenseInformation();
				// Seven bytes: status 1, then license, session and connection numbers at 2 bytes
				// each.
				byte[] licinforesponse = new byte[7];
				int idx = 0;
				licinforesponse[idx++] = (byte)licinfo.getLicenseStatus();
				ProtocolData.htons((short)licinfo.getLicenseNumber(), licinforesponse, idx);
				idx += 2;
				ProtocolData.htons((short)licinfo.getSessionNumber(), licinforesponse, idx);
				idx += 2;
				ProtocolData.htons((short)licinfo.getConnectionNumber(), licinforesponse, idx);
				idx += 2;
				sendAck(pd, 0, licinforesponse);
				break;
			case 18: // get device info
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				byte[] mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				DeviceInformation devinfo = listener.i2cGetDeviceInfo(uid, mac);
				// When no device is found for the uid and MAC, the reply is code 2 with no
				// payload.
				if(devinfo == null) {
					sendAck(pd, 2, null);
					break;
				}

				byte[] devinforesponse;
				// A device that is offline, or has binstInfoUpdate or bsttsInfoUpdate false, gets
				// a 7-byte reply: its MAC and a 0 in the byte that otherwise carries ds.
				if(devinfo.isOnline() == false || !devinfo.binstInfoUpdate || !devinfo.bsttsInfoUpdate) {
					devinforesponse = new byte[6 + 1];
					int t = 0;
					System.arraycopy(devinfo.mac, 0, devinforesponse, t, 6);
					t += 6;
					devinforesponse[t++] = (byte)0;
				} else {
					int iAdding = 0;
					iAdding += 1;
					if(devinfo.pats != null)
						iAdding += devinfo.pats.length;
					iAdding += 1;
					if(devinfo.mn != null)
						iAdding += devinfo.mn.length;

					// The 29 fixed bytes are MAC 6, ds 1, ip2 4, dt 1, at 1, port 2, mngwebip 4,
					// mnghttps 2 and server ID 8. iAdding adds a 1-byte length plus data for pats
					// and for mn, or just the length byte when the field is null.
					devinforesponse = new byte[29 + iAdding];
					int t = 0;
					System.arraycopy(devinfo.mac, 0, devinforesponse, t, 6);
					t += 6;
					devinforesponse[t++] = (byte)devinfo.ds;
					System.arraycopy(devinfo.ip2, 0, devinforesponse, t, 4);
					t += 4;
					devinforesponse[t++] = (byte)devinfo.dt;
					devinforesponse[t++] = (byte)devinfo.at;
					// The port comes from hp when at is 0 and from hsp when at is 1. Any other
					// value of at leaves the two bytes zero, since a new array starts zeroed.
					if(devinfo.at == 0)
						ProtocolData.htons((short)devinfo.hp, devinforesponse, t);
					else if(devinfo.at == 1)
						ProtocolData.htons((short)devinfo.hsp, devinforesponse, t);
					t += 2;
					System.arraycopy(devinfo.mngwebip, 0, devinforesponse, t, 4);
					t += 4;
					ProtocolData.htons((short)devinfo.mnghttps, devinforesponse, t);
					t += 2;
					// registeredServID must yield at least 8 bytes in the default charset, because
					// exactly 8 are copied.
					System.arraycopy(devinfo.registeredServID.getBytes(), 0, devinforesponse, t, 8);
					t += 8;
					if(devinfo.pats != null) {
						ProtocolData.putLNData(devinfo.pats, 1, devinforesponse, t);
						t += devinfo.pats.length + 1;
					} else
						devinforesponse[t++] = 0;
					if(devinfo.mn != null) {
						ProtocolData.putLNData(devinfo.mn, 1, devinforesponse, t);
						t += devinfo.mn.length + 1;
					} else
						devinforesponse[t++] = 0;
				}

				// The ack code is the device's own ack field, not a fixed 0.
				sendAck(pd, devinfo.ack, devinforesponse);
				break;
			// A first pass counts devices that have both update flags set. With none, or with a
			// null or empty list, a single ack 0 with no payload is sent.
			case 4: // get unregistered devices
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				Object[] unregisterDevices = listener.getUnregisterDevices(uid);
				int iAck;
				int index = 0;
				int hascount = 0;
				for(int k = 0; unregisterDevices != null && k < unregisterDevices.length; k ++) {
					DeviceInformation di = (DeviceInformation)unregisterDevices[k];
					if(!di.binstInfoUpdate || !di.bsttsInfoUpdate)
						continue;
					hascount++;
				}

				if(unregisterDevices == null || unregisterDevices.length == 0 || hascount == 0) {
					iAck = 0;
					sendAck(pd, iAck, null);
					break;
				} else
					iAck = 0;

				for(int k = 0; k < unregisterDevices.length; k ++) {
					DeviceInformation di = (DeviceInformation)unregisterDevices[k];
					if(!di.binstInfoUpdate || !di.bsttsInfoUpdate)
						continue;
					// Every record except the last goes out with ack code 1 and the last with 0,
					// so the code also works as a more-follows flag: three qualifying devices give
					// 1, 1, 0.
					if(++index == hascount)
						iAck = 0;
					else
						iAck = 1;
					// The 19 fixed bytes are MAC 6, ip2 4, dt 1 and server ID 8. Then come dn, mn
					// and dd with 2-byte lengths and pats with a 1-byte length, each sized with
					// the same prefix width later passed to putLNData.
					byte[] buffer = new byte[19 + ProtocolData.calcLPNLength(di.dn, 2) + ProtocolData.calcLPNLength(di.mn, 2) + ProtocolData.calcLPNLength(di.dd, 2) + ProtocolData.calcLPNLength(di.pats, 1)];
					int ibuffer = 0;
					System.arraycopy(di.mac, 0, buffer, ibuffer, 6);
					ibuffer += 6;
					System.arraycopy(di.ip2, 0, buffer, ibuffer, 4);
					ibuffer += 4;
					buffer[ibuffer++] = (byte)di.dt;
					ibuffer += ProtocolData.putLNData(di.dn, 2, buffer, ibuffer);
					ibuffer += ProtocolData.putLNData(di.mn, 2, buffer, ibuffer);
					ibuffer += ProtocolData.putLNData(di.dd, 2, buffer, ibuffer);
					ibuffer += ProtocolData.putLNData(di.pats, 1, buffer, ibuffer);
					System.arraycopy(di.registeredServID.getBytes(), 0, buffer, ibuffer, 8);
					ibuffer += 8;
					sendAck(pd, iAck, buffer);
				}
				break;
			case 5: // set registered device
				// Layout is uid, MAC and a 2-byte flag; the listener's result is the ack.
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				int flag = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				iAck = listener.i2cSetRegisteredDeviceInformation(uid, mac, flag);
				sendAck(pd, iAck, null);
				break;
			case 6: // delete device
				// Layout is uid, MAC and the 8-byte server ID, all passed to the listener.
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				iAck = listener.i2cDeleteDevice(uid, mac, s);
				sendAck(pd, iAck, null);
				break;
			case 20: // get active session info
				// On -1 nothing was sent, so a single ack 1 carries one 0 byte, in the same
				// position as the flag that marks the last record.
				int ok = processGetActiveSessionInfo(pd);
				if(ok < 0) {
					byte[] res = new byte[1];
					idx = 0;
					//0 means list end
					res[idx++] = 0;
					sendAck(pd, 1, res);
				}
				break;
			case 21: // kill session
				// sessionid comes before uid. On success the raw frame is forwarded with
				// sessionid, not uid, as the id argument.
				int sessionid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				iAck = listener.i2cKillSession(sessionid, uid, s);
				sendAck(pd, iAck, null);
				if(iAck == 0)
					listener.i2cFWD2NextServer(buf, 0, pd.len + 6, sessionid);
				DebugCenter.putDebug("***** InternalUser kill session uid=" + uid + " @ " + "SVID=" + s, 3);
				break;
			case 30: // server operation
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				// Sub-operation byte: 0 updates settings, 1 deletes, 2 promotes, 3 restarts; any
				// other value answers 2.
				byte isub = pd.buf[pd.curpos++];
				switch(isub) {
				case 0:
					iAck = listener.i2cUpdateServerSettings(uid, s, isub);
					break;
				case 1:
					iAck = listener.i2cDeleteServer(uid, s, isub);
					break;
				case 2:
					iAck = listener.i2cPromoteServer(uid, s, isub);
					break;
				case 3:
					iAck = listener.i2cRestartServer(uid, s, isub);
					break;
				default:
					iAck = 2;
					break;
				}
				sendAck(pd, iAck, null);
				// For a promote, the ack goes out first, then this thread waits 3 seconds before
				// calling promoteRole2Master. This runs for sub-operation 2 whatever iAck was.
				if(isub == 2) //promote
				{
					MyUtils.sleep(3000);
					listener.promoteRole2Master(s, false);
				}
				DebugCenter.putDebug("***** InternalUser update server info uid=" + uid + " & " + "SVID=" + s + " OP=" + isub, 3);
				break;
			case 32: // server task request
				// Layout is iRTT 1, IPv4 address 4 (turned into text), port 2, iTID 4, server ID
				// 8, then UTF-8 data with a 2-byte length.
				byte iRTT = pd.buf[pd.curpos++];
				byte[] ip = new byte[4];
				System.arraycopy(pd.buf, pd.curpos, ip, 0, 4);
				pd.curpos += 4;
				String iIP = MyUtils.getIPString(ip);

				int iIPP = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				int iTID = ProtocolData.ntohi(pd.buf, pd.curpos);
				pd.curpos += 4;

				byte[] svid = new byte[8];
				System.arraycopy(pd.buf, pd.curpos, svid, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(svid);

				int datalen = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;

				byte[] databytes = new byte[datalen];
				System.arraycopy(pd.buf, pd.curpos, databytes, 0, datalen);
				pd.curpos += datalen;
				String data = null;
				try {
					data = new String(databytes, "UTF-8");
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
				int ret = listener.i2cTaskRequest(iRTT, iIP, iIPP, iTID, data, s);
				sendAck(pd, ret, null);
				DebugCenter.putDebug("***** InternalUser task request iRTT=" + iRTT + " & iTID=" + iTID, 3);
				break;
			case 31: // server register
				// Layout is iRT 1, server ID 8, two 2-byte parameters, IPv4 address 4, then UTF-8
				// MAC text with a 2-byte length.
				byte iRT = pd.buf[pd.curpos++];
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				int regParam1 = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				int regParam2 = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				byte[] siip = new byte[4];
				System.arraycopy(pd.buf, pd.curpos, siip, 0, 4);
				pd.curpos += 4;
				String isIP = MyUtils.getIPString(siip);

				int macDatalen = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;

				byte[] macByte = new byte[macDatalen];
				System.arraycopy(pd.buf, pd.curpos, macByte, 0, macDatalen);
				pd.curpos += macDatalen;
				String macData = null;
				try {
					macData = new String(macByte, "UTF-8");
				} catch(UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
				int serverRegReturn = listener.i2cRegisterServerInfo(iRT, s, regParam1, regParam2, isIP, macData);

				// A negative listener result becomes ack 2. The one-byte payload carries the
				// result cast to a byte, so -1 is sent as 0xFF.
				iAck = 0;
				if(serverRegReturn < 0)
					iAck = 2;
				byte[] res = new byte[1];
				idx = 0;
				res[idx++] = (byte)serverRegReturn;
				sendAck(pd, iAck, res);
				DebugCenter.putDebug("***** InternalUser register server info iRT=" + iRT + " & SVID=" + s + " ack=" + iAck, 3);
				break;
			case 26: // get device display info
				// uid is read to reach the MAC, but the device lookup below uses the MAC alone.
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				DeviceInformation devinfo3 = listener.i2cGetDevice(mac);
				if(devinfo3 == null) {
					sendAck(pd, 2, null);
					break;
				}

				// The reply is sync as 4 bytes, then dn and dd, each with a 1-byte length.
				byte[] devinforesponse3 = new byte[4 + ProtocolData.calcLPNLength(devinfo3.dn, 1) + ProtocolData.calcLPNLength(devinfo3.dd, 1)];
				idx = 0;
				ProtocolData.htoni(devinfo3.sync, devinforesponse3, idx);
				idx += 4;
				idx += ProtocolData.putLNData(devinfo3.dn, 1, devinforesponse3, idx);
				idx += ProtocolData.putLNData(devinfo3.dd, 1, devinforesponse3, idx);

				sendAck(pd, 0, devinforesponse3);
				break;
			default:
				break;
			}
			break;
		case 4:
			switch(pd.subcmd) {
			case 64: // PLC device login
				// Layout is uid, server ID 8 and MAC. A null result answers 2, and a nonzero
				// device ack is sent with no payload.
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				byte[] mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				DeviceInformation devinfo_plclogin = listener.i2cLoginDevice4PLC(uid, s, mac);
				if(devinfo_plclogin == null) {
					sendAck(pd, 2, null);
					break;
				}
				if(devinfo_plclogin.ack != 0) {
					sendAck(pd, devinfo_plclogin.ack, null);
					break;
				}

				int iAdding = 0;
				iAdding += 1;
				if(devinfo_plclogin.tmpdir != null)
					iAdding += devinfo_plclogin.tmpdir.length;

				iAdding += 1;
				if(devinfo_plclogin.tmpupc != null)
					iAdding += devinfo_plclogin.tmpupc.length;
				iAdding += 1;
				if(devinfo_plclogin.tmpusc != null)
					iAdding += devinfo_plclogin.tmpusc.length;

				// The 38 fixed bytes are MAC 6 and pi 32, so pi must hold at least 32 bytes. Then
				// tmpdir, tmpupc and tmpusc follow, each with a 1-byte length, or a lone 0 when
				// null.
				byte[] devinforesponse_plclogin = new byte[38 + iAdding];

				int t = 0;
				System.arraycopy(devinfo_plclogin.mac, 0, devinforesponse_plclogin, t, 6);
				t += 6;
				System.arraycopy(devinfo_plclogin.pi, 0, devinforesponse_plclogin, t, 32);
				t += 32;
				if(devinfo_plclogin.tmpdir != null) {
					ProtocolData.putLNData(devinfo_plclogin.tmpdir, 1, devinforesponse_plclogin, t);
					t += devinfo_plclogin.tmpdir.length + 1;
				} else
					devinforesponse_plclogin[t++] = 0;

				if(devinfo_plclogin.tmpupc != null) {
					ProtocolData.putLNData(devinfo_plclogin.tmpupc, 1, devinforesponse_plclogin, t);
					t += devinfo_plclogin.tmpupc.length + 1;
				} else
					devinforesponse_plclogin[t++] = 0;

				if(devinfo_plclogin.tmpusc != null) {
					ProtocolData.putLNData(devinfo_plclogin.tmpusc, 1, devinforesponse_plclogin, t);
					t += devinfo_plclogin.tmpusc.length + 1;
				} else
					devinforesponse_plclogin[t++] = 0;

				sendAck(pd, devinfo_plclogin.ack, devinforesponse_plclogin);
				break;
			case 65: // PLC get install info
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				DeviceInformation devinfo_PLC_GETINSTALLINFO = listener.i2cGetOnlineDevice4PLC(mac);
				// Only an online device that has install info gets data; otherwise the reply is 2.
				if(devinfo_PLC_GETINSTALLINFO == null || devinfo_PLC_GETINSTALLINFO.installinfo == null) {
					sendAck(pd, 2, null);
					break;
				}

				int from = 0;
				int onceSize = 8 * 1024 - 128; // largest chunk sent in one ack

				int dataLen = devinfo_PLC_GETINSTALLINFO.installinfo.length;
				byte[] data = devinfo_PLC_GETINSTALLINFO.installinfo;

				int now = 0;
				int oneSplitWritesize = 0;
				// Data of exactly onceSize bytes still fits one chunk and gets flag 0. For
				// example, 20000 bytes go out as 8064 (flag 1), 8064 (flag 3) and 3872 (flag 2).
				if(dataLen < onceSize) {
					oneSplitWritesize = dataLen;
					now = dataLen;
				} else {
					oneSplitWritesize = onceSize;
					now = onceSize;
				}
				// Each chunk is a flag byte, a 2-byte length and the data, hence 3 plus the chunk
				// size.
				byte[] devinforesponse_PLC_GETINSTALLINFO_tmpobjs = new byte[3 + oneSplitWritesize];

				int t1 = 0;
				// 0: whole data in one chunk, 1: first of several chunks
				if(now == dataLen)
					devinforesponse_PLC_GETINSTALLINFO_tmpobjs[t1++] = 0;
				else
					devinforesponse_PLC_GETINSTALLINFO_tmpobjs[t1++] = 1;
				// This putLNData form takes the source offset and byte count before the prefix
				// width, so each chunk copies its own slice of data.
				t1 += ProtocolData.putLNData(data, from, devinforesponse_PLC_GETINSTALLINFO_tmpobjs, t1, oneSplitWritesize, 2);

				sendAck(pd, devinfo_PLC_GETINSTALLINFO.ack, devinforesponse_PLC_GETINSTALLINFO_tmpobjs);
				dataLen -= now;
				from += now;

				// A 100 ms pause separates chunks, and an interrupt stops sending the rest.
				while(dataLen > 0) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
						e.printStackTrace();
						break;
					}
					if(dataLen < onceSize) {
						oneSplitWritesize = dataLen;
					} else {
						oneSplitWritesize = onceSize;
					}
					byte[] devinforesponse_PLC_GETINSTALLINFO_tmpobjs2 = new byte[3 + oneSplitWritesize];
					t1 = 0;
					// 2: last chunk, 3: more chunks follow
					if(oneSplitWritesize == dataLen) {
						devinforesponse_PLC_GETINSTALLINFO_tmpobjs2[t1++] = 2;
					} else {
						devinforesponse_PLC_GETINSTALLINFO_tmpobjs2[t1++] = 3;
					}
					t1 += ProtocolData.putLNData(data, from, devinforesponse_PLC_GETINSTALLINFO_tmpobjs2, t1, oneSplitWritesize, 2);
					sendAck(pd, devinfo_PLC_GETINSTALLINFO.ack, devinforesponse_PLC_GETINSTALLINFO_tmpobjs2);
					dataLen -= oneSplitWritesize;
					from += oneSplitWritesize;
				}
				break;

			case 66: // PLC get status info
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				DeviceInformation devinfo_PLC_GETSTATUSINFO = listener.i2cGetOnlineDevice4PLC(mac);
				if(devinfo_PLC_GETSTATUSINFO == null) {
					sendAck(pd, 2, null);
					break;
				}
				// The request continues with a 2-byte count and that many 16-byte IDs, which are
				// read one by one inside the loop below.
				int sendsize = 0;
				sendsize = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				byte[] s_did = new byte[16];
				System.arraycopy(pd.buf, pd.curpos, s_did, 0, 16);//ID
				pd.curpos += 16;
				String did = new String(s_did);

				byte[] data1 = devinfo_PLC_GETSTATUSINFO.getStatusInfo();
				if(data1 == null) {
					sendAck(pd, 2, null);
					break;
				}

				// A count of 1 with the all-zero-character ID asks for the whole status text,
				// unfiltered.
				if(sendsize == 1 && did.equals("0000000000000000") == true) {
				} else {
					String statusinfo = "";
					String s1 = new String(data1);
					// For each ID, the text from "ID=<id>" up to the next "ID=", or to the end, is
					// appended. An ID that is not found adds nothing, and a count of 0 leaves the
					// reply data empty.
					while(sendsize > 0) {
						String sid = "";
						sid = "ID=" + did;
						int fi = s1.indexOf(sid);
						int end = s1.indexOf("ID=", fi + 3);

						if(fi >= 0 && end < 0) {
							end = s1.length();
						}
						if(fi >= 0 && end > 0 && end > fi) {
							statusinfo += s1.substring(fi, end);
						}
						sendsize--;
						if(sendsize <= 0)
							break;
						// The next ID is read only while the count is not used up, so the request
						// holds exactly count IDs.
						System.arraycopy(pd.buf, pd.curpos, s_did, 0, 16);//ID
						pd.curpos += 16;
						did = new String(s_did);
					}
					data1 = statusinfo.getBytes();
				}

				// Chunked in the same way as the install info reply: flag 0 or 1 on the first
				// chunk, then 3 or 2 on the ones after.
				onceSize = 8 * 1024 - 128;
				int dataLen1 = data1.length;
				int oneSplitWritesize1 = 0;
				int now1 = 0;
				if(dataLen1 < onceSize) {
					oneSplitWritesize1 = dataLen1;
					now1 = dataLen1;
				} else {
					oneSplitWritesize1 = onceSize;
					now1 = onceSize;
				}

				byte[] devinforesponse_PLC_GETSTATUSINFO_tmpobjs = new byte[3 + oneSplitWritesize1];

				int t1_1 = 0;
				if(now1 == dataLen1)
					devinforesponse_PLC_GETSTATUSINFO_tmpobjs[t1_1++] = 0;
				else
					devinforesponse_PLC_GETSTATUSINFO_tmpobjs[t1_1++] = 1;
				t1_1 += ProtocolData.putLNData(data1, 0, devinforesponse_PLC_GETSTATUSINFO_tmpobjs, t1_1, now1, 2);
				sendAck(pd, devinfo_PLC_GETSTATUSINFO.ack, devinforesponse_PLC_GETSTATUSINFO_tmpobjs);
				dataLen1 -= now1;
				from = now1;
				while(dataLen1 > 0) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
						e.printStackTrace();
						break;
					}
					if(dataLen1 < onceSize) {
						oneSplitWritesize1 = dataLen1;
					} else {
						oneSplitWritesize1 = onceSize;
					}
					byte[] devinforesponse_PLC_GETSTATUSINFO_tmpobjs2 = new byte[3 + oneSplitWritesize1];
					t1_1 = 0;

					if(oneSplitWritesize1 == dataLen1) {
						devinforesponse_PLC_GETSTATUSINFO_tmpobjs2[t1_1++] = 2;
					} else {
						devinforesponse_PLC_GETSTATUSINFO_tmpobjs2[t1_1++] = 3;
					}

					t1_1 += ProtocolData.putLNData(data1, from, devinforesponse_PLC_GETSTATUSINFO_tmpobjs2, t1_1, oneSplitWritesize1, 2);
					sendAck(pd, devinfo_PLC_GETSTATUSINFO.ack, devinforesponse_PLC_GETSTATUSINFO_tmpobjs2);

					dataLen1 -= oneSplitWritesize1;
					from += oneSplitWritesize1;
				}
				break;
			case 67: // PLC set status info
				// Layout is uid, server ID 8 and MAC. For an online device, a 2-byte status
				// follows, then two fields with 2-byte lengths: notes, which is required, and
				// opinfo, which may be null.
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				if(listener.i2cGetOnlineDevice4PLC(mac) == null) {
					sendAck(pd, 2, null);
					break;
				}
				int devicestatus = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				byte[] notes = null;
				byte[] opinfo = null;
				try {
					// curpos moves past the 2-byte length and then the data. A null notes answers
					// 2, and so does any exception while reading.
					notes = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 65535);
					pd.curpos += 2;
					if(notes == null) {
						sendAck(pd, 2, null);
						break;
					}
					pd.curpos += notes.length;

					opinfo = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 65535);
					pd.curpos += 2;
					if(opinfo != null)
						pd.curpos += opinfo.length;
				} catch(Exception e) {
					sendAck(pd, 2, null);
					break;
				}
				int SetDeviceStatus_resultcode = 0;

				SetDeviceStatus_resultcode = listener.i2cSetDeviceStatusByPLC(uid, s, mac, devicestatus, notes, opinfo);
				// A negative listener result answers 2 and is logged with the notes text; any
				// other result answers 0.
				if(SetDeviceStatus_resultcode < 0) {
					sendAck(pd, 2, null);
					DebugCenter.putDebug("***** ??? Failed to set device status by web: + " + new String(notes).replace('\n', ' ') + ", error: " + SetDeviceStatus_resultcode, 0);
				} else {
					sendAck(pd, 0, null);
				}
				break;
			case 68: // get CC server status
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);

				ExchangeServerInfo esi = listener.i2cGetCCServerStatus(uid, s);
				if(esi != null) {
					// Two-byte reply: server status, then role.
					int idx = 0;
					int serverstatus = esi.serverstatus;
					int m_ServerRole = esi.m_ServerRole;
					byte[] response_CMDTYPE_GET_CCAVSSERVERSTATUS = new byte[2];
					response_CMDTYPE_GET_CCAVSSERVERSTATUS[idx++] = (byte)serverstatus;
					response_CMDTYPE_GET_CCAVSSERVERSTATUS[idx++] = (byte)m_ServerRole;
					sendAck(pd, 0, response_CMDTYPE_GET_CCAVSSERVERSTATUS);
				} else
					sendAck(pd, 2, null);

				break;
			case 69: // get device viewer parameters
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				ProxyParameter CMDTYPE_GETDEVICEINFO_deviceinfo = listener.i2cGetDeviceViewerParameters(uid, mac);
				if(CMDTYPE_GETDEVICEINFO_deviceinfo == null) {
					sendAck(pd, 2, null);
					break;
				} else {
					sendAck(pd, 2, null);
				}

				break;
			case 70: // device direct access login
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				// uid, du 1, urlen 2, server ID 8 and MAC are passed to the listener as read.
				byte du = pd.buf[pd.curpos++];
				int urlen = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);
				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				DeviceInformation devinfo = listener.i2cLoginDeviceDirectAccess(uid, du, urlen, s, mac);
				if(devinfo == null) {
					sendAck(pd, 2, null);
					break;
				} else if(devinfo.ack != 0) {
					sendAck(pd, devinfo.ack, null);
					break;
				}
				// The 11 fixed bytes are webDirectDS 1, server ID 8 and the URL's 2-byte length.
				// The URL bytes follow when present; otherwise the length is sent as two zeros.
				iAdding = 11;
				if(devinfo.webDirectURL != null)
					iAdding += devinfo.webDirectURL.length;

				byte[] devinforesponse = new byte[iAdding];

				t = 0;
				devinforesponse[t++] = (byte)devinfo.webDirectDS;
				System.arraycopy(devinfo.registeredServID.getBytes(), 0, devinforesponse, t, 8);
				t += 8;
				if(devinfo.webDirectURL != null) {
					ProtocolData.putLNData(devinfo.webDirectURL, 2, devinforesponse, t);
					t += 2 + devinfo.webDirectURL.length;
					DebugCenter.putDebug("***** InternalUser web direct access URL: " + new String(devinfo.webDirectURL), 2);
				} else {
					devinforesponse[t++] = 0;
					devinforesponse[t++] = 0;
				}

				sendAck(pd, devinfo.ack, devinforesponse);
				break;
			case 71: // set redundant port status
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);

				mac = new byte[6];
				System.arraycopy(pd.buf, pd.curpos, mac, 0, 6);
				pd.curpos += 6;
				if(listener.i2cGetOnlineDevice4PLC(mac) == null) {
					sendAck(pd, 2, null);
					break;
				}

				// Three 2-byte port values, then notes and opinfo, read the same way as in the
				// set-status command.
				int dp_1 = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				int dp_2 = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				int dp_3 = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				byte[] notes1 = null;
				byte[] opinfo1 = null;
				try {
					notes1 = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 65535);
					pd.curpos += 2;
					if(notes1 == null) {
						sendAck(pd, 2, null);
						break;
					}
					pd.curpos += notes1.length;

					opinfo1 = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 65535);
					pd.curpos += 2;
					if(opinfo1 != null)
						pd.curpos += opinfo1.length;
				} catch(Exception e) {
					sendAck(pd, 2, null);
					break;
				}
				int SetDeviceStatus_resultcode4 = 0;

				SetDeviceStatus_resultcode4 = listener.i2cSetDevRedundantPortStatus(uid, s, mac, dp_1, dp_2, dp_3, notes1, opinfo1);
				// Same result mapping as set status: a negative result answers 2 and is logged,
				// anything else answers 0.
				if(SetDeviceStatus_resultcode4 < 0) {
					sendAck(pd, 2, null);
					DebugCenter.putDebug("***** ??? Failed to set device(PN9108) redundant port status by web: + " + new String(notes1).replace('\n', ' ') + ", error: " + SetDeviceStatus_resultcode4, 1);
				} else {
					sendAck(pd, 0, null);
				}
				break;
			case 72: // upgrade auth key info
				uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
				pd.curpos += 2;
				System.arraycopy(pd.buf, pd.curpos, b, 0, 8);//SVID
				pd.curpos += 8;
				s = new String(b);

				// The reply is 0 once the call returns; the call's outcome does not change it.
				listener.i2cUpgradeAuthKeyInfo(uid, s);
				sendAck(pd, 0, null);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
}
