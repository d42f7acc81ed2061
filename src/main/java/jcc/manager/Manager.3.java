package jcc.manager;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.TimerTask;

public class Manager extends TimerTask implements MainEventListener {
	LicenseInfo license;
	DeviceManager devicemanager;
	SessionManager sessionmanager;
	ExchangeManager exchangemanager;
	LogCenter logcenter;
	NetworkManager network;
	
	@Override
	public DeviceInformation i2cGetDevice(byte[] deviceMAC)
	{
		DeviceInformation device = null;
		
		device = devicemanager.getDevice(deviceMAC);
		if (device == null)
			device = devicemanager.getUnRegisteredDevice(deviceMAC);
		return device;
	}
	
	@Override
	public DeviceInformation i2cGetOnlineDevice4PLC(byte[] deviceMAC)
	{
		DeviceInformation device = null;
		
		device = devicemanager.getOnlineDevice(deviceMAC);
		
		return device;
	}
	
	@Override
	public LicenseInfo i2cGetLicenseInformation()
	{
		return license;
	}
	
	@Override
	public int i2cUserLogin(Session session)
	{
		int cn;
		if (session.ut == 0)
		{
			sessionmanager.addSession(session);
			return 0;
		}
		
		if (session.lmt > 0)
		{
			// Count the sessions of the same user, locally and on the other exchange servers
			String username;
			Session s;
			Object des[] = null;
			int cn2 = 0;
			des = sessionmanager.getActiveSessions();
			if (des != null)
			{
				for (int j=0;j<des.length;j++)
				{
					s = (Session)des[j];
					if (s.ut == 0)
						continue;
					username = s.getUsername();
					if (username.equals(session.getUsername()))
						cn2++;
				}
			}
			
			if (cn2 >= session.lmt)
			{
				return 2; 
			}
			
			des = exchangemanager.getExchangeServers();
			ExchangeServerInfo esi;
			if (des != null)
			{
				for (int k=0;k<des.length;k++)
				{
					esi = (ExchangeServerInfo)des[k];
					Object[] subdes = esi.getActiveSessions();
					if (subdes != null)
					{
						for (int m=0;m<subdes.length;m++)
						{
							s = (Session)subdes[m];
							if (s.ut == 0)
								continue;
							username = s.getUsername();
							if (username.equals(session.getUsername()))
								cn2++;
						}
					}
				}
				if (cn2 >= session.lmt)
				{
					return 2;
				}
			}
		}
		
		int lc;
		
		lc = 0;
		if (session.ut != 65535)
			lc = license.acquireLicenseNumber(session.getUsername());
	
		if (lc < 0)
		{
			return 2;
		}
		
		cn = sessionmanager.addSession(session);
		if (cn == 0)
		{
			DebugCenter.putDebug("The user "+session.toString()+" Logged in.", 3);
			logcenter.putSessionLog(ManagerConstants.SES_LOGIN,session.getUsername(),session.getClientIP());

			if(session.ut == 65535)
				license.setLicenseStatus(1);
			
			session.confirmSession();
		}
		
		return cn;
	}
	
