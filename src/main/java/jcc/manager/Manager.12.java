package jcc.manager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import jcc.auth.AD4Manager;
import jcc.auth.Macro_info;
import jcc.auth.Server_info;
import jcc.config.api.CC1KServerConfig;
import jcc.config.api.CC1KSystemCfg;
import jcc.webapp.admin.action.devices.deviceInstallcfg;
import jcc.webapp.admin.common.UtilSend;
import jcc.webapp.admin.common.devStatusMgr;

public class Manager extends TimerTask implements MainEventListener {

	SocketManager sockmanager;
	LicenseInfo license;

	DeviceManager devicemanager;
	SessionManager sessionmanager;
	ExchangeManager exchangemanager;
	MacroManager macromanager;
    RoutineJobs routinejob;

	CC1KServerConfig serverconfig;
	CC1KSystemCfg systemconfig;
	
	LogCenter logcenter;
	
	NetworkManager network;
	
	String szLocalServerID = "";
	HashMap map4nid2mac = new HashMap();
	HashMap map4nid2portid = new HashMap();
	
	//local Server Key information
	String szLocalKeySN;
	byte bLocalKeySN[] = new byte[20];
	
	byte[] bLocalInstallTM = new byte[8];
	int iLocalIllegalFlag = 0;
	long lLocalInstallTM;
	
	int iLicenseCheckCount = 0;
	NamePushPullSettings namePushPull = new NamePushPullSettings();
	NTPSettings ntpsettings = new NTPSettings();

	String postRemoteGenericDeviceOP(String szDeviceID, int wPort, String szDeviceType, String szDeviceUserID, int dwOP, String szParameters){
		String szRet = "";
		
		UtilSend objSend = new UtilSend();
		String szURL = "";
		if (szDeviceID.indexOf(":") > -1){
			//it is IPv6 address
			szURL = "https://[" + szDeviceID + "]" + ":" + wPort + "/ccadmin/mgrsvr.srv";
		}else{
			//it is IPv4 address
			szURL = "https://" + szDeviceID + ":" + wPort + "/ccadmin/mgrsvr.srv";
		}
		objSend.initPostConnection(szURL);
		szRet = objSend.postDataRemote(szParameters);
		return szRet;
	}
	
	//resume device dongle id
	public int e2cResetDeviceDongleID(byte[] bDeviceID, String szUserName) {
		DeviceInformation devinfo = devicemanager.getOnlineDevice(bDeviceID);
		if (devinfo == null)
			return -1;
		String szServID = devinfo.registeredServID;
		if (exchangemanager.isLocalExchangeServer(szServID)) {
			//means its exchange server is this mgr.
			DeviceUser devuser = (DeviceUser) devinfo.getSocketUser();
			if (devuser != null) {
				try {
					devuser.acquire();
					devuser.resetDeviceDongleID(szUserName);
					devuser.release();
				} catch (Exception e) {
					devuser.release();
				}
			}
		}
		return 0;
	}
	

	
	
	//udpate device installation information
	public String updateDeviceInstall4PLC(  byte[]  bDeviceID , byte[]  bOldInstallInfo , String szServerID , String szRegisterRootID ,
			               String szRegisterDongleID , DeviceInformation deviceinfo){
		return internalUpdateDeviceInstallation( bDeviceID , bOldInstallInfo ,szServerID , szRegisterRootID ,
	            szRegisterDongleID , deviceinfo);
	}
	
