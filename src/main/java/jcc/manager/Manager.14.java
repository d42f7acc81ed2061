package jcc.manager;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.TimerTask;

import jcc.auth.AD4Manager;
import jcc.auth.Macro_info;
import jcc.webapp.admin.common.devCommon;
import jcc.webapp.admin.common.devStatusMgr;

public class Manager extends TimerTask implements MainEventListener {
	DeviceManager devicemanager;

	SessionManager sessionmanager;

	ExchangeManager exchangemanager;

	GenericManager genericmanager;

	MacroManager macromanager;

	NetworkManager network;

	String szLocalServerID = "";

	@Override
	public int v2cSetSystemMacro(int iSessionID, int iViewerID, int isAdd, Macro macro) {
		ViewerUser socketUser;
		Macro_info macroinfo;
		Object[] sessions;
		Object[] viewers;

		// find session
		Session session = sessionmanager.getSession(iSessionID);
		if (session == null)
			return -1;

		// find viewer
		Viewer viewer = session.getViewer(iViewerID);
		if (viewer == null)
			return -2;

		int result = macromanager.setSystemMacro(isAdd, macro);
		if (result >= 0) {
			// update to database
			macroinfo = new Macro_info();
			macroinfo.setMacroContent(macro.content);
			macroinfo.setMacroDescript(macro.szDescript);
			macroinfo.setMacroID(macro.szSysID);
			macroinfo.setMacroName(macro.szName);
			macroinfo.setMacroType(macro.type);
			if (AD4Manager.getInstance().SetSystemMacro(isAdd, macroinfo) < 0) {
				DebugCenter.putDebug("Failed to set system macro to database, op=" + isAdd + " name="
						+ macro.szName, 0);
				macromanager.removeSystemMacro(macro, macro);
				return -1;
			}

			if (isAdd == 0) {
				macro.mid = result; // for add operation, take the assigned macro id
				macro.szSysID = macroinfo.getMacroID(); // id assigned by the database
			} else if (result != macro.mid)
				DebugCenter.putDebug("Viewer delete/update wrong system macro, name: " + macro.szName, 0);

			// inform all viewers logined on CC
			sessions = sessionmanager.getActiveSessions();
			if (sessions != null)
				for (int i = 0; i < sessions.length; i++) {
					viewers = ((Session) sessions[i]).getActiveViewers();
					if (viewers == null)
						continue;

					for (int j = 0; j < viewers.length; j++) {
						socketUser = (ViewerUser) ((Viewer) viewers[j]).getSocketUser();
						if (socketUser != null)
							socketUser.informViewerSysMacroUpdate(viewer, isAdd, macro);
					}
				}

			// inform devices if macro is the initialization type
			if (isAdd > 0 && macro.type == 2) {
				DeviceInformation deviceinfo;

				viewers = devicemanager.getOnlineDevices();
				if (viewers != null)
					for (int j = 0; j < viewers.length; j++) {
						deviceinfo = (DeviceInformation) viewers[j];
						// if the registered CC is me, mark the device for update
						if (deviceinfo.getDeviceType() == 2
								&& deviceinfo.registeredServID.equals(szLocalServerID))
							deviceinfo.updateFlag = 1;
					}
			}
		}

		return result;
	}

