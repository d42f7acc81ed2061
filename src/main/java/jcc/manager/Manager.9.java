package jcc.manager;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;

import jcc.auth.AD4Manager;

public class Manager extends TimerTask implements MainEventListener {
	LicenseInfo license;
	DeviceManager devicemanager;
	SessionManager sessionmanager;
	ExchangeManager exchangemanager;

	//**************************************************************************************
	// Below are other variables
	//**************************************************************************************
	// device name push and pull settings
	NamePushPullSettings namePushPull = new NamePushPullSettings();
	// used for control server to push device names to device
	Session internalsession = null;

	@Override
	public int updateDeviceMonitoringInfo(byte[] mac, byte[] monitinfo, int merge, String from) {
		synchronized (devicemanager) {
			DeviceInformation di = devicemanager.getOnlineDevice(mac);
			if (di == null) {
				DebugCenter.putDebug("Failed to update device monitoring info because of offline", 0);
				return -1;
			}
			di.bmonitInfoUpdate = false;
			if ((di.monitinfo == null) || (merge == 0)) {
				// Just replace old monitoring information with the given
				di.setMonitoringInfo(monitinfo);
			}
			else {
				byte[] oldmoninfo = di.getMonitoringInfo();
				byte[] oldupdatemon = di.getUpdateMonitoringInfo();
				int oldlen = (oldmoninfo == null) ? 0 : oldmoninfo.length;
				int oldlen2 = (oldupdatemon == null) ? 0 : oldupdatemon.length;
				ArrayList<byte[]> newversions = new ArrayList<byte[]>();
				ArrayList<byte[]> oldversions = new ArrayList<byte[]>();
				ArrayList<byte[]> update = new ArrayList<byte[]>();

				int startindex = 0, endindex = 0;
				for (int i = 0; i < (monitinfo.length - 3); ++i) {
					if ((monitinfo[i] == 'I') && (monitinfo[i + 1] == 'D') && (monitinfo[i + 2] == '=')) {
						startindex = i + 3;
						endindex = 0;
						for (int j = startindex; j < (monitinfo.length - 3); ++j) {
							if ((monitinfo[j] == 'I') && (monitinfo[j + 1] == 'D') && (monitinfo[j + 2] == '=')) {
								endindex = j;
								break;
							}
						}
						if (endindex == 0) {
							// A record starting this close to the end is skipped
							if (startindex > (monitinfo.length - 3)) {
								break;
							}
							// Should be last one
							endindex = monitinfo.length;
						}
						byte[] binfo = new byte[endindex - i];
						System.arraycopy(monitinfo, i, binfo, 0, endindex - i);
						newversions.add(binfo);
						i = endindex - 1;
					}
				}
				for (int i = 0; i < (oldmoninfo.length - 3); ++i) {
					if ((oldmoninfo[i] == 'I') && (oldmoninfo[i + 1] == 'D') && (oldmoninfo[i + 2] == '=')) {
						startindex = i + 3;
						endindex = 0;
						for (int j = startindex; j < (oldmoninfo.length - 3); ++j) {
							if ((oldmoninfo[j] == 'I') && (oldmoninfo[j + 1] == 'D') && (oldmoninfo[j + 2] == '=')) {
								endindex = j;
								break;
							}
						}
						if (endindex == 0) {
							// A record starting this close to the end is skipped
							if (startindex > (oldmoninfo.length - 3)) {
								break;
							}
							// Should be last one
							endindex = oldmoninfo.length;
						}
						byte[] binfo = new byte[endindex - i];
						System.arraycopy(oldmoninfo, i, binfo, 0, endindex - i);
						oldversions.add(binfo);
						i = endindex - 1;
					}
				}
				if (oldupdatemon != null) {
					for (int i = 0; i < (oldupdatemon.length - 3); ++i) {
						if ((oldupdatemon[i] == 'I') && (oldupdatemon[i + 1] == 'D') && (oldupdatemon[i + 2] == '=')) {
							startindex = i + 3;
							endindex = 0;
							for (int j = startindex; j < (oldupdatemon.length - 3); ++j) {
								if ((oldupdatemon[j] == 'I') && (oldupdatemon[j + 1] == 'D') && (oldupdatemon[j + 2] == '=')) {
									endindex = j;
									break;
								}
							}
							if (endindex == 0) {
								// A record starting this close to the end is skipped
								if (startindex > (oldupdatemon.length - 3)) {
									break;
								}
								// Should be last one
								endindex = oldupdatemon.length;
							}
							byte[] binfo = new byte[endindex - i];
							System.arraycopy(oldupdatemon, i, binfo, 0, endindex - i);
							update.add(binfo);
							i = endindex - 1;
						}
					}
				}
				for (int i = 0; i < newversions.size(); ++i) {
					byte[] one = (byte[])newversions.get(i);
					String id = new String(one);
					int idstart = id.indexOf("ID=");
					int idend = id.indexOf("\n", idstart + 3);
					if ((idstart < 0) || (idend <= 0) || (idend <= idstart)) {
						continue;
					}
					id = id.substring(idstart, idend);
					for (int j = 0; j < oldversions.size(); ++j) {
						byte[] oldone = (byte[])oldversions.get(j);
						String oldid = new String(oldone);
						if (oldid.indexOf(id) >= 0) {
							// Replace with new one
							oldversions.remove(j);
							oldlen -= oldone.length;
							oldversions.add(one);
							oldlen += one.length;
							// Also in update version list
							for (int k = 0; k < update.size(); ++k) {
								byte[] oldupt = (byte[])update.get(k);
								String oldi = new String(oldupt);
								if (oldi.indexOf(id) >= 0) {
									update.remove(k);
									oldlen2 -= oldupt.length;
									break;
								}
							}
							update.add(one);
							oldlen2 += one.length;
							break;
						}
					}
				}
				// Now begin merging
				byte[] newinfo = new byte[oldlen];
				byte[] updateinfo = new byte[oldlen2];
				int startpos = 0;
				for (int i = 0; i < oldversions.size(); ++i) {
					byte[] one = (byte[])oldversions.get(i);
					System.arraycopy(one, 0, newinfo, startpos, one.length);
					startpos += one.length;
				}
				di.setMonitoringInfo(newinfo);
				if (from.equals("DEVICE")) {
					if (oldlen2 > 0) {
						startpos = 0;
						for (int i = 0; i < update.size(); ++i) {
							byte[] one = (byte[])update.get(i);
							System.arraycopy(one, 0, updateinfo, startpos, one.length);
							startpos += one.length;
						}
						di.setUpdateMonitoringInfo(updateinfo);
					}
				}
			}
			di.bmonitInfoUpdate = true;
			return 0;
		}
	}