	private String internalUpdateDeviceInstallation( byte[]  bDeviceID , byte[]  bOldInstallInfo , String szServerID , String szRegisterRootID ,
            String szRegisterDongleID , DeviceInformation deviceinfo){
		String szRet = "";
		
		byte[] bDevMac = MyUtils.str2mac(szServerID);
		DeviceInformation olddevinfo = devicemanager.getOnlineDevice(bDevMac);
        if (olddevinfo == null && bOldInstallInfo != null){
            DebugCenter.putDebug("Device get offline when update the online information" , 1);
            return null;
        }
        else if(olddevinfo != null && bOldInstallInfo == null){
            DebugCenter.putDebug("Device get online again when update the offline informaton" , 1);
            return null;
        }   	
       
		if ( ( bOldInstallInfo == null) || ( (bDeviceID != null) && (bOldInstallInfo != null)) ){
			clearMap4NID2MacPortID(szServerID);
		}
		
		if (bOldInstallInfo != null){
			szRet = buildMap4NID2MacPortID(szServerID);	
		}
		
		if ( ( devicemanager.getDevice(bDevMac) != null  ) && ( szRet.length() <= 0 ) ){
			if ( (deviceinfo.installinfo != null) && (deviceinfo.oldinstallinfo == null) && (deviceinfo.szConflictIDs.length() > 0)){
				//current device's information was not informed to its registered servlet due to id conflict, so do not inform its offline status here.
				DebugCenter.putDebug("Dongle id conflict at device - " + deviceinfo.toString() + ", do not inform servlet its offline status because of no updates.", 1);
				return szRet;
			}
			devStatusMgr.InstChange(bDeviceID, bOldInstallInfo, szServerID, szRegisterRootID, szRegisterDongleID);
		}else if (szRet.length() > 0){
			DebugCenter.putDebug("Dongle id conflict at device - " + deviceinfo.toString() + ", do not inform servlet its online status.", 1);
		}
		
		return szRet;
	}
	
	private int clearMap4NID2MacPortID(String szServerID) {
		byte[] bDevMac = MyUtils.str2mac(szServerID);
		synchronized (map4nid2mac) {
			for (Iterator it = map4nid2mac.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				byte[] b = (byte[])entry.getValue();
				int re = MyUtils.memcmp(b, 0, bDevMac, 0, bDevMac.length);
				if (re == 0) {
					it.remove();
				}
			}
		}
		return 0;
	}
	
	String tempDevPortNIDs = "";
	String tempDevDupIDs = "";
	private String buildMap4NID2MacPortID(String szServerID){
		byte[] bDevMac = MyUtils.str2mac(szServerID);
		
		DeviceInformation devinfo = devicemanager.getOnlineDevice(bDevMac);
		if (devinfo == null)
			return null;
		
		if ( (devinfo != null) && (devinfo.installinfo != null) ){
			deviceInstallcfg root = new deviceInstallcfg(devinfo.installinfo, 0);
			String szRoot = root.getID();
			devinfo.szRootNID = szRoot;
			int nDeviceType = devinfo.getDeviceType();
			tempDevPortNIDs = "";
			tempDevDupIDs = "";
			if (map4nid2mac.containsKey(szRoot) && ( MyUtils.memcmp((byte[])map4nid2mac.get(szRoot),0,bDevMac,0,bDevMac.length) != 0) ){
				tempDevDupIDs += szRoot + "\n";
			}else{
				map4nid2mac.put(szRoot, bDevMac);
			}
			
			int nChildNum = root.getChildNum();
			deviceInstallcfg child = null;
			for (int i = 0; i < nChildNum; i++){
				child = root.getChild(i);
				addNID2MacMap(child, child.getID(),bDevMac, nDeviceType);
			}
			if (nDeviceType == 2) {
				devinfo.szPortNIDs = new String(tempDevPortNIDs);
			}
			devinfo.szConflictIDs =  new String(tempDevDupIDs);
			return devinfo.szConflictIDs;
		}
		return null;
	}
	
	private int addNID2MacMap(deviceInstallcfg node, String szNodeID , byte[] bDevMac, int nDeviceType){
		if (map4nid2mac.containsKey(szNodeID) && ( MyUtils.memcmp((byte[])map4nid2mac.get(szNodeID),0,bDevMac,0,bDevMac.length) != 0) ){
			tempDevDupIDs += szNodeID + "\n";
		}else{
			map4nid2mac.put(szNodeID, bDevMac);
		}
		
		
		String szNodeType = node.getNodeType();
		if ( (szNodeType != null) && (szNodeType.equals("D") || szNodeType.equals("P")||szNodeType.equals("P1")||szNodeType.equals("P2")) ){
			String szPortID = node.getPortID();
			if ( (szPortID != null) && (szPortID.length() > 0)){
				map4nid2portid.put(szNodeID, szPortID);
			}
			if (nDeviceType == 2) {
				if (szNodeType.equals("P")) {
					tempDevPortNIDs += szNodeID + ";";
				}
			}
		}
		int nChildNum = node.getChildNum();
		deviceInstallcfg child = null;
		for (int i = 0; i < nChildNum; i++){
			child = node.getChild(i);
			addNID2MacMap(child, child.getID(), bDevMac, nDeviceType);
		}
		return 0;
	}
	
