package jcc.manager;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.TimerTask;

public class Manager extends TimerTask implements MainEventListener
{
	DeviceManager devicemanager = null;
	SessionManager sessionmanager;

	String szLocalServerID = "";

	ExchangeManager exchangemanager;
	MacroManager macromanager;
	LogCenter logcenter;

	
	NamePushPullSettings namePushPull = new NamePushPullSettings();

	@Override
	public void e2cUpdateNamePushPullSettings(ExchangeServerInfo xServerInfo, boolean broadcast)
	{
		int m_push = xServerInfo.m_push;
		int m_pull = xServerInfo.m_pull;
		
		// Bit 7 enables the direction, bits 0-2 select the individual settings
		if ((m_push & 0x80) != 0) namePushPull.pushEnable = true; else namePushPull.pushEnable = false;
		if ((m_push & 0x01) != 0) namePushPull.pushSettings[0] = true; else namePushPull.pushSettings[0] = false;
		if ((m_push & 0x02) != 0) namePushPull.pushSettings[1] = true; else namePushPull.pushSettings[1] = false;
		if ((m_push & 0x04) != 0) namePushPull.pushSettings[2] = true; else namePushPull.pushSettings[2] = false;

		if ((m_pull & 0x80) != 0) namePushPull.pullEnable = true; else namePushPull.pullEnable = false;
		if ((m_pull & 0x01) != 0) namePushPull.pullSettings[0] = true; else namePushPull.pullSettings[0] = false;
		if ((m_pull & 0x02) != 0) namePushPull.pullSettings[1] = true; else namePushPull.pullSettings[1] = false;
		if ((m_pull & 0x04) != 0) namePushPull.pullSettings[2] = true; else namePushPull.pullSettings[2] = false;
		
		if (broadcast == false) return;
		
		byte[] realtimeData = new byte[2];
		realtimeData[0] = (byte) m_push;
		realtimeData[1] = (byte) m_pull;
		
		exchangemanager.updateRealtimeData2CCServers(xServerInfo, 0, realtimeData.length, realtimeData);

		return;
	}

	@Override
	public void passDeviceName2CCServer(byte[] mac, String deviceName, int nameID)
	{
		DelayTimerJobs timerJobs = new DelayTimerJobs();
		timerJobs.setPassDeviceNames(mac, deviceName, nameID);
		timerJobs.start(this, 9, 100);
	}
	
	@Override
	public void i2cPassDeviceName2CCServerNow(byte[] mac, String deviceName, int nameID)
	{
		ExchangeServerInfo xServerInfo = exchangemanager.getLocalServerInfo();		
		byte[] realtimeData = new byte[1 + 6 + deviceName.getBytes().length];
		int destPos = 0;
		realtimeData[destPos] = (byte) nameID;		
		destPos += 1;
		
		System.arraycopy(mac, 0, realtimeData, destPos, 6);
		destPos += 6;
		
		System.arraycopy(deviceName.getBytes(), 0, realtimeData, destPos, deviceName.getBytes().length);
		destPos += deviceName.getBytes().length;
				
		exchangemanager.updateRealtimeData2CCServers(xServerInfo, 1, realtimeData.length, realtimeData);
	}
	
	@Override
	public void e2cUpdateNamePushPullData(ExchangeServerInfo xServerInfo, byte[] realtimeData, boolean broadcast)
	{
		int srcPos = 0;
		byte nameID;
		byte[] macBytes = new byte[6];
		byte[] sbName;
		
		// Layout: name ID (1 byte), MAC (6 bytes), device name
		if (realtimeData == null || realtimeData.length < 1 + macBytes.length)
			return;
		
		nameID = realtimeData[srcPos];		
		srcPos += 1;
		
		System.arraycopy(realtimeData, srcPos, macBytes, 0, 6);
		srcPos += macBytes.length;

		sbName = new byte[realtimeData.length - 6 - 1];		
		System.arraycopy(realtimeData, srcPos, sbName, 0, sbName.length);
		srcPos += sbName.length;
		
		DeviceInformation deviceInfo = devicemanager.getOnlineDevice(macBytes);
		if (deviceInfo != null)
		{
			if (deviceInfo.registeredServID.equals(szLocalServerID))
			{
				// Push the received name to the local device through a delayed job
				if (nameID == 0)
				{
					String deviceName = new String(sbName);
					DelayTimerJobs timerJobs = new DelayTimerJobs();
					timerJobs.setPushDeviceNames(deviceInfo.mac, deviceName);
					timerJobs.start(this, 8, 100);
				}
			}

			if (devicemanager.getDevice(deviceInfo.mac) != null)
			{
			}
		}
		
		if (broadcast == false) return;
		
		//Update others
		exchangemanager.updateRealtimeData2CCServers(xServerInfo, 1, realtimeData.length, realtimeData);
	}
	
