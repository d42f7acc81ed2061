package jcc.manager;
import java.util.TimerTask;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.auth.CC1KDevList;
import jcc.auth.Server_info;

public class Manager extends TimerTask implements MainEventListener {
	DeviceManager devicemanager;
	SessionManager sessionmanager;
	ExchangeManager exchangemanager;
	GenericManager genericmanager;
	LogCenter logcenter;
	String szLocalServerID = "";

	/**
	 * public interface
	 */
	@Override
	public int e2cUpdateServerInfo(ExchangeServerInfo info,
			boolean bNotify2CCServer) {
		ExchangeServerInfo serverInfo = null;
		int iRole = 0;

		String serverid = new String(info.serverid);

		if (exchangemanager.isLocalExchangeServer(serverid)) {
			return 0;
		}
		iRole = exchangemanager.getLocalServerRunningRole();
		serverInfo = exchangemanager.getExchangeServer(serverid);
		switch (info.serverstatus) {
		case 1: // online
			DebugCenter.putDebug("Update Server Info - Received exchange server info update from "
					+ info.m_IP
					+ "["
					+ serverid
					+ "]"
					+ " online", 3);
			if (serverInfo == null) // Unregistered server
			{
				switch (iRole) {
				case 0: // Master
					if (AD4Manager.getInstance().PreRegSrvAuth(
							serverid) < 0) {
						DebugCenter.putDebug("Master: Refuse slave server's connection request("
								+ serverid + ") - not a registered server!",
								1);

						return 2;
					} else // register request from an unregistered salve
					{
						DebugCenter
								.putDebug(
										"Master: Refuse slave server's connection request("
												+ serverid
												+ ") - it's a pre-registered server",
										1);

						return 255;
					}

				case 1: // slave
					if (info.m_ServerRole != 2) {
						Server_info serv_info = new Server_info(serverid);
						serv_info.setIP(info.m_IP);
						serv_info.setHttpsPort(info.m_httpsport);
						serv_info.setManagerPort(info.m_managerport);
						serv_info.setProxyPort(info.m_proxyport);
						serv_info.setProxyPort_flag(info.m_proxyflag);
						serv_info.setName(info.m_Name);
						serv_info.setDesp(info.m_despriction);
						serv_info.setMappara(info.m_maptype, info.m_address,
								info.m_longitude, info.m_latitude);
						serv_info.setType(info.m_ServerType);

						if (serv_info.setRole(info.m_ServerRole) > 0) // role
																		// changed
						{
							int iLogType = 0;

							if (serv_info.getType() == 0
									&& serv_info.getRole() > 0)
								iLogType = 1;

							logcenter.putServerRoleLog(serv_info.getName(),
									iLogType);
						}

						serv_info.setPriority(info.m_priority);
						AD4Manager.getInstance().updateAServinfo(
								Main.getInternalConfig().m_AuthSvrConfig,
								serv_info); // update my local database

						// create server info in my memory
						exchangemanager.addExchangeServer(info);
						serverInfo = exchangemanager
								.getExchangeServer(serverid);
						Server_info serverInfo2 = AD4Manager.getInstance()
								.getAServinfo(
										Main.getInternalConfig().m_AuthSvrConfig,
										serverid);
						if (serverInfo2 != null) {
							serverInfo.copyDBServerInfo(serverInfo2);
							DebugCenter
									.putDebug(
											"Create a cc server ("
													+ serverid
													+ ") in my database.",
											3);
						} else {
							DebugCenter
									.putDebug(
											"Failed to create a cc server ("
													+ serverid
													+ ") in my database.",
											0);
						}
					}

					break;
				case 2: // Substitute
					DebugCenter.putDebug(
							"Substitute Master: Refuse slave server's connection request("
									+ serverid + ") - not a registered server!",
							1);

					return 2;
				}
			} else if (info.m_ServerRole != 2) // registered server, maybe server info is changed
			{
				Server_info serv_info = AD4Manager.getInstance()
						.getAServinfo(Main.getInternalConfig().m_AuthSvrConfig,
								serverid);

				if (serv_info != null) {
					serv_info.setIP(info.m_IP);
					serv_info.setHttpsPort(info.m_httpsport);
					serv_info.setManagerPort(info.m_managerport);
					serv_info.setProxyPort(info.m_proxyport);
					serv_info.setProxyPort_flag(info.m_proxyflag);
					serv_info.setName(info.m_Name);
					serv_info.setDesp(info.m_despriction);
					serv_info.setMappara(info.m_maptype, info.m_address,
							info.m_longitude, info.m_latitude);
					serv_info.setType(info.m_ServerType);

					if (serv_info.setRole(info.m_ServerRole) > 0) // role
																	// changed
					{
						int iLogType = 0;

						if (serv_info.getType() == 0
								&& serv_info.getRole() > 0)
							iLogType = 1;

						logcenter.putServerRoleLog(serv_info.getName(),
								iLogType);
					}

					serv_info.setPriority(info.m_priority);
					AD4Manager.getInstance().updateAServinfo(
							Main.getInternalConfig().m_AuthSvrConfig, serv_info); // update
																					// my
																					// local
																					// database
					// Update server info in SM
					serverInfo.copyDBServerInfo(AD4Manager
							.getInstance()
							.getAServinfo(
									Main.getInternalConfig().m_AuthSvrConfig,
									serverid));
					DebugCenter.putDebug("Update a cc server (" + serverid
							+ ") in my database.", 3);
				} else {
					// registered sub-server, but not in Authenticator database
					DebugCenter.putDebug("Refuse slave server's connection request("
							+ serverid + ") - can't find in database !!!!!!!!!!!!!!!!",
							1);
					return 2;
				}
			}

			ExchangeServerInfo onlineServer = exchangemanager.getOnlineExchangeServer(serverid);
			if (onlineServer != null) // refresh the online server info
			{
				onlineServer.updateServerInformation(info);
				DebugCenter
						.putDebug(
								"The exchange server already in the online server list, so update online server info",
								3);
			} else {
				exchangemanager.addOnlineExchangeServer(info);
				DebugCenter
						.putDebug(
								"The exchange server is not in the online server list, so add to online server list",
								3);
				ExchangeServerInfo previousServer = exchangemanager
						.getPreviousOnlineExchangeServer(info.m_ID);
				// move the sessions kept from the previous instance of this server
				if (previousServer != null) {
					Object[] sessions = previousServer.getPreActiveSessions();
					if (sessions != null) {
						for (int iPos = 0; iPos < sessions.length; iPos++) {
							Session session = (Session) sessions[iPos];
							info.addSession(session);
							previousServer.removePreSession(session.uid);
						}
					}
				}
			}

			/** Broadcast this even to other servers **/
			if (bNotify2CCServer)
				exchangemanager.updateServerOnline2CCServers(info, 1);

			// update my master server information
			ExchangeServerInfo masterServInfo = exchangemanager
					.getMasterServerInfo();
			if (info.m_ID.equals(masterServInfo.m_ID)) {
				if (masterServInfo.m_managerport != serverInfo.m_managerport) {
					DebugCenter
							.putDebug(
									"My master settings were updated, ManagerPort was changed to "
											+ info.m_managerport,
									3);
					// Update Master/Slave Info
					exchangemanager.updateMasterServerInfo(info);
					exchangemanager.restart(0);
				} else if (masterServInfo.m_httpsport != serverInfo.m_httpsport) {
					DebugCenter.putDebug(
							"My master settings were updated, HpptsPort was changed to "
									+ info.m_httpsport,
							3);
					// Update Master/Slave Info
					exchangemanager.updateMasterServerInfo(info);
				} else if (masterServInfo.m_proxyport != serverInfo.m_proxyport) {
					DebugCenter.putDebug(
							"My master settings were updated, ProxyPort was changed to "
									+ info.m_proxyport,
							3);
					// Update Master/Slave Info
					exchangemanager.updateMasterServerInfo(info);
				} else {
					// Update Master/Slave Info
					exchangemanager.updateMasterServerInfo(info);
				}
			}
			break;
		case 0: // offline
			DebugCenter.putDebug("Update Server Info - Received exchange server update - "
					+ serverid + " offline", 3);
			removeDeviceFromCCServer(serverid, true);
			exchangemanager.removeOnlineExchangeServer(serverid);
			break;
		case 3: // deleted
			if (exchangemanager.isLocalExchangeServer(serverid) == false) {
				// This CC server will be removed from my memory, so kill the
				// sessions and all devices under this CC server
				DebugCenter.putDebug("Received exchange server report - "
						+ serverid + " was deleted",
						3);
				removeDeviceFromCCServer(serverid, true);
				exchangemanager.removeOnlineExchangeServer(serverid);
				exchangemanager.removeExchangeServer(serverid);
				AD4Manager.getInstance().deleteAServinfo(
						Main.getInternalConfig().m_AuthSvrConfig, serverid);
			} else {
				// Myself was deleted by the master, so i will be promoted
				// by automatically
				DebugCenter
						.putDebug(
								"Myself was deleted by master, so i will be promoted as master by automatically",
								3);
				promoteMyself2Master(serverid);
			}
			break;
		}
		return 0;
	}