	// Device name pull notification
	private void deviceNamePull(DeviceInformation di, byte[] oids, int ooidslen, byte[] onn, int onnlen, String oname) {
		// Device name pull and check with database
		int devicetype = 0;
		devicetype = di.dt & 0x7;
		if ((namePushPull.pullEnable) && (namePushPull.pullSettings[devicetype])) {
			// If this device is not online yet, return
			if (devicemanager.getOnlineDevice(di.mac) == null) {
				return;
			}
			// If name not changed, return
			String oldname = MyUtils.multiLanguageDecoder(oids, ooidslen);
			String nname = MyUtils.multiLanguageDecoder(onn, onnlen);
			if (nname.equals(oldname)) {
				return;
			}
			// Do name pull
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			ids.add(oname);
			names.add(nname);
			AD4Manager.getInstance().DevNMPull(ids, names);
		}
		else {
			return;
		}
	}

	private void deviceNamePull4All(DeviceInformation di, byte[] info) {
		// Device name pull and check with database
		int devicetype = 0;
		devicetype = di.dt & 0x7;
		if ((namePushPull.pullEnable) && (namePushPull.pullSettings[devicetype])) {
			// If this device is not online yet, return
			if (devicemanager.getOnlineDevice(di.mac) == null) {
				return;
			}
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<byte[]> monitinfo = new ArrayList<byte[]>();
			int startindex = 0, endindex = 0;
			for (int i = 0; i < (info.length - 3); ++i) {
				if ((info[i] == 'I') && (info[i + 1] == 'D') && (info[i + 2] == '=')) {
					startindex = i + 3;
					endindex = 0;
					for (int j = startindex; j < (info.length - 3); ++j) {
						if ((info[j] == 'I') && (info[j + 1] == 'D') && (info[j + 2] == '=')) {
							endindex = j;
							break;
						}
					}
					if (endindex == 0) {
						// A record starting this close to the end is skipped
						if (startindex > (info.length - 3)) {
							break;
						}
						// Should be last one
						endindex = info.length;
					}
					byte[] binfo = new byte[endindex - i];
					System.arraycopy(info, i, binfo, 0, endindex - i);
					monitinfo.add(binfo);
					i = endindex - 1;
				}
			}
			for (int i = 0; i < monitinfo.size(); ++i) {
				byte[] one = (byte[])monitinfo.get(i);
				String id = new String(one);
				int idstart = id.indexOf("ID=");
				int idend = id.indexOf("\n", idstart + 3);
				if ((idstart < 0) || (idend <= 0) || (idend <= idstart)) {
					continue;
				}
				String idline = id.substring(idstart, idend);
				// Find NM
				int nmstart = id.indexOf("NM=");
				if (nmstart < 0) {
					continue;
				}
				String alias = idline.substring(3);
				String nn = MyUtils.multiLanguageDecoder(one, nmstart + 3);
				ids.add(alias); names.add(nn);
			}
			if ((ids != null) && (names != null)) {
				int pullresult = AD4Manager.getInstance().DevNMPull(ids, names);
				DebugCenter.putDebug("Total " + names.size() + " names may update in database by name pull, result: " + pullresult, 2);
			}
		}
		else {
			return;
		}
	}