	@Override
	public boolean isSupportDevice(String version)
	{
		if (VersionManager.IsSupportDevice(version))
			return true;
		return false;
	}
	
	@Override
	public boolean isSupportDevice(byte[] mac)
	{
		DeviceInformation deviceInformation = devicemanager.getOnlineDevice(mac);
		if (deviceInformation == null)
			return false;
		if (VersionManager.IsSupportDevice(deviceInformation.szCCVersion))
			return true;
		return false;
	}
	
	@Override
	public Object[] getUnsupportDevices(int sid)
	{
		HashMap deviceList = new HashMap();
		Session session = sessionmanager.getSession(sid);
		
		if (session == null)
			return null;
		
		Object[] deviceArray = devicemanager.getOnlineDevices();
		if (deviceArray == null)
			return null;
		
		int len = deviceArray.length;
		for (int idx=0; idx < len; idx++)
		{
			DeviceInformation deviceInfo = (DeviceInformation) deviceArray[idx];
			
			if (deviceInfo.registeredServID.equals(szLocalServerID))
			{
				if (isSupportDevice(deviceInfo.szCCVersion) == false)
				{
					deviceInfo.setSupportFlag(false);
					if (devicemanager.getUnRegisteredDevice(deviceInfo.mac) == null)
						deviceInfo.setRegisterFlag(true);
					else
						deviceInfo.setRegisterFlag(false);
					
					deviceList.put(deviceInfo.getMacID(), deviceInfo);
				}
			}
		}
		
		return deviceList.values().toArray();
	}
	
	@Override
	public Object[] getLocalOnlineDevices(int sid)
	{
		HashMap deviceList = new HashMap();
		Session session = sessionmanager.getSession(sid);
		
		if (session == null)
			return null;
		
		Object[] deviceArray = devicemanager.getOnlineDevices();
		if (deviceArray == null)
			return null;
		
		int len = deviceArray.length;
		for (int idx=0; idx < len; idx++)
		{
			DeviceInformation deviceInfo = (DeviceInformation) deviceArray[idx];
			
			if (deviceInfo.registeredServID.equals(szLocalServerID))
			{
				if (isSupportDevice(deviceInfo.szCCVersion))
					deviceInfo.setSupportFlag(true);
				else
					deviceInfo.setSupportFlag(false);
				
				//Check unregistered list
				if (devicemanager.getUnRegisteredDevice(deviceInfo.mac) == null)
					deviceInfo.setRegisterFlag(true);
				else
					deviceInfo.setRegisterFlag(false);
				
				deviceList.put(deviceInfo.getMacID(), deviceInfo);
			}
		}
		
		return deviceList.values().toArray();
	}
	
