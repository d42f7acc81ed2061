package jcc.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.auth.CC1KDevList;
import jcc.auth.Macro_info;
import jcc.auth.NTP_info;
import jcc.auth.PollingDevInfo;
import jcc.auth.Server_comm;
import jcc.auth.Server_info;
import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KServerConfig;
import jcc.config.api.CC1KSystemCfg;
import jcc.loglib.mail.SMTPClient;

public class Manager extends TimerTask implements MainEventListener {
	SocketManager sockmanager;
	NetworkManager network;
	NetworkMonitor netmonitor;
	LicenseInfo license;
	ExchangeManager exchangemanager;
	DeviceManager devicemanager;
	GenericManager genericmanager;
	SessionManager sessionmanager;
	LogCenter logcenter;
	SMTPClient smtpclient;
	ServletUser servletuser;
	RoutineJobs routinejob;
	MacroManager macromanager;
	TaskManager taskmanager;
	AcrossNet acrossnet;
	BroadcastLicenseServer legalserver;
	
	boolean closingflag = false;
	String szLocalServerID = "";
	HashMap map4nid2mac = new HashMap();
	HashMap map4nid2portid = new HashMap();
	// License 的信息包含Auth key的SN、装置产生时间
	String szLocalKeySN;
	byte [] bLocalKeySN = new byte[ 20 ];
	byte [] bLocalInstallTM = new byte[ 8 ];
	int iLocalIllegalFlag = 0;
	long lLocalInstallTM;
	CC1KServerConfig serverconfig;
	CC1KSystemCfg systemconfig;
	Timer timer;
	int iLicenseCheckCount = 0;
	NamePushPullSettings namePushPull = new NamePushPullSettings();
	Session internalsession = null;
	NTPSettings ntpsettings = new NTPSettings();
	
	static long CHECK_PERIOD = 5000;// 檢查有 SESSION timeout 時間長的主機松週期
	static long Count30Seconds = 6;
	static long CurrentCount = 0;
	static boolean broadcastflag = true;
	static boolean waitingSynchTaskFinish = false;
	
	HashMap lockportmap = new HashMap();
	
	Manager()
	{
		logcenter = LogCenter.getInstance();
		devicemanager = new DeviceManager();
		sessionmanager = new SessionManager();
		
		exchangemanager = ExchangeManager.getInstance();
		exchangemanager.init( this );
		
		genericmanager = GenericManager.getInstance();
		genericmanager.init( this );
		
		macromanager = MacroManager.getInstance();
		macromanager.init( this );
		
		smtpclient = SMTPClient.getInstance();
		serverconfig = Main.getServerConfig();
		taskmanager = new TaskManager( this );
		
		routinejob = new RoutineJobs( this );
		
		servletuser = ServletUser.getInstance();
		servletuser.init( this );
		
		acrossnet = AcrossNet.getInstance();
		acrossnet.init( this );
		
		legalserver = new BroadcastLicenseServer( this );
	}
		
	int loadLicense()
	{
		license = LicenseInfo.getLicense();
		license.loadLicense();
		
		return 0;
	}
	
	void restartSystemTimer()
	{
	}
	
  @Override
	public void run() {
	    try{
	       if( CurrentCount++ >= Count30Seconds )
		    {
			    // check if sessions are timed out
			     checkSessionsTimeout();
			
				   // check devices that are timed out 	
			     checkDeviceOffline();
			     checkLockPortExpire();
           CurrentCount = 0; 
		    }
		
		    updateDeviceStatus2CCServers();
		    updateDeviceMonitoringInfo2CCServers();
		  }catch (Exception e)
	    {
	       DebugCenter.putDebug("Exception in Manager Running Timer ......", 2);
	       e.printStackTrace();
	    }		
	}	
	