	@Override
	public DeviceInformation i2cGetDeviceInfo(int sesID, byte[] deviceMAC)
    {
		DeviceInformation di, di_o;
		Session s;
		s = null;
		s = sessionmanager.getSession(sesID);

		if (s == null)
			return null;
		
		di = devicemanager.getDevice(deviceMAC);
		if (di == null)
		{
			di = devicemanager.getUnRegisteredDevice(deviceMAC);
			if (di == null)
				return null;
		}
			
		di_o = devicemanager.getOnlineDevice(deviceMAC);
		if (di_o == null)
		{
			di.setOnlineType(0); /* Offline */
			di.ack = 0;
			return di;
		}
		
		if (di_o.isOnline() && di_o.binstInfoUpdate)
		{
			di_o.szDevWebIP = MyUtils.getIPString(di_o.ip2);
			// Session and device both use IPv6: report the device's IPv6 address
			if(s.sip_v6 != null && s.sip_v6.length != 4 && di_o.ip2_v6 != null && di_o.ip2_v6.length != 4)
			{
				di_o.szDevWebIP = di_o.szIPv6;
			}
			String registeredServID = di_o.registeredServID;
			ExchangeServerInfo esi;
			if (exchangemanager.isLocalExchangeServer(registeredServID) == true)
			{
				if (!isSupportDevice(di_o.szCCVersion))
				{
					return null;
				}
				esi = exchangemanager.getLocalServerInfo();
				di_o.setOnlineType(1);
				di_o.mnghttps = esi.m_httpsport;
				try
				{
					InetAddress add = InetAddress.getByName(esi.m_IP);
					di_o.mngwebip = add.getAddress();
					di_o.szMngWebIP = esi.m_IP;
				} catch (UnknownHostException e)
				{
					e.printStackTrace();
					return null;
				}
			} else
			{
				esi = exchangemanager.getOnlineExchangeServer(registeredServID);
				if (esi == null)
				{
					return null;
				}
				di_o.setOnlineType(2);
				// Go through the master (or substitute master) server when a bridge is needed
				if(network.needBridge(esi.serverip))
				{
					esi = exchangemanager.getMasterServerInfo();
					if(esi.serverstatus == 0)
						esi = exchangemanager.getSubstituteMasterServerInfo();
				}
				di_o.mnghttps = esi.m_httpsport;
				try
				{
					InetAddress add = InetAddress.getByName(esi.m_IP);
					di_o.mngwebip = add.getAddress();
					di_o.szMngWebIP = esi.m_IP;
				} catch (UnknownHostException e)
				{
					e.printStackTrace();
					return null;
				}
			}
		}
		
		di_o.ack = 0;
		return di_o;
    }

	@Override
	public String i2cGetNetworkBridgeInfo(String realSvrID, String destSvrID)
	{
		if (exchangemanager.isLocalExchangeServer(destSvrID))
			return "";
		
		ExchangeServerInfo esi = exchangemanager.getOnlineExchangeServer(destSvrID);
		if (esi == null)
			return "";
		
		String ret;
		
		ret = esi.m_IP + ";" + esi.m_httpsport;
		DebugCenter.putDebug("Master/Substitute Master as bridge, destination server info: " + ret, 3);
		
		return ret;
	}
	
	/**
	 * Logs the given session in to the device for PLC use. If the session already holds a PLC device
	 * (local) or remote PLC device for the given MAC, that one is returned; otherwise the login is done
	 * through the local DeviceUser or posted to the remote exchange server.
	 * 
	 * @param sessionID	the session id
	 * @param serverID Exchange Sever ID in which the given session is created
	 * @param deviceMAC device mac address whose format is byte[6]
	 * @return null if the session or device is not found or off-line or the login fails,
	 * otherwise the logged in DeviceInformation
	 */
	@Override
	public DeviceInformation i2cLoginDevice4PLC(int sessionID, String serverID, byte[] deviceMAC){
		
		ExchangeServerInfo esi;
		Session session = null;
		DeviceInformation device = null, plcdevice = null;
		SocketUser socketUser;
		String registeredServID;

		if (exchangemanager.isLocalExchangeServer(serverID))
			session = sessionmanager.getSession(sessionID);
		else{
			esi = exchangemanager.getOnlineExchangeServer(serverID);
			if (esi == null)
				return null;
			
			session = esi.getSession(sessionID);	
		}
		
		if(session == null)
		{
			return null;
		}

		device = devicemanager.getOnlineDevice(deviceMAC);
		if (device == null)
		{
			return null;
		}
		
		registeredServID = device.registeredServID;
		if (exchangemanager.isLocalExchangeServer(registeredServID) == true)
		{
			if (device.isOnline())
			{    				
				plcdevice = session.getPLCDevice(deviceMAC);
				if (plcdevice == null)
				{
					socketUser = device.getSocketUser();
					if ((socketUser instanceof DeviceUser) == false)
						plcdevice = null;
					else
						plcdevice = devuserLogin2Device4PLC((DeviceUser)socketUser, session, device);
					
					if (plcdevice != null)
						plcdevice.ack = 0;
					return plcdevice;
				}
				else {
					plcdevice.ack = 0;
					return plcdevice;
				} 
			}
		}
		else
		{
			esi = exchangemanager.getOnlineExchangeServer(registeredServID);
			if (esi == null)
				return null;
			
			if (device.isOnline())
			{
				plcdevice = session.getRemotePLCDevice(deviceMAC);
				if (plcdevice == null)
				{
					if(network.needBridge(esi.serverip))
					{
						esi = exchangemanager.getMasterServerInfo();
						if(esi.serverstatus == 0)
							esi = exchangemanager.getSubstituteMasterServerInfo();
					}				
					if (postLogintoRemoteSvr(esi, sessionID, serverID, registeredServID, deviceMAC, device) == false)
					{
						DebugCenter.putDebug("Fail to post to remote cc server to login device for PLC - " + device.toString(), 1);
						return null;
					}
					plcdevice = excuserLogin2Device4PLC(esi, session, device);
					
					if(plcdevice != null)
						plcdevice.ack = 0;
					return plcdevice;
				}
				else {
					plcdevice.ack = 0;
					return plcdevice;
				}
			}
		}
		return plcdevice;
	}
	
