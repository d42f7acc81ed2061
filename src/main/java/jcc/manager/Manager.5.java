package jcc.manager;
import java.util.TimerTask;

import jcc.auth.AD4Manager;
import jcc.auth.Server_info;
import jcc.config.api.CC1KServerConfig;

public class Manager extends TimerTask implements
		MainEventListener {
	DeviceManager devicemanager;

	SessionManager sessionmanager;

	ExchangeManager exchangemanager;

	CC1KServerConfig serverconfig;

	NetworkManager network;

	public ProxyParameter i2cGetServerLoginParameters(int sid, String sserverid) {
		byte[] bytes = null;
		int[] allsips = null;
		byte[][] allsips_v6 = null;
		Session session = sessionmanager.getSession(sid);

		if (session == null) {
			return null;
		}

		if (exchangemanager.isLocalExchangeServer(sserverid)) {
			return null;
		}

		ExchangeServerInfo exchangeserver = exchangemanager
				.getOnlineExchangeServer(sserverid);
		if (exchangeserver == null) {
			return null;
		}

		String szClientIPv4 = MyUtils.getIPString(session.sip);
		String szClientIPv6 = session.szServerIPv6;

		ProxyParameter proxyinfo = network.needProxy(session.sip,
				exchangeserver.serverip, session.sip_v6,
				exchangeserver.serverip_v6, 0);
		proxyinfo.dpt = exchangeserver.m_httpsport;
		proxyinfo.szDIP = exchangeserver.m_IP;

		switch (proxyinfo.proxytype) {
		case 0:
			proxyinfo.vct = 0;
			break;
		case 1:
		case 2:
			ExchangeServerInfo localnode = exchangemanager.getLocalServerInfo();
			if (localnode.m_proxyport != 0) {
				// forward through the local proxy port
				proxyinfo.szFSIP = session.szServerIP;
				proxyinfo.fspt = localnode.m_proxyport;
				proxyinfo.vct = 1;
				break;
			}

			allsips = network.getMyIPs();
			if (allsips != null) {
				int i;
				for (i = 0; i < allsips.length; i++) {

					if (szClientIPv4.equals(MyUtils
							.getIPString(MyUtils.int2bytearray(allsips[i])))) {
						// same segement, doent need the tunnel
						proxyinfo.vct = 0;
						break;
					}
				}

				if (i == allsips.length) {// i am not using that segement.
					for (i = 0; i < allsips.length; i++) {
						bytes = MyUtils.int2bytearray(allsips[i]);

						if (!network.needProxyV4(bytes, exchangeserver.serverip)) {
							proxyinfo.szTempIP = MyUtils
									.getIPString(session.sip);
							proxyinfo.szFSIP = proxyinfo.szTempIP;
							proxyinfo.vct = 4;
							break;
						}
					}
				}

				if (i == allsips.length) {
					proxyinfo.vct = 0;
					break;
				}
			}

			break;
		case 3:
			proxyinfo.vct = 0;
			break;
		case 4:
		case 5:
			localnode = exchangemanager.getLocalServerInfo();
			if (exchangeserver.m_proxyport != 0) {
				proxyinfo.szFSIP = session.szServerIP;
				proxyinfo.fspt = localnode.m_proxyport;
				proxyinfo.vct = 1;
				break;
			}

			allsips_v6 = network.getMyIPs_v6();
			String[] sipss = network.getMyLocalIP_v6();

			if (allsips_v6 != null) {

				int i;
				for (i = 0; i < allsips_v6.length; i++) {

					if (szClientIPv6.equals(sipss[i])) {
						// same segement, doent need the tunnel
						proxyinfo.vct = 0;
						break;
					}
				}

				if (i == allsips_v6.length) {
					// i am not using that segement.
					for (i = 0; i < allsips_v6.length; i++) {
						bytes = allsips_v6[i];

						if (!network.needProxyV6(bytes,
								exchangeserver.serverip)) {
							proxyinfo.szTempIP = session.szServerIPv6;
							proxyinfo.szFSIP = proxyinfo.szTempIP;
							proxyinfo.vct = 4;
							break;
						}
					}
				}

				if (i == allsips_v6.length) {
					proxyinfo.vct = 0;
					break;
				}
			}

			break;
		default:
			break;
		}

		return proxyinfo;

	}

	// direct access
	public DeviceInformation i2cLoginDeviceDirectAccess(int sessionid,
			int protocol, int port, String svrid, byte[] mac) {
		DeviceInformation dev4session = null;
		DeviceInformation plcdev4session = null;
		DeviceInformation onlinedev = null;
		SocketUser socketuser = null;
		DeviceUser user = null;
		Session session = null;
		String sserverid = null;
		if (exchangemanager.isLocalExchangeServer(svrid)) {
			session = sessionmanager.getSession(sessionid);
		} else {
			ExchangeServerInfo exchangeserver = exchangemanager
					.getOnlineExchangeServer(svrid);
			if (exchangeserver == null) {
				return null;
			}
			session = exchangeserver.getSession(sessionid);
		}

		if (session == null) { // wrong
			return null;
		}

		onlinedev = devicemanager.getOnlineDevice(mac);
		if (onlinedev == null) {
			return null;
		}
		sserverid = onlinedev.registeredServID;

		if (exchangemanager.isLocalExchangeServer(sserverid)) { // node is localhost
			// if the device mac is online and on this server, then i found a PLCDevice
			// for it. if the device is offline, then no found.
			if (onlinedev.isOnline()) {
				plcdev4session = session.getPLCDevice(mac);
				if (plcdev4session == null) {
					socketuser = onlinedev.getSocketUser();
					if (socketuser instanceof DeviceUser) {
						user = (DeviceUser) socketuser;
						plcdev4session = devuserLogin2Device4PLC(user,
								session, onlinedev);
					}
					if (plcdev4session == null) {
						return null;
					}
					dev4session = devuserLoginDeviceDirectAccess(user, session,
							plcdev4session, protocol, port);
					if (dev4session != null) {
						dev4session.ack = 0;
						dev4session.webDirectDS = 1;
					}

					return dev4session;
				} else { // found plcdevice
					socketuser = onlinedev.getSocketUser();
					if (socketuser instanceof DeviceUser) {
						user = (DeviceUser) socketuser;
						dev4session = devuserLoginDeviceDirectAccess(user,
								session, onlinedev, protocol, port);
					}

					if (dev4session != null) {
						dev4session.ack = 0;
						dev4session.webDirectDS = 1;
					}

					return dev4session;
				}
			} else {
				return null;
			}
		} else { // this device was registered in other Server.
			ExchangeServerInfo exchangeserver = exchangemanager
					.getOnlineExchangeServer(sserverid);
			if (exchangeserver == null) { // this server is down
				return null;
			} else {
				if (onlinedev.isOnline()) {
					plcdev4session = session.getRemotePLCDevice(mac);
					if (plcdev4session == null) {
						// the plcdevice should be logined at remote server and
						// is in the remote session.
						return null;
					}

					if (network.needBridge(exchangeserver.serverip)) {
						exchangeserver = exchangemanager.getMasterServerInfo();
						if (exchangeserver.serverstatus == 0) {
							exchangeserver = exchangemanager
									.getSubstituteMasterServerInfo();
						}
					}

					// post my information to remote server which this device
					// should be.
					if (postLoginDeviceDirectAccesstoRemoteSvr(exchangeserver,
							sessionid, svrid, sserverid, mac, onlinedev,
							protocol, port)) {
						dev4session = excuserLoginDeviceDirectAccess(exchangeserver, session,
								onlinedev, protocol, port);

						if (dev4session != null) {
							dev4session.ack = 0;
							dev4session.webDirectDS = 2;
						}
						return dev4session;
					} else {
						DebugCenter
								.putDebug(
										"Fail to post to remote cc server to login device for direct web access - "
												+ onlinedev.toString(),
										0);
						return null;
					}
				} else { // device was off
					return null;
				}
			}
		}
	}

	DeviceInformation devuserLoginDeviceDirectAccess(DeviceUser user,
			Session session, DeviceInformation plcdev4session, int protocol,
			int port) {
		try {
			user.acquire();
			int errcode = user.loginDeviceDirectAccess(session,
					plcdev4session, protocol, port);

			DeviceInformation retdev = null;
			if (errcode == 0) {
				retdev = new DeviceInformation(plcdev4session);
			}

			user.release();
			return retdev;
		} catch (Exception e) {
			user.release();
			e.printStackTrace();
			return null;
		}
	}

	DeviceInformation excuserLoginDeviceDirectAccess(ExchangeServerInfo exchangeserver,
			Session session, DeviceInformation plcdev4session, int protocol,
			int port) {
		try {
			return new DeviceInformation(plcdev4session);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get Device Fw upgrade info.
	 * 
	 * @param sessionId
	 * @param mac
	 *            device mac
	 */

	public DeviceInformation s2cGetDeviceFirmwareUpgradeInfo(int sessionId,
			String mac) {
		Session session = sessionmanager.getSession(sessionId);
		DeviceInformation onlinedev = null;
		DeviceInformation plcdev4session = null;
		SocketUser socketUser = null;

		if (session == null) {
			return null;
		}

		// Convert mac string to bytes.
		byte[] devicemac = MyUtils.str2mac(mac);

		onlinedev = devicemanager.getOnlineDevice(devicemac);

		if (onlinedev == null) {
			DebugCenter
					.putDebug(
							"Failed to post to device to do F/W upgrade, no online device can be found.",
							0);
			return null;
		}

		String sserverid = onlinedev.registeredServID;
		DeviceUser user = null;

		if (exchangemanager.isLocalExchangeServer(sserverid)) { // node is
			// localhost
			// if the device mac is online and on this server, then i found a
			// PLCDevice
			// for it. if the device is offline, then no found.
			if (onlinedev.isOnline()) {

				plcdev4session = session.getPLCDevice(devicemac);
				if (plcdev4session == null) { // Don't find any device.
					socketUser = onlinedev.getSocketUser();
					if (socketUser instanceof DeviceUser) {
						user = (DeviceUser) socketUser;
						plcdev4session = devuserLogin2Device4PLC(user,
								session, onlinedev);
					}
					if (plcdev4session == null) {
						return null;
					}

				}

				// Copy registration information from the online device.
				if (plcdev4session != null) {
					plcdev4session.copyRegInformationFrom(onlinedev);
				}
				return plcdev4session;

			} else { // Device is Offline. Return empty value to servlet.
				return null;
			}
		} else { // this device was registered in other Server.
			return null;
		}
	}

	public Object[] getUnregisterDevices(int sessionId) {
		Session session = sessionmanager.getSession(sessionId);
		if (session == null)
			return null;

		return devicemanager.getUnRegisteredDevices();
	}

	public int i2cSetRegisteredDeviceInformation(int sessionId, byte[] devMac, int devDsr) {
		Session session = sessionmanager.getSession(sessionId);
		if (session == null) {
			return 2;
		}

		// need to set it at manager, remove it from unregistered list, change
		// reg state, add it to registered list.
		DeviceInformation dev4session = devicemanager
				.getUnRegisteredDevice(devMac);
		DeviceInformation onlinedev = null;
		if (dev4session != null) { // unregistered before, remove from hashUnRegedDev
			dev4session.dsr = devDsr;
			devicemanager.unRegisterDevice(dev4session);
			devicemanager.addRegisteredDevice(dev4session);
			return 0;

		} else { // not a not-registered device, it is in online or offline
			dev4session = devicemanager.getDevice(devMac);

			if (dev4session == null) { // offline and not in this server
				dev4session = new DeviceInformation();
				dev4session.dsr = devDsr;
				if (devMac != null) {
					dev4session.mac = dev4session.copyBytes(devMac);
				}
				devicemanager.addRegisteredDevice(dev4session);
				return 0;
			} else { // in this server, check whether it is online or not
				dev4session.dsr = devDsr;
				onlinedev = devicemanager.getOnlineDevice(devMac);
				if (onlinedev == null) {
					return 0;
				} else {
					onlinedev.dsr = devDsr;
					return 0;
				}
			}
		}	
	}

	public int i2cDeleteDevice(int sessionid, byte[] deviceMac, String serverid) {
		sessionmanager.getSession(sessionid);
		sessionmanager.getActiveSessions();

		Session session1 = null;
		ExchangeServerInfo exchangeserver = null;

		DeviceInformation dev4session = null;
		DeviceInformation onlinedev = null;
		int errcode = 1;
		Object[] activeSessions = null;
		boolean local = true;

		if (exchangemanager.isLocalExchangeServer(serverid)) { // node is
			// localhost
			session1 = sessionmanager.getSession(sessionid);
			activeSessions = sessionmanager.getActiveSessions();
			local = true;
		} else {
			exchangeserver = exchangemanager.getOnlineExchangeServer(serverid);
			if (exchangeserver == null) {
				return 2;
			}
			session1 = exchangeserver.getSession(sessionid);
			activeSessions = exchangeserver.getActiveSessions();
			local = false;
		}

		if (session1 == null) { // wrong
			return 2;
		}

		dev4session = devicemanager.getDevice(deviceMac);
		if (dev4session == null) { // not my device, drop the deleting request
			return 2;
		} else { // in local server, check whether it is online or not

			onlinedev = devicemanager.getOnlineDevice(deviceMac);
			if (onlinedev != null) {
				String sserverid = onlinedev.registeredServID;
				if (exchangemanager.isLocalExchangeServer(sserverid)) { // node
					// is
					// localhost
					errcode = this.deleteLocalDevice(sessionid, deviceMac,
							activeSessions, local);
				} else {
					errcode = this.deleteRemoteDevice(sessionid, deviceMac,
							activeSessions, serverid, sserverid);
				}
				if (local) {
					sessionmanager.removeDevice(onlinedev);
					sessionmanager.removePLCDevice(onlinedev);
					devicemanager.removeDevice(onlinedev);

					devicemanager.registerDevice(onlinedev);
				} else {
					exchangeserver.removePLCDevice(dev4session);
				}
			} else {
				sessionmanager.removeDevice(dev4session);
				sessionmanager.removePLCDevice(dev4session);
				devicemanager.removeDevice(dev4session);

				errcode = 0;
			}
		}

		return errcode;

	}

	int deleteRemoteDevice(int sid, byte[] mac, Object[] actsess,
			String originalserverid, String actualserverid) {
		ExchangeServerInfo exchangeserver = null;
		DeviceInformation onlinedev = null;
		DeviceInformation plcdev4cc = null;
		Session sess = null;
		Object[] activeplcdevices = null;
		DeviceInformation plcdev = null;

		onlinedev = devicemanager.getOnlineDevice(mac);
		if (onlinedev == null) { // just if line down
			return 0;
		}

		exchangeserver = exchangemanager.getOnlineExchangeServer(actualserverid);
		if (exchangeserver == null) {
			DebugCenter
					.putDebug(
							"Fail to post to remote cc server to delete device - "
									+ onlinedev.toString()
									+ " cc server is offline",
							0);
			return 2;
		}

		if (onlinedev.isOnline()) {
			// need to check if it is necessary to tunnel!!!
			if (network.needBridge(exchangeserver.serverip)) {
				exchangeserver = exchangemanager.getMasterServerInfo();
				if (exchangeserver.serverstatus == 0) {
					exchangeserver = exchangemanager.getSubstituteMasterServerInfo();
				}
			}

			// post my information to remote server which this device should
			// be.
			if (postDeleteDevice2RemoteSvr(exchangeserver, sid, originalserverid,
					mac)) {
				plcdev4cc = devicemanager.getPLCLoginDevice(onlinedev.pi);
				if (plcdev4cc != null) {
					if (actsess != null) {
						for (int i = 0; i < actsess.length; i++) {
							sess = (Session) actsess[i];
							activeplcdevices = sess.getPLCDevices();

							if (activeplcdevices != null) {
								for (int j = 0; j < activeplcdevices.length; j++) {
									plcdev = (DeviceInformation) activeplcdevices[j];
									if (MyUtils.memcmp(plcdev.mac, 0,
											plcdev4cc.mac, 0, mac.length) == 0) {

										// dev but shouldnt need to send logout
										devicemanager.logoutPLCDevice(plcdev);
										sess.removePLCDevice(plcdev.mac);
									}
								}
							}
						}
					}

				}

			} else {
				DebugCenter
						.putDebug(
								"Fail to post to remote cc server to delete device - "
										+ onlinedev.toString(),
								0);
				return 2;
			}
		}

		return 0;
	}

	int deleteLocalDevice(int sid, byte[] mac, Object[] actsess, boolean local) {
		Session sess = null;
		Object[] activeplcdevices = null;
		DeviceInformation plcdev = null;
		DeviceInformation onlinedev = null;
		DeviceInformation plcdev4cc = null;

		int ack = 0;
		onlinedev = devicemanager.getOnlineDevice(mac);
		if (onlinedev == null) {
			return ack;
		}

		plcdev4cc = devicemanager.getPLCLoginDevice(onlinedev.pi);
		if (plcdev4cc != null) {
			if (actsess != null) {
				for (int i = 0; i < actsess.length; i++) {
					sess = (Session) actsess[i];
					activeplcdevices = sess.getPLCDevices();
					if (activeplcdevices == null) {
						continue;
					}

					if (activeplcdevices != null) {
						for (int j = 0; j < activeplcdevices.length; j++) {
							plcdev = (DeviceInformation) activeplcdevices[j];
							if (MyUtils.memcmp(plcdev.mac, 0, plcdev4cc.mac, 0,
									mac.length) == 0) {
								killUserPLCLogin(plcdev, plcdev.pi);
								devicemanager.logoutPLCDevice(plcdev);
								sess.removePLCDevice(plcdev.mac);
							}
						}
					}
				}
			}

		}

		return ack;
	}

	public ExchangeServerInfo i2cGetCCServerStatus(int sessionId,
			String serverid) {
		ExchangeServerInfo svrinfo = null;
		if (exchangemanager.isLocalExchangeServer(serverid)) {
			svrinfo = exchangemanager.getLocalServerInfo();
			svrinfo.m_ServerRole = exchangemanager.getLocalServerRunningRole();
			svrinfo.serverstatus = 1;
		} else {
			svrinfo = exchangemanager.getOnlineExchangeServer(serverid);
			if (svrinfo == null) {
				svrinfo = exchangemanager.getExchangeServer(serverid);
				svrinfo.serverstatus = 0;
			}
		}
		return svrinfo;
	}

	public int i2cUpdateServerSettings(int sessionid, String serverid, int flag) {
		Session session = sessionmanager.getSession(sessionid);
		if (session == null) {
			return 2;
		}

		ExchangeServerInfo oldlocalnode = exchangemanager.getLocalServerInfo();
		Server_info dbrow = AD4Manager.getInstance().getAServinfo(
				Main.getInternalConfig().m_AuthSvrConfig,
				serverid);

		if (dbrow == null) {
			return 2;
		}
		ExchangeServerInfo tmpnode = new ExchangeServerInfo();
		tmpnode.copyDBServerInfo(dbrow);

		if (!exchangemanager.isLocalExchangeServer(serverid)) {
			// a remote server's update only matters here when the local server
			// has a non-zero role and the updated server gets role 0
			if (!((oldlocalnode.m_ServerRole != 0) && (tmpnode.m_ServerRole == 0))) {
			        return 2;
			}
			ExchangeServerInfo oldmaster = exchangemanager.getMasterServerInfo();
			DebugCenter.putDebug("My master settings were changed, ManagerPort from "+ oldmaster.m_managerport + " to "+ tmpnode.m_managerport, 3);
			
			exchangemanager.updateMasterServerInfo(tmpnode);
			
			exchangemanager.restart(0);
			return 0;
		}

		// update local node and inform my cc servers
		// prevent from reseting the same port number
		int restartflag = 0;
		if ((oldlocalnode.m_httpport != tmpnode.m_httpport)
				|| (oldlocalnode.m_httpsport != tmpnode.m_httpsport)) {
			restartflag |= 2;
		}
		serverconfig = Main.getServerConfig();
		if (oldlocalnode.m_proxyport != tmpnode.m_proxyport) {
			restartflag |= 4;
			serverconfig.m_wPort4Proxy = tmpnode.m_proxyport;
		}
		if (oldlocalnode.m_deviceport != tmpnode.m_deviceport) {
			restartflag |= 8;
			serverconfig.m_wPort4Device = tmpnode.m_deviceport;
		}
		if (oldlocalnode.m_managerport != tmpnode.m_managerport) {
			restartflag |= 0x10;
			serverconfig.m_wPort4Admin = tmpnode.m_managerport;
		}
		if (oldlocalnode.m_viewerport != tmpnode.m_viewerport) {
			restartflag |= 0x20;
			serverconfig.m_wPort4Viewer = tmpnode.m_viewerport;
		}
		if (oldlocalnode.m_proxyflag != tmpnode.m_proxyflag) {
			serverconfig.m_wPort4Proxy_flag = tmpnode.m_proxyflag;
		}

		Main.setServerConfig(serverconfig);

		oldlocalnode.copyDBServerInfo(dbrow); // got the ports from authdb
		ExchangeServerInfo onlinenode = this.exchangemanager.getOnlineExchangeServer(serverid);
		if (onlinenode != null) {
			onlinenode.copyStaticServerInfo(tmpnode);
		}
		exchangemanager.setLocalServerInfo(oldlocalnode);
		exchangemanager.updateServerOnline2CCServers(oldlocalnode, 1);

		if ((restartflag & 2) != 0) {
			resetWebService(tmpnode.m_httpport + "", tmpnode.m_httpsport + "");
		}
		if ((restartflag & 4) != 0) {
			resetProxyService(tmpnode.m_proxyport);
		}
		if ((restartflag & 8) != 0) {
			resetDeviceService(tmpnode.m_deviceport);
		}
		if ((restartflag & 0x10) != 0) {
			resetExchangeService(tmpnode.m_managerport);
		}
		if ((restartflag & 0x20) != 0) {
			resetViewerService(tmpnode.m_viewerport);
		}

		return 0;
	}

	public int i2cDeleteServer(int sessionid, String serverid, int notuse) {
		Session session = sessionmanager.getSession(sessionid);
		if (session == null) {
			return 2;
		}

		int ack = 2;

		ExchangeServerInfo localnode = exchangemanager.getLocalServerInfo();
		// check the server in the authdb
		Server_info dbrow = AD4Manager.getInstance().getAServinfo(
				Main.getInternalConfig().m_AuthSvrConfig,
				serverid);
		if (dbrow == null) {
			if (localnode.m_ServerRole == 0) {
				ExchangeServerInfo slavenode = exchangemanager.getOnlineExchangeServer(serverid);
				if (slavenode != null) {
					Object exu = slavenode.getSocketUser();
					if (exu != null) {
					}					
				}
				DebugCenter.putDebug("Master inform servlet to update device status from remote server which will be deleted: "+serverid,2 );
				removeDeviceFromCCServer(serverid, true);// clear devices and pi
				
				exchangemanager.updateServerOffline2CCServers(serverid, 3);
				DebugCenter.putDebug("Master inform cc servers to delete a slave server: " + serverid, 2);
				ack = 0;
			}
		} else {
			DebugCenter.putDebug("Warning, server should be deleted at servlet first before tell manager.",0 );
		}
		return ack;
	}


	public int i2cPromoteServer(int sessionid, String serverid, int notuse) {
		Session session = sessionmanager.getSession(sessionid);
		if (session == null) {
			return 2;
		}

		exchangemanager.getLocalServerInfo();
		
		// check the server in the authdb
		Server_info dbrow = AD4Manager.getInstance().getAServinfo(
				Main.getInternalConfig().m_AuthSvrConfig,
				serverid);
		if (dbrow == null) {
			return 2;
		}
		exchangemanager.updateServerOffline2CCServers(serverid, 2);
		return 0;
	}

	public int i2cRestartServer(int sessionid, String serverid, int flag) {
		Session session = sessionmanager.getSession(sessionid);
		if (session == null) {
			return 2;
		}

		if (!exchangemanager.isLocalExchangeServer(serverid)) {
			return 2;
		}

		exchangemanager.getLocalServerInfo();
		Server_info dbrow = AD4Manager.getInstance().getAServinfo(
				Main.getInternalConfig().m_AuthSvrConfig,
				serverid);

		if (dbrow == null) {
			return 2;
		}
		ExchangeServerInfo tmpnode = new ExchangeServerInfo();
		tmpnode.copyDBServerInfo(dbrow);
		this.resetWebService(tmpnode.m_httpport + "", tmpnode.m_httpsport + "");
		return 0;
	}

}
