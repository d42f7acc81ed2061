/*
 * Declares the callback contract that the manager package is built around; MessageManager.init
 * stores one implementation of it. The methods fall into groups by name prefix (d2c, i2c, e2c,
 * v2c, t2c, s2c, g2c), plus some unprefixed helpers. Several operations appear in more than one
 * group with nearly the same parameters. Devices are identified throughout by a MAC value, passed
 * as a byte array in some methods and as a String in others. Results are mostly an int code or a
 * populated object such as DeviceInformation, Session, Viewer or ExchangeServerInfo, and the
 * interface itself fixes no order of calls.
 */
package jcc.manager;

import java.net.Socket;
import java.util.ArrayList;

public interface MainEventListener {
	
	/**
	 * Hands the implementation a live java.net.Socket together with an int, so whatever reads and
	 * closes that socket afterwards is decided by the implementation, not here.
	 */
	public void acceptConnection(int number,Socket socker);
	
	public void closedConnection(SocketUser user);
	
	public void masterDisconnect(String serverid);
	
	/**
	 * Differs from promoteMyself2Master only by the boolean flag; both name the server by an
	 * address string.
	 */
	public void promoteRole2Master(String serveraddr,boolean slaveServerOnly);
	
	public void promoteMyself2Master(String serveraddr);
	
	/**
	 * Takes the same three arguments as d2cUpdateDeviceInformation; the e2c variants further down
	 * take the same data without the DeviceUser.
	 */
	public int d2cReportDeviceInformation(ProtocolData pdata,DeviceInformation deviceinfo,DeviceUser USER);
	
	public int d2cUpdateDeviceInformation(ProtocolData pdata,DeviceInformation deviceinfo,DeviceUser USER);
	
	/**
	 * Has the same signature as i2cGetOnlineDevice4PLC, while e2cGetOnlineDevice4PLC adds a server
	 * ID to the same MAC lookup.
	 */
	public DeviceInformation d2cGetOnlineDevice4PLC(byte[] MAC);
	
	public DeviceInformation d2cTimeSync(byte[] MAC,int timezone);
	
	public int d2cSendLog(byte[] MAC,int eventcode,byte[]params1,byte[]params2,int indexportid,int logvalue);
	
	public int d2cSendSessionHistory(byte[] MAC,int clientid,byte[] clientname,byte[]username,byte sesstype);
	
	public int d2cEventTrap(byte[] MAC,int eventcode,byte[]params1,byte[]params2,byte[]params3,int eventtime,int type);
	
	public int d2cOnlineRefresh(DeviceInformation deviceinfo);
	
	public DeviceInformation d2cGetTemplateFiles(byte[] MAC,int templateindex);

	public void d2cUpdateDevInstallInfo4PLC(byte[] data,DeviceInformation deviceinfo,boolean installflag);
	
	public byte[] d2cGetSystemMacro(String macroname);
	
	public DeviceInformation i2cGetDevice(byte[] MAC);
	
	public DeviceInformation i2cGetOnlineDevice4PLC(byte[] MAC);
	
	public LicenseInfo i2cGetLicenseInformation();
	
	/**
	 * The e2c counterpart takes the same Session plus a server ID string.
	 */
	public int i2cUserLogin(Session session);
	
	public DeviceInformation i2cGetDeviceInfo(int clientSession,byte[] devMacAddress);
	
	public String i2cGetNetworkBridgeInfo(String devMacAddress,String userID);
	
	public int i2cKillSession(int killType,int clientSessID,String devMacAddress);
	
	public Session i2cLogoutSession(int clientSessID,int flags);
	
	public Session i2cGetSessionStatus(int clientSessID);
	
	public int i2cRefreshSession(int clientSessID);
	
	public int i2cChangePassword(String userID,String oldpassword,String newpassword);
	
	/**
	 * The Object[] return carries no element type, so callers must cast each element to what the
	 * implementation put there.
	 */
	public Object[] i2cGetActiveSessionsInfo(int serverType,int dataLen,String ccServerAddr);
	
	public DeviceInformation i2cLoginDevice4PLC(int clientSessID,String userID,byte[] data);
	