	@Override
	public void promoteMyself2Master(String serverid) {
		AD4Manager.getInstance().promptThis();

		ExchangeServerInfo meInfo = exchangemanager.getLocalServerInfo();
		logcenter.putServerRoleLog(meInfo.m_Name, 0);

		// Stop all even listener from client and server
		exchangemanager.stop();

		// rebuild the information(servers, sessions, devices...) from database
		Vector vServers = AD4Manager.getInstance().GetServerList(
				Main.getInternalConfig().m_AuthSvrConfig);
		for (int ii = 0; ii < vServers.size(); ii++) {
			Server_info Servinfo = (Server_info) vServers.get(ii);
			ExchangeServerInfo exchangeinfo = new ExchangeServerInfo();
			exchangeinfo.copyDBServerInfo(Servinfo);
			// add local server to my connected server list
			if (Servinfo.getType() == 0) {
				exchangemanager.setLocalServerInfo(exchangeinfo);
				szLocalServerID = exchangeinfo.m_ID;
			} else
				exchangemanager.addExchangeServer(exchangeinfo);
			if (Servinfo.getRole() == 0) {
				exchangemanager.setMasterServerInfo(exchangeinfo);
			}
		}

		// rebuild the devices from database
		Vector vDeviceList = AD4Manager.getInstance()
				.GetRegisterDevList(Main.getInternalConfig().m_AuthSvrConfig);
		for (int iPos = 0; iPos < vDeviceList.size(); iPos++) {
			CC1KDevList devlist = (CC1KDevList) vDeviceList.get(iPos);
			DeviceInformation deviceinfo = devicemanager.getDevice(devlist.m_MAC);
			if (deviceinfo == null) {
				deviceinfo = new DeviceInformation();
				System.arraycopy(devlist.m_MAC, 0, deviceinfo.mac, 0, 6);
	    		deviceinfo.dsr = devlist.m_devopt;
				devicemanager.addRegisteredDevice(deviceinfo);
				// propagate the DeviceOption attributes to online devices
				DeviceInformation onlineDevice = devicemanager.getOnlineDevice(deviceinfo.mac);
				if (onlineDevice != null) {
			    	onlineDevice.dsr = deviceinfo.dsr;
				}
			}
		}

		// remove devices that are no longer in the database
		Object[] devices = devicemanager.getRegisteredDevices();
		if (devices != null) {
			for (int iPos = 0; iPos < devices.length; iPos++) {
				DeviceInformation device = (DeviceInformation)devices[iPos];
				if (isDeviceDeletedfromDB(device, vDeviceList) == true) {
					devicemanager.removeDevice(device);
				}
			}
		}
		devices = devicemanager.getOnlineDevices();
		if (devices != null) {
			for (int iPos = 0; iPos < devices.length; iPos++) {
				DeviceInformation device = (DeviceInformation)devices[iPos];
				if (devicemanager.getDevice(device.mac) == null) { // add to
																	// registered
																	// devices
					devicemanager.registerDevice(device);
				} else { // remove from unregistered devices
					devicemanager.removeUnregisteredDevice(device);
				}
			}
		}
		devices = devicemanager.getUnRegisteredDevices();
		if (devices != null) {
			for (int iPos = 0; iPos < devices.length; iPos++) {
				DeviceInformation device = (DeviceInformation)devices[iPos];
				if (devicemanager.getDevice(device.mac) != null
						|| devicemanager.getOnlineDevice(device.mac) == null) { // registered
																				// or
																				// offline
					devicemanager.removeUnregisteredDevice(device);
				}
			}
		}
		genericmanager.reset();
		LoadGenericDeviceFromDB(1, 1, 1);

		// restart all even listener from client and server
		exchangemanager.start();
	}