	@Override
	public int i2cSyncNameWithDevice(int synctype, String exinst, byte[] mac, ArrayList<String> oldnames, ArrayList<String> newnames) {
		DeviceInformation di = devicemanager.getOnlineDevice(mac);
		if (di == null) {
			return -1;
		}
		byte[] info = di.getStatusInfo();
		// Device name pull and check with database
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<byte[]> monitinfo = new ArrayList<byte[]>();
		int startindex = 0, endindex = 0;
		for (int i = 0; i < (info.length - 3); ++i) {
			if ((info[i] == 'I') && (info[i + 1] == 'D') && (info[i + 2] == '=')) {
				startindex = i + 3;
				endindex = 0;
				for (int j = startindex; j < (info.length - 3); ++j) {
					if ((info[j] == 'I') && (info[j + 1] == 'D') && (info[j + 2] == '=')) {
						endindex = j;
						break;
					}
				}
				if (endindex == 0) {
					// A record starting this close to the end is skipped
					if (startindex > (info.length - 3)) {
						break;
					}
					// Should be last one
					endindex = info.length;
				}
				byte[] binfo = new byte[endindex - i];
				System.arraycopy(info, i, binfo, 0, endindex - i);
				monitinfo.add(binfo);
				i = endindex - 1;
			}
		}
		for (int i = 0; i < monitinfo.size(); ++i) {
			byte[] one = (byte[])monitinfo.get(i);
			String id = new String(one);
			int idstart = id.indexOf("ID=");
			int idend = id.indexOf("\n", idstart + 3);
			if ((idstart < 0) || (idend <= 0) || (idend <= idstart)) {
				continue;
			}
			String idline = id.substring(idstart, idend);
			// Find NM
			int nmstart = id.indexOf("NM=");
			if (nmstart < 0) {
				continue;
			}
			String alias = idline.substring(3);
			String nn = MyUtils.multiLanguageDecoder(one, nmstart + 3);
			ids.add(alias); names.add(nn);
		}
		if ((ids != null) && (names != null)) {
			int pullresult = AD4Manager.getInstance().DevNMPull(ids, names);
			DebugCenter.putDebug("Total " + names.size() + " names may update in database by name pull, result: " + pullresult, 2);
			return names.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public void i2cPushDeviceName2DeviceNow(byte[] mac, String content) {
		DeviceInformation di = devicemanager.getOnlineDevice(mac);
		if (di == null) {
			DebugCenter.putDebug("Failed to push device names because of offline", 0);
			return;
		}
		if (internalsession == null) {
			internalUserLogin("InternalUser", "password");
		}
		internalUserPushDeviceNames(internalsession.uid, mac, content);
	}

	//**************************************************************************************
	// Below are device name management for control server
	//**************************************************************************************
	private int internalUserLogin(String name, String psw) {
		internalsession = new Session();
		try {
			InetAddress addr = InetAddress.getByName("127.0.0.1");
			System.arraycopy(addr.getAddress(), 0, internalsession.sip, 0, 4);
			System.arraycopy(addr.getAddress(), 0, internalsession.uip, 0, 4);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return -1;
		}
		internalsession.ut = 0;
		internalsession.setTP(0);
		internalsession.setUnexpectedTP(0);
		internalsession.un = name.getBytes();
		internalsession.psw = psw.getBytes();
		
		// Check in license to see whether there are enough licenses for current login
		if (license.acquireLicenseNumber(internalsession.getUsername()) < 0) {
			return -1;
		}
		// Add user in session manager
		int result = sessionmanager.addSession(internalsession);
		if (result == 0) {
			DebugCenter.putDebug("Session " + internalsession.toString() + " Logged in, uid=" + internalsession.uid, 3);
			// Confirm Session
			internalsession.confirmSession();
		}
		else {
			return -2;
		}
		return internalsession.uid;
	}

	private int internalUserPushDeviceNames(int uid, byte[] mac, String content) {
		byte[] od2 = null;
		od2 = new byte[content.length()];
		System.arraycopy(content.getBytes(), 0, od2, 0, content.length());
		
		// Check uid
		Session dd = sessionmanager.getSession(uid);
		if (dd == null) {
			return -1;
		}
		// Check MAC
		DeviceInformation di = devicemanager.getOnlineDevice(mac);
		if (di == null) {
			return -3;
		}
		String regexch = di.registeredServID;
		boolean blocalregex = exchangemanager.isLocalExchangeServer(regexch);
		if (blocalregex) {
			if (di.isOnline()) {
				DeviceInformation bd = dd.getPLCDevice(mac);
				if (bd != null) {
					bd.copyRegInformationFrom(di);
					// Send device names to the device
					SocketUser bu = di.getSocketUser();
					if (bu instanceof DeviceUser) {
						return this.taskuserSetDeviceStatus((DeviceUser)bu, bd, od2);
					}
					else {
						return -4;
					}
				}
				else {
					bd = this.taskuserLoginDevice(uid, mac);
					if (bd != null) {
						bd.copyRegInformationFrom(di);
						// Send device names to the device
						SocketUser bu = di.getSocketUser();
						if (bu instanceof DeviceUser) {
							return this.taskuserSetDeviceStatus((DeviceUser)bu, bd, od2);
						}
					}
					return -5;
				}
			}
			else {
				return -6;
			}
		}
		else {
			return -7;
		}
	}

	//**************************************************************************************
	// Below are active session status support for other server
	//**************************************************************************************
	@Override
	public ArrayList getStaticActiveSessionInfo(String exinst) {
		Object[] sessions = null;
		int i = 0;
		int fixedflen = 4 + 4 + 1 + 2 + 2 + 1 + 1 + 1 + 1 + 1 + 2;
		int len = 0, nlen, plen, slen, ulen;
		int startindex = 0;
		ExchangeServerInfo esi = null;
		ArrayList<ByteBuffer> bb = new ArrayList<ByteBuffer>();
		byte[] od;

		boolean blocal = exchangemanager.isLocalExchangeServer(exinst);
		if (blocal) {
			synchronized (sessionmanager) {
				sessions = sessionmanager.getActiveSessions();
				if (sessions == null) {
					return bb;
				}
			}
			for (i = 0; i < sessions.length; i++) {
				Session aa = (Session)sessions[i];
				if (aa == null) {
					continue;
				}
				if (aa.ut == 0) {
					continue;
				}
				len = fixedflen;
				nlen = (aa.un == null) ? 0 : aa.un.length;
				len += nlen;
				// Password
				plen = (aa.psw == null) ? 0 : aa.psw.length;
				len += plen;
				// Server IPv6
				slen = (aa.szServerIPv6 == null) ? 0 : aa.szServerIPv6.getBytes().length;
				len += slen;
				// User IPv6
				ulen = (aa.szUserIPv6 == null) ? 0 : aa.szUserIPv6.getBytes().length;
				len += ulen;
				// Use new fixed buffer to string out all information
				od = new byte[len];
				startindex = 0;
				System.arraycopy(aa.sip, 0, od, startindex, 4);
				startindex += 4;
				System.arraycopy(aa.uip, 0, od, startindex, 4);
				startindex += 4;
				od[startindex++] = (byte)(aa.ut & 0xff);
				ProtocolData.htons((short)(aa.getTP() & 0xffff), od, startindex); startindex += 2;
				ProtocolData.htons((short)(aa.getUnexpectedTP() & 0xffff), od, startindex); startindex += 2;
				// Login method
				od[startindex++] = (byte)(aa.lmt & 0xff);
				// Username
				od[startindex++] = (byte)(nlen & 0xff);
				if (nlen > 0) {
					System.arraycopy(aa.un, 0, od, startindex, nlen);
					startindex += nlen;
				}
				// Password
				od[startindex++] = (byte)(plen & 0xff);
				if (plen > 0) {
					System.arraycopy(aa.psw, 0, od, startindex, plen);
					startindex += plen;
				}
				// Server IPv6
				od[startindex++] = (byte)(slen & 0xff);
				if (slen > 0) {
					System.arraycopy(aa.szServerIPv6.getBytes(), 0, od, startindex, slen);
					startindex += slen;
				}
				// User IPv6
				od[startindex++] = (byte)(ulen & 0xff);
				if (ulen > 0) {
					System.arraycopy(aa.szUserIPv6.getBytes(), 0, od, startindex, ulen);
					startindex += ulen;
				}
				// User ID
				ProtocolData.htons((short)(aa.uid & 0xffff), od, startindex); startindex += 2;
				// Put result string to array
				bb.add(ByteBuffer.wrap(od));
			}
		}
		else {
			esi = exchangemanager.getOnlineExchangeServer(exinst);
			if (esi == null) {
				return null;
			}
			sessions = esi.getActiveSessions();
			if (sessions == null) {
				return bb;
			}
			for (i = 0; i < sessions.length; i++) {
				Session aa = (Session)sessions[i];
				if (aa == null) {
					continue;
				}
				if (aa.ut == 0) {
					continue;
				}
				len = fixedflen;
				nlen = (aa.un == null) ? 0 : aa.un.length;
				len += nlen;
				// Password
				plen = (aa.psw == null) ? 0 : aa.psw.length;
				len += plen;
				// Server IPv6
				slen = (aa.szServerIPv6 == null) ? 0 : aa.szServerIPv6.getBytes().length;
				len += slen;
				// User IPv6
				ulen = (aa.szUserIPv6 == null) ? 0 : aa.szUserIPv6.getBytes().length;
				len += ulen;
				// Use new fixed buffer to string out all information
				od = new byte[len];
				startindex = 0;
				System.arraycopy(aa.sip, 0, od, startindex, 4);
				startindex += 4;
				System.arraycopy(aa.uip, 0, od, startindex, 4);
				startindex += 4;
				od[startindex++] = (byte)(aa.ut & 0xff);
				ProtocolData.htons((short)(aa.getTP() & 0xffff), od, startindex); startindex += 2;
				ProtocolData.htons((short)(aa.getUnexpectedTP() & 0xffff), od, startindex); startindex += 2;
				// Login method
				od[startindex++] = (byte)(aa.lmt & 0xff);
				// Username
				od[startindex++] = (byte)(nlen & 0xff);
				if (nlen > 0) {
					System.arraycopy(aa.un, 0, od, startindex, nlen);
					startindex += nlen;
				}
				// Password
				od[startindex++] = (byte)(plen & 0xff);
				if (plen > 0) {
					System.arraycopy(aa.psw, 0, od, startindex, plen);
					startindex += plen;
				}
				// Server IPv6
				od[startindex++] = (byte)(slen & 0xff);
				if (slen > 0) {
					System.arraycopy(aa.szServerIPv6.getBytes(), 0, od, startindex, slen);
					startindex += slen;
				}
				// User IPv6
				od[startindex++] = (byte)(ulen & 0xff);
				if (ulen > 0) {
					System.arraycopy(aa.szUserIPv6.getBytes(), 0, od, startindex, ulen);
					startindex += ulen;
				}
				// User ID
				ProtocolData.htons((short)(aa.uid & 0xffff), od, startindex); startindex += 2;
				// Put result string to array
				bb.add(ByteBuffer.wrap(od));
			}
		}
		return bb;
	}
	
	@Override
	public Session setActiveSessionInformation(ProtocolData pp) {
		Session aa = null;
		byte[] od = null;
		int startindex = 0;
		int nlen = 0, plen = 0, slen = 0, ulen = 0;
		String strserver = null;
		int result = 0;
		
		od = new byte[8];
		System.arraycopy(pp.buf, pp.curpos, od, 0, 8);
		pp.curpos += 8;
		strserver = new String(od);
		
		int r = ProtocolData.ntohs(pp.buf, pp.curpos) & 0xffff;
		pp.curpos += 2;
		
		aa = new Session();
		startindex = pp.curpos;
		// Server IP
		System.arraycopy(pp.buf, startindex, aa.sip, 0, 4);
		startindex += 4;
		// User IP
		System.arraycopy(pp.buf, startindex, aa.uip, 0, 4);
		startindex += 4;
		// User Type
		aa.ut = pp.buf[startindex++] & 0xff;
		// Throughput
		aa.setTP(ProtocolData.ntohs(pp.buf, startindex) & 0xffff); startindex += 2;
		// Unexpected TP
		aa.setUnexpectedTP(ProtocolData.ntohs(pp.buf, startindex) & 0xffff); startindex += 2;
		aa.lmt = pp.buf[startindex++] & 0xff;
		try {
			// Username
			nlen = pp.buf[startindex++];
			aa.un = new byte[nlen];
			System.arraycopy(pp.buf, startindex, aa.un, 0, nlen);
			startindex += nlen;
			// Password
			plen = pp.buf[startindex++];
			aa.psw = new byte[plen];
			System.arraycopy(pp.buf, startindex, aa.psw, 0, plen);
			startindex += plen;
			// Server IPv6
			slen = pp.buf[startindex++];
			if (slen > 0) {
				od = new byte[slen];
				System.arraycopy(pp.buf, startindex, od, 0, slen);
				startindex += slen;
				aa.szServerIPv6 = new String(od);
			}
			// User IPv6
			ulen = pp.buf[startindex++];
			if (ulen > 0) {
				od = new byte[ulen];
				System.arraycopy(pp.buf, startindex, od, 0, ulen);
				startindex += ulen;
				aa.szUserIPv6 = new String(od);
			}
			// User ID
			aa.uid = ProtocolData.ntohs(pp.buf, startindex) & 0xffff; startindex += 2;
			// Update current position
			pp.curpos = startindex;
			// Log the user in
			result = e2cUserLogin(aa, strserver);
		} catch (Exception e) {
			pp.curpos = startindex;
			e.printStackTrace();
			return null;
		}
		if (result == 0) {
			DebugCenter.putDebug("User login from " + strserver + " " + aa.toString() + ", UID=" + aa.uid, 3);
		}
		return aa;
	}
}