	int init()
	{
	  sockmanager = new SocketManager( this );
		NTPClient.init();
		
		network = NetworkManager.getInstance();
		if( network.init( this ) < 0 ) return -1;
		// 取得可以連通的所有的 CCSevers. (含此台CCServer)
	  Vector avilableCCServer = AD4Manager.getInstance().GetServerList( Main.getInternalConfig().m_AuthSvrConfig );
	  if( avilableCCServer == null )
	  {
	  		DebugCenter.putDebug( "Failed to get registered server list from AD.", 0 );
				return -2;
	  }
	  for( int i=0; i<avilableCCServer.size(); i++ )
      {
			Server_info cc_info = (Server_info) avilableCCServer.get( i );
			ExchangeServerInfo info = new ExchangeServerInfo();
			info.copyDBServerInfo( cc_info );
			// type 0 --> 本機的 Server 資訊
			if( cc_info.getType() == 0 ) {
				exchangemanager.setLocalServerInfo(info);
				szLocalServerID = info.m_ID;
				// 取得本台的 SMTP info.
				boolean auth = false;
				if( cc_info.getSMTPacc().length() > 0 )
					auth = true;
				smtpclient.init( cc_info.getSMTPIP(), auth, 
						cc_info.getSMTPacc(), cc_info.getSMTPpsw(), 
						cc_info.getSMTPPort(), cc_info.getSMTPssl(), cc_info.getSMTPfrom() );
			}else {
			  exchangemanager.addExchangeServer(info);
			}
		  // Is Master Server?
			if( cc_info.getRole() == 0)
		  {
				exchangemanager.setMasterServerInfo( info );
		  }
    }
	  Vector avilableDevices = AD4Manager.getInstance().GetRegisterDevList( Main.getInternalConfig().m_AuthSvrConfig );
	  if( avilableDevices == null )
	  {
	  		DebugCenter.putDebug("Failed to get the registered device list from AD.", 0 );
				return -3;
	  }
	  for( int i=0; i<avilableDevices.size(); i++ )
	  {
			CC1KDevList reg_info = (CC1KDevList) avilableDevices.get( i );
			DeviceInformation info = new DeviceInformation();
		  System.arraycopy( reg_info.m_MAC, 0, info.mac, 0, 6 );
		  info.dsr = reg_info.m_devopt;
		  devicemanager.addRegisteredDevice(info);
	  }
	  Server_comm commdata = AD4Manager.getInstance().getServCommSettings();
	  namePushPull.pushEnable = commdata.getdevsync_enpush();
	  namePushPull.pushSettings[0] = commdata.getdevsync_kvmpush(); 
	  namePushPull.pushSettings[1] = commdata.getdevsync_powerpush(); 
	  namePushPull.pushSettings[2] = commdata.getdevsync_serialpush();
	  namePushPull.pullEnable = commdata.getdevsync_enpull();
	  namePushPull.pullSettings[0] = commdata.getdevsync_kvmpull(); 
	  namePushPull.pullSettings[1] = commdata.getdevsync_powerpull(); 
	  namePushPull.pullSettings[2] = commdata.getdevsync_serialpull();
		
		NTP_info ntp_settings = AD4Manager.getInstance().NTPgetSettings();
		ntpsettings.enableNTP = ntp_settings.getNTPenable();
		ntpsettings.szNTPSevIP1 = ntp_settings.getNTPeffectIP1();
		ntpsettings.szNTPSevIP2 = ntp_settings.getNTPeffectIP2();
		ntpsettings.interval = ntp_settings.getNTPdays();
		routinejob.updateNTPSettings( ntpsettings.interval, false );
		LoadGenericDeviceFromDB( 1,1,1 );
		LoadMacroListFromDB();
		
		loadLicense();
		
		exchangemanager.start();
		genericmanager.start();
		taskmanager.start();
		routinejob.start();
		
		szLocalKeySN = license.getAuthenticationKeySN();
		System.arraycopy( szLocalKeySN.getBytes(), 0, bLocalKeySN, 0, szLocalKeySN.length() );
		// 本機的安裝時間
		String result = CC1KConfigApi.GetInstallTime();
		if( result.length() > 0 ) {
			lLocalInstallTM = Long.parseLong(result);
		}else {
			lLocalInstallTM = System.currentTimeMillis();
		}
		
		bLocalInstallTM = MyUtils.long2bytearray( lLocalInstallTM );
		
		legalserver.setIPFilter(szLocalServerID);
		legalserver.start();
		
		// start timer service
		timer = new Timer();
		
		timer.schedule( this, CHECK_PERIOD, CHECK_PERIOD ); // schedule the task to run every CHECK_PERIOD ms
								  		
		netmonitor = NetworkMonitor.getInstance();
	    netmonitor.init( this, szLocalServerID) ;
	    netmonitor.start();
		return 0;
	}
    /**
     * Loads the polling devices from the DB: the list of all CC servers,
     * the list of this server and the default list ("00000000").
     */
	void LoadGenericDeviceFromDB( int loadCCServer, int loadLocalServer, int loadDefault )
	{
	  Vector vector = null;
	  int i;
	  
    if( loadCCServer > 0 )
    {
        vector = AD4Manager.getInstance().PollingDev_GetList(null);
        if (vector != null) {
            for (i = 0; i < vector.size(); i++) {
                PollingDevInfo db_info = (PollingDevInfo) vector.get(i);
                GenericDevInfo info = new GenericDevInfo();
                info.m_iType = db_info.getCCtype();
                info.m_subType = db_info.getdbkeyTP();
                info.m_DID = db_info.getDevID();
                info.m_SVID = db_info.getsrvID();
                if(info.m_SVID == null || info.m_SVID.length()<8)
                   info.m_SVID = "00000000"; 
                info.m_IP = db_info.getadminIP();
                info.m_iPort = db_info.getadminPort();
                info.m_iPort2 = db_info.getadminPort2();
                info.m_adminName = db_info.getadminUsrname();
                info.m_adminPSW = db_info.getadminPsw();
                info.m_iTimeout = db_info.getadminTmout();
                info.m_UUID = db_info.getUUID();
                info.m_iConnType = db_info.getadmincontype();
                info.m_unField = db_info.getadminUsrnameFld();
                info.m_pswField = db_info.getadminPswFld();
                info.m_iMonitFlag = db_info.getadminauto();
                info.m_iMonitInterval = db_info.getadminautotm();
                if(info.m_iMonitFlag == 0)
                   info.m_iMonitInterval = 20;
                genericmanager.addGenericDevice(info);
            }
        }
    } 
    if( loadLocalServer > 0 )
    {
        vector = AD4Manager.getInstance().PollingDev_GetList(szLocalServerID);
        if (vector != null) {
            for (i = 0; i < vector.size(); i++) {
                PollingDevInfo db_info = (PollingDevInfo) vector.get(i);
                GenericDevInfo info = new GenericDevInfo();
                info.m_iType = db_info.getCCtype();
                info.m_subType = db_info.getdbkeyTP();
                info.m_DID = db_info.getDevID();
                info.m_SVID = db_info.getsrvID();
                info.m_IP = db_info.getadminIP();
                info.m_iPort = db_info.getadminPort();
                info.m_iPort2 = db_info.getadminPort2();
                info.m_adminName = db_info.getadminUsrname();
                info.m_adminPSW = db_info.getadminPsw();
                info.m_iTimeout = db_info.getadminTmout();
                info.m_UUID = db_info.getUUID();
                info.m_iConnType = db_info.getadmincontype();
                info.m_unField = db_info.getadminUsrnameFld();
                info.m_pswField = db_info.getadminPswFld();
                info.m_iMonitFlag = db_info.getadminauto();
                info.m_iMonitInterval = db_info.getadminautotm();
                if(info.m_iMonitFlag == 0)
                  info.m_iMonitInterval = 20;
                genericmanager.addMonitGenericDevice(info);
            }
        }
    } 
    if(loadDefault > 0)
    {
        vector = AD4Manager.getInstance().PollingDev_GetList("00000000");
        if (vector != null) {
            for (i = 0; i < vector.size(); i++) {
                PollingDevInfo db_info = (PollingDevInfo) vector.get(i);
                GenericDevInfo info = new GenericDevInfo();
                info.m_iType = db_info.getCCtype();
                info.m_subType = db_info.getdbkeyTP();
                info.m_DID = db_info.getDevID();
                info.m_SVID = "00000000";
                info.m_IP = db_info.getadminIP();
                info.m_iPort = db_info.getadminPort();
                info.m_iPort2 = db_info.getadminPort2();
                info.m_adminName = db_info.getadminUsrname();
                info.m_adminPSW = db_info.getadminPsw();
                info.m_iTimeout = db_info.getadminTmout();
                info.m_UUID = db_info.getUUID();
                info.m_iConnType = db_info.getadmincontype();
                info.m_unField = db_info.getadminUsrnameFld();
                info.m_pswField = db_info.getadminPswFld();
                info.m_iMonitFlag = db_info.getadminauto();
                info.m_iMonitInterval = db_info.getadminautotm();
                if(info.m_iMonitFlag == 0)
                    info.m_iMonitInterval = 20;
                  genericmanager.addMonitGenericDevice(info);
                }
            }
      }
	}
    
