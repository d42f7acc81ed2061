package jcc.manager;
import java.util.TimerTask;
import jcc.config.api.CC1KServerConfig;

/**
 * CC1000 Server manager module, manages all CC1KServer network related objects, implements main event listener interface.
 */
public class Manager extends TimerTask implements MainEventListener
{
	// The three domains object
	DeviceManager		devicemanager;	// device center manager
	SessionManager		sessionmanager;	// session manager
	ExchangeManager		exchangemanager;// exchange server manager
	
	CC1KServerConfig	serverconfig;	// CC1KServer configuration
	LogCenter			logcenter;		// the logcenter for manager module
	NetworkManager		network; 		// for netcheck using
	
	/** 
	 * Kills the session and logs why it ended: 0 is a logout, -1 means the session
	 * was already gone, any other value is a timeout.
	 */
	@Override
	public Session i2cLogoutSession(int uid,int logoutauth)
	{
		Session s = sessionmanager.getSession(uid);
		if(s!=null)
		{
			internalKillSession(s);
			String auth = null;
			if(logoutauth==0)
			{
				auth="Session "+s.toString()+" Logged out, uid="+s.uid;
			}
			else if(logoutauth!=-1)
			{
				auth="Session "+s.toString()+" timed out because of unexpected disconnection, uid="+s.uid;
			}
			else if(logoutauth==-1)
			{
				DebugCenter.putDebug("Session (uid="+uid+") has logged out or timed out already when logging out this session.", 3);
				exchangemanager.broadcastSessionTimeout2CCServers(uid,1);				
			}
			
			if(auth!=null&&s.ut!=0)
			{
				DebugCenter.putDebug(auth, 3);		
				if(logoutauth==0)
					logcenter.putSessionLog(ManagerConstants.SES_LOGOUT, s.getUsername(),s.getClientIP());
				else if(logoutauth!=-1)
					logcenter.putSessionLog(ManagerConstants.SES_TIMEOUT2, s.getUsername(),s.getClientIP());
				
			}
			return s;
		}
		return null;
	}
	
	/**
	 * Get session status, to check whether it is still alive
	 * Every request will automatically confirm the session.
	 */
	@Override
	public Session i2cGetSessionStatus(int sessionid) 
	{

		Session s = sessionmanager.getSession(sessionid);
		if(s!=null)
		{
			s.confirmSession();
		}
		return s;

	}
	
	/**
	 * @see jcc.manager.MainEventListener#i2cRefreshSession(int)
	 */
	@Override
	public int i2cRefreshSession(int uid) {
		Session s = sessionmanager.getSession(uid);
		if(s==null)
		{
			return 2;
		}
		s.refreshSession();		
		return 0;
	}
	
	/**
	 * Helper method to create a string
	 */
	String makeString(byte[] b)
	{
		int i;
		for(i = 0; i < b.length; i ++)
		{
			if(b[i] == 0)break;
		}
		return new String(b, 0, i);
	}
	
	/**
	 * @see jcc.manager.MainEventListener#i2cChangePassword(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int i2cChangePassword(String username, String oldpass, String newpass) {
		return 2;
	}
	
	/**
	 * @param	uid the session id
	 * @param	serverIP the exchange server whose sessions are listed
	 */
	@Override
	public Object[] i2cGetActiveSessionsInfo(int uid,int flags,String serverIP) {
		Session master = null;
		Object[] list = null;
		
		master = sessionmanager.getSession(uid);
		
		if(master==null)
		{
			return null;
		}
		
		if(exchangemanager.isLocalExchangeServer(serverIP))
		{
			list = sessionmanager.getActiveSessions();
		}
		else
		{
			ExchangeServerInfo ccserver = exchangemanager.getOnlineExchangeServer(serverIP);
			if(ccserver==null)
			{
				return null;
			}
			
			list = ccserver.getActiveSessions();
		}
		return list;
	}
	