	@Override
	public boolean e2cAddUnsupportCCServer(ExchangeServerInfo xServerInfo, int src)
	{
		boolean flag = exchangemanager.addUnsupportCCServer(xServerInfo);
		if (flag)
		{
			logcenter.putServercompatible(xServerInfo.m_Name, xServerInfo.m_IP);
			if (src == 0)
				DebugCenter.putDebug("CC Server: " + xServerInfo.m_ID + " " + xServerInfo.m_IP + " does not support me.", 2);
			else
				DebugCenter.putDebug("I do not support CC Server: " + xServerInfo.m_ID + " " + xServerInfo.m_IP, 2);
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public void e2cRemoveUnsupportCCServer(String serverID)
	{
		exchangemanager.removeUnsupportCCServer(serverID);
	}
	
	@Override
	public int i2cViewerRegister(int sid, int vid, Viewer viewer)
	{
		Session session = sessionmanager.getSession(sid);
		
		if (session == null)
			return -1;
		
		return session.addViewer(vid, viewer);
	}
	
	@Override
	public Viewer v2cGetViewer(int sid, int vid)
	{
		Session session = sessionmanager.getSession(sid);
		if (session == null)
			return null;
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return null;
		
		return viewer;
	}
	
	@Override
	public void v2cViewerConnect(Viewer viewer)
	{
		Session session;
		
		session = sessionmanager.getSession(viewer.uid);
		if (session != null)
		{
			//support IPv6
			if ((session.uip_v6 != null) && (session.uip_v6.length != 4))
			{
				viewer.uip = session.uip_v6.clone();
				viewer.szUIP = session.szUserIPv6;
			}
			else
			{
				viewer.uip = session.uip.clone();
				viewer.szUIP = session.szUserIP;
			}
		}

		
		//Inform others viewers joins the room
		Object[] sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
		{
			int sessionlen;
			
			for (sessionlen = 0; sessionlen < sessions.length; sessionlen++)
			{
				Session userSession = (Session) sessions[sessionlen];
				Object[] viewerList = userSession.getActiveViewers();
				if (viewerList != null)
				{
					int len;
					for (len = 0; len < viewerList.length; len++)
					{
						Viewer viewerInfo = (Viewer) viewerList[len];
						ViewerUser ssslibUser = (ViewerUser) viewerInfo.getSocketUser();
						if (ssslibUser != null)
						{
							ssslibUser.informViewerConnect(viewer, szLocalServerID);
						}
					}
				}
			}
		}
		DebugCenter.putDebug("A viewer connection was detected, uid="+viewer.uid+" vid="+viewer.vid + ", (Username: " + viewer.szName + ", IP: " + viewer.szUIP + ")", 3);
	}



	@Override
	public UserPreference v2cGetViewerUserPreference(Viewer viewer)
	{
		UserPreference userPref = new UserPreference();
		userPref.languageID = 1;
		userPref.displayMode = 0;
		userPref.idDuration = 10;
		userPref.scanDuration = 15;
		userPref.initPortNum = 1;
		viewer.userPref = userPref;
		
		return userPref;
	}
	
	@Override
	public Object[] v2cGetViewerPortInfo(int sid, int vid, String szMacID)
	{
		HashMap portList = new HashMap();
		Session session = sessionmanager.getSession(sid);
		if (session == null)
			return null;
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return null;
		
		if (szMacID.equals("0000000000000000"))
		{
			return viewer.getAllPorts();
		}
		else
		{
			PortInfo portInfo = viewer.getPortInfo(szMacID);
			if (portInfo == null)
				return null;
			portList.put(portInfo.szDID, portInfo);
			return portList.values().toArray();
		}
	}

	@Override
	public SecurityData v2cGetViewerSecurityData(int sid, int vid, String szMacID)
	{
		SecurityData secData;
		Session session = sessionmanager.getSession(sid);
		if (session == null)
			return null;
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return null;

		PortInfo portInfo = viewer.getPortInfo(szMacID);
		if (portInfo == null)
			return null;
		if (portInfo.szMac.equals("000000000000"))
			return null;
		byte[] macDest = new byte[6];
		MyUtils.hexStringToBytes(portInfo.szMac, macDest, 0, 12);
		secData = viewer.getSecurityData(portInfo.mac);

		if (secData == null)
		{
			String szLocalServerID = getDBLocalServerID();
			DeviceInformation devInfo = i2cLoginDevice4PLC(sid, szLocalServerID, macDest);
			if (devInfo == null)
			{
				viewer.removeSecurityData(macDest);
				return null;
			}
			
			if (portInfo.iVCT == 1)
				DebugCenter.putDebug("Viewer Info: VCT=1, FSIP=" + portInfo.szFSIP + ", FSPT=" + portInfo.iFSPT, 2);
			else if (portInfo.iVCT == 2)
				DebugCenter.putDebug("Viewer Info: VCT=2, FSIP=" + portInfo.szFSIP + ", FSPT=" + portInfo.iFSPT + ", SSIP=" + portInfo.szSSIP + ", SSPT=" + portInfo.iSSPT, 2);
			else if (portInfo.iVCT == 3)
				DebugCenter.putDebug("Viewer Info: VCT=3, FSIP=" + portInfo.szFSIP + ", FSPT=" + portInfo.iFSPT + ", SSIP=" + portInfo.szSSIP + ", SSPT=" + portInfo.iSSPT + ", MSIP=" + portInfo.szMSIP + ", MSPT=" + portInfo.iMSPT, 2);
			
			int type = devInfo.getDeviceType();
			String szNAME = devInfo.getModelName();
			secData = viewer.setSecurityData(macDest,  type);
			if (type == 2)
			{
				secData.szConnectID = new String(devInfo.pi).trim();
				
				if (szNAME.equalsIgnoreCase("SN1148") || szNAME.equalsIgnoreCase("SN1132") || szNAME.equalsIgnoreCase("SN1116") || szNAME.equalsIgnoreCase("SN1108"))
				{
					Object[] portList = viewer.getAllPorts();
					if (portList == null)
						return null;
					
					// The ID sent is the last port's ID
					String szMainDID = portInfo.szDID;
					String szUAR = "";
					for (int i = 0; i < portList.length; i++)
					{
						PortInfo list = (PortInfo) portList[i];
						szMainDID = list.szDID;
						szUAR += szMainDID + ":" + list.szUAR + "#";
					}
					
					String szConnectID = session.getUsername();
					String cfg = "ID=" + szMainDID + "\nCN=" + secData.szConnectID + "\nUN=" + szConnectID + "\nUAR=" + szUAR + "\nTOT=" + 0 + "\nBPL=" + "E003000200070000" + "\nBTO=10\n";
					DebugCenter.putDebug("Set Viewer Parameter to Device: " + cfg.replace("\n", " "), 3);
					if (i2cSetDeviceStatusByPLC(sid, szLocalServerID, macDest, 0, cfg.getBytes(), null) < 0)
					{
						viewer.removeSecurityData(macDest);
						return null;
					}
				}
			}
			else if (
					(szNAME.equalsIgnoreCase("CS1708i") == false) &&
					(szNAME.equalsIgnoreCase("CS1716i") == false) &&
					(szNAME.equalsIgnoreCase("KN9008" ) == false) &&
					(szNAME.equalsIgnoreCase("KN9016" ) == false) &&
					(szNAME.equalsIgnoreCase("KH1508Ai") == false) &&
					(szNAME.equalsIgnoreCase("KH1516Ai") == false) &&
					(szNAME.equalsIgnoreCase("KN1001" ) == false)
					)
			{
				String cfg = "ID=" + portInfo.szDID + "\nCN=" + secData.szConnectID + "\nPUB=" +
						secData.szPublicKey + "\nPRI=" + secData.szPrivateKey + "\nUN=" + session.getUsername() +
						"\nUAR=" + portInfo.szUAR + "\nTOT=" + 0 + "\n";
				DebugCenter.putDebug("Set Viewer Parameter to Device: " + cfg.replace("\n", " ").replace("PRI=" + secData.szPrivateKey, "PRI=***"), 3);
				if (i2cSetDeviceStatusByPLC(sid, szLocalServerID, macDest, 0, cfg.getBytes(), null) < 0)
				{
					viewer.removeSecurityData(macDest);
					return null;
				}
			}
			else
			{
				Object[] portList = viewer.getAllPorts();
				if (portList == null)
					return null;
				
				// The ID sent is the last port's ID
				String szMainDID = portInfo.szDID;
				String szUAR = "";
				for (int i = 0; i < portList.length; i++)
				{
					PortInfo list = (PortInfo) portList[i];
					szMainDID = list.szDID;
					szUAR += szMainDID + ":" + list.szUAR + "#";
				}
				
				String szConnectID = session.getUsername();
				String cfg = "ID=" + szMainDID + "\nCN=" + secData.szConnectID + "\nPUB=" +
						secData.szPublicKey + "\nPRI=" + secData.szPrivateKey + "\nUN=" + szConnectID +
						"\nUAR=" + szUAR + "\nTOT=" + 0 + "\n";
				DebugCenter.putDebug("Set Viewer Parameter to Device: " + cfg.replace("\n", " ").replace("PRI=" + secData.szPrivateKey, "PRI=***"), 3);
				if (i2cSetDeviceStatusByPLC(sid, szLocalServerID, macDest, 0, cfg.getBytes(), null) < 0)
				{
					viewer.removeSecurityData(macDest);
					return null;
				}
			}
		}
				
		return secData;
	}
	
	@Override
	public int v2cViewerKeepAlive(int sid, int vid)
	{
		Session session = sessionmanager.getSession(sid);
		if (session == null)
			return -1;
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return -2;
		viewer.refreshViewerTick();
		
		return 0;
	}
	
	@Override
	public int v2cViewerDisconnect(int sid, int vid)
	{
		Session session = sessionmanager.getSession(sid);
		if (session == null)
			return -1;
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return -2;
		
		killConnectionIDbyViewer(session, viewer);

		session.removeViewer(vid);

		
		//Inform other viewers viewer disconnect
		Object[] sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
		{
			int sessionlen;
			
			for (sessionlen = 0; sessionlen < sessions.length; sessionlen++)
			{
				Session userSession = (Session) sessions[sessionlen];
				Object[] viewerList = userSession.getActiveViewers();
				if (viewerList != null)
				{
					int len;
					for (len = 0; len < viewerList.length; len++)
					{
						Viewer viewerTemp = (Viewer) viewerList[len];
						ViewerUser ssslibUser = (ViewerUser) viewerTemp.getSocketUser();
						if (ssslibUser != null)
							ssslibUser.informViewerDisconnect(sid, vid, szLocalServerID);
					}
				}
			}
		}
		
		return 0;
	}

    @Override
    public int v2cViewerSetStatus(int sid, int vid, int status, String data)
    {
		Session session;
		Viewer viewer;
		

		session = sessionmanager.getSession(sid);
		if (session == null)
			return -1;
		
		viewer = session.getViewer(vid);
		if (viewer == null)
			return -2;

		viewer.setViewerBusy(status);
			
		//Update relative users/viewers
		Object[] sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
		{
			int sessionlen;
			
			for (sessionlen = 0; sessionlen < sessions.length; sessionlen++)
			{
				Session userSession = (Session) sessions[sessionlen];
				Object[] viewerList = userSession.getActiveViewers();
				if (viewerList != null)
				{
					int len;
					for (len = 0; len < viewerList.length; len++)
					{
						Viewer viewerTemp = (Viewer) viewerList[len];
						ViewerUser ssslibUser = (ViewerUser) viewerTemp.getSocketUser();
						if (ssslibUser != null)
							ssslibUser.informViewerStatus(sid, vid, status, data);
					}
				}
			}
		}
			
		return 0;
	}

    @Override
    public int v2cViewerRepaintWindow(int sid, int vid, int width, int height)
    {
		Session session;
		Object[] viewerArray;
		

		session = sessionmanager.getSession(sid);
		if (session == null)
			return -1;
		
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return -2;
		
		viewerArray = session.insertionSort(session.getActiveViewers());
		if (viewerArray != null)
		{
			int index;
			int averageFlag;
			int viewerLen = viewerArray.length;
			
			averageFlag = MyUtils.getDisplayWindowNumber(viewerLen);
			for (index = 0; index < viewerLen; index++)
			{
				Viewer viewerCal = (Viewer) viewerArray[index];
				viewerCal.setViewerWindowPosition(averageFlag, index, width, height);
                ViewerUser ssslibUser = (ViewerUser) viewerCal.getSocketUser();
                if (ssslibUser != null)
                {	
                	ssslibUser.informViewerRepaint(viewerCal, viewerLen);
                }
			}
		}
			
		return 0;
	}

    @Override
    public int v2cViewerMessageBoard(int category, int time, String message, int sid, int vid, String macID, byte[] pi)
    {
		Session session;
		Viewer viewer;
		

		if (macID.equals(szLocalServerID) == false)
			return -1;
		
		session = sessionmanager.getSession(sid);
		if (session == null)
			return -2;
		
		viewer = session.getViewer(vid);
		if (viewer == null)
			return -2;
		
        ViewerUser ssslibUser = (ViewerUser) viewer.getSocketUser();
        if (ssslibUser == null)
        	return -2;
        
        ssslibUser.informViewerMessage(category, time, message, sid, vid, macID, pi);
        
        return 0;
    }

    @Override
    public int v2cViewerSetPortStatus(int cmd, int status, int vid, String did, String msg, int left, byte[] data) 
    {
		//As all viewers need to know the port/channel status
		Object[] sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
		{
			int sessionlen;
			
			for (sessionlen = 0; sessionlen < sessions.length; sessionlen++)
			{
				Session userSession = (Session) sessions[sessionlen];
				Object[] viewerList = userSession.getActiveViewers();
				if (viewerList != null)
				{
					int len;
					for (len = 0; len < viewerList.length; len++)
					{
						Viewer viewerInfo = (Viewer) viewerList[len];
						ViewerUser ssslibUser = (ViewerUser) viewerInfo.getSocketUser();
						if (ssslibUser != null)
							 ssslibUser.informViewerPortStatus(cmd, status, vid, did, msg, left, data);
					}
				}
			}
		}
        
        return 0;
    }

    @Override
    public byte[] v2cGetSystemMacro(int sid, int vid)
    {
		Session session;
		

		session = sessionmanager.getSession(sid);
		if (session == null)
			return null;
		
		Viewer viewer = session.getViewer(vid);
		if (viewer == null)
			return null;

    	Object[] macroList = macromanager.getSystemMacros();
    	if (macroList == null)
    	{
    		byte[] data = new byte[2];
    		data[0] = 0x00;
    		data[1] = 0x00;
    		return data;
    	}
    	
    	int index;
    	int dataLen = 2; //Macro Num
    	int macroListLen = macroList.length;
    	int[] mid = new int[macroListLen];
    	int[] nameSize = new int[macroListLen];
    	int[] contentSize = new int[macroListLen];
    	int[] mtype = new int[macroListLen];
    	byte[][] nameStr = new byte[macroListLen][];
    	byte[][] contentStr = new byte[macroListLen][];
    	for (index = 0; index < macroListLen; index++)
    	{
    		Macro sysMacro = (Macro) macroList[index];
    		
    		//Insert macro information
    		mid[index] = sysMacro.mid;
    		try
			{
				nameStr[index] = sysMacro.szName.getBytes("UTF-8");
	    		nameSize[index] = nameStr[index].length;
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
    		
    		contentSize[index] = sysMacro.content.length;
    		contentStr[index] = new byte[contentSize[index]];
    		System.arraycopy(sysMacro.content, 0, contentStr[index], 0, contentSize[index]);
    		
    		mtype[index] = sysMacro.type;
    		
			dataLen += (2 + 2 + nameSize[index]) + (2 + contentSize[index]) + (1); 
    	}
    	
    	int destPos = 0;
    	byte[] data = new byte[dataLen];
    	data[destPos++] = (byte) ((macroListLen >> 8) & 0xFF);
    	data[destPos++] = (byte) (macroListLen & 0xFF);
    	for (index = 0; index < macroListLen; index++)
		{
    		//ID
    		data[destPos++] = (byte) ((mid[index] >> 8) & 0xFF);
        	data[destPos++] = (byte) (mid[index] & 0xFF);
        	
        	//Name
        	data[destPos++] = (byte) ((nameSize[index] >> 8) & 0xFF);
        	data[destPos++] = (byte) (nameSize[index] & 0xFF);
        	System.arraycopy(nameStr[index], 0, data, destPos, nameSize[index]);
        	destPos += nameSize[index];
        	
        	//Content
        	data[destPos++] = (byte) ((contentSize[index] >> 8) & 0xFF);
        	data[destPos++] = (byte) (contentSize[index] & 0xFF);
        	System.arraycopy(contentStr[index], 0, data, destPos, contentSize[index]);
        	destPos += contentSize[index];
        	
        	//Type
        	data[destPos++] = (byte) mtype[index];
		}
    	
    	return data;
	}

}