	/**
	 * rebuild method for CC driver
	 */
	@Override
	public void e2cRebuildCCNetwork(int iRebuildType, int iDelaySeconds) {
		MyUtils.sleep(iDelaySeconds);
		exchangemanager.restart(iRebuildType);
	}

	/**
	 * plc related method
	 */
	@Override
	public int e2cReportDeviceInformation(ProtocolData protocoldata,
			DeviceInformation deviceinfo) {
		if (protocoldata.cmdtype == 137
				&& protocoldata.subcmd == 0) // device
												// online
		{
			DeviceInformation onlineDevice = devicemanager.getOnlineDevice(deviceinfo.mac);
			if (onlineDevice == null) {
				int iStatus = devicemanager.registerDevice(deviceinfo);
				deviceinfo.sis.clear();
				devicemanager.addOnlineDevice(deviceinfo);
				DebugCenter.putDebug("Device info " + deviceinfo.toString()
						+ " report from cc server: "
						+ deviceinfo.registeredServID,
						3);
				return iStatus;
			} else {
				// device closed from cc server before it online
				DebugCenter
						.putDebug(
								"Device info report before closed from cc server: "
										+ onlineDevice.toString(),
								3);
			}

			return 3;
		}

		DebugCenter.putDebug("Device info report from cc server: "
				+ deviceinfo.registeredServID + " but command error - "
				+ protocoldata.cmdtype + " " + protocoldata.subcmd,
				0);
		return 2;
	}