	DeviceInformation devuserLogin2Device4PLC(DeviceUser devuser, Session session, DeviceInformation device){
		DeviceInformation plcdevice = null;
		DeviceInformation regdevice;
		
        regdevice = devicemanager.getDevice(device.mac);
        if (regdevice == null)
        {
        	regdevice = devicemanager.getUnRegisteredDevice(device.mac);
        	if (regdevice == null)
        		return null;
        }
		byte[] extraCmdData = new byte[32];
		int syncTime;	
		try {
			// MAC, sync time (big-endian), 40, 0, then random filler
			System.arraycopy(device.mac, 0, extraCmdData, 0, 6);
			
			syncTime =  device.sync+ device.reviseTime();
			
			extraCmdData[9] = (byte)(syncTime & 0x000000FF);
			extraCmdData[8] = (byte)((syncTime >> 8 & 0x000000FF));
			extraCmdData[7] = (byte)((syncTime >> 16 & 0x000000FF));
			extraCmdData[6] = (byte)((syncTime >> 24 & 0x000000FF));
			
			extraCmdData[10] = 40;
			extraCmdData[11] = 0;
			for(int i = 12; i <32; i++)
			{
				extraCmdData[i] = (byte)(100 * Math.random());
			}	
			int cn = license.getAuthenticationEIData(device.mac, syncTime, session.ei);
			if(cn < 0)
			{
				DebugCenter.putDebug("Failed to get authentication EI data when login to device 4 PLC, cn = " + cn, 0);
				return null;
			}
			devuser.acquire();
			cn = devuser.loginUser2Device4PLC(session, device);
			extraCmdData = null;
			if (cn == 0)
			{
				plcdevice = new DeviceInformation(device);
				plcdevice.setSession(session);
				session.addPLCDevice(plcdevice);
				devicemanager.loginPLCDevice(plcdevice);
				devuser.release();
			}
			else
				devuser.release();
		} catch (Exception e) {
			e.printStackTrace();
			devuser.release();
		}
		
		return plcdevice;
	}
	
	DeviceInformation excuserLogin2Device4PLC(ExchangeServerInfo esi, Session session, DeviceInformation device){
		DeviceInformation plcdevice = null;
		try{
		plcdevice = new DeviceInformation(device);
		plcdevice.setSession(session);
		session.addRemotePLCDevice(plcdevice);
		devicemanager.loginPLCDevice(plcdevice);
		}catch(Exception e){
			return null;
		}		
		return plcdevice;
	}
	