	public int i2cSetDeviceStatusByPLC(int sessionID,String clientName,byte[] opMACaddr,int opType,byte[] PortStatus,byte[] userID);
	
	public ProxyParameter i2cGetDeviceViewerParameters(int clientSessID,byte[] MACaddr);
	
	public ProxyParameter i2cGetServerLoginParameters(int sessionID,String userID);

	public String i2cGetDeviceViewerSettings(int ViewerId);
	
	public DeviceInformation i2cLoginDeviceDirectAccess(int clientSessID,int opType,int paraLen,String userID,byte[] MACaddr);
	
	public int i2cSetDevRedundantPortStatus(int loginType,String userID,byte[] MACaddr,int portID,int portType,int Status,byte[] data,byte[] devMacAddress);
	
	public int i2cUpdateServerSettings(int ServerId,String ServerAddr,int StartPort);
	
	public int i2cDeleteServer(int PVRPort,String ipv4Addr,int ServerID);
	
	public int i2cPromoteServer(int sessionId,String exchangeIP,int ServerID);
	
	public int i2cRestartServer(int PrivatePort,String ipv4Addr,int Type);
	
	public int i2cRegisterServerInfo(int ServerID,String ServerAddr,int RuningStstus,int RestartFlag,String filePath,String ClientName);
	
	public int i2cTaskRequest(int ServerID,String ServerAddr,int PortID,int flags,String exchangeIP,String taskLen);
	
	public int i2cBroadcastCCSetings2Device(int SyncDeviceName);
	
	public int i2cMulticastCCSetings2Device(int ProductID,String MacAddr);
	
	public int i2cResetLdapServiceNow();
	
	public int i2cResetWebServiceNow();
	
	public int i2cResetExchangeServiceNow(int ServiceID);
	
	public int i2cInformServletNow();
	
	public void i2cPushDeviceName2DeviceNow(byte[] MacAddr,String DeviceName);
	
	public void passDeviceName2CCServer(byte[] MacAddr,String DeviceName,int DeviceOnlineStatus);
	
	public void i2cPassDeviceName2CCServerNow(byte[] MacAddr,String DeviceName,int DeviceOnlineStatus);
	
	public int i2cBroadcastLicenseAutoDetect();

	public int i2cLicenseLegalityCheck(byte[] CCKeyData,byte[] syscmd,byte[] Des3Key,int timezone,String ServerID,int ccflags);
	
	public int i2cStartNTPClient();
	
	public int i2cUpdateNTPSettings(boolean enableflag,String ServerName,String Serverip,int intervaltime);
	
	/**
	 * The eight booleans are positional and share one type, so the compiler cannot catch two
	 * swapped arguments; the same settings come back packed as bytes from getNamePushPullSettings.
	 */
	public void i2cUpdateNamePushPullSettings(boolean enableflag,boolean devname,boolean servername,boolean devstatus,boolean svrstatus,
			boolean devinstall,boolean svrinstall,boolean pplc);
	
	public int i2cEmailOutIP4PPP(String MacAddress,String ServerIP);
	
	public int i2cSyncNameWithDevice(int usrflags,String NewName,byte[] MacAddr,ArrayList<String> KVMNames,ArrayList<String> ServerNames);
	
	public int i2cAddMonitorGenericDevice(GenericDevInfo genericdevinfo);

	public int i2cUpdateMonitorGenericDevice(GenericDevInfo genericdevinfo);
	
	public int i2cDeleteMonitorGenericDevice(String devid);
	
	public int i2cReportGenericDevice(GenericDevInfo genericdevinfo,int flags);
	
	public int i2cUpdateGenericDevice(int statustype,String statusvalue,String flags);
	
	public ProxyParameter i2cGetGenericDeviceStatus(int usrflags,String deviceversion,String ccIP,int ccPort);
	
	public ProxyParameter i2cGetGenericDeviceViewerParameters(int usrflags,String DeviceID,String DeviceVersion,int DeviceAddr,String ccIP,int portId);
	
	public GenericDevInfo i2cGetGenericDeviceInstallInfo(String deviceMAC);
	
	public GenericDevInfo i2cGetMonitorGenericDevice(String deviceMAC);
	