	@Override
	public int e2cUpdateDeviceInformation(ProtocolData protocoldata,
			DeviceInformation deviceinfo) {
		if (protocoldata.cmdtype == 137
				&& protocoldata.subcmd == 1) // device
												// update
		{
			DeviceInformation onlineDevice = devicemanager.getOnlineDevice(deviceinfo.mac);
			if (onlineDevice != null) {
				onlineDevice.copyUpdateInfoFrom(deviceinfo);
				DebugCenter
						.putDebug("Device(online) info "
								+ deviceinfo.toString()
								+ " update from cc server: "
								+ deviceinfo.registeredServID,
								3);
				return 0;
			} else
				DebugCenter.putDebug(
						"Device(offline) info update from cc server: "
								+ deviceinfo.toString(),
						3);

			return 3;
		}

		DebugCenter.putDebug("Device info report from cc server: "
				+ deviceinfo.registeredServID + " but command error - "
				+ protocoldata.cmdtype + " " + protocoldata.subcmd,
				0);
		return 2;
	}

	@Override
	public DeviceInformation e2cGetOnlineDevice4PLC(byte[] installinfo,
			String ip) {
		/**
		 * remote exchange server
		 */
		ExchangeServerInfo server_info = exchangemanager
				.getOnlineExchangeServer(ip);
		if (server_info == null) {
			DebugCenter
					.putDebug("e2cGetOnlineDevice4PLC(), remote server is offline: "
							+ ip, 2); // server not
										// existed
			return null;
		}

		return devicemanager.getOnlineDevice(installinfo);
	}

	/**
	 * when plc close session, must first find out device which in session with
	 * installinfo, and then log it out and remove it from the session.
	 */
	@Override
	public void e2cUpdateDevInstallInfo4PLC(byte[] installinfo, String ip) {
		/**
		 * remote exchange server
		 */
		ExchangeServerInfo server_info = exchangemanager
				.getOnlineExchangeServer(ip);
		if (server_info == null) {
			return;
		}

		Object[] sessions = sessionmanager.getActiveSessions();
		if (sessions != null)
			for (int iPos = 0; iPos < sessions.length; iPos++) {
				Session session = (Session) sessions[iPos];
				Object[] devices = session.getRemotePLCDevices(); // remote
																	// device
				if (devices == null) {
					continue;
				}
				for (int iPos2 = 0; iPos2 < devices.length; iPos2++) {
					DeviceInformation deviceinfo = (DeviceInformation) devices[iPos2]; // this
																						// device
																						// is
																						// remote
																						// device...
					// find installed device, remove it from session
					if (MyUtils.memcmp(deviceinfo.mac, 0, installinfo, 0,
							installinfo.length) == 0) { // found it
						devicemanager.logoutPLCDevice(deviceinfo);
						session.removeRemotePLCDevice(deviceinfo.mac);
					}
				}
			}
	}