    /**
     * Set the device status for a session that is logged in to the device for PLC use
     * 
     * @param sessionID	session id
     * @param serverID	Exchange Server ID in which the given session is created
     * @param mac
     * @return 					-1 if given Exchange Server is offline; -2 if given Session is invalid
     * 	<CR>					-3 if given device is offline; -5 if the socket user of the device is not a DeviceUser
     * 	<CR>					-6 if given device is not logged in by given session yet; -7 if given device is offline
     * 	<CR>					-10 if the device's exchange server is offline; -11 if post to remote cc server failed
     * 	<CR>					-13 if given remote device is not logged in yet; -14 if given remote device is offline
     * 	<CR>					-21, -22 if the device user failed; 0 successful
     */
	@Override
	public int i2cSetDeviceStatusByPLC(int sessionID, String serverID, byte[] mac, int userID, byte[] ack, byte[] data)
	{
		ExchangeServerInfo esi;
		DeviceInformation device;
		Session session = null;
		DeviceInformation plcdevice = null;
		SocketUser socketUser;
		String registeredServID;
		
		if (exchangemanager.isLocalExchangeServer(serverID))
			session = sessionmanager.getSession(sessionID);
		else{
			esi = exchangemanager.getOnlineExchangeServer(serverID);
			if (esi == null)
				return -1;
			
			session = esi.getSession(sessionID);	
		}
		
		if(session == null)
		{
			return -2;
		}

		device = devicemanager.getOnlineDevice(mac);
		if (device == null)
		{
			return -3;
		}
		
		registeredServID = device.registeredServID;
		if (exchangemanager.isLocalExchangeServer(registeredServID) == true)
		{
			if (device.isOnline())
			{    				
				plcdevice = session.getPLCDevice(mac);
				if (plcdevice == null)
				{
					DebugCenter.putDebug("Failed to set device status because not logged in yet.", 0);
					return -6;
				}
		
				plcdevice.copyRegInformationFrom(device);
				socketUser = device.getSocketUser();
				if ((socketUser instanceof DeviceUser) == true)
					return devuserSetDeviceStatusByPLC((DeviceUser)socketUser, plcdevice, ack);
				else
					return -5;
			}
			else
			{
				return -7;
			}
		}
		else
		{
			esi = exchangemanager.getOnlineExchangeServer(registeredServID);
			if (esi == null)
				return -10;
			
			if (device.isOnline())
			{
				plcdevice = session.getRemotePLCDevice(mac);
				if (plcdevice == null)
				{
					DebugCenter.putDebug("Failed to set remote device status because not logged in yet.", 0);
					return -13;
				}
				
				plcdevice.copyRegInformationFrom(device);
				if(network.needBridge(esi.serverip))
				{
					esi = exchangemanager.getMasterServerInfo();
					if(esi.serverstatus == 0)
						esi = exchangemanager.getSubstituteMasterServerInfo();
				}
				if (postOPtoRemoteSvr(esi, sessionID, serverID, registeredServID, mac, ack, data) == false)
				{
					DebugCenter.putDebug("Fail to post to remote cc server to set device status - " + plcdevice.toString(), 0);
					return -11;
				}
				return excuserSetDeviceStatusByPLC(esi, session, plcdevice, ack);
			}
			else
				return -14;
		}
	}
	
	int devuserSetDeviceStatusByPLC(DeviceUser devuser, DeviceInformation device, byte[]ack)
	{
		try{
		devuser.acquire();
		int cn = devuser.setDeviceStatusByPLC(device, ack);
		if (cn == 0)
			devuser.release();
		else
		{
			devuser.release();
			return -21;	
		}
		} catch(Exception e)
		{
			devuser.release();
			return -22;
		}
		return 0;
	}
	
	int excuserSetDeviceStatusByPLC(ExchangeServerInfo esi, Session session, DeviceInformation device, byte[]ack)
	{
		return 0;
	}
	
	/**
	 * Send a system macro command to the device, locally or through its remote exchange server.
	 * 
	 * @param sessionID	the session id
	 * @param serverID Exchange Sever ID in which the given session is created
	 * @param deviceMAC device mac address whose format is byte[6]
	 * @return 0 if successful, otherwise a negative error code
	 */
	@Override
	public int i2cSetDeviceSystemMacro(int sessionID, String serverID, byte[] deviceMAC, byte[] macroCommand){
		ExchangeServerInfo esi;
		DeviceInformation device;
		Session session = null;
		SocketUser socketUser;
		String registeredServID;
		

		if (exchangemanager.isLocalExchangeServer(serverID))
			session = sessionmanager.getSession(sessionID);
		else{
			esi = exchangemanager.getOnlineExchangeServer(serverID);
			if (esi == null)
				return -1;
			
			session = esi.getSession(sessionID);	
		}
		
		if(session == null)
		{
			return -2;
		}

		device = devicemanager.getOnlineDevice(deviceMAC);
		if (device == null)
		{
			return -3;
		}
		
		registeredServID = device.registeredServID;
		if (exchangemanager.isLocalExchangeServer(registeredServID) == true)
		{
			if (device.isOnline())
			{    				
				socketUser = device.getSocketUser();
				
				if ((socketUser instanceof DeviceUser) == true)
					return devuserSetSystemMacro((DeviceUser)socketUser, device, macroCommand);
				else
					return -5;
			}
			else
			{
				return -7;
			}
		}
	else
	{
		esi = exchangemanager.getOnlineExchangeServer(registeredServID);
		if (esi == null)
			return -10;
		
		if (device.isOnline())
		{
			if(network.needBridge(esi.serverip))
			{
				esi = exchangemanager.getMasterServerInfo();
				if(esi.serverstatus == 0)
					esi = exchangemanager.getSubstituteMasterServerInfo();
			}
			if (postSysMacrotoRemoteSvr(esi, sessionID, serverID, registeredServID, deviceMAC, macroCommand) == false)
			{
				DebugCenter.putDebug("Fail to post to remote cc server to set device system macro - " + device.toString(), 0);
				return -11;
			}
			return excuserSetSystemMacro(esi, session, device, macroCommand);
		}
		else
			return -14;
	}
	}