    void LoadMacroListFromDB()
    {
       Vector template = AD4Manager.getInstance().GetSystemMacroList();
       if( template != null )
       {
          for ( int i = 0; i< template.size(); i++ ) {
          	 Macro_info db_info = (Macro_info) template.get(i);
             Macro info = new Macro();
             info.type = db_info.getMacroType();
             info.szSysID = db_info.getMacroID();
             info.szName = db_info.getMacroName();
             info.content = db_info.getMacroContent();
             info.szDescript = db_info.getMacroDescript();  
             macromanager.addSystemMacro(info);
          }
       }
       Map macromap = AD4Manager.getInstance().UserMacro_GetList();
       Set entrys = macromap.entrySet();
       for(Iterator iter = entrys.iterator(); iter.hasNext();) {
          Map.Entry entry = (Map.Entry)iter.next();
          String uid = (String)entry.getKey(); 
          
          UserMacro usermacro = new UserMacro( uid );
          
          ArrayList macros = (ArrayList) entry.getValue();
          if( macros != null )
          {            	
              for ( int i = 0; i< macros.size(); i++ )
              {
                Macro_info db_info = (Macro_info) macros.get(i);
                Macro macro = new Macro();
                macro.type = db_info.getMacroType();
                macro.szName = db_info.getMacroName();
                macro.content = db_info.getMacroContent();
                macro.szDescript = db_info.getMacroDescript(); 
                
                usermacro.addMacro( macro );
                macromanager.addUserMacro( uid, macro, usermacro );
              }
            }
      	}
    }
	public void close( boolean closeLog )
	{
		closingflag = true;
		timer.cancel();
		// release all sessions.
		closeAllSessions();
		network.close();
		sockmanager.close();
		
		exchangemanager.stop();
		
		genericmanager.stop();
		
		taskmanager.stop();
		
		routinejob.stop();
		if( closeLog ) LogCenter.getInstance().close();
		try{
			Thread.sleep( 1000 );
		}catch( InterruptedException ie )
		{
			ie.printStackTrace();
		}
		
		try{
			Thread.sleep( 500 );
		}catch( InterruptedException ie )
		{
			ie.printStackTrace();
		}
		closingflag = false;
	}
	