	public GenericDevInfo i2cGetOnlineGenericDevice(String deviceMAC);
	
	public Object[] i2cGetOnlineGenericDevices();
	
	public void i2cUpdateTaskStatusNow(String ServerID,String Data,int ServerStatus,byte[] ClientData);

	public void i2cUpdateTaskStatusServerRegister(String ServerID,String Data,int SeverStatus,byte[] ClientData);
	
	public int i2cPollingGenericDeviceStatus(String MonitServerID);
	
	public int i2cSetDeviceSystemMacro(int deviceType,String InstallParameter,byte[] DeviceMAC,byte[] ClientName);
	
	public String i2cSetRemoteGenericDeviceOP(String MonitServerID,int DeviceType,String InstallParameter,String UserID,int SessionID,String ServerID);
	
	public ArrayList<Session> i2cGetAllOnlineSessions(int SessionType);
	
	/**
	 * Returns the same element type that MessageUser.getMessageBoard holds.
	 */
	public ArrayList<MessageRecord> i2cSendMessage2OnineUser(String SenderID,String ReceiverID,String MessageData);
	
	/**
	 * Follows the same shape as several other e2c methods: an ExchangeServerInfo, a raw byte
	 * payload and a boolean.
	 */
	public void e2cChatMessageExchange(ExchangeServerInfo exchangeinfo,byte[] MessagePayload,boolean CharSet);
    
	public ArrayList<MessageRecord> i2cGetMyMessageBoard(int flags);
	
	public void i2cClearMyMessageBoard(int AuthType);
	
	public int i2cGetNewMessageFlag(int AuthType);
	
	public int i2cViewerRegister(int ViewerID,int PortID,Viewer viewer);
	
	public int i2cViewerPush2Top(int ViewerID,int PortID);
	
	public int i2cEndViewerConnection(int ViewerID,int PortID,String IPAddr);
	
    public Viewer v2cGetViewer(int ViewerID,int PortID);
	
	public UserPreference v2cGetViewerUserPreference(Viewer viewer);
	
	public void v2cViewerConnect(Viewer viewer);
	
	public Object[] v2cGetViewerPortInfo(int ViewerID,int Port,String IPaddr);
	
	public SecurityData v2cGetViewerSecurityData(int ViewID,int PortID,String IPaddr);
	
	public int v2cViewerKeepAlive(int ViewerID,int Port);
	
	public int v2cViewerDisconnect(int ViewerID,int Port);
	
	/**
	 * Returns a raw ArrayList, so element types are unchecked at compile time; the getStatic*
	 * methods below do the same.
	 */
	public ArrayList v2cGetActiveViewersInfo(int ViewerID,int Port);
	
	public int v2cViewerMessageBoard(int ViewerID,int Port,String MessageData,int MessageType,int seqid,String ClientName,byte[] MessageString);
	
	public int v2cViewerSetPortStatus(int PkgLen,int ViewerID,int Port,String MessageData,String puttyData,int AccessFlags,byte[] SpecificRole);
	
	public int v2cViewerSetStatus(int Type,int PkgLen,int ViewerID,String MessageData);
	
	public byte[] v2cGetSystemMacro(int PktLen,int UserRightID);
	
	public int v2cSetSystemMacro(int UserRightID,int seqid,int pktLen,Macro macro);
	
	public byte[] v2cGetUserMacro(int PktLen,int UserRightID);
	
	public int v2cSetUserMacro(int UserRightID,int seqid,int pktLen,Macro macro);
	
	public int v2cMacFiltering(int MessageType,int Port,String MessageData,String RecAddr);
	
	public int v2cViewerRepaintWindow(int MessageType,int Port,int fw,int fh);
	
	/**
	 * Like getAllOnlineDevices, filters by a granted user ID and returns an untyped Object array.
	 */
	public Object[] getUnregisterDevices(int grantUserID);
	
	public int i2cSetRegisteredDeviceInformation(int excludewarningmsg,byte[] NewMAC,int operationtype);
	
	public int i2cDeleteDevice(int transerflag,byte[] devmac,String clientOnlineAddr);
	
	public ExchangeServerInfo i2cGetCCServerStatus(int Action,String ClientOnlineName);
	