	/**
	 * session management
	 */
	@Override
	public int e2cUserLogin(Session session, String ip) {
		String serverid = ip;

		ExchangeServerInfo serverInfo = exchangemanager
				.getOnlineExchangeServer(serverid);
		if (serverInfo != null) {
			if (serverInfo.addSession(session) < 0)
				return 2;
		} else {
			return 3;
		}

		return 0;
	}

	@Override
	public int e2cKillSession(int iMyUID, int iKillUID, String iKillServerID,
			String iComment) {
		Session session = null;
		ExchangeServerInfo server = null;

		if (exchangemanager.isLocalExchangeServer(iKillServerID) == true) {
			session = sessionmanager.getSession(iKillUID);
			if (session != null)
				internalKillSession(session);
			else
				return 2;
		} else {
			server = exchangemanager.getOnlineExchangeServer(iKillServerID);
			if (server != null) {
				session = server.getSession(iKillUID);
				if (session != null)
					remoteKillSession(session, server);
				else
					return 2;
			} else
				return 2;
		}
		return 0;
	}

	@Override
	public int e2cLogoutSession(int sessionuid, int reason, String serverid) {
		ExchangeServerInfo server = null;

		server = exchangemanager.getOnlineExchangeServer(serverid);
		Session session;
		if (server != null) {
			session = server.getSession(sessionuid);
			if (session != null) {
				// log user out
				Object[] devices = session.getPLCDevices();
				if (devices != null) {
					for (int iPos = 0; iPos < devices.length; iPos++) {
						DeviceInformation deviceinfo = (DeviceInformation) devices[iPos];
						/**
						 * before preSession remove devices from plc, you
						 * must notify cc server to set device be
						 * unrestrict. and send installinfo to plc for
						 * remote logout.
						 **/
						killUserPLCLogin(deviceinfo, deviceinfo.pi);

						/**
						 * preSession removing itself from plc devicelist
						 * and remove device's login userid information
						 * not update to all cc server
						 **/
						devicemanager.logoutPLCDevice(deviceinfo);
					}
				}
				postProcessSessionOut(session);
				session.close();
				server.removeSession(session.uid);
			}
		} else {
			return 1; // server
		}

		return 0;
	}

	/**
	 * device
	 */
	@Override
	public DeviceInformation e2cLogoutDevice(byte[] installinfo, String ip) {

		/**
		 * remote exchange server
		 */
		ExchangeServerInfo server_info = exchangemanager
				.getOnlineExchangeServer(ip);
		if (server_info == null) {
			return null;
		}

		// find installed device from devicelist , sessionlist
		DeviceInformation deviceinfo = devicemanager.getOnlineDevice(installinfo);
		if (deviceinfo != null) {
			/* plc login information */
			if (devicemanager.getPLCLoginDevice(deviceinfo.pi) != null) {
				Object[] sessions = sessionmanager.getActiveSessions();
				if (sessions != null)
					for (int iPos = 0; iPos < sessions.length; iPos++) {
						Session session = (Session) sessions[iPos];
						Object[] devices = session.getPLCDevices(); // local
																	// device
																	// information
						if (devices != null) {
							for (int iPos2 = 0; iPos2 < devices.length; iPos2++) {
								DeviceInformation deviceinfo2 = (DeviceInformation) devices[iPos2]; // this
																									// device
																									// is
																									// local
																									// device...
								// find installed device, remove it
								if (MyUtils.memcmp(deviceinfo2.mac, 0,
										installinfo, 0, installinfo.length) == 0) { // found
																					// it
									devicemanager.logoutPLCDevice(deviceinfo2);
									session.removePLCDevice(deviceinfo2.mac);
								}
							}
						}
						// find remote login information, remove it
						devices = session.getRemotePLCDevices();
						if (devices != null) {
							for (int iPos2 = 0; iPos2 < devices.length; iPos2++) {
								DeviceInformation deviceinfo2 = (DeviceInformation) devices[iPos2]; // this
																									// device
																									// is
																									// a
																									// remote
																									// device...
								// find installed device, remove it
								if (MyUtils.memcmp(deviceinfo2.mac, 0,
										installinfo, 0, installinfo.length) == 0) { // found
																					// it
									devicemanager.logoutPLCDevice(deviceinfo2);
									session.removeRemotePLCDevice(deviceinfo2.mac);
								}
							}
						}
					}
			}
		} else {
			// not online: look in the registered, then the unregistered devices
			deviceinfo = devicemanager.getDevice(installinfo);
			if (deviceinfo == null) {
				deviceinfo = devicemanager.getUnRegisteredDevice(installinfo);
				if (deviceinfo == null) {
					return null;
				}
			}
		}

		// remove device firstly, then get fresh position
		DeviceInformation deviceinfo2 = deviceinfo;
		devicemanager.unRegisterDevice(deviceinfo);
		sessionmanager.removeDevice(deviceinfo);
		sessionmanager.removePLCDevice(deviceinfo);
		deviceinfo = devicemanager.getOnlineDevice(deviceinfo.mac); // after
																	// removed
																	// device
		if (deviceinfo != null) {
			if (deviceinfo.installinfo != null) {
				devicemanager.removeOnlineDevice(deviceinfo);

				DebugCenter.putDebug("device offline(e2cLogoutDevice) - : "
						+ deviceinfo.toString(), 3);

				updateDeviceInstall4PLC(deviceinfo.installinfo, null,
						deviceinfo.getMAC(), deviceinfo.getIP(),
						deviceinfo.registeredServID, deviceinfo);
			} else {
				devicemanager.removeOnlineDevice(deviceinfo);

				DebugCenter.putDebug(
						"device offline, no installation info yet!(e2cLogoutDevice) - : "
								+ deviceinfo.toString(),
						3);
			}
		} else {
			DebugCenter
					.putDebug("device offline after closed!(e2cLogoutDevice) - : "
							+ deviceinfo2.toString(),
							3);
		}

		return deviceinfo2;
	}