	private byte[] getMacByNID(String szNID){
		return (byte[])map4nid2mac.get(szNID);
	}
	
	private String getPortIDByNID(String szNID){
		return (String)map4nid2portid.get(szNID);
	}
	
	/*-----interface methods to jcc device socket manager-----*/
	public int resetDeviceService(int nNewPort){
		DebugCenter.putDebug("!!!!!Reset Device Service.....................",3);
		int nRet = network.resetDeviceService(nNewPort);
		sockmanager.closeDeviceUsers();
		
		//broadcast latest CC settings to devices.
		try {
			broadcastCCServerSettings2Device(170);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return nRet;
	}
	
	/*-----interface methods to jcc viewer socket manager-----*/
	public int resetViewerService(int nNewPort){
		DebugCenter.putDebug("!!!!!Reset Viewer Service.....................",3);
		int nRet = network.resetViewerService(nNewPort);
		
		sockmanager.closeViewerUsers();
		return nRet;
	}
	
	/*-----interface methods to jcc proxy socket manager-----*/
	public int resetProxyService(int nNewPort){
		DebugCenter.putDebug("!!!!!Reset Proxy Service.....................",3);
		return network.resetProxyService(nNewPort);
	}
	
	public int resetExchangeService(int nNewPort){
		DelayTimerJobs delay = new DelayTimerJobs();
		delay.setNewCCPort(nNewPort);
		delay.start(this, 5, 3000);
		return 0;
	}
	
	/*-----interface methods to jcc exchange socket manager-----*/
	public int i2cResetExchangeServiceNow(int nNewPort) {
		DebugCenter.putDebug("!!!!!Reset Exchange Service.....................",3);
		int nRet = network.resetExchangeService(nNewPort);

		sockmanager.closeExchangeUsers();
		exchangemanager.clearLocalExchangeData();
		return nRet;
	}
	
	public int resetWebService(String httpPort, String httpsPort) 
	{
		systemconfig = Main.getSystemConfig();
		systemconfig.m_TomcatCfg.m_HttpPort = httpPort;
		systemconfig.m_TomcatCfg.m_HttpsPort = httpsPort;
		Main.setSystemConfig(systemconfig);
		DelayTimerJobs delay = new DelayTimerJobs();
		delay.start(this, 2, 500);
		return 0;
	}
	
	public int i2cResetWebServiceNow() {
		DebugCenter.putDebug("!!!!!Reset Tomcat Service.....................",3);
		Main.getInstance().stopTomcat();
		MyUtils.sleep(500);
		Main.getInstance().startTomcat();
		DelayTimerJobs delay = new DelayTimerJobs();
		delay.start(this, 6, 5000);
		return 0;
	}
	
	public int resetLdapService(){
		DelayTimerJobs delay = new DelayTimerJobs();
		delay.start(this, 1, 500);
		return 0;
	}
	
	public int i2cResetLdapServiceNow() {
		DebugCenter.putDebug("!!!!!Reset Ldap Service.....................",3);
		Main.getInstance().stopOpenLdap();
		MyUtils.sleep(500);
		Main.getInstance().startOpenLdap();
		return 0;
	}
	
	public int i2cInformServletNow(){
		devStatusMgr.ReloadRegisterList();
		return 0;
	}
	public int resetWebServiceTest(String httpPort , String httpsPort) 
	{

		DebugCenter.putDebug("!!!!!Reset Tomcat Service.....................",3);
		Main.getInstance().stopTomcat();
		systemconfig = Main.getSystemConfig();
		systemconfig.m_TomcatCfg.m_HttpPort = httpPort;
		systemconfig.m_TomcatCfg.m_HttpsPort = httpsPort;
		Main.setSystemConfig(systemconfig);
		MyUtils.sleep(2000);
		Main.getInstance().startTomcat();
		return 0;
	
	}
	
	public int i2cBroadcastCCSetings2Device(int nBroadcastType){
		try {
			broadcastCCServerSettings2Device(nBroadcastType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	int broadcastCCServerSettings2Device(int nBroadcastType) throws IOException{
		String szServID = szLocalServerID;
		int wPort = serverconfig.m_wPort4Device;
		byte[][] myips_v4 = network.getMyIPs_v4();
		if (myips_v4 != null){
			byte[] bMyIP = null;
			BroadcastServer bs;
			for (int i = 0; i < myips_v4.length; i++){
				bMyIP = myips_v4[i];
				bs = new BroadcastServer(wPort, (byte)nBroadcastType, bMyIP,  szServID);
				bs.broadcast(0);
			}
		}
		DebugCenter.putDebug("Finish broadcasting Server's Settings to all devices." , 3);
		return 0;
	}
	
	//multicast CC Settings to the specified device.
	public int i2cMulticastCCSetings2Device(int nBroadcastType , String szDevMac){
		String szServID = szLocalServerID;
		int wPort = serverconfig.m_wPort4Device;
		int[] nIP = network.getMyIPs();
		if (nIP != null){
			int nMyIP = 0;
			MulticastServer bs;
			for (int i = 0; i < nIP.length; i++){
				nMyIP = nIP[i];
				bs = new MulticastServer(wPort , (byte)nBroadcastType,  nMyIP ,szServID);
				bs.multicast(szDevMac);
			}
		}
		DebugCenter.putDebug("Finish multicasting Server's Settings to the specified device - " + szDevMac, 3);
		return 0;
	}
	//detect other CC Server (Master and Slave) and then exchange their license information.
	public int i2cBroadcastLicenseAutoDetect(){
		return broadcastLicenseAutoDetect();
	}
	
	int broadcastLicenseAutoDetect(){
		int nRole = 0;
		nRole = exchangemanager.getLocalServerRunningRole();
		if (nRole == 1){
			//slave: do nothing.
			return 0;
		}
		BroadcastLicenseClient licenseclient;
		try {
			licenseclient = new BroadcastLicenseClient();
			licenseclient.broadcastLicenseAutoDetect(37213, szLocalServerID.getBytes(), bLocalKeySN, bLocalInstallTM, this.iLocalIllegalFlag, nRole);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	//check local license key information against another CC Server
	//Note: all parameters from other CC Server.
	public int i2cLicenseLegalityCheck(byte[] bRemoteServID, byte[] bKeySN,
			byte[] bInstallTM, int nMasterFlag , String szIP , int nIllegalStatus) {
		if (TaskStatusMgr.replicatetaskisidle() == false){//when replication, do nothing, just return.
			DebugCenter.putDebug("No license conflict check when doing database replication." , 2);
			return 0;
		}
		
		long lRemoteTM = MyUtils.bytearray2long(bInstallTM);
		String szRemoteServID = new String(bRemoteServID, 0, bRemoteServID.length);
		String szRemoteSN = new String(bKeySN, 0, bKeySN.length).trim();
		//we all have the same key sn, so whenever the sn is same, it is conflict.
		if (szLocalKeySN.equalsIgnoreCase(szRemoteSN)) {
			int nRole = exchangemanager.getLocalServerRunningRole();
			ExchangeServerInfo exserver = exchangemanager.getExchangeServer(szRemoteServID);
			Server_info serverinfo = AD4Manager.getInstance().getAServinfo(Main.getInternalConfig().m_AuthSvrConfig, szRemoteServID);
			if ( (exserver != null) && (serverinfo == null) ){
				exchangemanager.removeExchangeServer(szRemoteServID);
				exserver = null;
			}
			if (nRole != 1) {
				if ( (exserver == null || (nRole == 0 && nIllegalStatus == 0)) && (iLocalIllegalFlag == 0) ) {
					if (lLocalInstallTM > lRemoteTM) {
						DebugCenter.putDebug("Master - My Searial Number is conflict with remote server: " + szRemoteServID + ", I'll be locked.",2);
						iLocalIllegalFlag = 1;
						devStatusMgr.setsrvlockflag(true);
						logcenter.putMasterLicenseviolateLog(szIP);
						return -1;
					}
					if (iLicenseCheckCount == 0) {
						DebugCenter.putDebug("Master - My Searial Number is conflict with remote server: " + szRemoteServID + ", I'm Ok.", 2);
						logcenter.putMasterLicenseviolateLog(szIP);
					}
					if (iLicenseCheckCount++ > 10) {
						iLicenseCheckCount = 0;
					}
					return 0;
				}
			} else if (exserver != null) {
				//for slave people, it is conflict only when its master conflict.
				if (nMasterFlag == 1) {
					if (iLocalIllegalFlag == 0) {
						DebugCenter.putDebug("Slave - My Master's Searial Number is conflict with remote server, I'll be locked." , 2);
						iLocalIllegalFlag = 1;
						devStatusMgr.setsrvlockflag(true);
						logcenter.putLicenseviolateLog();
						return -2;
					}
				} else if (iLocalIllegalFlag == 1) {
					DebugCenter.putDebug("Slave - My Master's Searial Number was changed from illegal to legal, I'll be unlocked.", 2);
					iLocalIllegalFlag = 0;
					devStatusMgr.setsrvlockflag(false);
					return 1;
				}
			}
		}
		return 0;
	}
	
	//the license key was switched, so reload the local key SN and clear our illegal status.
	public int i2cUpgradeAuthKeyInfo(int nFlag , String szNewAuthKey){
		byte[]  bKey = new byte[20];
		szLocalKeySN = license.getAuthenticationKeySN();
		System.arraycopy(szLocalKeySN.getBytes(), 0, bKey, 0, szLocalKeySN.length());
		System.arraycopy(bKey, 0, this.bLocalKeySN, 0, bKey.length);
		iLocalIllegalFlag = 0;
		iLicenseCheckCount = 0;
		devStatusMgr.setsrvlockflag(false);
		//broadcast now.
		broadcastLicenseAutoDetect();
		DebugCenter.putDebug("My key info was just upgraded from web page." , 2);
		return 0;
	}
	
	//the license key was switched, so reload the local key SN and clear our illegal status.
	public int t2cUpgradeAuthKeyInfo(int nFlag , String szNewAuthKey , int nDoNoAutoDetect){
		byte[]  bKey = new byte[20];
		szLocalKeySN = license.getAuthenticationKeySN();
		System.arraycopy(szLocalKeySN.getBytes(), 0, bKey, 0, szLocalKeySN.length());
		System.arraycopy(bKey, 0, this.bLocalKeySN, 0, bKey.length);
		iLocalIllegalFlag = 0;
		iLicenseCheckCount = 0;
		devStatusMgr.setsrvlockflag(false);
		//broadcast now.
		if (nDoNoAutoDetect == 0){
		    broadcastLicenseAutoDetect();
		}
		DebugCenter.putDebug("My key info was just upgraded from taskwork." , 2);
		return 0;
	}
	
	public String s2cGetDeviceMAC(String szDeviceSN){
		String szMac = "";
		byte[] bMac = getMacByNID(szDeviceSN);
		if (bMac == null)
			return szMac;
		
		szMac = MyUtils.bytesToHexString(bMac,0,6);
		return szMac;
	}
	
	public String s2cGetDevicePortID(String szDeviceSN){
		String portid = getPortIDByNID(szDeviceSN);
		if ( (portid == null) || (portid.length() == 0 ) ){
			//get fake port id.
			portid = "FFFFFFFF";
		}
		return portid;
	}
	
	//switch macro
	public int s2cGetSystemMacroID(String szPortID, int nType) {
		int macroid = 0;
		if (nType < 100) {
			int nID = 0;
			Macro_info macinfo = AD4Manager.getInstance().GetSystemMacroByPort(
					szPortID);
			if (macinfo != null) {
				String szMacroName = macinfo.getMacroName();
				Macro macro = macromanager.getSystemMacro(szMacroName);
				if (macro != null) {
					nID = macro.mid;
				}
			}
			macroid = nID;
		}
		return macroid;
	}
	
	//switch macro
	public byte[] d2cGetSystemMacro(String szPortIDs) {
		String[] szAry = szPortIDs.split(";");
		int[] macrosize = new int[szAry.length];
		byte[][] bMacro = new byte[szAry.length][];
		String[] szPortID = new String[szAry.length];
		int ntotal = 0;
		int count = 0;
		for (int i = 0; i < szAry.length; i++) {
			Macro_info macinfo = AD4Manager.getInstance().GetSystemMacroByPort(szAry[i]);
			if (macinfo != null) {
				szPortID[i] = szAry[i];
				bMacro[i] = macinfo.getMacroContent();
				macrosize[i] = bMacro[i].length;
				count++;
				ntotal += 17 + macrosize[i];
			}else{
				macrosize[i] = 0;
			}
		}
		if (count == 0)
			return null;
		//count byte, then per macro: port id, one length byte, macro content
		byte[] bAll = new byte[1 + ntotal];
		int nOffset = 0;
		bAll[nOffset] = (byte) count;
		nOffset++;
		for (int j = 0; j < macrosize.length; j++) {
			if (macrosize[j] != 0) {
				System.arraycopy(szPortID[j].getBytes(), 0, bAll, nOffset,
						szPortID[j].getBytes().length);
				nOffset += szPortID[j].getBytes().length;
				bAll[nOffset] = (byte) macrosize[j];
				nOffset++;
				System.arraycopy(bMacro[j], 0, bAll, nOffset, macrosize[j]);
				nOffset += macrosize[j];
			}
		}
		return bAll;
	}
	
	
	public Object[] getAllOnlineDevices(int sessID){
		//check if valid session
		if(sessionmanager.getSession(sessID) == null){
			return null;
		}
		Object[] devs = devicemanager.getOnlineDevices();
		return devs;
	}
	
	public int i2cStartNTPClient(){
		String[] szIP = new String[2];
		if (ntpsettings.enableNTP) {
			szIP[0] = ntpsettings.szNTPSevIP1;
			szIP[1] = ntpsettings.szNTPSevIP2;
		    return NTPClient.startNTPClient(szIP);
		}
		return 0;
	}
	
	public int i2cUpdateNTPSettings(boolean enable, String szNTPSevIP1, String szNTPSevIP2, int interval){
		ntpsettings.enableNTP = enable;
		ntpsettings.szNTPSevIP1 = szNTPSevIP1;
		ntpsettings.szNTPSevIP2 = szNTPSevIP2;
		ntpsettings.interval = interval;
		 routinejob.updateNTPSettings(interval, true);
		if (enable) {
		    String[] szIP = new String[2];
		   szIP[0] = szNTPSevIP1;
		   szIP[1] = szNTPSevIP2;
		    return NTPClient.startNTPClient(szIP);
		}
		return 0;
	}
	
	public byte[] getNamePushPullSettings() {
		byte[] pushpullsett = new byte[2];
		byte pushflag = 0, pullflag = 0;
		pushflag |= (namePushPull.pushEnable ? 128
				: 0);
		pushflag |= (namePushPull.pushSettings[0] ? 1
				: 0);
		pushflag |= (namePushPull.pushSettings[1] ? 2
						: 0);
		pushflag |= (namePushPull.pushSettings[2] ? 4
						: 0);
		
		pullflag |= (namePushPull.pullEnable ? 128
				: 0);
		pullflag |= (namePushPull.pullSettings[0] ? 1
				: 0);
		pullflag |= (namePushPull.pullSettings[1] ? 2
				: 0);
		pullflag |= (namePushPull.pullSettings[2] ? 4
				: 0);
		pushpullsett[0] = pushflag;
		pushpullsett[1] = pullflag;
		return pushpullsett;
	}
	
	public void i2cUpdateNamePushPullSettings(boolean enableNamePush, boolean typepush,
			boolean macpush, boolean vmcpush, boolean enableNamePull, boolean ippull, boolean namepull, boolean locationpull) {
		byte pushflag = 0, pullflag = 0;
		pushflag |= enableNamePush ? 128
				: 0;
		pushflag |= typepush ? 1
				: 0;
		pushflag |= typepush ? 2
						: 0;
		pushflag |= typepush ? 4
						: 0;
		
		pullflag |= enableNamePull ? 128
				: 0;
		pullflag |= ippull ? 1
				: 0;
		pullflag |= locationpull ? 2
				: 0;
		pullflag |= namepull ? 4
				: 0;
		
		namePushPull.pushEnable = enableNamePush;
		namePushPull.pushSettings[0] = typepush;
		namePushPull.pushSettings[1] = vmcpush;
		namePushPull.pushSettings[2] = macpush;
		
		namePushPull.pullEnable = enableNamePull;
		namePushPull.pullSettings[0] = ippull;
		namePushPull.pullSettings[1] = locationpull;
		namePushPull.pullSettings[2] = namepull;
	}
}