	public int i2cUpgradeAuthKeyInfo(int authentype,String clientOnlineName);
	
	public Object[] getAllOnlineDevices(int grantUserID);
	
	public int i2cLockPortStatus(String ClientIP,int ClientPort);
	
	public int i2cUnlockPortStatus(String ClientIP);
	
	public boolean i2cCheckPortLockStatus(String ClientIP);
	
	public void setLockingPortInfo(ProtocolData pdata);
	
	public byte[] getStaticLockingPortList(String ServerID);
	
	public void e2cLockUnlockPortStatus(ExchangeServerInfo exchserverinfo,byte[]messagepayload,boolean LockFlag);
	
	public int getLocalServerRunningRole();
	
	public boolean isLocalMasterRunning();
	
	public ExchangeServerInfo getLocalServerInfo();
	
	public ExchangeServerInfo getMasterServerInfo();
	
	public byte[] getLocalServerID();
	
	public String getDBLocalServerID();
	
	public Object[] getRemoteExchangeServers();
	
	public String[] getAllExchangeServersFromDB();
	
	/**
	 * Each getStatic* method here takes a server ID and returns a list, and its set* partner
	 * builds one object from a ProtocolData; the pairs cover online devices, active sessions,
	 * active viewers, online generic devices and monitored generic devices.
	 */
	public ArrayList getStaticOnlineDeviceInfo(String ServerID);
	
	public DeviceInformation setOnlineDeviceInformation(ProtocolData pdata);
	
	public void setOnlineDeviceInformationAfterDelay(int PortStatus,String ServerID,DeviceInformation CCServerInfo);
	
	public ArrayList getStaticActiveSessionInfo(String ServerID);
	
	public Session setActiveSessionInformation(ProtocolData pdata);
	
	public ArrayList getStaticActiveViewerInfo(String ServerID);
	
	public Viewer setActiveViewerInformation(ProtocolData pdata);
	
	public ArrayList getStaticOnlineGenericDevInfo(String ServerID);
	
	public GenericDevInfo setOnlineGenericDevInfo(ProtocolData pdata);
	
	public ArrayList getStaticMonitorGenericDevice(String ServerID);
	
	public GenericDevInfo setMonitorGenericDevice(ProtocolData pdata);
	
	/**
	 * Each prefix group has its own forward method, each taking the message bytes; the v2c one is
	 * overloaded with an extra name array.
	 */
	public int d2cFWD2NextServer(byte[] MessagePayload,int seqID,int ServerID);
	
	public int i2cFWD2NextServer(byte[] MessagePayload,int seqID,int ServerID,int SameClass);
	
	public int e2cFWD2NextServer(String ServerID,byte[] MessagePayload,int seqID,int ServerRole);
	
	public int v2cFWD2NextServer(byte[] ViewParam,int PortID,int PktLen);
	
	public int v2cFWD2NextServer(byte[] ViewParam,int PortID,int PktLen,byte[] uname);
	
	public int e2cReportServerInfo(ExchangeServerInfo serverinfo,boolean flag);

	public int e2cUpdateServerInfo(ExchangeServerInfo serverinfo,boolean flag);
	
	public int e2cReportDeviceInformation(ProtocolData pdata,DeviceInformation deviceinfo);
	
	public int e2cUpdateDeviceInformation(ProtocolData pdata,DeviceInformation deviceinfo);
	
	public DeviceInformation e2cGetOnlineDevice4PLC(byte[] MacAddress,String ServerID);
	
	public void e2cUpdateDevInstallInfo4PLC(byte[] data,String MACID);
	
	public int e2cUserLogin(Session session,String ServerID);
	
	public int e2cLogoutSession(int clientid,int sessionid,String servername);
	
	public DeviceInformation e2cLogoutDevice(byte[] data,String dIP);
	
	public int e2cKillSession(int killtype,int sessionid,String username,String servername);
	
	public void e2cAutoRegisteration(ExchangeServerInfo serverinfo);
	
	public void e2cCCServersSynchronization(String ServerID,int ContentType);
	
	public int e2cViewerConnect(Viewer viewerinfo,String ServerID);
	
	public int e2cViewerDisconnect(Viewer viewerinfo,String ServerID);
	
