/*
 * Speaks a binary request/reply protocol for viewer clients over one connection, handling only
 * command type 138. processProtocol skips a 6-byte prefix, reads the command type and subcommand
 * bytes, then parses the subcommand payload by advancing param.curpos. It calls the inherited
 * listener for lookups and state changes and answers with sendAck; some requests are also
 * forwarded whole to the next server. The inform/push/end methods build outgoing 138 frames with
 * createProtocolHead and write big-endian fields from offset 8. The connect request (0x00) stores
 * the viewer in myviewerinfo, which the MAC filtering request (0x0e) later reads.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ViewerUser extends ProtocolParser {
	ViewerUser() {
		super(4);
	}
	/**
	 * Starts as a fresh Viewer rather than null, so a 0x0e request before any connect reads this
	 * empty record's szUIP instead of throwing on a null viewer.
	 */
	Viewer myviewerinfo = new Viewer();
	public void setViewerInformation(Viewer v) {
		this.myviewerinfo = v;
	}
	public Viewer getViewerInformation() {
		return this.myviewerinfo;
	}
	
	@Override
	public void processDataFromInternal(ProtocolData param) {
		// Relays an already framed message unchanged, starting at its header, so internal callers
		// must hand over a complete frame.
		sendData(param.buf, param.headerpos, param.len);
	}
	
	/**
	 * Reads uid and vid, asks the listener for the active viewers and sends one ack per viewer
	 * that has both uip and un. Returns -1 when the listener gives null, -2 when no record was
	 * sent (empty list or every viewer lacked a field), otherwise 0; the caller turns a negative
	 * result into a status-1 ack.
	 */
	public int processGetActiveViewerInfo(ProtocolData param) {
		int uid, vid;
		
		uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
		param.curpos += 2;

		vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
		param.curpos += 2;
		int sendsize = 0;
		ArrayList<Viewer> activeViewers = listener.v2cGetActiveViewersInfo(uid, vid);
		if (activeViewers == null) return -1;
		
		// The first pass finds the index of the last viewer that will actually be sent, so its tag
		// can be 1 even when later entries are skipped. Example: three viewers where index 2 has
		// no un gives last = 1; viewer 0 goes out with tag 0, viewer 1 with tag 1, and viewer 2 is
		// skipped.
		int last = -1;
		for (int j = 0; j < activeViewers.size(); ++j) {
			Viewer lv = activeViewers.get(j);
			if (lv.uip != null && lv.un != null) last = j;
		}
		for (int i = 0; i < activeViewers.size(); ++i) {
			Viewer v = activeViewers.get(i);
			if (v.uid == uid && v.vid == vid) {
			}
			byte tag;
			if (i == last) {
				tag = 1;
			}
			else {
				tag = 0;
			}
			if (v.uip == null) continue;
			if (v.un == null) continue;
			
			// Record layout: tag, uid (2), vid (2), 8-byte szSVID, busy flag, one-byte address
			// length plus address bytes, one-byte name length plus name. Example: an 8-byte
			// address and a 4-byte name give 1+2+2+8+1+1+8+1+4 = 28 bytes.
			byte[] data = new byte[1 + 2 + 2 + 8 + 1 + 1 + v.szUIP.getBytes().length + 1 + v.un.length];
			int pos = 0;
			data[pos++] = tag;
			ProtocolData.htons((short) v.uid, data, pos);
			pos += 2;
			ProtocolData.htons((short) v.vid, data, pos);
			pos += 2;
			// Copies exactly 8 bytes, so szSVID must encode to at least 8 bytes or arraycopy
			// throws IndexOutOfBoundsException.
			System.arraycopy(v.szSVID.getBytes(), 0, data, pos, 8);
			pos += 8;
			data[pos++] = (byte) v.busyFlag;
			data[pos++] = (byte) v.szUIP.getBytes().length;
			System.arraycopy(v.szUIP.getBytes(), 0, data, pos, v.szUIP.getBytes().length);
			pos += v.szUIP.getBytes().length;
			// Writes the name behind a one-byte length, which is the 1 that both the buffer size
			// and sendsize add before un.length.
			ProtocolData.putLNData(v.un, 1, data, pos);
			sendsize = pos + 1 + v.un.length;
			
			sendAck(param, 0, data);
		}
		if (sendsize == 0) return -2;
		else return 0;
	}

	@Override
	void processProtocol(byte[] buf, int headerpos, int len) {
		ProtocolData param = new ProtocolData();
		param.headerpos = headerpos;
		param.curpos = headerpos + 6;
		param.buf = buf;
		param.len = len;
		int tmppos= param.curpos;
		int ct = (buf[tmppos] & 0xff);
		int sc = (buf[tmppos+1] & 0xff);

		param.cmdtype = (short) ct;
		param.subcmd = (short) sc;
		param.curpos += 2;
		int pos;
		switch (param.cmdtype) {
		// Only command type 138 is handled; any other type, or an unknown subcommand, is dropped
		// without an ack.
		case 138:
			switch (param.subcmd) {
			// Connect request payload: uid, vid, one-byte address length plus address, one-byte
			// name length plus UTF-8 name. On success the ack carries language, display mode,
			// idDuration, scanDuration and initPortNum, then the 8-byte local server id. Status 2
			// means no such viewer or an exception.
			case 0x0: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				Viewer v = listener.v2cGetViewer(uid, vid);
				if (v == null) {
					DebugCenter.putDebug("Viewer Connect cmd, no viewer can be found, uid=" + uid + " vid=" + vid, 2);
					sendAck(param, 2, null);
				} else {
					v.uid = uid;
					v.vid = vid;
					v.connectedFlag = 1; //mark it that the viewer has come into the system
					v.setSocketUser(this);
					try {
						// The length bytes are signed, so a value above 127 reads as negative; new
						// byte[] then throws NegativeArraySizeException, and the catch below
						// answers with status 2.
						byte len1 = param.buf[param.curpos++];
						v.uip = new byte[len1];
						System.arraycopy(param.buf, param.curpos, v.uip, 0, len1);
						param.curpos += len1;
						// The address bytes from the frame are still read so curpos moves past
						// them, but the stored address is replaced with the one taken from this
						// connection.
						v.uip = this.getIP2();
						v.szUIP = this.getRemoteIP();
						byte len2 = param.buf[param.curpos++];
						v.un = new byte[len2];
						System.arraycopy(param.buf, param.curpos, v.un, 0, len2);
						param.curpos += len2;
						v.szName = new String(v.un, "UTF-8");
						//get the viewer preference
						UserPreference uPref = listener.v2cGetViewerUserPreference(v);
						byte[] lsid = listener.getLocalServerID();
						// Ack payload is 1+1+2+2+2+8 = 16 bytes, and the server id copy needs lsid
						// to hold at least 8 bytes.
						byte[] data = new byte[1+1+2+2+2+8];
						pos = 0;
						data[pos++] = (byte) uPref.languageID;
						data[pos++] = (byte) uPref.displayMode;
						ProtocolData.htons((short) uPref.idDuration, data, pos);
						pos += 2;
						ProtocolData.htons((short) uPref.scanDuration, data, pos);
						pos += 2;
						ProtocolData.htons((short) uPref.initPortNum, data, pos);
						pos += 2;
						System.arraycopy(lsid, 0, data, pos, 8);
						pos += 8;
						// The ack goes out before the listener registers the viewer and before
						// this connection records it. An exception after this point makes the
						// catch send a second ack with status 2.
						sendAck(param, 0, data);
						listener.v2cViewerConnect(v);
						this.setViewerInformation(v);
						
						byte[] n = listener.getViewerPortInfo(v);
						// Forwards the raw frame from offset 0 with len + 6 bytes, which covers
						// the 6-byte prefix, together with the viewer's port info.
						listener.v2cFWD2NextServer(buf, 0, len + 6, n);
					} catch (Exception e) {
						sendAck(param, 2, null);
						e.printStackTrace();
					}
				}
			}
			break;

			// Port info request: uid, vid and a 16-byte connect id decoded with the platform
			// charset. Each PortInfo goes out as its own ack, and the first byte is 1 only on the
			// last one. An empty array sends no ack at all.
			case 0x01: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;

				byte[] data1 = new byte[16];
				System.arraycopy(param.buf, param.curpos, data1, 0, 16);
				param.curpos += 16;
				String connectID = new String(data1);
				
				Object[] o = listener.v2cGetViewerPortInfo(uid, vid, connectID);
				if (o == null) {
					DebugCenter.putDebug("Viewer get port info cmd, no port info can be found, uid=" + uid + " vid=" + vid, 2);
					sendAck(param, 2, null);
				} else {
					// Within each record the optional strings use a one-byte length that is 0 when
					// the field is null. Port, device and cascade names are UTF-8, and the other
					// strings use the platform charset; each size is taken from the same encoding
					// that is written later, so the buffer matches.
					for(int i = 0; i < o.length; i++) {
						PortInfo p = (PortInfo) o[i];
						int szpid = 0;
						byte[] pid = null;
						pid = MyUtils.str2pid(p.szPortID);
						if (pid != null) {
							szpid = pid.length;
						}
						
						int szDIP = 0;
						int szFSIP = 0;
						int szSSIP = 0;
						int szMSIP = 0;
						int szPortName = 0;
						int szDeviceName = 0;
						int szLoginName = 0;
						int szLoginPSW = 0;
						int szCascadeName = 0;
						int szBladeHotKey = 0;
						int szBladeNumbers = 0;
						int szApndixInfo = 0;
						
						if (p.szDIP != null) szDIP = p.szDIP.getBytes().length;
						if (p.szFSIP != null) szFSIP = p.szFSIP.getBytes().length;
						if (p.szSSIP != null) szSSIP = p.szSSIP.getBytes().length;
						if (p.szMSIP != null) szMSIP = p.szMSIP.getBytes().length;
						if (p.szBladeHotKey != null) szBladeHotKey = p.szBladeHotKey.getBytes().length;
						if (p.szBladeNumbers != null) szBladeNumbers = p.szBladeNumbers.getBytes().length;
						if (p.szApndixInfo != null) szApndixInfo = p.szApndixInfo.getBytes().length;
						
						// Empty arrays stand in until the UTF-8 encodings succeed, so the later
						// writes still have something to copy when a name is null.
						byte[] szName = ("").getBytes();
						byte[] szDName = ("").getBytes();
						byte[] szCName = ("").getBytes();						
						try {
							if (p.szPortName != null) {
								szName = p.szPortName.getBytes("UTF-8");
								szPortName = szName.length;
							} 
							if (p.szDeviceName != null) {
								szDName = p.szDeviceName.getBytes("UTF-8");
								szDeviceName = szDName.length;
							}
							if (p.szCascadeName != null) {
								szCName = p.szCascadeName.getBytes("UTF-8");
								szCascadeName = szCName.length;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							sendAck(param, 2, null);
							// This break leaves the port loop, not the switch. After a status-2
							// ack, no further ports are sent.
							break;
						}
						// The UAR field is written as the length byte 2 followed by the 2-byte
						// iUAR, so it takes 1 + szUAR bytes in the buffer.
						int szUAR = 2;
						if (p.szLoginName != null) szLoginName = p.szLoginName.getBytes().length;
						if (p.szLoginPSW != null) szLoginPSW = p.szLoginPSW.getBytes().length;
						// The terms follow the write order below: flag, 16-byte device id, pid,
						// viewer type and VCT, then each address with its 2-byte port, names, UAR,
						// generic flag, login name and password, the 2-byte system macro id,
						// cascade name, blade hot key, blade numbers and appendix info.
						byte[] data = new byte[1 + 16 + 
						                       1 + szpid + 1 + 1 + 
						                       1 + szDIP + 2 + 2 + 
						                       1 + szFSIP + 2 + 
						                       1 + szSSIP + 2 + 
						                       1 + szMSIP + 2 + 
						                       1 + szPortName + 
						                       1 + szDeviceName + 
						                       1 + szUAR + 
						                       1 + 
						                       1 + szLoginName + 1 + szLoginPSW + 
						                       2 + 
									           1 + szCascadeName + 1 + szBladeHotKey + 1 + szBladeNumbers + 
									           1 + szApndixInfo];
						pos = 0;
						if (i == o.length - 1) {
							data[pos++] = (byte) 1;
						}
						else {
							data[pos++] = (byte) 0;
						}
						// Copies exactly 16 bytes, so szDID must encode to at least 16 bytes.
						System.arraycopy(p.szDID.getBytes(), 0, data, pos, 16);
						pos += 16;
						// szpid is 0 when str2pid returns null, and in that case no pid bytes
						// follow the length.
						data[pos++] = (byte) szpid;
						if (szpid > 0) {
							System.arraycopy(pid, 0, data, pos, pid.length);
							pos += pid.length;
						}

						data[pos++] = (byte) p.viewerType;
						data[pos++] = (byte) p.iVCT;
						if (p.szDIP != null) {
							ProtocolData.putLNData(p.szDIP.getBytes(), 1, data, pos);
							pos += p.szDIP.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						ProtocolData.htons((short)p.iDJCP, data, pos);
						pos += 2;
						ProtocolData.htons((short)p.iDJLP, data, pos);
						pos += 2;
						if (p.szFSIP != null) {
							ProtocolData.putLNData(p.szFSIP.getBytes(), 1, data, pos);
							pos += p.szFSIP.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						ProtocolData.htons((short)p.iFSPT, data, pos);
						pos += 2;
						if (p.szSSIP != null) {
							ProtocolData.putLNData(p.szSSIP.getBytes(), 1, data, pos);
							pos += p.szSSIP.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						ProtocolData.htons((short)p.iSSPT, data, pos);
						pos += 2;
						if (p.szMSIP != null) {
							ProtocolData.putLNData(p.szMSIP.getBytes(), 1, data, pos);
							pos += p.szMSIP.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						ProtocolData.htons((short)p.iMSPT, data, pos);
						pos += 2;
						if (p.szPortName != null) {
							ProtocolData.putLNData(szName, 1, data, pos);
							pos += szName.length + 1;
						}
						else {
							data[pos++] = 0;
						}
						//here is device name
						if (p.szDeviceName != null) {
							ProtocolData.putLNData(szDName, 1, data, pos);
							pos += szDName.length + 1;
						}
						else {
							data[pos++] = 0;
						}

						data[pos++] = 2;
						ProtocolData.htons((short)p.iUAR, data, pos);
						pos += 2;
						
						data[pos++] = (byte) p.iGenericFlag;
						//login name and psw
						if (p.szLoginName != null) {
							ProtocolData.putLNData(p.szLoginName.getBytes(), 1, data, pos);
							pos += p.szLoginName.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						if (p.szLoginPSW != null) {
							ProtocolData.putLNData(p.szLoginPSW.getBytes(), 1, data, pos);
							pos += p.szLoginPSW.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						
						ProtocolData.htons((short) p.sysMacroID, data, pos);
						pos += 2;
										
						if (p.szCascadeName != null) {
							ProtocolData.putLNData(szCName, 1, data, pos);
							pos += szCName.length + 1;
						}
						else {
							data[pos++] = 0;
						}
						if (p.szBladeHotKey != null) {
							ProtocolData.putLNData(p.szBladeHotKey.getBytes(), 1, data, pos);
							pos += p.szBladeHotKey.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						
						if (p.szBladeNumbers != null) {
							ProtocolData.putLNData(p.szBladeNumbers.getBytes(), 1, data, pos);
							pos += p.szBladeNumbers.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						if (p.szApndixInfo != null) {
							ProtocolData.putLNData(p.szApndixInfo.getBytes(), 1, data, pos);
							pos += p.szApndixInfo.getBytes().length + 1;
						}
						else {
							data[pos++] = 0;
						}
						
						sendAck(param, 0, data);
					}
				}
			}
			break;
			
			// Security data reply: three strings with one-byte lengths, holding the connect id,
			// the public key and the private key, in that order. Only the connect id and the
			// public key go to the debug log.
			case 0x02: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;

				byte[] data1 = new byte[16];
				System.arraycopy(param.buf, param.curpos, data1, 0, 16);
				param.curpos += 16;
				String connectID = new String(data1);
				
				SecurityData secdata = listener.v2cGetViewerSecurityData(uid, vid, connectID);
				if (secdata == null) {
					DebugCenter.putDebug("Viewer get security data cmd, no security data can be found, uid=" + uid + " vid=" + vid, 2);
					sendAck(param, 2, null);
				} else {
					byte[] data2 = new byte[1 + secdata.szConnectID.getBytes().length +
					                        1 + secdata.szPublicKey.getBytes().length + 
					                        1 + secdata.szPrivateKey.getBytes().length];
					pos = 0;
					ProtocolData.putLNData(secdata.szConnectID.getBytes(), 1, data2, pos);
					pos += secdata.szConnectID.getBytes().length + 1;
					ProtocolData.putLNData(secdata.szPublicKey.getBytes(), 1, data2, pos);
					pos += secdata.szPublicKey.getBytes().length + 1;
					ProtocolData.putLNData(secdata.szPrivateKey.getBytes(), 1, data2, pos);
					pos += secdata.szPrivateKey.getBytes().length + 1;
					sendAck(param, 0, data2);
					
					DebugCenter.putDebug("Viewer get Security Parameter, CID: " + secdata.szConnectID + 
						" Pub-Key: " + secdata.szPublicKey,
						2);
				}
			}
			break;
			
			// On success processGetActiveViewerInfo has already sent its own acks; only failure
			// adds this status-1 ack with the single byte 1.
			case 0x03: {
				if (this.processGetActiveViewerInfo(param) < 0) {
					byte[] data = new byte[1];
					pos = 0;
					data[pos++] = 1;
					sendAck(param, 1, data);
				}
			}
			break;
			
			case 0x04: {
				// The raw frame is forwarded before parsing, so the next server receives it even
				// if parsing here throws.
				listener.v2cFWD2NextServer(buf, 0, len + 6);
				
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				// This status request carries an 8-byte connect id, while 0x01 and 0x02 use 16
				// bytes and 0x0e uses 12. Each case must copy its own width to keep curpos
				// aligned.
				byte[] data1 = new byte[8];
				System.arraycopy(param.buf, param.curpos, data1, 0, 8);
				param.curpos += 8;
				String connectID = new String(data1);

				byte busy = param.buf[param.curpos++];
				
				// Layout is uid, vid, 8-byte connect id and one busy byte, the same order
				// informViewerStatus writes. The ack is always status 0.
				listener.v2cViewerSetStatus(uid, vid, busy, connectID);
				sendAck(param, 0, null);
			}
			break;
			
			// Message layout: uid, vid, 8-byte connect id, 2-byte type, 2-byte port number, 8-byte
			// board name, 2-byte length and the message bytes. The sender is acked before
			// delivery, and the frame is forwarded only when the message board returns a negative
			// value.
			case 0x05: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				byte[] data1 = new byte[8]; //connectID
				System.arraycopy(param.buf, param.curpos, data1, 0, 8);
				param.curpos += 8;
				String connectID = new String(data1);
				
				int msgtype = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int portnum = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				byte[] data2 = new byte[8]; //board name
				System.arraycopy(param.buf, param.curpos, data2, 0, 8);
				param.curpos += 8;
				String boardname = new String(data2);
				
				int strlen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				byte[] data3 = new byte[strlen]; //message
				System.arraycopy(param.buf, param.curpos, data3, 0, strlen);
				param.curpos += strlen;
				String msg = new String(data3);
				
				sendAck(param, 0, null);
				if (listener.v2cViewerMessageBoard(uid, vid, connectID, msgtype, portnum, boardname, data3) < 0) {
					//not handled by the message board, forward it to the next server
					listener.v2cFWD2NextServer(buf, 0, len + 6);
				}
			}
			break;
			
			// Disconnect: the listener drops the viewer, the sender is acked, and then the raw
			// frame is forwarded with null port info.
			case 0x06: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				listener.v2cViewerDisconnect(uid, vid);
				sendAck(param, 0, null);
				//forward to the next server
				listener.v2cFWD2NextServer(buf, 0, len + 6, null);
			}
			break;
			
			case 0x07: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				// A keep-alive result of zero or more answers status 0, and a negative one answers
				// status 2.
				if (listener.v2cViewerKeepAlive(uid, vid) >= 0) {
					sendAck(param, 0, null);
				}
				else {
					sendAck(param, 2, null);
				}
			}
			break;

			case 0x0a: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				// The listener returns the macro table already encoded, and it is sent unchanged;
				// null answers status 2.
				byte[] data2 = listener.v2cGetSystemMacro(uid, vid);
				if (data2 != null) sendAck(param, 0, data2);
				else sendAck(param, 2, null);
			}
			break;
			
			// Set-macro layout: uid, vid, one-byte index, 2-byte macro id, then 2-byte length plus
			// UTF-8 name, 2-byte length plus content, one type byte, and 2-byte length plus
			// description. A failed name decode only prints a stack trace, and the macro is still
			// stored.
			case 0x0b: {
				Macro m = new Macro();
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				byte idx = param.buf[param.curpos++];
				
				int data_pos = param.curpos;
				
				m.mid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int szLen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				m.name = new byte[szLen];
				System.arraycopy(param.buf, param.curpos, m.name, 0, szLen);
				param.curpos += szLen;
				
				try {
					m.szName = new String(m.name, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				szLen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				m.content = new byte[szLen];
				System.arraycopy(param.buf, param.curpos, m.content, 0, szLen);
				param.curpos += szLen;
				m.type = param.buf[param.curpos++];
				szLen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				byte[] szdecscript = new byte[szLen];
				System.arraycopy(param.buf, param.curpos, szdecscript, 0, szdecscript.length);
				param.curpos += szLen;
				m.szDescript = new String(szdecscript);
				
				int r = listener.v2cSetSystemMacro(uid, vid, idx, m);
				
				byte[] data1 = new byte[2];
				pos = 0;
				// The listener result goes back as two big-endian bytes, and a negative result
				// also sets status 2. Example: r = -1 is sent as 0xFF 0xFF with status 2.
				ProtocolData.htons((short) r, data1, pos);
				pos += 2;
				if (r < 0) {
					sendAck(param, 2, data1);
				}
				else sendAck(param, 0, data1);
			}
			break;
			
			case 0x0c: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				byte[] data2 = listener.v2cGetUserMacro(uid, vid);
				if (data2 != null) sendAck(param, 0, data2);
				else sendAck(param, 2, null);
			}
			break;
			
			// Same layout and reply as the system macro case, but the macro is stored as a user
			// macro through v2cSetUserMacro.
			case 0x0d: {
				Macro m = new Macro();
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				byte idx = param.buf[param.curpos++];
				m.mid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int szLen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				m.name = new byte[szLen];
				System.arraycopy(param.buf, param.curpos, m.name, 0, szLen);
				param.curpos += szLen;
				
				try {
					m.szName = new String(m.name, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				szLen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				m.content = new byte[szLen];
				System.arraycopy(param.buf, param.curpos, m.content, 0, szLen);
				param.curpos += szLen;
				m.type = param.buf[param.curpos++];
				szLen = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				byte[] szdecscript = new byte[szLen];	
				System.arraycopy(param.buf, param.curpos, szdecscript, 0, szdecscript.length);
				param.curpos += szLen;
				m.szDescript = new String(szdecscript);
				
				int r = listener.v2cSetUserMacro(uid, vid, idx, m);
				
				byte[] data1 = new byte[2];
				pos = 0;
				ProtocolData.htons((short) r, data1, pos);
				pos += 2;
				if (r < 0) {
					sendAck(param, 2, data1);
				}
				else sendAck(param, 0, data1);
			}
			break;
			
			case 0x0e: {
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				byte[] connectID = new byte[12];
				System.arraycopy(param.buf, param.curpos, connectID, 0, 12);
				param.curpos += 12;
				String szcid = new String(connectID);			
				
				int r = 0;
				try {
					// Passes the address stored by this connection's connect request; an exception
					// turns the result into 1.
					r = listener.v2cMacFiltering(uid, vid, szcid, myviewerinfo.szUIP);
				} catch (Exception e) {
					e.printStackTrace();
					r = 1;
				}
				
				byte[] data = new byte[1];
				pos = 0;
				data[pos++] = (byte) r;
				// The status is always 0, and the filtering result travels as the single payload
				// byte.
				sendAck(param, 0, data);
			}
			break;
			
			case 0x0f: {
				// Forwarded before parsing, as in 0x04. Layout: one source byte, 8-byte connect
				// id, uid, vid, 16-byte device id, port flag, then one-byte length plus that many
				// bytes. This mirrors informViewerPortStatus.
				listener.v2cFWD2NextServer(buf, 0, len + 6);
				byte psrc = param.buf[param.curpos++];
				byte[] szcid = new byte[8];
				System.arraycopy(param.buf, param.curpos, szcid, 0, 8);
				param.curpos += 8;
				String connectID = new String(szcid);
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				byte[] dcid = new byte[16];
				System.arraycopy(param.buf, param.curpos, dcid, 0, 16);
				param.curpos += 16;
				String devicecid = new String(dcid);
				byte portflag = param.buf[param.curpos++];
				byte plen = param.buf[param.curpos++];
				byte[] sq = new byte[plen];
				System.arraycopy(param.buf, param.curpos, sq, 0, plen);
				param.curpos += plen;
				
				sendAck(param, 0, null);
				listener.v2cViewerSetPortStatus(uid, vid, psrc, connectID, devicecid, portflag, sq);
				
			}
			break;
			
			case 0x10:
				// Declared without a block, so uid and vid stay in scope to the end of the inner
				// switch; the other cases keep theirs in braces so these names do not clash.
				int uid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int vid = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				
				int w = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				int h = (ProtocolData.ntohs(param.buf, param.curpos) & 0xffff);
				param.curpos += 2;
				// Ack is sent before the repaint call, so the sender is answered whatever the
				// listener does with the width and height.
				sendAck(param, 0, null);
				listener.v2cViewerRepaintWindow(uid, vid, w, h);
				break;
			default :
				break;
			}
			break;

		default :
			break;
		}
	}

	/**
	 * Allocates the whole frame of len1 bytes and fills only the header. The length field holds
	 * len1 - 6, the bytes after the flag and length; callers write their payload from offset 8.
	 * Example: informViewerDisconnect passes 20, so the field holds 14. pos advances by 4, so
	 * HEADERFLAG is expected to be 4 bytes long.
	 */
	byte[] createProtocolHead(int cmdType, int subCMD, int len1) {
		byte[] data = new byte[len1];
		int pos = 0;
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, data, pos, ProtocolConstants.HEADERFLAG.length);
		pos += 4;
		ProtocolData.htons((short) (len1 - 6), data, pos);
		pos += 2;
		data[pos++] = (byte) cmdType;
		data[pos++] = (byte) subCMD;
		return data;
	}

	public int informViewerConnect(Viewer ve, String connectID) {
		// Frame size is 8 header bytes, uid and vid, the length-prefixed address, the
		// length-prefixed name and an 8-byte connect id. Example: an 11-byte address and a 5-byte
		// name give 38 bytes, so the length field is 32.
		byte[] data = createProtocolHead(138, 0x00, 8 + 4 + 1 + ve.szUIP.getBytes().length + 1 + ve.un.length + 8);
		int pos = 8;
		// uid and vid are written high byte first, the same big-endian order htons produces for
		// the parser.
		data[pos++] = (byte) ((ve.uid >> 8) & 0xff);
		data[pos++] = (byte) (ve.uid & 0xff);
		data[pos++] = (byte) ((ve.vid >> 8) & 0xff);
		data[pos++] = (byte) (ve.vid & 0xff);
		data[pos++] = (byte) ve.szUIP.getBytes().length;
		System.arraycopy(ve.szUIP.getBytes(), 0, data, pos, ve.szUIP.getBytes().length);
		pos += ve.szUIP.getBytes().length;
		data[pos++] = (byte) ve.un.length;
		System.arraycopy(ve.un, 0, data, pos, ve.un.length);
		pos += ve.un.length;
		// connectID must encode to at least 8 bytes; only the first 8 are sent.
		System.arraycopy(connectID.getBytes(), 0, data, pos, 8);
		pos += 8;
		
		sendData(data, 0, pos);
		
		return 0;
	}
	
	public int informViewerDisconnect(int uid, int vid, String connectID) {
		// Same subcommand as the incoming disconnect, with an 8-byte connect id added after uid
		// and vid.
		byte[] data = createProtocolHead(138, 0x06, 8 + 4 + 8);
		int pos = 8;
		data[pos++] = (byte) ((uid >> 8) & 0xff);
		data[pos++] = (byte) (uid & 0xff);
		data[pos++] = (byte) ((vid >> 8) & 0xff);
		data[pos++] = (byte) (vid & 0xff);
		System.arraycopy(connectID.getBytes(), 0, data, pos, 8);
		pos += 8;
		
		sendData(data, 0, pos);
		
		return 0;
	}
	
	/**
	 * Subcommand 0x08 carries only uid and vid, so the frame is 12 bytes.
	 */
	public int pushViewer2Top(int uid, int vid) {
		byte[] data = createProtocolHead(138, 0x08, 8 + 4);
		int pos = 8;
		data[pos++] = (byte) ((uid >> 8) & 0xff);
		data[pos++] = (byte) (uid & 0xff);
		data[pos++] = (byte) ((vid >> 8) & 0xff);
		data[pos++] = (byte) (vid & 0xff);
		sendData(data, 0, pos);
		
		return 0;
	}
	
	public int endViewerConnection(int uid, int vid, String szcid) {
		// Unlike the fixed 8-byte ids elsewhere, the connect id here has a one-byte length and any
		// size up to what that byte holds.
		byte[] data = createProtocolHead(138, 0x09, 8 + 4 + 1 + szcid.getBytes().length);
		int pos = 8;
		data[pos++] = (byte) ((uid >> 8) & 0xff);
		data[pos++] = (byte) (uid & 0xff);
		data[pos++] = (byte) ((vid >> 8) & 0xff);
		data[pos++] = (byte) (vid & 0xff);
		data[pos++] = (byte) szcid.getBytes().length;
		System.arraycopy(szcid.getBytes(), 0, data, pos, szcid.getBytes().length);
		pos += szcid.getBytes().length;
		
		sendData(data, 0, pos);
		
		return 0;
	}

	public int informViewerStatus(int uid, int vid, int busy, String connectID) {
		// Same layout as the incoming 0x04 request: uid, vid, 8-byte connect id, busy byte. The
		// frame is 21 bytes.
		byte[] data = createProtocolHead(138, 0x04, 8 + 4 + 8 + 1);
		int pos = 8;
		data[pos++] = (byte) ((uid >> 8) & 0xff);
		data[pos++] = (byte) (uid & 0xff);
		data[pos++] = (byte) ((vid >> 8) & 0xff);
		data[pos++] = (byte) (vid & 0xff);
		System.arraycopy(connectID.getBytes(), 0, data, pos, 8);
		pos += 8;
		data[pos++] = (byte) busy;
				
		sendData(data, 0, pos);
		return 0;
	}

	public int informViewerRepaint(Viewer v, int mode) {
		// The 8 trailing bytes are myX, myY, myL and myW as 16-bit big-endian values after the
		// mode byte, making 8+4+1+8 = 21 bytes.
		byte[] data = createProtocolHead(138, 0x10, 8 + 4 + 1 + 8);
		int pos = 8;
		data[pos++] = (byte) ((v.uid >> 8) & 0xff);
		data[pos++] = (byte) (v.uid & 0xff);
		data[pos++] = (byte) ((v.vid >> 8) & 0xff);
		data[pos++] = (byte) (v.vid & 0xff);
		data[pos++] = (byte) mode;
		data[pos++] = (byte) ((v.myX >> 8) & 0xff);
		data[pos++] = (byte) (v.myX & 0xff);
		data[pos++] = (byte) ((v.myY >> 8) & 0xff);
		data[pos++] = (byte) (v.myY & 0xff);
		data[pos++] = (byte) ((v.myL >> 8) & 0xff);
		data[pos++] = (byte) (v.myL & 0xff);
		data[pos++] = (byte) ((v.myW >> 8) & 0xff);
		data[pos++] = (byte) (v.myW & 0xff);
		sendData(data, 0, pos);
		
		return 0;
	}
	
	public int informViewerMessage(int uid, int vid, String connectID, int msgtype, int portnum, String boardname, byte[] message) {
		// Same field order as the incoming 0x05 request, so the message length is written in two
		// bytes and the message may run up to 65535 bytes.
		byte[] data = createProtocolHead(138, 0x05, 8 + 4 + 8 + 2 + 2 + 8 + 2 + message.length);
		int pos = 8;
		data[pos++] = (byte) ((uid >> 8) & 0xff);
		data[pos++] = (byte) (uid & 0xff);
		data[pos++] = (byte) ((vid >> 8) & 0xff);
		data[pos++] = (byte) (vid & 0xff);
		System.arraycopy(connectID.getBytes(), 0, data, pos, 8);
		pos += 8;
		data[pos++] = (byte) ((msgtype >> 8) & 0xff);
		data[pos++] = (byte) (msgtype & 0xff);
		data[pos++] = (byte) ((portnum >> 8) & 0xff);
		data[pos++] = (byte) (portnum & 0xff);
		// boardname must encode to at least 8 bytes; longer names are cut to 8.
		System.arraycopy(boardname.getBytes(), 0, data, pos, 8);
		pos += 8;
		int len = message.length;
		data[pos++] = (byte) ((len >> 8) & 0xff);
		data[pos++] = (byte) (len & 0xff);
		System.arraycopy(message, 0, data, pos, len);
		pos += len;
		sendData(data, 0, pos);
		
		return 0;
		
	}
	
	public int informViewerSysMacroUpdate(Viewer v, int idx, Macro m) {
		int pos = 0;
		// Writes the macro fields in the order the incoming 0x0b request uses, ending with the
		// type byte; no description field is written.
		byte[] data = createProtocolHead(138, 0x0b, 8 + 4 + 1 + 2 + 2 + m.name.length + 2 + m.content.length + 1);
		pos = 8;
		data[pos++] = (byte) ((v.uid >> 8) & 0xff);
		data[pos++] = (byte) (v.uid & 0xff);
		data[pos++] = (byte) ((v.vid >> 8) & 0xff);
		data[pos++] = (byte) (v.vid & 0xff);
		data[pos++] = (byte) idx;
		data[pos++] = (byte) ((m.mid >> 8) & 0xff);
		data[pos++] = (byte) (m.mid & 0xff);
		data[pos++] = (byte) ((m.name.length >> 8) & 0xff);
		data[pos++] = (byte) (m.name.length & 0xff);
		System.arraycopy(m.name, 0, data, pos, m.name.length);
		pos += m.name.length;
		data[pos++] = (byte) ((m.content.length >> 8) & 0xff);
		data[pos++] = (byte) (m.content.length & 0xff);
		System.arraycopy(m.content, 0, data, pos, m.content.length);
		pos += m.content.length;
		data[pos++] = (byte) m.type;
		
		sendData(data, 0, pos);
		return 0;
		
	}
	
	public int informViewerUserMacroUpdate(Viewer v, int idx, Macro m) {
		int pos = 0;
		// Identical to the system macro update except for subcommand 0x0d.
		byte[] data = createProtocolHead(138, 0x0d, 8 + 4 + 1 + 2 + 2 + m.name.length + 2 + m.content.length + 1);
		pos = 8;
		data[pos++] = (byte) ((v.uid >> 8) & 0xff);
		data[pos++] = (byte) (v.uid & 0xff);
		data[pos++] = (byte) ((v.vid >> 8) & 0xff);
		data[pos++] = (byte) (v.vid & 0xff);
		data[pos++] = (byte) idx;
		data[pos++] = (byte) ((m.mid >> 8) & 0xff);
		data[pos++] = (byte) (m.mid & 0xff);
		data[pos++] = (byte) ((m.name.length >> 8) & 0xff);
		data[pos++] = (byte) (m.name.length & 0xff);
		System.arraycopy(m.name, 0, data, pos, m.name.length);
		pos += m.name.length;
		data[pos++] = (byte) ((m.content.length >> 8) & 0xff);
		data[pos++] = (byte) (m.content.length & 0xff);
		System.arraycopy(m.content, 0, data, pos, m.content.length);
		pos += m.content.length;
		data[pos++] = (byte) m.type;
		
		sendData(data, 0, pos);
		return 0;
		
	}

	public int informViewerPortStatus(int uid, int vid, int psrc, String szcid, String did, int portflag, byte[] qual) {
		int pos = 0;
		// Mirrors the incoming 0x0f layout: source byte, 8-byte connect id, uid, vid, 16-byte
		// device id, port flag, then a one-byte length plus qual. did must encode to at least 16
		// bytes.
		byte[] data = createProtocolHead(138, 0x0f, 8 + 1 + 8 + 2 + 2 + 16 + 1 + 1 + qual.length);
		pos = 8;
		data[pos++] = (byte) psrc;
		System.arraycopy(szcid.getBytes(), 0, data, pos, 8);
		pos += 8;
		data[pos++] = (byte) ((uid >> 8) & 0xff);
		data[pos++] = (byte) (uid & 0xff);
		data[pos++] = (byte) ((vid >> 8) & 0xff);
		data[pos++] = (byte) (vid & 0xff);
		System.arraycopy(did.getBytes(), 0, data, pos, 16);
		pos += 16;
		data[pos++] = (byte) portflag;
		data[pos++] = (byte) qual.length;
		System.arraycopy(qual, 0, data, pos, qual.length);
		pos += qual.length;
		
		sendData(data, 0, pos);
		return 0;
	}
}