	/**
	 * Set the redundant port status of the device for a session that is logged in to it for PLC use,
	 * locally or through its remote exchange server.
	 * 
	 * @param sessionID	the session id
	 * @param serverID Exchange Sever ID in which the given session is created
	 * @param deviceMAC device mac address whose format is byte[6]
	 * @return 0 if successful, otherwise a negative error code
	 */
	@Override
	public int i2cSetDevRedundantPortStatus(int sessionID, String serverID, byte[] deviceMAC, int rule, int substitudePortNo, 
			int state, byte[] ruleSetup, byte[] portName){
		
		ExchangeServerInfo esi;
		DeviceInformation device;
		Session session = null;
		DeviceInformation plcdevice = null;
		SocketUser socketUser;
		String registeredServID;
		

		if (exchangemanager.isLocalExchangeServer(serverID))
			session = sessionmanager.getSession(sessionID);
		else{
			esi = exchangemanager.getOnlineExchangeServer(serverID);
			if (esi == null)
				return -1;
			
			session = esi.getSession(sessionID);	
		}
		
		if(session == null)
		{
			return -2;
		}

		device = devicemanager.getOnlineDevice(deviceMAC);
		if (device == null)
		{
			return -3;
		}
		
		registeredServID = device.registeredServID;
		if (exchangemanager.isLocalExchangeServer(registeredServID) == true)
		{
			if (device.isOnline())
			{    				
				plcdevice = session.getPLCDevice(deviceMAC);
				if (plcdevice == null)
				{
					DebugCenter.putDebug("Failed to set redundant port status because not logged in yet.", 0);
					return -6;
				}
				plcdevice.copyRegInformationFrom(device);
				socketUser = device.getSocketUser();
				if ((socketUser instanceof DeviceUser) == true)
					return devuserSetDevRedundantPortStatus((DeviceUser)socketUser, plcdevice, ruleSetup, substitudePortNo, state);
				else
					return -5;
			}
			else
			{
				DebugCenter.putDebug("Failed to set redundant port status because device offline.", 0);
				return -7;
			}		
		}
	else
	{
		esi = exchangemanager.getOnlineExchangeServer(registeredServID);
		if (esi == null)
			return -10;
		
		if (device.isOnline())
		{
			plcdevice = session.getRemotePLCDevice(deviceMAC);
			if (plcdevice == null)
			{
				DebugCenter.putDebug("Failed to set remote redundant port status because not logged in yet.", 0);
				return -13;
			}
			plcdevice.copyRegInformationFrom(device);
			
			if(network.needBridge(esi.serverip))
			{
				esi = exchangemanager.getMasterServerInfo();
				if(esi.serverstatus == 0)
					esi = exchangemanager.getSubstituteMasterServerInfo();
			}
			if (postRedundantOPtoRemoteSvr(esi, sessionID, serverID, registeredServID, deviceMAC, ruleSetup, portName, substitudePortNo, state) == false)
			{
				DebugCenter.putDebug("Fail to post to remote cc server to set device(PN9108) redundant port status - " + plcdevice.toString(), 0);
				return -11;
			}
			return excuserSetDevRedundantPortStatus(esi, session, plcdevice, ruleSetup, substitudePortNo, state);
		}
		else
		{
			DebugCenter.putDebug("Failed to set remote redundant port status because device offline.", 0);
			return -14;
		}
	}
	}
	