	@Override
	public void e2cAutoRegisteration(ExchangeServerInfo licensecc_info) {
		ExchangeServerInfo mine_info = exchangemanager.getLocalServerInfo();
		int iStatus = postAutoRegisterRequest2Master(licensecc_info, mine_info);
		if (iStatus == -1)
			DebugCenter.putDebug("Other errors, failed to register to master by automatically.", 0);
		else if (iStatus == 0) {
			DebugCenter.putDebug("License limited, failed to register to master by automatically. Promote myself to master.",
					1);
			promoteMyself2Master(mine_info.m_ID);
		}
	}

	@Override
	public void e2cCCServersSynchronization(String info, int iNumber) {
		if (info == null || iNumber < 0 || iNumber > info.length() / 8) {
			DebugCenter.putDebug("CC Server synchronization ignored - server list does not match the server count " + iNumber, 1);
			return;
		}
		String[] servers = new String[iNumber];
		int iPos = 0;
		int iFrom = 0;
		int iTo = 0;
		
		// the server ids come packed, 8 characters each
		for (iPos = 0; iPos < servers.length; iPos ++) {
			iTo += 8;
			servers[iPos] = info.substring(iFrom, iTo);
			iFrom += 8;
		}
		// Get exchange server from DB
		iNumber = servers.length;
		String[] serverlist = getAllExchangeServersFromDB();
		for (int ii = 0; ii < serverlist.length; ii++) {
			for (iPos = 0; iPos < iNumber; iPos ++) {
				if (serverlist[ii].equalsIgnoreCase(servers[iPos])) {
					break;
				}
			}
			if (iPos < iNumber)
				continue;
			// on slave, but not on master, delete it
			DebugCenter.putDebug("CC Server mismatch at slave, delete the offline server - " + serverlist[ii], 3);
			// This CC server will be removed from my memory, so kill the sessions and all devices under this CC server
			removeDeviceFromCCServer(serverlist[ii], true);
			exchangemanager.removeOnlineExchangeServer(serverlist[ii]);
			exchangemanager.removeExchangeServer(serverlist[ii]);
			AD4Manager.getInstance().deleteAServinfo(Main.getInternalConfig().m_AuthSvrConfig, serverlist[ii]);
		}
	}

	@Override
	public Object[] getRemoteExchangeServers() {
    	return exchangemanager.getOnlineExchangeServers();
    }

	@Override
	public String[] getAllExchangeServersFromDB() {
		String[] servers = null;

		Vector vServers = AD4Manager.getInstance().GetServerList(Main.getInternalConfig().m_AuthSvrConfig);
		servers = new String[vServers.size()];
		for (int ii = 0; ii < vServers.size(); ii ++) {
			Server_info serverinfo = (Server_info) vServers.get(ii);
			servers[ii] = serverinfo.getID();
		}

		return servers;
	}
}