	public void fataerrorClose( boolean closeLog )
	{
		timer.cancel();
		
		if( closeLog ) LogCenter.getInstance().close();
		try{
			Thread.sleep( 1000 );
		}catch( InterruptedException ie )
		{
			ie.printStackTrace();
		}
		
		try{
			Thread.sleep( 500 );
		}catch( InterruptedException ie )
		{
			ie.printStackTrace();
		}
	}
		
	void closeAllSessions()
	{
		Object [] list = sessionmanager.getActiveSessions();
		if( list != null )
		{
			for( int i=0; i<list.length; i++ )
			{
				Session s = (Session) list[ i ];
				internalKillSession( s );
			}
		}
		Object [] servers = exchangemanager.getOnlineExchangeServers();
		if( servers != null )
		{
			for( int i=0; i<servers.length; i++ )
			{
				ExchangeServerInfo server = (ExchangeServerInfo) servers[i];
				if( server == null ) continue;
				Object [] remote_sessions = server.getActiveSessions();
			    if( remote_sessions != null )
			    {
			    	for( int j=0; j<remote_sessions.length; j++ )
			    	{
			    	  Session s = (Session) remote_sessions[ j ];
					  remoteKillSession( s, server );
			    	}
			    }	
			    server.close();  
			}
		}
		sessionmanager.close();
		devicemanager.close();
	}
	