	int devuserSetSystemMacro(DeviceUser user, DeviceInformation device, byte[]command)
	{
		
		try{
			user.acquire();
			int cn = user.setSystemMacro2Device(device, command);
			if (cn == 0)
				user.release();
			else
			{
				user.release();
				return -21;	
			}
			} catch(Exception e)
			{
				user.release();
				return -22;
			}
			return 0;
	}
	
	int devuserSetDevRedundantPortStatus(DeviceUser user, DeviceInformation device, byte[]rule, int port, int value)
	{
		String ruleString;
		if (device.getDeviceType() == 1)
		{
			try{
				user.acquire();
				
				int cn = user.setDevRedundantPortStatus(device, rule, port, value);
				if (cn == 0)
					user.release();
				else
				{
					user.release();
					return -21;	
				}
				} catch(Exception e)
				{
					user.release();
					return -22;
				}
				return 0;
		}
		else
		{
			// Collect the values of the "ID=" lines of the rule
			ArrayList propList = new ArrayList();
			ruleString = new String(rule);
			int start;
			int end;
			while (true)
			{
				start = ruleString.indexOf("ID=");
				end = ruleString.indexOf("\n", start + 3);
				if (start < 0 || end <= 0 || end <= start)
					break;
				propList.add(ruleString.substring(start + 3,end));
				ruleString = ruleString.substring(end);
			}
			
			String prop = "";
			for(int i = 0; i < propList.size(); i++)
				prop += (String)propList.get(i) + "\n";
			byte[]property = prop.getBytes();
			
			try
			{
				int attr;
				user.acquire();
				attr = 64;
				int cn = user.setDevPortProperty(device, attr, port, value,property);
				if (cn == 0)
				{
					cn = user.setDeviceStatusByPLC(device, rule);
					if (cn == 0)
						user.release();
					else
					{
						user.release();
						return -21;	
					}
				}
				else
				{
					user.release();
					return -22;	
				}
			} catch(Exception e)
			{
				user.release();
				return -23;
			}
			return 0;
		}
	}
	
	int excuserSetSystemMacro(ExchangeServerInfo esi, Session session, DeviceInformation device, byte[]command)
	{
		return 0;
	}
		
	int excuserSetDevRedundantPortStatus(ExchangeServerInfo esi, Session session, DeviceInformation device, byte[]ruleSetup, int substitudePortNo, int state)
	{
		return 0;
	}

	@Override
	public String i2cSetRemoteGenericDeviceOP(String srcServerID, int sessionID, String destServerID, String destIP, int destIPtype,  String cmd)
	{
		return postRemoteGenericDeviceOP(srcServerID, sessionID, destServerID, destIP, destIPtype, cmd);
	}
	
	void killUserPLCLogin(DeviceInformation device, byte[] userMAC)
	{
		DeviceUser stu;
		stu = (DeviceUser)device.getSocketUser();
		if (stu == null)
			return;
		
		try{
			stu.acquire();
			stu.killUserPLCLogin(userMAC);
			stu.release();
		} catch(Exception e)
		{
			stu.release();
		}
	}
	
	@Override
	public int i2cKillSession(int admSesID, int sesID, String sesSvrID)
	{
		Session adm = null;
		Session s = null;
		ExchangeServerInfo esi = null;
		
		adm = sessionmanager.getSession(admSesID);
		
		if (adm == null)
			return 2;
		
		if (exchangemanager.isLocalExchangeServer(sesSvrID) == true)
		{
			s = sessionmanager.getSession(sesID);
			if (s == null)
				return 2;

			internalKillSession(s);
		}
		else
		{
			esi = exchangemanager.getOnlineExchangeServer(sesSvrID);
			
			if (esi == null)
				return 2;
			
			s = esi.getSession(sesID);
			if (s == null)
				return 2;
			
			remoteKillSession(s, esi);
		}
		
		DebugCenter.putDebug("Session " + s.toString() + " has been ended by the administrator " + 
				adm.toString() + ".", 3);
		
		return 0;
	}

	void postProcessSessionOut(Session s)
	{
		if (s == null)
			return;
		if (s.ut == 65535)
		{
			license.setLicenseStatus(0);
			return;
		}
		license.releaseLicenseNumber(s.getUsername());
	}

}