	public void e2cUpdateNamePushPullSettings(ExchangeServerInfo serverinfo,boolean desflag);
	
	public void e2cUpdateNamePushPullData(ExchangeServerInfo serverinfo,byte[] payload,boolean ValueFlag);
	
	public void e2cAddMonitorGenericDevice(ExchangeServerInfo serverinfo,byte[] MessagePayload,boolean DeviceFlag);
	
	public void e2cReportGenericDevice(ExchangeServerInfo serverinfo,byte[] MessagePayload,boolean DeviceFlag);
	
	public void e2cUpdateTaskStatus(ExchangeServerInfo serverinfo,byte[] MessagePayload,boolean RebootFlag);
	
	public void e2cRebuildCCNetwork(int ServerID,int GrantUserID);
	
	public int e2cResetDeviceDongleID(byte[] NewMAC,String NewDongleID);
	
	public int updateDeviceStatus4PLC(byte[] macAddr,byte[] addIP,int nPortNum,String depLocalIP);
	
	public String updateDeviceInstall4PLC(byte[] MacAddr,byte[] PortID,String NewName,String ClientIP,String version,DeviceInformation devinfo);
	
	public byte[] getNamePushPullSettings();
	
	public int updateDeviceMonitoringInfo(byte[] UserType,byte[] DNS1,int DNS2,String DNS3);
	
	public void clearMonitorGenericeDeviceList();
	
	public void clearOnlineGenericeDeviceInfo();
	
	public GenericDevInfo getMonitGenericDevice(String localIP);
	
	public byte[] getViewerPortInfo(Viewer viewerinfo);
	
	public int t2cSynchTaskFinish(int Action,String pIP);
	
	public int t2cUserLogin(String pUserName,String pUserPass);
	
	public int t2cSetDeviceStatus(int succflag,String pDevMacAddr,String pMessage);
	
	public int t2cFirmwareUpgrade(int txType,String fwVer,String fwPath,String mac,String extra);
	
	public byte[] t2cBackupConfigAccountInfo(int portId,String fileName,String TemplateName,String TemplateFlags);
	
	public int t2cRestoreConfigAccountInfo(int portId,String fileName,String TemplateName,String TemplateFlags,byte[] macaddr);
	
	public byte[] t2cGetDeviceStatus(String pDevMacAddr);
	
	public int t2cSetDevRedundantPortStatus(int logtype,String computerName,int loglevel,int catid,String remoteIP);
	
	public int t2cCheckRemoteCCServerStatus(String szComputerName);
	
	public int t2cUpgradeAuthKeyInfo(int flag,String AdminName,int Port);
	
	public String t2cGetDeviceFWVersion(String MoniterPage);
	
	public DeviceInformation t2cGetOnlineDeviceByMAC(String MACID);
	
	public int t2cTaskStatusUpdate(int BGmode,byte[] MacAddr);
	
	public ExchangeServerInfo t2cGetCCServerInfo(String macaddr);
	
	public String s2cGetDeviceMAC(String NodeName);
	
	public String s2cGetDevicePortID(String macaddr);
	
	public int s2cGetSystemMacroID(String MacroCharacters,int devcieID);
	
	public DeviceInformation s2cGetDeviceFirmwareUpgradeInfo(int devicetype,String localIP);
	
	/**
	 * Overloaded to check support either from a String or from a raw serial-number byte array.
	 */
	public boolean isSupportDevice(String copyright);
	
	public boolean isSupportDevice(byte[] deviceSN);
	
	public Object[] getUnsupportDevices(int LockType);
	
	public Object[] getLocalOnlineDevices(int LockType);
	
	public boolean e2cAddUnsupportCCServer(ExchangeServerInfo exchangerServerInfo,int isRestore);

	public void e2cRemoveUnsupportCCServer(String strServerAddr);

	/**
	 * Returns the local server information as raw bytes, while g2cAddRemoteServerInfo accepts a
	 * remote server's information in the same byte form.
	 */
	public byte[] g2cGetLocalServerInfo();

	public void g2cAddRemoteServerInfo(String strRemoteServerAddr,byte[] date);
	
	public Object[] g2cEnumerateCCServers();
	
}