	int internalKillSession( Session sess )
	{
		Object [] plc_devices = sess.getPLCDevices();
		if( plc_devices != null )
		{
			for( int i=0; i<plc_devices.length; i++ )
			{
				DeviceInformation device = (DeviceInformation) plc_devices[i];
				killConnectionIDbyDevice( sess, device );  
				killUserPLCLogin( device, device.pi );
				devicemanager.logoutPLCDevice(device);
			}	
		}
		Object [] active_viewers = sess.getActiveViewers();
		if( active_viewers != null )
		{
			for( int i=0; i<active_viewers.length; i++ )
			{
				Viewer viewer = (Viewer) active_viewers[i];
				ViewerUser vc = (ViewerUser) viewer.getSocketUser();
				if (vc != null) {
					vc.endViewerConnection(viewer.uid, viewer.vid, sess.getUsername());
					viewer.setViewerStatus(1);
				}else {
					sess.removeViewer(viewer.vid);
				}
			}
		}
		postProcessSessionOut( sess );
		sess.close();
		sessionmanager.removeSession( sess.uid );
		return 0;
	}
	
	int remoteKillSession( Session sess, ExchangeServerInfo info )
	{
		Object [] plc_devices = sess.getPLCDevices();
		if( plc_devices != null )
		{
			for( int i=0; i<plc_devices.length; i++ )
			{
				DeviceInformation device = (DeviceInformation) plc_devices[i];
				killConnectionIDbyDevice( sess, device );  
				killUserPLCLogin( device, device.pi );
				devicemanager.logoutPLCDevice(device);
				
			}	
		}
		sess.close();
		
		info.removeSession( sess.uid );
		
		return 0;
	}
		
	void killConnectionIDbyDevice( Session sess, DeviceInformation device )
	{
		final String local_id = getDBLocalServerID();
		Object [] active_viewers = sess.getActiveViewers();
		if( active_viewers != null )
		{
			for( int i=0; i<active_viewers.length; i++ )
			{
				Viewer viewer = (Viewer) active_viewers[i];
				SecurityData securitydata = viewer.getSecurityData( device.mac );
				if( securitydata != null )
				{
					if( device.getDeviceType() != 2 ) 
					{
					String exp = "";
					exp += "DELCN=" + securitydata.szConnectID + "\n";
					DebugCenter.putDebug("Delete Viewer Connection ID from Device by Device: " + exp.replace( "\n", " " ), 
							3);
						if( i2cSetDeviceStatusByPLC( sess.uid, local_id,
						  device.mac, 0, exp.getBytes(), null ) < 0 )
						{
					  		DebugCenter.putDebug("Failed to Delete Viewer Connection ID from Device by Device", 
					  				1);
						}
					}
					viewer.removeSecurityData( device.mac );
				}
			}
		}
	}
	