	/**
	 * @see jcc.manager.MainEventListener#i2cGetDeviceViewerParameters(int, byte[])
	 */
	@Override
	public ProxyParameter i2cGetDeviceViewerParameters(int uid, byte[] lic) {
		Session s;
		ProxyParameter pp= null;
		String devlocip;
		
		int[] content;
		
		s = sessionmanager.getSession(uid);
		
		
		if(s == null)
		{
			return null;
		}
		if((devicemanager.getDevice(lic) == null)&&(devicemanager.getUnRegisteredDevice(lic) == null))
		{
			// error
			return null;
		}
		DeviceInformation device = devicemanager.getOnlineDevice(lic);
		if(device == null)
		{
			// error
			return null;
		}
		if(device.isOnline())
		{
			if(device.binstInfoUpdate) // The device's information should be updated
			{
				if(exchangemanager.isLocalExchangeServer(device.registeredServID))
				{
					ExchangeServerInfo exchangeServer = exchangemanager.getLocalServerInfo();
					devlocip = MyUtils.getIPString(s.sip);
					String szSessionIPV6 = s.szServerIPv6;
					pp = network.needProxy(s.sip,device.ip2,s.sip_v6,device.ip2_v6,exchangeServer.m_proxyflag);
					// Fill the target port
					pp.dpt = device.hsp;
					// Fill the remaining parameter
					switch(pp.proxytype)
					{
						case 0:
							pp.szDIP = MyUtils.getIPString(device.ip2);
							pp.vct = 0;
							break;
						case 1:
							pp.szDIP = MyUtils.getIPString(device.ip2);
							
							if(exchangeServer.m_proxyport != 0)
							{
								pp.szFSIP = MyUtils.getIPString(s.sip);
								pp.fspt = exchangeServer.m_proxyport;
								pp.vct = 1;
							}
							else
							{
								content = network.getMyIPs();
								if(content != null)
								{
									int i;
									for(i = 0; i < content.length; i ++)
									{
										if(devlocip.equals(MyUtils.getIPString(MyUtils.int2bytearray(content[i]))))
										{
											pp.vct = 0;
											pp.szDIP = MyUtils.getIPString(device.ip2);
											break;
										}
									}	
									if(i == content.length) // not local network 
									{
										byte[] tempip = null;
										for(i = 0; i < content.length; i ++)
										{
											tempip = MyUtils.int2bytearray(content[i]);
											if(!network.needProxyV4(tempip, device.ip2))
											{
												pp.szTempIP = MyUtils.getIPString(s.sip);
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}

							break;
							
						case 2:
							pp.szDIP = device.szIPv6;
							
							if(exchangeServer.m_proxyport != 0)
							{
								pp.szFSIP = MyUtils.getIPString(s.sip);
								pp.fspt = exchangeServer.m_proxyport;
								pp.vct = 1;
							}
							else
							{
								pp.szFSIP = MyUtils.getIPString(s.sip);
								pp.fspt = exchangeServer.m_proxyport;
								pp.vct = 1;
								
								if(exchangeServer.m_proxyport == 0)
								{
									content = network.getMyIPs();
									if(content != null)
									{
										int i;
										for(i = 0; i < content.length; i ++)
										{
											if(devlocip.equals(MyUtils.getIPString(MyUtils.int2bytearray(content[i]))))
											{
												pp.vct = 0;
												pp.szDIP = MyUtils.getIPString(device.ip2);
												break;
											}
										}	
										if(i == content.length) // not local network 
										{
											byte[] tempip = null;
											for(i = 0; i < content.length; i ++)
											{
												tempip = MyUtils.int2bytearray(content[i]);
												if(!network.needProxyV4(tempip, device.ip2))
												{
													pp.szTempIP = MyUtils.getIPString(s.sip);
													pp.szFSIP = pp.szTempIP;
													pp.vct = 4;
													break;
												}
											}
											if(i == content.length)
											{
												pp.vct = 0;												
											}
										}
									}
								}
							}
							
							break;
							
						case 3:
							pp.szDIP = device.szIPv6;
							pp.vct = 0;
							break;
							
						case 4:
							pp.szDIP = device.szIPv6;
						
							if(exchangeServer.m_proxyport != 0)
							{
								pp.szFSIP = s.szServerIPv6;
								pp.fspt = exchangeServer.m_proxyport;
								pp.vct = 1;
							}
							else
							{
								byte[][] content_v6 = network.getMyIPs_v6();
								String[] sz_content= network.getMyLocalIP_v6();
								if(content_v6 != null)
								{
									int i;
									for(i = 0; i < content_v6.length; i ++)
									{
										if(szSessionIPV6.equals(sz_content[i]))
										{
											pp.vct = 0;
											pp.szDIP = device.szIPv6;
											break;
										}
									}	
									if(i == content_v6.length) // not local network 
									{
										byte[] tempip = null;
										for(i = 0; i < content_v6.length; i ++)
										{
											tempip = content_v6[i];
											if(!network.needProxyV6(tempip, device.ip2_v6))
											{
												pp.szTempIP = s.szServerIPv6;
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content_v6.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
							break;
						case 5:
							pp.szDIP = MyUtils.getIPString(device.ip2);
							
							if(exchangeServer.m_proxyport != 0)
							{
								pp.szFSIP = s.szServerIPv6;
								pp.fspt = exchangeServer.m_proxyport;
								pp.vct = 1;
							}
							else
							{
								pp.szFSIP = s.szServerIPv6;
								pp.fspt = exchangeServer.m_proxyport;
								pp.vct = 1;
								
								if(exchangeServer.m_proxyport == 0)
								{
									byte[][] content_v6 = network.getMyIPs_v6();
									String[] sz_content= network.getMyLocalIP_v6();
									if(content_v6 != null)
									{
										int i;
										for(i = 0; i < content_v6.length; i ++)
										{
											if(szSessionIPV6.equals(sz_content[i]))
											{
												pp.vct = 0;
												pp.szDIP = device.szIPv6;
												break;
											}
										}	
										if(i == content_v6.length) // not local network 
										{
											byte[] tempip = null;
											for(i = 0; i < content_v6.length; i ++)
											{
												tempip = content_v6[i];
												if(!network.needProxyV6(tempip, device.ip2_v6))
												{
													pp.szTempIP = s.szServerIPv6;
													pp.szFSIP = pp.szTempIP;
													pp.vct = 4;
													break;
												}
											}
											if(i == content_v6.length)
											{
												pp.vct = 0;												
											}
										}
									}
								}
							}
							
							
							break;
						default:
							break;
					}
				}
				else
				{
					byte[] tempip = null;
										
					ExchangeServerInfo exchangeServer = exchangemanager.getOnlineExchangeServer(device.registeredServID);
					if(exchangeServer == null) // the exchangeServer is not online
					{
						return null;
					}
					
					String szSessionIPV6 = s.szServerIPv6;		
					devlocip = MyUtils.getIPString(s.sip);
					MyUtils.getIPString(exchangeServer.serverip);				
					// Judge what proxy is needed and fill the returning bean
					pp = network.needProxy(s.sip,exchangeServer.serverip,s.sip_v6,exchangeServer.serverip_v6,0);
					// Fill the target port
					pp.dpt = device.hsp;
					// Fill the remaining parameter
					switch(pp.proxytype)
					{
					case 0:
					{
						pp.szDIP = MyUtils.getIPString(device.ip2);
					
						boolean pr = network.needProxyV4(exchangeServer.serverip, device.ip2);
						if(exchangeServer.m_proxyflag==1)
							pr=true;
						if(pr)
						{
							pp.szFSIP = exchangeServer.m_IP;
							pp.fspt = exchangeServer.m_proxyport;
							pp.vct = 1;
							if(exchangeServer.m_proxyport == 0)
							{
								content = network.getMyIPs();
								if(content != null)
								{
									int i;
									for(i = 0; i < content.length; i ++)
									{
										if(devlocip.equals(MyUtils.getIPString(MyUtils.int2bytearray(content[i]))))
										{
											pp.vct = 0;
											pp.szDIP = MyUtils.getIPString(device.ip2);
											break;
										}
									}	
									if(i == content.length) // not local network 
									{
										for(i = 0; i < content.length; i ++)
										{
											tempip = MyUtils.int2bytearray(content[i]);
											if(!network.needProxyV4(tempip, device.ip2))
											{
												pp.szTempIP = MyUtils.getIPString(s.sip);
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
						}
						else// The same network
						{
							pp.vct = 0;	
						}
						break;
					}
					case 1:
					case 2:
					{
						pp.szDIP = MyUtils.getIPString(device.ip2);

						ExchangeServerInfo localServer = exchangemanager.getLocalServerInfo();
						pp.szFSIP = s.szServerIP;
						pp.fspt = localServer.m_proxyport;
						
						if(!network.needBridge(exchangeServer.serverip))// The same CC server
						{
							pp.szSSIP = exchangeServer.m_IP;
							pp.sspt = exchangeServer.m_proxyport;
							pp.vct = 2;
							
							if(localServer.m_proxyport == 0 || exchangeServer.m_proxyport == 0)
							{
								content = network.getMyIPs();
								if(content != null)
								{
									int i;
									for(i = 0; i < content.length; i ++)
									{
										if(devlocip.equals(MyUtils.getIPString(MyUtils.int2bytearray(content[i]))))
										{
											pp.vct = 0;
											pp.szDIP = MyUtils.getIPString(device.ip2);
											break;
										}
									}	
									if(i == content.length) // not local network 
									{
										for(i = 0; i < content.length; i ++)
										{
											tempip = MyUtils.int2bytearray(content[i]);
											if(!network.needProxyV4(tempip, device.ip2))
											{
												pp.szTempIP = MyUtils.getIPString(s.sip);
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
						}
						else // not locate the same CC server
						{
							ExchangeServerInfo mainServer = exchangemanager.getMasterServerInfo();
							if(mainServer.serverstatus == 0){mainServer = exchangemanager.getSubstituteMasterServerInfo();}
							pp.szMSIP = mainServer.m_IP;
							pp.mspt = mainServer.m_proxyport;
							pp.szSSIP = exchangeServer.m_IP;
							pp.sspt = exchangeServer.m_proxyport;
							pp.vct = 3;
							if(localServer.m_proxyport == 0 || exchangeServer.m_proxyport == 0 || mainServer.m_proxyport == 0)
							{
								content = network.getMyIPs();
								if(content != null)
								{
									int i;
									for(i = 0; i < content.length; i ++)
									{
										if(devlocip.equals(MyUtils.getIPString(MyUtils.int2bytearray(content[i]))))
										{
											pp.vct = 0;
											pp.szDIP = MyUtils.getIPString(device.ip2);
											break;
										}
									}	
									if(i == content.length) // not local network 
									{
										for(i = 0; i < content.length; i ++)
										{
											tempip = MyUtils.int2bytearray(content[i]);
											if(!network.needProxyV4(tempip, device.ip2))
											{
												pp.szTempIP = MyUtils.getIPString(s.sip);
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
						}
						break;
					}
					case 3:
					{
						if(device.szIPv6!=null && device.szIPv6.length()>0)
							pp.szDIP=device.szIPv6;
						else
							pp.szDIP = MyUtils.getIPString(device.ip2);

						boolean pr_v6 = network.needProxyV6(exchangeServer.serverip, device.ip2_v6);
						if(exchangeServer.m_proxyflag==1)
							pr_v6=true;
						if(pr_v6)
						{
							pp.szFSIP = exchangeServer.m_IP;
							pp.fspt = exchangeServer.m_proxyport;
							pp.vct = 1;
							if(exchangeServer.m_proxyport == 0)
							{
								byte[][] content_v6 = network.getMyIPs_v6();
								String[] sz_content= network.getMyLocalIP_v6();
								if(content_v6 != null)
								{
									int i;
									for(i = 0; i < content_v6.length; i ++)
									{
										if(szSessionIPV6.equals(sz_content[i]))
										{
											pp.vct = 0;
											pp.szDIP = device.szIPv6;
											break;
										}
									}	
									if(i == content_v6.length) // not local network 
									{
										for(i = 0; i < content_v6.length; i ++)
										{
											tempip = content_v6[i];
											if(!network.needProxyV6(tempip, device.ip2_v6))
											{
												pp.szTempIP = s.szServerIPv6;
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content_v6.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
						}
						else
						{
							pp.vct = 0;
						}
						break;
					}
					case 4:
					case 5:
					{
						if(device.szIPv6!=null && device.szIPv6.length()>0)
							pp.szDIP=device.szIPv6;
						else
							pp.szDIP = MyUtils.getIPString(device.ip2);
						
						ExchangeServerInfo localServer = exchangemanager.getLocalServerInfo();
						pp.szFSIP = s.szServerIPv6;
						pp.fspt = localServer.m_proxyport;
						
						if(!network.needBridge(exchangeServer.serverip))// The same CC server
						{
							pp.szSSIP = exchangeServer.m_IP;
							pp.sspt = exchangeServer.m_proxyport;
							pp.vct = 2;
							
							if(localServer.m_proxyport == 0 || exchangeServer.m_proxyport == 0)
							{
								byte[][] content_v6 = network.getMyIPs_v6();
								String[] sz_content= network.getMyLocalIP_v6();
								if(content_v6 != null)
								{
									int i;
									for(i = 0; i < content_v6.length; i ++)
									{
										if(szSessionIPV6.equals(sz_content[i]))
										{
											pp.vct = 0;
											pp.szDIP = device.szIPv6;
											break;
										}
									}	
									if(i == content_v6.length) // not local network 
									{
										for(i = 0; i < content_v6.length; i ++)
										{
											tempip = content_v6[i];
											if(!network.needProxyV6(tempip, device.ip2_v6))
											{
												pp.szTempIP = s.szServerIPv6;
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content_v6.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
						}
						else // not locate the same CC server
						{
							ExchangeServerInfo mainServer = exchangemanager.getMasterServerInfo();
							if(mainServer.serverstatus == 0){mainServer = exchangemanager.getSubstituteMasterServerInfo();}
							pp.szMSIP = mainServer.m_IP;
							pp.mspt = mainServer.m_proxyport;
							pp.szSSIP = exchangeServer.m_IP;
							pp.sspt = exchangeServer.m_proxyport;
							pp.vct = 3;
							if(localServer.m_proxyport == 0 || exchangeServer.m_proxyport == 0 || mainServer.m_proxyport == 0)
							{
								byte[][] content_v6 = network.getMyIPs_v6();
								String[] sz_content= network.getMyLocalIP_v6();
								if(content_v6 != null)
								{
									int i;
									for(i = 0; i < content_v6.length; i ++)
									{
										if(szSessionIPV6.equals(sz_content[i]))
										{
											pp.vct = 0;
											pp.szDIP = device.szIPv6;
											break;
										}
									}	
									if(i == content_v6.length) // not local network 
									{
										for(i = 0; i < content_v6.length; i ++)
										{
											tempip = content_v6[i];
											if(!network.needProxyV6(tempip, device.ip2_v6))
											{
												pp.szTempIP = s.szServerIPv6;
												pp.szFSIP = pp.szTempIP;
												pp.vct = 4;
												break;
											}
										}
										if(i == content_v6.length)
										{
											pp.vct = 0;												
										}
									}
								}
							}
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
		return pp;
	}
	
	@Override
	public String i2cGetDeviceViewerSettings(int uid){
		Session s;
		String ret = "";
		int mode = 0;
		s = sessionmanager.getSession(uid);
				
		if(s == null)
			return null;
		
		if(mode == 0)// direct mode
		{
			ret += serverconfig.m_wPort4Viewer;
		
		}
		else // daemon proxy mode
		{
			ret += serverconfig.m_wPort4Proxy;
			ret += "\n127.0.0.1:"+ serverconfig.m_wPort4Viewer;

			
		}
		return ret;
	}
	
}