	@Override
	public byte[] v2cGetUserMacro(int iSessionID, int iViewerID) {
		// find session
		Session session = sessionmanager.getSession(iSessionID);
		if (session == null)
			return null;

		// find viewer
		Viewer viewer = session.getViewer(iViewerID);
		if (viewer == null)
			return null;

		String uid = session.getUsername();
		Object[] macro_list = macromanager.getUserMacros(uid);
		if (macro_list == null) {
			byte[] buf = new byte[2];
			buf[0] = 0;
			buf[1] = 0; // no macro
			return buf;
		}

		int content_len = 2;
		int count = macro_list.length;
		int[] ids = new int[count];
		int[] name_lens = new int[count];
		int[] content_lens = new int[count];
		byte[][] names = new byte[count][];
		byte[][] contents = new byte[count][];
		int[] types = new int[count];
		Macro macro;

		for (int i = 0; i < count; i++) {
			macro = (Macro) macro_list[i];

			ids[i] = macro.mid;
			try {
				names[i] = macro.szName.getBytes("UTF-8");
				name_lens[i] = names[i].length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			content_lens[i] = macro.content.length;
			contents[i] = new byte[content_lens[i]];
			System.arraycopy(macro.content, 0, contents[i], 0, content_lens[i]);
			types[i] = macro.type;

			content_len += 4 + name_lens[i] + 2 + content_lens[i] + 1;
		}

		int index = 0;
		byte[] buffer = new byte[content_len];
		buffer[index++] = (byte) ((count >> 8) & 0xff);
		buffer[index++] = (byte) (count & 0xff);
		for (int i = 0; i < count; i++) {
			buffer[index++] = (byte) ((ids[i] >> 8) & 0xff);
			buffer[index++] = (byte) (ids[i] & 0xff);
			buffer[index++] = (byte) ((name_lens[i] >> 8) & 0xff);
			buffer[index++] = (byte) (name_lens[i] & 0xff);
			System.arraycopy(names[i], 0, buffer, index, name_lens[i]);
			index += name_lens[i];
			buffer[index++] = (byte) ((content_lens[i] >> 8) & 0xff);
			buffer[index++] = (byte) (content_lens[i] & 0xff);
			System.arraycopy(contents[i], 0, buffer, index, content_lens[i]);
			index += content_lens[i];
			buffer[index++] = (byte) (types[i]);
		}

		return buffer;
	}

	@Override
	public int v2cSetUserMacro(int iSessionID, int iViewerID, int isAdd, Macro macro) {
		ViewerUser socketUser;
		Session loopSession;
		Object[] sessions;
		Object[] viewers;

		// find session
		Session session = sessionmanager.getSession(iSessionID);
		if (session == null)
			return -1;

		// find viewer
		Viewer viewer = session.getViewer(iViewerID);
		if (viewer == null)
			return -2;

		String uid = session.getUsername();
		int result = macromanager.setUserMacro(isAdd, uid, macro);

		if (result >= 0) {
			ArrayList<Macro_info> macrolist;
			Macro macro2;

			// update to database
			macrolist = new ArrayList<Macro_info>();
			Object[] macros = macromanager.getUserMacros(uid);
			if (macros != null)
				for (int i = 0; i < macros.length; i++) {
					macro2 = (Macro) macros[i];
					Macro_info macroinfo = new Macro_info();
					macroinfo.setMacroContent(macro2.content);
					macroinfo.setMacroDescript(macro2.szDescript);
					macroinfo.setMacroName(macro2.szName);
					macroinfo.setMacroType(macro2.type);
					macrolist.add(macroinfo);
				}
			AD4Manager.getInstance().UserMacro_set(uid, macrolist);

			if (isAdd == 0)
				macro.mid = result; // for add operation, take the assigned macro id
			else if (result != macro.mid)
				DebugCenter.putDebug("Viewer delete/update wrong user macro, name: " + macro.szName, 0);

			// inform all viewers logined on CC, and belonged to the same user
			sessions = sessionmanager.getActiveSessions();
			if (sessions == null)
				return result;

			for (int i = 0; i < sessions.length; i++) {
				loopSession = (Session) sessions[i];
				if (!loopSession.getUsername().equalsIgnoreCase(uid))
					continue;

				// inform all viewers
				viewers = loopSession.getActiveViewers();
				if (viewers == null)
					continue;
				for (int j = 0; j < viewers.length; j++) {
					socketUser = (ViewerUser) ((Viewer) viewers[j]).getSocketUser();
					if (socketUser != null)
						socketUser.informViewerUserMacroUpdate(viewer, isAdd, macro);
				}
			}
		}

		return result;
	}

	@Override
	public int v2cMacFiltering(int sessionID, int viewerid, String remoteMAC, String remoteIP) {
		// check parameters
		try {
			InetAddress addr = InetAddress.getByName(remoteIP);
			byte[] raw = addr.getAddress();
			if (raw.length != 4) // bypass all IPv6
				return 0;
			if (network.isLocalHost(remoteIP) || remoteIP.equals("127.0.0.1"))
				return 0;
			if (remoteMAC.equals("000000000000"))
				return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}

		if (devCommon.CheckMacFilter(remoteMAC, remoteIP) < 0)
			return 1;
		else
			return 0;
	}

	@Override
	public int i2cViewerPush2Top(int sessionid, int viewerid) {
		int viewerid_to_push = viewerid; // same meaning now

		Session session = sessionmanager.getSession(sessionid);
		if (session == null)
			return -1;

		Viewer viewer = session.getViewer(viewerid);
		if (viewer == null)
			return -2;

		ViewerUser viewerUser = (ViewerUser) viewer.getSocketUser();
		if (viewerUser != null)
			viewerUser.pushViewer2Top(sessionid, viewerid_to_push);
		else
			session.removeViewer(viewerid);

		return 0;
	}

	@Override
	public int i2cEndViewerConnection(int sessionid, int viewerid, String reason) {
		int viewerid_to_end = viewerid; // same meaning now

		Session session = sessionmanager.getSession(sessionid);
		if (session == null)
			return -1;

		Viewer viewer = session.getViewer(viewerid);
		if (viewer == null)
			return -2;

		ViewerUser viewerUser = (ViewerUser) viewer.getSocketUser();
		if (viewerUser != null) {
			viewerUser.endViewerConnection(sessionid, viewerid_to_end, reason);
			viewer.setViewerStatus(1);
		} else
			session.removeViewer(viewerid);

		return 0;
	}

	// cc to cc related
	@Override
	public int e2cViewerConnect(Viewer vo, String szsvID) {
		// find server
		ExchangeServerInfo serverinfo = exchangemanager.getOnlineExchangeServer(szsvID);
		if (serverinfo == null)
			return 1;
		// find session
		Session session = serverinfo.getSession(vo.uid);
		if (session == null)
			return 2;

		// take the user address from the session, IPv6 if present
		if (session.uip_v6 != null && session.uip_v6.length != 4) {
			vo.uip = session.uip_v6.clone();
			vo.szUIP = session.szUserIPv6;
		} else {
			vo.uip = session.uip.clone();
			vo.szUIP = session.szUserIP;
		}

		session.addViewer(vo.vid, vo);

		// inform all viewers logined on CC
		Object[] sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
			for (int i = 0; i < sessions.length; i++) {
				Object[] viewers = ((Session) sessions[i]).getActiveViewers();
				if (viewers == null)
					continue;

				for (int j = 0; j < viewers.length; j++) {
					ViewerUser viewerUser = (ViewerUser) ((Viewer) viewers[j]).getSocketUser();
					if (viewerUser != null)
						viewerUser.informViewerConnect(vo, szsvID);
				}
			}

		return 0;
	}

	@Override
	public int e2cViewerDisconnect(Viewer vo, String szsvID) {
		int uid = vo.uid;
		int vid = vo.vid;
		Object[] sessions, viewers;

		// find server
		ExchangeServerInfo serverinfo = exchangemanager.getOnlineExchangeServer(szsvID);
		if (serverinfo == null)
			return 1;
		// find session
		Session session = serverinfo.getSession(uid);
		if (session == null)
			return 2;

		// close all id connection belong to the viewer which is closed
		killConnectionIDbyViewer(session, vo);

		session.removeViewer(vid);

		// inform all viewers logined on CC
		sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
			for (int i = 0; i < sessions.length; i++) {
				viewers = ((Session) sessions[i]).getActiveViewers();
				if (viewers == null)
					continue;

				for (int j = 0; j < viewers.length; j++) {
					ViewerUser viewerUser = (ViewerUser) ((Viewer) viewers[j]).getSocketUser();
					if (viewerUser != null)
						viewerUser.informViewerDisconnect(uid, vid, szsvID);
				}
			}

		return 0;
	}

	// ---------------------------------------------------------------------------------------------//
	// add monitor generic device
	@Override
	public int i2cAddMonitorGenericDevice(GenericDevInfo info) {
		// check whether the master is running
		if (!exchangemanager.isLocalMasterRunning())
			return -1;

		ExchangeServerInfo serverinfo = exchangemanager.getLocalServerInfo();
			
		int len_did = info.m_DID.getBytes().length;
		int len_ip = info.m_IP.getBytes().length;
		int len_szSubType = info.m_subType.getBytes().length;
		int len_szAdminName = info.m_adminName.getBytes().length;
		int len_szAdminPSW = info.m_adminPSW.getBytes().length;
		int len_szUUID = info.m_UUID.getBytes().length;
		int len_szUNField = info.m_unField.getBytes().length;
		int len_szPSWField = info.m_pswField.getBytes().length;
			
		int index = 0;
		int len = 8 + 4 + 1 + len_did + 1 + len_ip + 2 + 1 + len_szSubType + 1 + len_szAdminName +
				  1 + len_szAdminPSW + 2 + 2 + len_szUUID + 2 + 1 + len_szUNField + 1 + len_szPSWField + 2 + 2 + 2;
	
		byte[] data = new byte[len];
			
		ProtocolData.htoni(info.m_iType, data, index);
		index += 4;
		System.arraycopy(info.m_SVID.getBytes(), 0, data, index, 8);
		index += 8;			
		data[index++] = (byte) len_did;
		System.arraycopy(info.m_DID.getBytes(), 0, data, index, len_did);
		index += len_did;			
		data[index++] = (byte) len_ip;
		System.arraycopy(info.m_IP.getBytes(), 0, data, index, len_ip);
		index += len_ip;			
		data[index++] = (byte) ((info.m_iPort >> 8) & 0xff);
		data[index++] = (byte) (info.m_iPort & 0xff);				
		data[index++] = (byte) len_szSubType;
		System.arraycopy(info.m_subType.getBytes(), 0, data, index, len_szSubType);
		index += len_szSubType;			
		data[index++] = (byte) len_szAdminName;
		System.arraycopy(info.m_adminName.getBytes(), 0, data, index, len_szAdminName);
		index += len_szAdminName;			
		data[index++] = (byte) len_szAdminPSW;
		System.arraycopy(info.m_adminPSW.getBytes(), 0, data, index, len_szAdminPSW);
		index += len_szAdminPSW;			
		data[index++] = (byte) ((info.m_iTimeout >> 8) & 0xff);
		data[index++] = (byte) (info.m_iTimeout & 0xff);			
		data[index++] = (byte) ((len_szUUID >> 8) & 0xff);
		data[index++] = (byte) (len_szUUID & 0xff);
		System.arraycopy(info.m_UUID.getBytes(), 0, data, index, len_szUUID);
		index += len_szUUID;			
		data[index++] = (byte) ((info.m_iConnType >> 8) & 0xff);
		data[index++] = (byte) (info.m_iConnType & 0xff);			
		data[index++] = (byte) len_szUNField;
		System.arraycopy(info.m_unField.getBytes(), 0, data, index, len_szUNField);
		index += len_szUNField;
		data[index++] = (byte) len_szPSWField;
		System.arraycopy(info.m_pswField.getBytes(), 0, data, index, len_szPSWField);
		index += len_szPSWField;
		data[index++] = (byte) ((info.m_iPort2 >> 8) & 0xff);
		data[index++] = (byte) (info.m_iPort2 & 0xff);
		data[index++] = (byte) ((info.m_iMonitFlag >> 8) & 0xff);
		data[index++] = (byte) (info.m_iMonitFlag & 0xff);
		data[index++] = (byte) ((info.m_iMonitInterval >> 8) & 0xff);
		data[index++] = (byte) (info.m_iMonitInterval & 0xff);
		
		exchangemanager.updateRealtimeData2CCServers(serverinfo, 2, len, data);
		genericmanager.addGenericDevice(info);
		
		// add to monitor table if it's for local
		if(info.m_SVID.equals(szLocalServerID) || info.m_SVID.equals("00000000"))
			genericmanager.addMonitGenericDevice(info);
		
		return 0;
	}
	
	// update monitor generic device
	@Override
	public int i2cUpdateMonitorGenericDevice(GenericDevInfo info) {
		// check whether the master is running
		if (!exchangemanager.isLocalMasterRunning())
			return -1;
		
		GenericDevInfo oldinfo = genericmanager.getGenericDevice(info.m_DID);
		if(oldinfo == null)
			return -2;
		
		String szOldSvID, szNewSvID;
		
		szOldSvID = oldinfo.m_SVID;
		szNewSvID = info.m_SVID;
		
		ExchangeServerInfo serverinfo = exchangemanager.getLocalServerInfo();
		
		if(genericmanager.updateGenericDevice(info) == 0)
			return 0;
		
		// do monitor device change action
		if(((szOldSvID.equals(szLocalServerID) || szOldSvID.equals("00000000")) && 
			!szNewSvID.equals(szLocalServerID) && !szNewSvID.equals("00000000"))) {
			DebugCenter.putDebug("Local generic device monitoring server changed from me to slave(" + szNewSvID + ").", 2);
			
			genericmanager.removeMonitGenericDevice(info.m_DID);
		}
		else if(!(szOldSvID.equals(szLocalServerID) || szOldSvID.equals("00000000")) && 
				(szNewSvID.equals(szLocalServerID) || szNewSvID.equals("00000000"))) {
			DebugCenter.putDebug("Local generic device monitoring server changed from slave to me(" + szNewSvID + ").", 2);
			
			genericmanager.addMonitGenericDevice(info);
		}
		else {		// other change, need to update
			DebugCenter.putDebug("Local generic device settings changed, but monitoring server not changed(" + szNewSvID + ").", 2);
			
			genericmanager.updateMonitGenericDevice(info);		
		}

		int len_did = info.m_DID.getBytes().length;
		int len_ip = info.m_IP.getBytes().length;
		int len_szSubType = info.m_subType.getBytes().length;
		int len_szAdminName = info.m_adminName.getBytes().length;
		int len_szAdminPSW = info.m_adminPSW.getBytes().length;
		int len_szUUID = info.m_UUID.getBytes().length;
		int len_szUNField = info.m_unField.getBytes().length;
		int len_szPSWField = info.m_pswField.getBytes().length;
			
		int index = 0;
		int len = 8 + 4 + 1 + len_did + 1 + len_ip + 2 + 1 + len_szSubType + 1 + len_szAdminName +
				  1 + len_szAdminPSW + 2 + 2 + len_szUUID + 2 + 1 + len_szUNField + 1 + len_szPSWField + 2 + 2 + 2;
	
		byte[] data = new byte[len];
			
		ProtocolData.htoni(info.m_iType, data, index);
		index += 4;
		System.arraycopy(info.m_SVID.getBytes(), 0, data, index, 8);
		index += 8;			
		data[index++] = (byte) len_did;
		System.arraycopy(info.m_DID.getBytes(), 0, data, index, len_did);
		index += len_did;			
		data[index++] = (byte) len_ip;
		System.arraycopy(info.m_IP.getBytes(), 0, data, index, len_ip);
		index += len_ip;			
		data[index++] = (byte) ((info.m_iPort >> 8) & 0xff);
		data[index++] = (byte) (info.m_iPort & 0xff);				
		data[index++] = (byte) len_szSubType;
		System.arraycopy(info.m_subType.getBytes(), 0, data, index, len_szSubType);
		index += len_szSubType;			
		data[index++] = (byte) len_szAdminName;
		System.arraycopy(info.m_adminName.getBytes(), 0, data, index, len_szAdminName);
		index += len_szAdminName;			
		data[index++] = (byte) len_szAdminPSW;
		System.arraycopy(info.m_adminPSW.getBytes(), 0, data, index, len_szAdminPSW);
		index += len_szAdminPSW;			
		data[index++] = (byte) ((info.m_iTimeout >> 8) & 0xff);
		data[index++] = (byte) (info.m_iTimeout & 0xff);			
		data[index++] = (byte) ((len_szUUID >> 8) & 0xff);
		data[index++] = (byte) (len_szUUID & 0xff);
		System.arraycopy(info.m_UUID.getBytes(), 0, data, index, len_szUUID);
		index += len_szUUID;			
		data[index++] = (byte) ((info.m_iConnType >> 8) & 0xff);
		data[index++] = (byte) (info.m_iConnType & 0xff);
		data[index++] = (byte) len_szUNField;
		System.arraycopy(info.m_unField.getBytes(), 0, data, index, len_szUNField);
		index += len_szUNField;			
		data[index++] = (byte) len_szPSWField;
		System.arraycopy(info.m_pswField.getBytes(), 0, data, index, len_szPSWField);
		index += len_szPSWField;
		data[index++] = (byte) ((info.m_iPort2 >> 8) & 0xff);
		data[index++] = (byte) (info.m_iPort2 & 0xff);
		data[index++] = (byte) ((info.m_iMonitFlag >> 8) & 0xff);
		data[index++] = (byte) (info.m_iMonitFlag & 0xff);
		data[index++] = (byte) ((info.m_iMonitInterval >> 8) & 0xff);
		data[index++] = (byte) (info.m_iMonitInterval & 0xff);
		
		exchangemanager.updateRealtimeData2CCServers(serverinfo, 2, len, data);
		
		// remove from online list
		GenericDevInfo onlineinfo = genericmanager.getOnlineGenericDevice(info.m_DID);
		if(onlineinfo != null) {
			int len_did2 = onlineinfo.m_DID.getBytes().length;
			int len_instInfo = onlineinfo.m_instInfo.getBytes().length;
			int len2 = 10 + len_did2 + 2 + len_instInfo;
			
			byte[] data2 = new byte[len2];
			
			index = 0;
			data2[index++] = (byte) len_did2;
			System.arraycopy(onlineinfo.m_DID.getBytes(), 0, data2, index, len_did);
			index += len_did;
			data2[index++] = -1; // offline status
			data2[index++] = (byte) ((len_instInfo >> 8) & 0xff);
			data2[index++] = (byte) (len_instInfo & 0xff);
			System.arraycopy(onlineinfo.m_instInfo.getBytes(), 0, data2, index, len_instInfo);
			index += len_instInfo;
			
			exchangemanager.updateRealtimeData2CCServers(serverinfo, 3, len2, data2);
			
			genericmanager.removeOnlineGenericDevice(info.m_DID);
			
			DebugCenter.putDebug("Local generic device offline becasue of monitoring device info changed.", 2);
			
			devStatusMgr.InstChange(onlineinfo.m_instInfo.getBytes(), null, onlineinfo.m_DID, onlineinfo.m_IP, onlineinfo.m_SVID);
		}
		
		return 1;
	}
}