	void killConnectionIDbyViewer( Session sess, Viewer viewer )
	{
		Object [] devices = viewer.getDevices();
		if( devices != null )
		{
			final String local_id = getDBLocalServerID();
			for( int i=0; i<devices.length; i++ )
			{
				DeviceInformation device = (DeviceInformation) devices[i];
				SecurityData securitydata = viewer.getSecurityData( device.mac );
				if( securitydata != null )
				{
					if( device.getDeviceType() != 2 ) 
					{
					String exp = "";
					exp += "DELCN=" + securitydata.szConnectID + "\n";
					DebugCenter.putDebug("Delete Viewer Connection ID from Device by Viewer: "  + exp.replace( "\n", " " ), 
							3);							
						if( i2cSetDeviceStatusByPLC( sess.uid, local_id,
						  device.mac, 0, exp.getBytes(), null ) < 0 )
						{
					  		DebugCenter.putDebug("Failed to Delete Viewer Connection ID from Device by Viewer", 
					  				1);
						}
					}
					viewer.removeSecurityData( device.mac );
				}
			}
		}
	}
	
	synchronized void checkSessionsTimeout()
	{
		synchronized( sessionmanager )
		{
			String szLogin = "";
			Object [] list = sessionmanager.getActiveSessions();
			if( list == null ) return;
			for( int i=0; i<list.length; i++ )
			{	
				Session s = (Session) list[i];
				if( s.isTimeout() )
				{
					DebugCenter.putDebug( "Session " + s.toString() + " timed out, uid=" 
					    + s.uid, 3 );
					logcenter.putSessionLog( ManagerConstants.SES_TIMEOUT, s.getUsername(), 
							s.getClientIP() );
					internalKillSession( s );
					// others cc also need kill Session.
          			exchangemanager.broadcastSessionTimeout2CCServers(s.uid, 1 );
				}else if( s.isUnexpectedClosed() )
				{
					DebugCenter.putDebug( "Session " + s.toString() + " timed out because of unexpected"
					   + " disconnection, uid=" + s.uid, 3 );
					logcenter.putSessionLog( ManagerConstants.SES_TIMEOUT2, s.getUsername(), 
							s.getClientIP() );
					internalKillSession( s );
					// others cc also need kill Session.
          			exchangemanager.broadcastSessionTimeout2CCServers(s.uid, 1 );
				}
			}
		}
	}
	
	synchronized void checkDeviceOffline()
	{
		synchronized( devicemanager )
		{
			Object [] list = devicemanager.getOnlineDevices();
			if( list == null ) return;
			
			for( int i=0; i<list.length; i++ )
			{	
				DeviceInformation dev = (DeviceInformation) list[ i ];
				if( dev.registeredServID.equals(szLocalServerID) )
				{
					if(dev.isDeviceOffline() )
					{
						devicemanager.closeOnlineDevice( dev );
						deviceOfflineProcess( dev.getSocketUser() );
					}
				}
			}
		}
	}
	
	synchronized void updateDeviceStatus2CCServers()
	{
		synchronized( devicemanager ) {
		  Object [] list = devicemanager.getOnlineDevices();
		  if( list == null ) return;
		  
		  for( int i=0; i<list.length; i++ )
		  {	
			DeviceInformation dev = (DeviceInformation) list[ i ];
			byte [] info = dev.getUpdateStatusInfo();
			if( dev.registeredServID.equals(szLocalServerID) && info != null ) 
			{
			  dev.setUpdateStatusInfo(null);
			  exchangemanager.broadcastDeviceStatus2CCServers( dev.mac, info );
			}
		  }
		}
	}
	
	synchronized void updateDeviceMonitoringInfo2CCServers()
	{
		synchronized( devicemanager ) {
			Object [] list = devicemanager.getOnlineDevices();
			if( list == null ) return;
			
			for( int i=0; i<list.length; i++ )
			{	
				DeviceInformation dev = (DeviceInformation) list[ i ];
				byte [] info = dev.getUpdateMonitoringInfo();
				if( dev.registeredServID.equals(szLocalServerID) && info != null ) 
				{
					dev.setUpdateMonitoringInfo(null);
					exchangemanager.broadcastDeviceMonitoringInfo2CCServers( dev.mac, info );
				}
			}
		}
	}

}
