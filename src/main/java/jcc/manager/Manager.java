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
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;
import jcc.loglib.mail.MailInformation;
import jcc.loglib.mail.MailManager;
import jcc.webapp.admin.common.devStatusMgr;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.io.UnsupportedEncodingException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import jcc.webapp.admin.action.devices.deviceInstallcfg;
import jcc.webapp.admin.common.UtilSend;
import jcc.webapp.admin.common.devCommon;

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



    // This flag is TRUE only when the device information is in the processing of syncing

    /*************************************************************************************/
    /*****************************************CommonServer Event*******************************/
    /*************************************************************************************/

    void removeDeviceFromCCServer(String sid, boolean isThisServer)
    {
        //Remove all device from remote servers or this server from a remote server, the both cases are same here.
        Object devices[] = exchangemanager.getOnlineExchangeServers();
        if(devices!=null)
        {
            for(int i=0;i<devices.length;i++)
            {
                ExchangeServerInfo server = ((ExchangeServerInfo) devices[i]);
                //If remove a remote server, there will only remove one record because each server has only one
                if(!isThisServer)
                {
                    Object sessions[] = server.getActiveSessions();
                    if(sessions!=null)
                    {
                        for(int j=0;j<sessions.length;j++)
                        {
                            //First, remove all session on current exchange server
                            remoteKillSession((Session) sessions[j], server);
                        }
                    }
                    //To avoid recursion, need remove all sessions, and then close the exchange server
                    server.close();
                }
                //If it is remove this local servcie from a remote server, it has to judge if ID is same
                else if(server.m_ID.equals(sid))
                {
                    Object sessions[] = server.getActiveSessions();
                    if(sessions!=null)
                    {
                        for(int j=0;j<sessions.length;j++)
                        {
                            //First, remove all session on current exchange server
                            remoteKillSession((Session) sessions[j], server);
                        }
                    }
                    //To avoid recursion, need remove all sessions, and then close the exchange server
                    server.close();
                }
                server = null;
            }
        }
        //Remove the devices from a remote server
        //Or remove this local server from a remote server

        synchronized(devicemanager)
        {
            devices = devicemanager.getOnlineDevices();
            if(devices!=null)
            {
                for(int j=0;j<devices.length;j++)
                {
                    DeviceInformation device = (DeviceInformation) devices[j];
                    //If remove a remote server, there will only remove devices connected to this server
                    //So, if it is remove all devices connected to the server, whose ID equal to sid
                    //if remove all devices which isn't connected a remote server, whose ID doesn't equal to sid
                    if((isThisServer && device.registeredServID.equals(sid))
                       ||(!isThisServer && !device.registeredServID.equals(sid)))
                    {
                        sessionmanager.removeRemotePLCDevice(device);        //Remove from session
                        if(isThisServer){
                            Object servers[] = exchangemanager.getOnlineExchangeServers();
                            if(servers!=null)
                                for(int i=0;i<servers.length;i++)
                                    ( (ExchangeServerInfo) servers[i]).removeRemotePLCDevice(device);         //Remove from exchange server
                        }
                        devicemanager.unRegisterDevice(device);
                        devicemanager.removeOnlineDevice(device);         //Remove registered device
                        updateDeviceInstall4PLC(device.installinfo, null,device.getMAC(),device.getIP(),device.registeredServID, device);
                    }
                }
            }
        }

        synchronized(genericmanager)
        {
            devices = genericmanager.getOnlineGenericDevices();
            if(devices!=null)
            {
                for(int j=0;j<devices.length;j++)
                {
                    GenericDevInfo gd = (GenericDevInfo) devices[j];
                    if((isThisServer && gd.m_SVID.equals(sid))
                       ||(!isThisServer && !gd.m_SVID.equals(sid)))
                    {
                        devStatusMgr.InstChange(gd.m_instInfo.getBytes(), null, gd.m_DID, gd.m_IP, gd.m_SVID);
                        genericmanager.removeOnlineGenericDevice(gd.m_DID);
                    }
                }
            }
        }
    }

    @Override
    public void masterDisconnect(String id)
    {
        removeDeviceFromCCServer(id, false);
        exchangemanager.disconnect2ExchangeMaster();
    }

    @Override
    public void promoteRole2Master(String id, boolean isThisServer)
    {
        if(isThisServer && !exchangemanager.isLocalExchangeServer(id))
        {
            exchangemanager.updateServerOffline2CCServers(id, 2);
            //Waiting 5 seconds for server offline updated first
            MyUtils.sleep(5000);
        }

        ExchangeServerInfo localServer = exchangemanager.getLocalServerInfo();
        int oldRole = AD4Manager.getInstance().getAServinfo(Main.getInternalConfig().m_AuthSvrConfig, localServer.m_ID).getRole();
        AD4Manager.getInstance().promptMaster(id);

        exchangemanager.stop();
        //Update the ServerList
        Vector svrlist = AD4Manager.getInstance().GetServerList(Main.getInternalConfig().m_AuthSvrConfig);
        for(int i=0;i<svrlist.size();i++)
        {
            Server_info svrinfo = (Server_info)svrlist.get(i);
            ExchangeServerInfo exchangeServerInfo = new ExchangeServerInfo();
            exchangeServerInfo.copyDBServerInfo(svrinfo);

            if((svrinfo.getType() == 0))
            {
                exchangemanager.setLocalServerInfo(exchangeServerInfo);
                szLocalServerID = exchangeServerInfo.m_ID;
            }
            else {
                exchangemanager.addExchangeServer(exchangeServerInfo);
            }
            if(svrinfo.getRole() == 0)
                exchangemanager.setMasterServerInfo(exchangeServerInfo);
        }
        exchangemanager.start();

        int newRole = AD4Manager.getInstance().getAServinfo(Main.getInternalConfig().m_AuthSvrConfig, localServer.m_ID).getRole();
        if(oldRole != newRole)
            logcenter.putServerRoleLog(localServer.m_Name, newRole);
    }

    /*************************************************************************************/
    /*********************************Other Events****************************************/
    /************************ to update the device information *************************/
    /*************************************************************************************/
    @Override
    public void acceptConnection(int socketid, Socket s)
    {
        //Create socket user
        SocketUser socketuser = sockmanager.createSocketUser(socketid, s);
        if(socketuser!=null)
        {
            //Run socket user, and continue the job
            new Thread(socketuser).start();
        }
        else
        {
            //Failed
            DebugCenter.putDebug("Failed to accept connection, id=" + socketid, 0);
        }
    }

    @Override
    public void closedConnection(SocketUser socketuser)
    {
        if(socketuser instanceof DeviceUser)
        {
            //Device logout operation
            deviceLogout((DeviceUser) socketuser);
        }
        else if(socketuser instanceof ExchangeUser)
        {
            exchangeDisconnect((ExchangeUser) socketuser);
        }
        else if(socketuser instanceof ViewerUser)
        {
            viewerDisconnect((ViewerUser) socketuser);
        }

        //Remove the socket user from list
        sockmanager.removeSocketUser(socketuser);
    }

    //Offline cmd from device
    void deviceOfflineProcess(SocketUser socketuser){
        if(socketuser instanceof DeviceUser){
            deviceLogout((DeviceUser) socketuser);
            //Remove the socket user from list
            sockmanager.removeSocketUser(socketuser);
        }
    }



    void viewerDisconnect(ViewerUser socketuser)
    {
        Viewer v = socketuser.getViewerInformation();

        if(v.connectedFlag != 1)
        {
            return;
        }

        //1. Remove viewer information from session
        Session session = sessionmanager.getSession(v.uid);
        if(session!=null)
        {
            //Kill DE connection of viewer
            killConnectionIDbyViewer(session, v);
            session.removeViewer(v.vid);
        }

        //2. Notify all online users of the viewer disconnection
        Object sessions[] = sessionmanager.getActiveSessions();
        if(sessions!=null)
        {
            for(int i=0;i<sessions.length;i++)
            {
                Object viewers[] = ( (Session) sessions[i]).getActiveViewers();
                if(viewers!=null)
                {
                    for(int j=0;j<viewers.length;j++)
                    {
                        ViewerUser vu = (ViewerUser) ( (Viewer) viewers[j]).getSocketUser();
                        if(vu!=null)
                            vu.informViewerDisconnect(v.uid, v.vid, szLocalServerID);
                    }
                }
            }
        }

        //2.1 Broadcast viewer disconnect message to the CC servers
        exchangemanager.broadcastViewerDisconnect2CCServers(v);
        DebugCenter.putDebug("A viewer disconnection was detected, uid=" + v.uid + " vid=" + v.vid + ", (Username: "+v.szName+", IP: "+v.szUIP+")", 3);

    }

    void exchangeDisconnect(ExchangeUser socketuser)
    {
        String id = socketuser.getServerID();
        if(id==null||exchangemanager.getExchangeServer(id)==null)
            return;
        //1. Remove all devices
        removeDeviceFromCCServer(id, true);
        //2. Close exchange server and remove
        exchangemanager.disconnectExchangeServer(id);
        //3. send server offline message to the CC servers
        exchangemanager.updateServerOffline2CCServers(id, 0);
    }

    void deviceLogout(DeviceUser socketuser)
    {
        byte mac[] = socketuser.getMac();
        DeviceInformation device = devicemanager.getOnlineDevice(mac);

        if(device==null)
        {
            //Trying to get by DB
            device = devicemanager.getDevice(mac);
            if(device==null)
            {
                //UnRegistered by DB
                device = devicemanager.getUnRegisteredDevice(mac);

                if(device==null)
                {
                    //Not found
                    return;
                }
            }
        }
        else
        {
            DeviceInformation plcdevice4user=null;
            DeviceInformation installedDevice = devicemanager.getOnlineDevice(mac);
            if(installedDevice ==null)
                plcdevice4user=null;
            else
                plcdevice4user= devicemanager.getPLCLoginDevice(installedDevice.pi);

            if(plcdevice4user!=null)
            {
                Object[] sessions=sessionmanager.getActiveSessions();
                if(sessions!=null)
                {
                    for(int k=0;k<sessions.length;k++)
                    {
                        Session session=(Session)sessions[k];
                        Object[] plcDevices=session.getPLCDevices();
                        if(plcDevices!=null)
                        {
                            for(int j=0;j<plcDevices.length;j++)
                            {
                                DeviceInformation curplcdevice = (DeviceInformation) plcDevices[j];
                                if(MyUtils.memcmp(curplcdevice.mac, 0,mac,0,mac.length)==0)
                                {
                                    devicemanager.logoutPLCDevice(curplcdevice);                      //Remove from logined device list
                                    session.removePLCDevice(curplcdevice.mac);          //Remove device from session
                                }
                            }
                        }
                    }
                }
                Object[] exservers = exchangemanager.getOnlineExchangeServers();
                if(exservers!=null)
                {
                    for(int i=0;i<exservers.length;i++)
                    {
                        ExchangeServerInfo eserver = (ExchangeServerInfo) exservers[i];
                        if(eserver==null)
                            continue;
                        sessions = eserver.getActiveSessions();
                        if(sessions==null)
                            continue;
                        for(int j=0;j<sessions.length;j++)
                        {
                            Session session = (Session) sessions[j];
                            Object plcDevices[] = session.getPLCDevices();
                            if(plcDevices!=null)
                            {
                                for(int k=0;k<plcDevices.length;k++)
                                {
                                    DeviceInformation curplcdevice = (DeviceInformation) plcDevices[k];
                                    if(MyUtils.memcmp(curplcdevice.mac, 0,mac,0,mac.length)==0)
                                    {
                                        devicemanager.logoutPLCDevice(curplcdevice);                      //Remove from logined device list
                                        session.removePLCDevice(curplcdevice.mac);          //Remove device from session
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        devicemanager.unRegisterDevice(device);        //Remove from registered list
        sessionmanager.removeDevice(device);
        sessionmanager.removePLCDevice(device);

        DeviceInformation onlinedevice=devicemanager.getOnlineDevice(device.mac);
        if(onlinedevice!=null)
        {
            if(onlinedevice.installinfo!=null)
            {
                devicemanager.removeOnlineDevice(onlinedevice);
                DebugCenter.putDebug("device offline(deviceLogout) - : " + onlinedevice.toString(),3);
                updateDeviceInstall4PLC(onlinedevice.installinfo, null,onlinedevice.getMAC(),onlinedevice.getIP(),onlinedevice.registeredServID, onlinedevice);

                if(isSupportDevice(onlinedevice.szCCVersion))
                {
                    //Output log
                    DebugCenter.putDebug("Device "+onlinedevice.toString()+" is offline", 3);
                    logcenter.putDeviceLog(ManagerConstants.DEV_OFFLINE, onlinedevice.getModelName(), onlinedevice.getMAC(), onlinedevice.getIP());
                    exchangemanager.broadcastDeviceOffline2CCServers(onlinedevice.mac);
                }
            }
            else
            {
                devicemanager.removeOnlineDevice(onlinedevice);
                DebugCenter.putDebug("device offline, no installation info yet!(deviceLogout) - : " + onlinedevice.toString(),3);
            }
        }
        else
        {
            DebugCenter.putDebug("device offline after closed!(deviceLogout) - : " + device.toString(), 3);
        }
    }

    @Override
    public int d2cOnlineRefresh(DeviceInformation device)
    {
        //Try to find the device in online device list
        if(device!=null)
        {
            device = devicemanager.getOnlineDevice(device.mac);
            if(device!=null)
            {
                device.refreshDevice();
                return 1;
            }
        }
        return 0;
    }


    @Override
    public int d2cReportDeviceInformation(ProtocolData pd, DeviceInformation device, DeviceUser deviceuser)
    {
        //Device report command (137), online sub command (0)
        if(pd.cmdtype == 137 && pd.subcmd == 0)
        {
            //1. Check the device if registered
            //2. Set the socketuser to device
            //3. Put device to online device list
            //4. Refresh/Update the the timer

            int count = 0;
            while(waitingSynchTaskFinish)
            {
            	//Waiting for Synch task finish
            	DebugCenter.putDebug("Device info report while waiting SynchTaskFinish, wait 1s......", 3);
            	MyUtils.sleep(1000);
            	//Avoid dead lock with about 10 secs waiting
            	if(count++ > 10)
            	{
            		waitingSynchTaskFinish = false;
            		break;
            	}
            }

            //Device maybe already online, find device in online list at first
            //If cannot find, register it
            DeviceInformation localdevice = devicemanager.getOnlineDevice(device.mac);
            if(localdevice==null)
            {
                //2. Set the socketuser to device
                device.setSocketUser(deviceuser);

                devicemanager.registerDevice(device);		//3. Register device to registered list

                //3. Put device to online device list, but not up the info to DeviceInformation
                device.sis.clear();
                devicemanager.addOnlineDevice(device);
                DebugCenter.putDebug("Device info report: "+device.toString() + " RemotePort=" + device.getSocketUser().getRemotePort(), 3);
                //4. Refresh the timer
                device.refreshDevice();
            }
            else
            {
                if(localdevice.getSocketUser()!=null)
                {
                	DebugCenter.putDebug("Device info report before closed, local device: " + localdevice.toString() + " RemotePort=" + localdevice.getSocketUser().getRemotePort(), 3);
                	//Local online list already update, it detect that online user close isn't run
                    localdevice.getSocketUser().exceptionclose();
                    // Device information was get by above method call already, so need setSocketUser
                    device.setSocketUser(deviceuser);
                }
                else
                {
                	DebugCenter.putDebug("Device info report before closed, remote device: " + localdevice.toString(), 3);
                	//Local online list doesn't update, remote update on remote server. so find the remote device, and log it out at first
                	remoteLogoutDevice(localdevice.mac);
                }

                return 3;
            }
        }
        else
            return 2;
        return 0;
    }

    private DeviceInformation remoteLogoutDevice(byte mb[])
    {
        DeviceInformation device = devicemanager.getOnlineDevice(mb);

        if(device==null)
        {
            //Trying to get by DB
            device = devicemanager.getDevice(mb);
            if(device==null)
            {
                //UnRegistered by DB
                device = devicemanager.getUnRegisteredDevice(mb);

                if(device==null)
                {
                    //Not found
                    return null;
                }
            }
        }
        else
        {
            DeviceInformation deviceFromLogin=devicemanager.getPLCLoginDevice(device.pi);
            if(deviceFromLogin!=null)
            {
                Object[] sessions=sessionmanager.getActiveSessions();
                if(sessions!=null)
                {
                    for(int k=0;k<sessions.length;k++)
                    {
                        Session session=(Session)sessions[k];
                        Object[] plcDevices=session.getPLCDevices();
                        if(plcDevices!=null)
                        {
                            for(int j=0;j<plcDevices.length;j++)
                            {
                                DeviceInformation curplcdevice = (DeviceInformation) plcDevices[j];
                                if(MyUtils.memcmp(curplcdevice.mac, 0,mb,0,mb.length)==0)
                                {
                                    devicemanager.logoutPLCDevice(curplcdevice);                      //Remove from logined device list
                                    session.removePLCDevice(curplcdevice.mac);          //Remove device from session
                                }
                            }
                        }
                    }
                }
            }
        }
        devicemanager.unRegisterDevice(device);      //Remove from registered list
		sessionmanager.removeDevice(device);			//Remove device from session
        sessionmanager.removePLCDevice(device);

        DeviceInformation onlinedevice=devicemanager.getOnlineDevice(device.mac);
        if(onlinedevice!=null)
        {
            if(onlinedevice.installinfo!=null)
            {
                devicemanager.removeOnlineDevice(onlinedevice);
                DebugCenter.putDebug("device offline(remoteLogoutDevice) - : " + onlinedevice.toString(),3);
                updateDeviceInstall4PLC(onlinedevice.installinfo,null,onlinedevice.getMAC(),onlinedevice.getIP(),onlinedevice.registeredServID, onlinedevice);
            }
            else
            {
                devicemanager.removeOnlineDevice(onlinedevice);
                DebugCenter.putDebug("device offline, no installation info yet!(remoteLogoutDevice) - : " + onlinedevice.toString(),3);
            }
        }
        else
        {
            DebugCenter.putDebug("device offline after closed!(remoteLogoutDevice) - : " + device.toString(), 3);
        }
        return device;
    }

	@Override
	public int d2cUpdateDeviceInformation(ProtocolData pd, DeviceInformation device, DeviceUser deviceuser)
    {
        //Device report command (137), update sub command (1)
        if(pd.cmdtype == 137 && pd.subcmd == 1)
        {
            //Device maybe already online, find device in online list at first
            DeviceInformation localdevice = devicemanager.getOnlineDevice(device.mac);
            if(localdevice!=null)
            {
                device.setSocketUser(deviceuser);
                //Copy new info from refresh device
                localdevice.copyUpdateInfoFrom(device);

                DebugCenter.putDebug("Device info update from a online device: "+device.toString(), 3);
                localdevice.refreshDevice();
            }
            else
            {
                DebugCenter.putDebug("Device info update from a offline device!: "+device.toString(), 3);
                return 3;
            }
        }
        else
            return 2;
        return 0;
    }

    @Override
    public DeviceInformation d2cGetOnlineDevice4PLC(byte []mb)
    {
        return devicemanager.getOnlineDevice(mb);
    }

    @Override
    public void d2cUpdateDevInstallInfo4PLC(byte mb[], DeviceInformation device, boolean update)
    {
    	Object[] sessions = sessionmanager.getActiveSessions();

    	if(sessions!=null)
    	{
    		for(int i=0;i<sessions.length;i++){
    			Session session = (Session) sessions[i];
    			Object[] plcDevices = session.getPLCDevices();
    			if(plcDevices!=null)
    			{
    				for(int j=0;j<plcDevices.length;j++)
    				{
    					//Got plc device information
    					DeviceInformation d = (DeviceInformation) plcDevices[j];
    					if(MyUtils.memcmp(d.mac, 0,mb,0,mb.length)==0)
    					{
    						//Logout PLC
    						killUserPLCLogin(d, d.pi);
    						devicemanager.logoutPLCDevice(d);                      //Remove from logined device list
    						session.removePLCDevice(d.mac);          //Remove device from session
    					}
    				}
    			}
    		}
    	}
        if(update){
            DebugCenter.putDebug("Device "+device.toString()+" update installation info", 3);
        }
        else{
            //Output log
            logcenter.putDeviceLog(ManagerConstants.DEV_ONLINE, device.getModelName(), device.getMAC(), device.getIP());
            DebugCenter.putDebug("Device "+device.toString()+" is online", 3);
        }
    }

    @Override
    public DeviceInformation d2cTimeSync(byte mb[], int timezoneoffset)
    {
        DeviceInformation devinfo = devicemanager.getOnlineDevice(mb);
        if(devinfo==null)
            return null;
        DeviceInformation dbdevinfo = devicemanager.getDevice(mb);
        if(dbdevinfo==null)
        {
            devinfo.dsr = 0;
        }

        devinfo.refreshDevice();
        devinfo.syncTime(timezoneoffset);        //Update time
        return devinfo;
    }

    @Override
    public int d2cSendLog(byte mb[], int loglength, byte[] content, byte[] id, int level, int alertcount)
    {
        DeviceInformation dinfo = devicemanager.getOnlineDevice(mb);
        if(dinfo==null)
            return 2;

        dinfo.refreshDevice();

        String dID = dinfo.getRootDID();
        String sid = new String(id);
        logcenter.putDeviceReportLog(dID, sid, loglength, content, level, alertcount);
        return 0;
    }

    @Override
    public int d2cSendSessionHistory(byte []mb, int sesstype, byte []logcontent, byte []did, byte loglevel)
    {
        DeviceInformation dinfo = devicemanager.getOnlineDevice(mb);
        if(dinfo==null)
            return 2;

        dinfo.refreshDevice();

        String dID = dinfo.getRootDID();
        String sid = new String(did);
        logcenter.putDeviceSessionhistory(dID, sid, sesstype, logcontent, loglevel);

        return 0;
    }

    @Override
    public int d2cEventTrap(byte mb[], int type, byte[] content, byte[] mailcontent, byte[] id, int level, int count)
    {
        //Find the device
        //invoke the Log method
        DeviceInformation dinfo = devicemanager.getOnlineDevice(mb);
        if(dinfo==null)
            return 2;

        String mac = new String(id);

        dinfo.refreshDevice();

        String sid = "The trap from device "+dinfo.toString();
        DebugCenter.putDebug(sid, 3);
        String model = new String(content);
        String name = "";
        if(dinfo.dn!=null)
            name = new String(dinfo.dn);
        logcenter.putTrapLog(ManagerConstants.DEV_TRAP_INFO, name, mac, model, level, count);
        //Send Email
        String emailtrap = AD4Manager.getInstance().getTrapEmail(mac);
        if(emailtrap.length()<=0)
            return 0;
        //Send mail, use own format
        String mailbody = "Dear User:\r\n\r\n"+new String(mailcontent);
        mailbody = mailbody + "\r\n\r\nBest Regards\r\n";
        mailbody = mailbody + MyUtils.getDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        mailbody = mailbody + " (GMT)";
        MailInformation mail = new MailInformation(emailtrap, sid, mailbody);
        MailManager.getInstance().addMail(mail);

        return 0;
    }

    @Override
    public DeviceInformation d2cGetTemplateFiles(byte[] mb, int cmdlen)
    {
        DeviceInformation dinfo = devicemanager.getOnlineDevice(mb);
        if(dinfo==null)
            return null;

        dinfo.refreshDevice();
        return dinfo;
    }

    @Override
    public int i2cEmailOutIP4PPP(String sender, String emailaddr)
    {
        String subject = "The dynamic IP address from ISP";

        if(emailaddr.length()<=0)
        {
            return 0;
        }

        //Get Network information
        NetworkMonitor networkmonitor = NetworkMonitor.getInstance();
        String info[] = networkmonitor.GetMailServerInfo();
        emailaddr = emailaddr.replaceAll("\\r\\n", String.valueOf('\u007F'));
        String maillog = "Dear User:\r\n\r\n";
        //Get the IPv4 of enabled PPP connection
        String ip = networkmonitor.getPPPMailContent();
        if(ip==null)
        {
            DebugCenter.putDebug("Failed to send email for PPP dynamic IP to "+emailaddr + ", IP is not available.", 1);
            return -1;
        }
        //log
        maillog = maillog+ip;
        maillog = maillog+"\r\n\r\nBest Regards\r\n";
        maillog = maillog+MyUtils.getDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        maillog = maillog+" (GMT)";

        //Send mail
        MailInformation minfo =null;
        String[] mailout = emailaddr.split("[,\\s;\\x7F]");
        emailaddr = "";
        if(mailout!=null)
            for(int i=0;i<mailout.length;i++)
                emailaddr = emailaddr +mailout[i]+";";

        if(info!=null)
        {
            //Output format data to SMTP server
            String from = info[0];
            int mailport = Integer.parseInt(info[1]);
            int md5 = Integer.parseInt(info[2]);
            String messageID = "";
            String confirmEmail = "";
            if(info.length==5)
            {
                messageID = info[3];
                confirmEmail = info[4];
            }
            minfo = new MailInformation(from, mailport, messageID, md5, messageID, confirmEmail, sender, sender, emailaddr, subject, maillog);
        }
        else
            minfo = new MailInformation(emailaddr, subject, maillog);
        MailManager.getInstance().addMail(minfo);

        return 0;
    }
	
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
			if (cn > 0)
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

	// The three domains object
	
	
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





    @Override
    public String getDBLocalServerID() {
        return szLocalServerID;
    }

    @Override
    public int i2cRegisterServerInfo(int priority, String id,
                                     int managerport, int httpsport, String ip,
                                     String servername) {
        if (exchangemanager.isLocalExchangeServer(id)) {
            DebugCenter.putDebug(
                    "Failed to register to master, server can not register to itself",
                    1);
            return -1;
        } // end if

        Server_info info = AD4Manager.getInstance().getAServinfo(
                Main.getInternalConfig().m_AuthSvrConfig, id);
        if (info == null) {
            info = new Server_info(id);
            info.setManagerPort(managerport);
            info.setHttpsPort(httpsport);
            info.setIP(ip);
            info.setName(servername);
        } // end if

        if (priority == 0) {
            if (!exchangemanager.isLocalMasterRunning()) {
                DebugCenter
                        .putDebug(
                                "i2cRegisterServerInfo: Failed to register server to a Slave Server!!!!!",
                                1);
                return -2;
            } // end if
            if (info.setRole(1) > 0)
                logcenter
                        .putServerRoleLog(info.getName(), 0/* slave */);

        } else {
            if (info.setRole(0) > 0)
                logcenter
                        .putServerRoleLog(info.getName(), 0/* slave */);

            DebugCenter
                    .putDebug(
                            "Slave register to Master, Clear database before create master server on slave, also before database synchronization.",
                            3);
            logcenter.clearDatabase();
        } // end else

        info.setType(1);
        AD4Manager.getInstance().registAServinfo(
                Main.getInternalConfig().m_AuthSvrConfig, info);

        Server_info aInfo = AD4Manager.getInstance().getAServinfo(
                Main.getInternalConfig().m_AuthSvrConfig, id);
        if (aInfo == null) {
            DebugCenter
                    .putDebug(
                            "i2cRegisterServerInfo: Failed to get server info by jcc.auth.AD4Manager.getInstance().getAServinfo : "
                                    + id, 0);

            return -3;
        } // end if

        if (aInfo.getRole() == 1)
            logcenter.putServerRegisterLog(ip, servername);

        ExchangeServerInfo serverinfo = exchangemanager
                .getExchangeServer(id);
        ExchangeServerInfo onlineinfo;
        if (serverinfo != null) {
            serverinfo.copyDBServerInfo(aInfo);
        } else {
            serverinfo = new ExchangeServerInfo();

            serverinfo.copyDBServerInfo(aInfo);

            exchangemanager.addExchangeServer(serverinfo);
        } // end else

        onlineinfo = exchangemanager
                .getOnlineExchangeServer(id);
        if (onlineinfo != null)
            onlineinfo.copyStaticServerInfo(serverinfo);

        // registered to a master: update the local server entry and
        // queue a synchronization task towards the master
        if (priority > 0) {
            exchangemanager.updateMasterServerInfo(serverinfo);

            ExchangeServerInfo myinfo = exchangemanager
                    .getLocalServerInfo();

            info = AD4Manager.getInstance().getAServinfo(
                    Main.getInternalConfig().m_AuthSvrConfig, myinfo.m_ID);
            info.setType(0);
            if (info.setRole(1) > 0)
                logcenter
                        .putServerRoleLog(info.getName(), 1/* master */);

            // i have a new priority
            info.setPriority(priority);
            AD4Manager.getInstance().updateAServinfo(
                    Main.getInternalConfig().m_AuthSvrConfig, info);

            myinfo.copyDBServerInfo(info);
            exchangemanager.setLocalServerInfo(myinfo);

            TaskInformation task = new TaskInformation();

            task.setSynchTaskProperties(
                    0, "",
                    myinfo.m_httpsport,
                    serverinfo.m_IP, serverinfo.m_httpsport, null, 0,
                    serverinfo.m_ID);
            task.setRES(0);
            taskmanager.addTask(task);
            DebugCenter.putDebug("i2cRegisterServerInfo: RTT="
                    + task.getRTT() + " TID=" + task.getTID(), 2);
        } // end if

        return aInfo.getPriority();
    }

    @Override
    public int i2cTaskRequest(int rtt, String peerip, int peerport, int tid,
                              String peerdbid, String serverid) {
        String ip = "";
        int port = 0;

        ExchangeServerInfo local = exchangemanager.getLocalServerInfo();
        ExchangeServerInfo master = exchangemanager.getMasterServerInfo();

        DebugCenter.putDebug("i2cTaskRequest: RTT=" + rtt + " TID=" + tid, 2);

        TaskInformation task = new TaskInformation();
        String cc2cc_ip = local.m_IP;
        int cc2cc_port = local.m_httpsport;

        switch (rtt) {
            case 0:
                ip = master.m_IP;
                port = master.m_httpsport;
                serverid = master.m_ID;

                if (tid == 9999) {
                    task = taskmanager.getTaskInfo(peerdbid);
                    rtt = 9999;
                } // end if
                break;
            case 1:
                ip = peerip;
                port = peerport;

                exchangemanager.backupPreviousOnlineExchangeServers();
                break;
            case 2:
                ip = master.m_IP;
                port = master.m_httpsport;

                exchangemanager.backupPreviousOnlineExchangeServers();
                break;
            case 3:
                ip = peerip;
                port = peerport;
                break;
            case 4:
                ip = peerip;
                port = peerport;
                break;
            case 5:
                ip = peerip;
                port = peerport;
                break;
            case 6:
                ip = master.m_IP;
                port = master.m_httpsport;
                break;
            case 100:
                task = taskmanager.getTaskInfo(peerdbid);
                break;
            default:
                return 2;
        } // end switch

        if (rtt < 100)
            task.setSynchTaskProperties(rtt, cc2cc_ip, cc2cc_port, ip, port,
                    peerdbid, tid, serverid);

        taskmanager.addTask(task);

        return 0;
    }

    @Override
    public int getLocalServerRunningRole() {
        return exchangemanager.getLocalServerRunningRole();
    }

    @Override
    public boolean isLocalMasterRunning() {
        return exchangemanager.isLocalMasterRunning();
    }

    @Override
    public ExchangeServerInfo getLocalServerInfo() {
        return exchangemanager.getLocalServerInfo();
    }

    @Override
    public ExchangeServerInfo getMasterServerInfo() {
        return exchangemanager.getMasterServerInfo();
    }

    @Override
    public byte[] getLocalServerID() {
        return exchangemanager.getLocalExchangeServerID();
    }

    @Override
    public int d2cFWD2NextServer(byte[] buffer, int is_tls, int length) {
        exchangemanager.cc2LocalExchangeServer(buffer, is_tls, length);

        return length;
    }

    @Override
    public int i2cFWD2NextServer(byte[] buffer, int buf_length,
                                 int data_length, int is_tls) {
        exchangemanager.cc2LocalExchangeServer(buffer, buf_length, data_length,
                is_tls);

        return data_length;
    }

    @Override
    public int e2cFWD2NextServer(String destserver, byte[] buffer,
                                 int is_tls2, int length) {
        exchangemanager.cc2RemoteExchangeServer(destserver, buffer, is_tls2,
                length);

        return length;
    }

    @Override
    public int v2cFWD2NextServer(byte[] buffer, int is_tls, int length) {
        exchangemanager.cc2LocalExchangeServer(buffer, is_tls, length);

        return length;
    }

    @Override
    public int v2cFWD2NextServer(byte[] buffer, int is_tls, int length,
                                 byte[] realip) {
        exchangemanager.cc2LocalExchangeServer(buffer, is_tls, length, realip);

        return length;
    }

    @Override
    public int e2cReportServerInfo(ExchangeServerInfo clientinfo, boolean bnotify) {
        ExchangeServerInfo serverinfo;
        int ret = 0;

        String reportServerId = new String(clientinfo.serverid);

        if (exchangemanager.isLocalExchangeServer(reportServerId))
            return ret;

        int localserverrole = exchangemanager.getLocalServerRunningRole();

        serverinfo = exchangemanager.getExchangeServer(reportServerId);

        switch (clientinfo.serverstatus) {
            case 0:
                DebugCenter
                        .putDebug("Report Server Info - Received exchange server report - "
                                + reportServerId + " offline", 3);

                removeDeviceFromCCServer(reportServerId, true);
                exchangemanager.removeOnlineExchangeServer(reportServerId);
                break;
            case 1:
                DebugCenter.putDebug("Report Server Info - Received exchange server info report from " + clientinfo.m_IP + "[" + reportServerId + "]" + " online", 3);

                if (serverinfo == null) {
                    switch (localserverrole) {
                        case 2:
                            DebugCenter
                                    .putDebug(
                                            "Report Server Info - Substitute Master: Refuse slave server's connection request("
                                                    + reportServerId
                                                    + ") - not a registered server!",
                                            3);
                            return 2;
                        case 0:
                            if (AD4Manager.getInstance().PreRegSrvAuth(
                                    reportServerId) < 0) {
                                DebugCenter.putDebug(
                                        "Report Server Info - Master: Refuse slave server's connection request("
                                                + reportServerId
                                                + ") - not a registered server!",
                                        3);
                                return 2;
                            } else {
                                DebugCenter.putDebug(
                                        "Report Server Info - Master: Refuse slave server's connection request("
                                                + reportServerId
                                                + ") - it's a pre-registered server",
                                        3);
                                return 255;
                            }
                        case 1:
                            ExchangeServerInfo local = exchangemanager
                                    .getMasterServerInfo();

                            if (clientinfo.m_ServerRole == 2
                                    || (clientinfo.m_ServerRole == 0 && !clientinfo.m_ID
                                    .equals(local.m_ID))) {
                                clientinfo.m_ServerRole = 2;
                                DebugCenter
                                        .putDebug(
                                                "Report Server Info - Substitute master server info (unregistered) "
                                                        + clientinfo.m_ID, 1);
                            } else {
                                Server_info info = new Server_info(reportServerId);

                                info.setIP(clientinfo.m_IP);
                                info.setHttpsPort(clientinfo.m_httpsport);
                                info.setManagerPort(clientinfo.m_managerport);
                                info.setProxyPort(clientinfo.m_proxyport);
                                info.setProxyPort_flag(clientinfo.m_proxyflag);
                                info.setName(clientinfo.m_Name);
                                info.setDesp(clientinfo.m_despriction);
                                info.setMappara(clientinfo.m_maptype,
                                        clientinfo.m_address,
                                        clientinfo.m_longitude,
                                        clientinfo.m_latitude);
                                info.setType(clientinfo.m_ServerType);
                                if (info.setRole(clientinfo.m_ServerRole) > 0)
                                    logcenter.putServerRoleLog(info.getName(),
                                            (info.getType() == 0 && info.getRole() > 0) ? 1/* master */
                                                    : 0/* slave */);
                                // store the reported server in the database
                                info.setPriority(clientinfo.m_priority);
                                AD4Manager.getInstance().updateAServinfo(
                                        Main.getInternalConfig().m_AuthSvrConfig,
                                        info);

                                exchangemanager.addExchangeServer(clientinfo);

                                serverinfo = exchangemanager
                                        .getExchangeServer(reportServerId);
                                Server_info aInfo = AD4Manager.getInstance()
                                        .getAServinfo(
                                                Main.getInternalConfig().m_AuthSvrConfig,
                                                reportServerId);
                                if (aInfo == null) {
                                    DebugCenter
                                            .putDebug(
                                                    "Report Server Info - Failed to create a cc server ("
                                                            + reportServerId
                                                            + ") in my database.",
                                                    0);
                                } else {
                                    serverinfo.copyDBServerInfo(aInfo);
                                    DebugCenter
                                            .putDebug(
                                                    "Report Server Info - Create a cc server ("
                                                            + reportServerId
                                                            + ") in my database.",
                                                    3);
                                } // end else
                            } // end else

                            break;
                        default:
                            break;
                    } // end switch
                } else {
                    exchangemanager.getMasterServerInfo();
                    if (clientinfo.m_ServerRole == 2) {
                        clientinfo.m_ServerRole = 2;
                        DebugCenter
                                .putDebug(
                                        "Report Server Info - Substitute master server info (registered) "
                                                + clientinfo.m_ID, 1);
                    } else {
                        // update server info
                        Server_info info = AD4Manager.getInstance()
                                .getAServinfo(
                                        Main.getInternalConfig().m_AuthSvrConfig,
                                        reportServerId);
                        if (info == null) {
                            DebugCenter
                                    .putDebug(
                                            "Report Server Info - Refuse slave server's connection request("
                                                    + reportServerId
                                                    + ") - can't find in database !!!!!!!!!!!!!!!!",
                                            0);
                            exchangemanager.removeExchangeServer(reportServerId);
                            return 2;
                        } else {
                            info.setIP(clientinfo.m_IP);
                            info.setHttpsPort(clientinfo.m_httpsport);
                            info.setManagerPort(clientinfo.m_managerport);
                            info.setProxyPort(clientinfo.m_proxyport);
                            info.setProxyPort_flag(clientinfo.m_proxyflag);
                            info.setName(clientinfo.m_Name);
                            info.setDesp(clientinfo.m_despriction);
                            info.setMappara(clientinfo.m_maptype,
                                    clientinfo.m_address,
                                    clientinfo.m_longitude,
                                    clientinfo.m_latitude);
                            info.setType(clientinfo.m_ServerType);
                            if (info.setRole(clientinfo.m_ServerRole) > 0)
                                logcenter.putServerRoleLog(info.getName(),
                                        (info.getType() == 0 && info.getRole() > 0) ? 1/* master */
                                                : 0/* slave */);

                            info.setPriority(clientinfo.m_priority);
                            AD4Manager.getInstance().updateAServinfo(
                                    Main.getInternalConfig().m_AuthSvrConfig,
                                    info);

                            info = AD4Manager.getInstance()
                                    .getAServinfo(
                                            Main.getInternalConfig().m_AuthSvrConfig,
                                            reportServerId);

                            serverinfo.copyDBServerInfo(info);

                            DebugCenter
                                    .putDebug(
                                            "Report Server Info - Update a cc server ("
                                                    + reportServerId
                                                    + ") in my database.",
                                            3);
                        } // end else
                    } // end else
                } // end else

                // set online server as logon
                serverinfo = exchangemanager
                        .getOnlineExchangeServer(reportServerId);
                if (serverinfo != null) {
                    serverinfo.updateServerInformation(clientinfo);
                    DebugCenter
                            .putDebug(
                                    "Report Server Info - The exchange server already in the online server list, so update online server info",
                                    3);
                } else {
                    exchangemanager.addOnlineExchangeServer(clientinfo);

                    DebugCenter
                            .putDebug(
                                    "Report Server Info - The exchange server is not in the online server list, so add to online server list",
                                    3);

                    // recover the sessions of the previous connection
                    ExchangeServerInfo pre = exchangemanager
                            .getPreviousOnlineExchangeServer(clientinfo.m_ID);
                    if (pre != null) {
                        Object[] sessions = pre.getPreActiveSessions();
                        if (sessions != null) {
                            for (int i = 0; i < sessions.length; i++) {
                                Session session = (Session) sessions[i];
                                clientinfo.addSession(session);
                                pre.removePreSession(session.uid);
                            } // end for
                        } // end if
                    } // end if
                } // end else

                if (bnotify)
                    exchangemanager.updateServerOnline2CCServers(clientinfo, 1);
                break;
            case 3:
                if (!exchangemanager.isLocalExchangeServer(reportServerId)) {

                    DebugCenter
                            .putDebug("Report Server Info - Received exchange server report - "
                                    + reportServerId
                                    + " was deleted", 3);

                    removeDeviceFromCCServer(reportServerId, true);
                    exchangemanager.removeOnlineExchangeServer(reportServerId);
                    exchangemanager.removeExchangeServer(reportServerId);
                    AD4Manager.getInstance().deleteAServinfo(
                            Main.getInternalConfig().m_AuthSvrConfig,
                            reportServerId);
                } else {
                    // i have the same id as the deleted server
                    DebugCenter
                            .putDebug(
                                    "Report Server Info - Myself was deleted by master, so i will be promoted as master by automatically",
                                    3);
                    promoteMyself2Master(reportServerId);
                }
                break;
            default:
                break;

        } // end case

        return ret;
    }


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

	public ArrayList getStaticOnlineDeviceInfo(String servid)
	{
		Object[] devinfo;
		ArrayList devinfolst;
		DeviceInformation devinfo_inner;
		int ikey;
		int nlen;
		ByteBuffer onedevinfo;
		byte[] byinfo;
		int pos;
		int nlen_field;
		String curserv;
		devinfo_inner = null;
		onedevinfo = null;
		byinfo = null;
		devinfolst = new ArrayList();
		synchronized(devicemanager)
		{
			devinfo = devicemanager.getOnlineDevices();
			if(devinfo == null) return devinfolst;
		}
		for(ikey=0;ikey<devinfo.length;ikey++)
		{
			devinfo_inner = (DeviceInformation)devinfo[ikey];
			if(devinfo_inner == null) continue;
			curserv = devinfo_inner.registeredServID;
			if(curserv.equals(servid) == false) continue;
			pos = 0;
			nlen = 6 + 4 + 1 + 2;
			nlen_field = 1;
			nlen += nlen_field;
			if(devinfo_inner.dn != null) nlen += devinfo_inner.dn.length;
			nlen += nlen_field;
			if(devinfo_inner.mn != null) nlen += devinfo_inner.mn.length;
			nlen += nlen_field;
			if(devinfo_inner.dd != null) nlen += devinfo_inner.dd.length;
			nlen += 2;
			if(devinfo_inner.fwversion != null) nlen += devinfo_inner.fwversion.length;
			nlen += nlen_field;
			if(devinfo_inner.ccversion != null) nlen += devinfo_inner.ccversion.length;
			nlen += 2;
			if(devinfo_inner.installinfo != null) nlen += devinfo_inner.installinfo.length;
			nlen += 2;
			if(devinfo_inner.statusinfo != null) nlen += devinfo_inner.statusinfo.length;
			nlen += 2;
			if(devinfo_inner.extinfo != null) nlen += devinfo_inner.extinfo.length;
			
			byinfo = new byte[nlen];
			
			System.arraycopy(devinfo_inner.mac, 0, byinfo, pos, 6);
			pos += 6;
			System.arraycopy(devinfo_inner.ip2, 0, byinfo, pos, 4);
			pos += 4;
			byinfo[pos++] =(byte)devinfo_inner.dt;
			ProtocolData.htons((short)devinfo_inner.hsp, byinfo, pos);
			pos += 2;
			
			if(devinfo_inner.dn != null)
			{
				ProtocolData.putLNData(devinfo_inner.dn, 1, byinfo, pos);
				pos += devinfo_inner.dn.length + nlen_field;
			}
			else
			{
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.mn != null)
			{
				ProtocolData.putLNData(devinfo_inner.mn, 1, byinfo, pos);
				pos += devinfo_inner.mn.length + nlen_field;
			}
			else
			{
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.dd != null)
			{
				ProtocolData.putLNData(devinfo_inner.dd, 1, byinfo, pos);
				pos += devinfo_inner.dd.length + nlen_field;
			}
			else
			{
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.fwversion != null)
			{
				ProtocolData.putLNData(devinfo_inner.fwversion, 2, byinfo, pos);
				pos += devinfo_inner.fwversion.length + 2;
			}
			else
			{
				byinfo[pos++] = 0;
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.ccversion != null)
			{
				ProtocolData.putLNData(devinfo_inner.ccversion, 1, byinfo, pos);
				pos += devinfo_inner.ccversion.length + nlen_field;
			}
			else
			{
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.installinfo != null)
			{
				ProtocolData.putLNData(devinfo_inner.installinfo, 2, byinfo, pos);
				pos += devinfo_inner.installinfo.length + 2;
			}
			else
			{
				byinfo[pos++] = 0;
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.statusinfo != null)
			{
				ProtocolData.putLNData(devinfo_inner.statusinfo, 2, byinfo, pos);
				pos += devinfo_inner.statusinfo.length + 2;
			}
			else
			{
				byinfo[pos++] = 0;
				byinfo[pos++] = 0;
			}
			if(devinfo_inner.extinfo != null)
			{
				ProtocolData.putLNData(devinfo_inner.extinfo, 2, byinfo, pos);
				pos += devinfo_inner.extinfo.length + 2;
			}
			else
			{
				byinfo[pos++] = 0;
				byinfo[pos++] = 0;
			}
			onedevinfo = ByteBuffer.wrap(byinfo);
			devinfolst.add(onedevinfo);
		}
		return devinfolst;
	}
	public DeviceInformation setOnlineDeviceInformation(ProtocolData pd)
	{
		String servid;
		byte[] serid;
		int port;
		DeviceInformation oneDevice;
		int nlen;
		byte[] pl2;
		serid = new byte[8];
		System.arraycopy(pd.buf, pd.curpos, serid, 0, 8);
		pd.curpos += 8;
		servid = new String(serid);
		port = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xffff;
		pd.curpos += 2;
		oneDevice = new DeviceInformation();
		System.arraycopy(pd.buf, pd.curpos, oneDevice.mac, 0, 6);
		pd.curpos += 6;
		System.arraycopy(pd.buf, pd.curpos, oneDevice.ip2, 0, 4);
		pd.curpos += 4;
		oneDevice.dt = (pd.buf[pd.curpos++]) & 0xff;
		oneDevice.at = 1;
		oneDevice.hp = 80;
		oneDevice.hsp = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xffff;
		pd.curpos += 2;
		try
		{
			oneDevice.dn = ProtocolData.getLNData(pd.buf, pd.curpos, 1, 32);
			pd.curpos += 1;
			if(oneDevice.dn != null) pd.curpos += oneDevice.dn.length;
			oneDevice.mn = ProtocolData.getLNData(pd.buf, pd.curpos, 1, 32);
			pd.curpos += 1;
			if(oneDevice.mn != null) pd.curpos += oneDevice.mn.length;
			oneDevice.dd = ProtocolData.getLNData(pd.buf, pd.curpos, 1, 128);
			pd.curpos += 1;
			if(oneDevice.dd != null) pd.curpos += oneDevice.dd.length;
			try
			{
				oneDevice.fwversion = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 1024);
				pd.curpos += 2;
				if(oneDevice.fwversion != null)
				{
					pd.curpos += oneDevice.fwversion.length;
					oneDevice.szFWVersion = new String(oneDevice.fwversion);
				}
				else
				{
					oneDevice.szFWVersion = "No Version Info";
				}
			}
			catch(Exception e)
			{
				DebugCenter.putDebug("Exception when parse F/W Version device info", 1);
				return null;
			}
			
			oneDevice.ccversion = ProtocolData.getLNData(pd.buf, pd.curpos, 1, 128);
			pd.curpos += 1;
			if(oneDevice.ccversion != null)
			{
				pd.curpos += oneDevice.ccversion.length;
				oneDevice.szCCVersion = new String(oneDevice.ccversion);
			}
			else
			{
				oneDevice.szCCVersion = "No Version Info";
			}
			
			oneDevice.installinfo = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 8192);
			if(oneDevice.installinfo == null)
			{
				pd.curpos += 2;
			}
			else
			{
				pd.curpos += oneDevice.installinfo.length + 2;
				oneDevice.binstInfoUpdate = true;
			}
			oneDevice.statusinfo = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 8192);
			if(oneDevice.statusinfo == null)
			{
				pd.curpos += 2;
			}
			else
			{
				pd.curpos += oneDevice.statusinfo.length + 2;
				oneDevice.bsttsInfoUpdate = true;
			}
			oneDevice.extinfo = ProtocolData.getLNData(pd.buf, pd.curpos, 2, 8192);
			if(oneDevice.extinfo == null)
			{
				pd.curpos += 2;
			}
			else
			{
				nlen=0;
				while(nlen<oneDevice.extinfo.length)
				{
					switch(oneDevice.extinfo[nlen++]&0xff)
					{
						case 0x01:
							oneDevice.ip2_v6 = ProtocolData.getLNData(oneDevice.extinfo, nlen, 1, 128);
							nlen++;
							if(oneDevice.ip2_v6 != null)
							{
								nlen += oneDevice.ip2_v6.length;
								oneDevice.szIPv6 = new String(oneDevice.ip2_v6);
							}
							break;
						case 0x02:
							pl2 = ProtocolData.getLNData(oneDevice.extinfo, nlen, 1, 128);
							nlen++;
							if(pl2 != null)
							{
								nlen += pl2.length;
								oneDevice.szVer = new String(pl2);
							}
							break;
						default:
							break;
					}
				}
			}
			oneDevice.ip2_v6 = InetAddress.getByName(oneDevice.szIPv6).getAddress();
			oneDevice.registeredServID = servid;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		ExchangeServerInfo servinfo = exchangemanager.getOnlineExchangeServer(servid);
		if(servinfo == null)
		{
			DebugCenter.putDebug("1, Static device info " + oneDevice.toString() +
				" report from cc server, but server is not online yet: " + servid, 3);
			DelayTimerJobs dtj = new DelayTimerJobs();
			dtj.setStaticDeviceInfo(1, servid, oneDevice);
			dtj.start(this, 12, 1000);
			return null;
		}
		DeviceInformation devinfo = devicemanager.getOnlineDevice(oneDevice.mac);
		if(devinfo == null)
		{
		devicemanager.registerDevice(oneDevice);
		oneDevice.sis.clear();
		devicemanager.addOnlineDevice(oneDevice);
		DebugCenter.putDebug("Static device info " +oneDevice.toString()+ " report from cc server: " + servid, 3); 
		oneDevice.szConflictIDs = updateDeviceInstall4PLC(null, oneDevice.installinfo, oneDevice.getMAC(),  oneDevice.getIP(), oneDevice.registeredServID, oneDevice);
		if(devicemanager.getDevice(oneDevice.mac) != null)
		{
				devStatusMgr.StatusChange(oneDevice.getRootDID(), oneDevice.getMAC(), oneDevice.statusinfo);
		}
		}
		else
		{
			DebugCenter.putDebug("Static device info " +devinfo.toString()+ " report from cc server before closed: " + servid, 3); 
		}
		return oneDevice;
	}
	public void setOnlineDeviceInformationAfterDelay(int icount, String servid, DeviceInformation oneDevice)
	{
		icount++;
		ExchangeServerInfo servinfo;
		servinfo  = exchangemanager.getOnlineExchangeServer(servid);
		if(servinfo == null)
		{
			if(icount < 10)
			{
				DelayTimerJobs dtj = new DelayTimerJobs();
				dtj.setStaticDeviceInfo(icount, servid, oneDevice);
				dtj.start(this, 12, 1000);
			}
			DebugCenter.putDebug(icount +", Static device info " + oneDevice.toString() +
				" report from cc server, but server is not online yet: " + servid, 3);
			return;
		}
		DeviceInformation devinfo = devicemanager.getOnlineDevice(oneDevice.mac);
		if(devinfo == null)
		{
			devicemanager.registerDevice(oneDevice);
			oneDevice.sis.clear();
			devicemanager.addOnlineDevice(oneDevice); 
			DebugCenter.putDebug(icount + ", Static device info " +oneDevice.toString()+ " report from cc server after server online: " + servid, 3); 
			oneDevice.szConflictIDs = updateDeviceInstall4PLC(null, oneDevice.installinfo, oneDevice.getMAC(),  oneDevice.getIP(), oneDevice.registeredServID, oneDevice);
			if(devicemanager.getDevice(oneDevice.mac) != null)
			{
					devStatusMgr.StatusChange(oneDevice.getRootDID(), oneDevice.getMAC(), oneDevice.statusinfo);
			}
			if(oneDevice.szConflictIDs != null && oneDevice.szConflictIDs.length() > 0)
			{
				if(oneDevice.oldinstallinfo!=null) oneDevice.installinfo=oneDevice.oldinstallinfo;
				if(servinfo != null && exchangemanager.getLocalServerRunningRole() != 1)
				{
					ExchangeUser user = (ExchangeUser)servinfo.getSocketUser();
					if(user != null)
					{
						user.resetDeviceDongleIDBySlave(oneDevice.szConflictIDs, oneDevice);
						DebugCenter.putDebug("+++++ Master inform slave to reset device(static) dongle ID: " + 
								oneDevice.szConflictIDs.replace('\n', ' '), 2);
					}
				}
			}
		}
		else
		{
			DebugCenter.putDebug(icount + ", Static device info " +devinfo.toString()+ " report from cc server before closed after server online: " + servid, 3); 
		}
	}
	public int updateDeviceStatus4PLC(byte[] mac, byte[] status,int oldmode,String sfrom)
	{
		DeviceInformation device;
		ArrayList ao;
		ArrayList an;
		ArrayList au;
		byte[] ab4base;
		byte[] aoldstatus;
		byte[] anot4base;
		byte[] aupdentry;
		int lao;
		int lan;
		int k;
		int i;
		int j;
		int pos;
		int ilen;
		device = null;
		ao = new ArrayList();
		an = new ArrayList();
		au = new ArrayList();
		
		synchronized(devicemanager)
		{
			device = devicemanager.getOnlineDevice(mac);
			if(device == null)
			{
				DebugCenter.putDebug("Failed to update device status because of offline", 0);
				return -1;
			}
			device.bsttsInfoUpdate = false;
			if(device.statusinfo == null || oldmode== 0)
			{
				device.setStatusInfo(status);
			}
			else
			{
				aoldstatus = device.getStatusInfo();
				anot4base = device.getUpdateStatusInfo();
				lao = (aoldstatus==null)?0:aoldstatus.length;
				lan = (anot4base==null)?0:anot4base.length;
				// split each report into entries that start at "ID="
				for(k=0; k<status.length - 3; k++)
				{
					if(status[k] != (byte)0x49) continue;
					if(status[k + 1] != (byte)0x44) continue;
					if(status[k + 2] != (byte)0x3d) continue;
					ilen = k + 3;
					while(ilen < status.length - 3)
					{
						if(status[ilen] != (byte)0x49) {ilen++; continue;}
						if(status[ilen + 1] != (byte)0x44) {ilen++; continue;}
						if(status[ilen + 2] != (byte)0x3d) {ilen++; continue;}
						break;
					}
					if(ilen < status.length - 3)
					{
						ab4base = new byte[ilen - k];
						System.arraycopy(status, k, ab4base, 0, ilen - k);
						an.add(ab4base);
					}
					else if(ilen == status.length - 3)
					{
						ab4base = new byte[status.length - k];
						System.arraycopy(status, k, ab4base, 0, status.length - k);
						an.add(ab4base);
						break;
					}
				}
				for(k=0; k<aoldstatus.length - 3; k++)
				{
					if(aoldstatus[k] != (byte)0x49) continue;
					if(aoldstatus[k + 1] != (byte)0x44) continue;
					if(aoldstatus[k + 2] != (byte)0x3d) continue;
					ilen = k + 3;
					while(ilen < aoldstatus.length - 3)
					{
						if(aoldstatus[ilen] != (byte)0x49) {ilen++; continue;}
						if(aoldstatus[ilen + 1] != (byte)0x44) {ilen++; continue;}
						if(aoldstatus[ilen + 2] != (byte)0x3d) {ilen++; continue;}
						break;
					}
					if(ilen < aoldstatus.length - 3)
					{
						ab4base = new byte[ilen - k];
						System.arraycopy(aoldstatus, k, ab4base, 0, ilen - k);
						ao.add(ab4base);
					}
					else if(ilen == aoldstatus.length - 3)
					{
						ab4base = new byte[aoldstatus.length - k];
						System.arraycopy(aoldstatus, k, ab4base, 0, aoldstatus.length - k);
						ao.add(ab4base);
						break;
					}
				}
				if(anot4base!=null)
				{
					for(k=0; k<anot4base.length - 3; k++)
					{
						if(anot4base[k] != (byte)0x49) continue;
						if(anot4base[k + 1] != (byte)0x44) continue;
						if(anot4base[k + 2] != (byte)0x3d) continue;
						ilen = k + 3;
						while(ilen < anot4base.length - 3)
						{
							if(anot4base[ilen] != (byte)0x49) {ilen++; continue;}
							if(anot4base[ilen + 1] != (byte)0x44) {ilen++; continue;}
							if(anot4base[ilen + 2] != (byte)0x3d) {ilen++; continue;}
							break;
						}
						if(ilen < anot4base.length - 3)
						{
							ab4base = new byte[ilen - k];
							System.arraycopy(anot4base, k, ab4base, 0, ilen - k);
							au.add(ab4base);
						}
						else if(ilen == anot4base.length - 3)
						{
							ab4base = new byte[anot4base.length - k];
							System.arraycopy(anot4base, k, ab4base, 0, anot4base.length - k);
							au.add(ab4base);
							break;
						}
					}
				}
				for(k=0; k<an.size(); k++)
				{
					ab4base = (byte[])an.get(k);
					String sNOT = new String(ab4base);
					String sID;
					int posid;
					int posid1;
					int posnm;
					int posnm_old;
					posid = sNOT.indexOf("ID=");
					posid1 = sNOT.indexOf('\n', posid+3);
					if(posid < 0 || posid1 <= 0 || posid1<=posid) continue;
					sID = sNOT.substring(posid,posid1);
					for(i=0; i<ao.size(); i++)
					{
						aoldstatus = (byte[])ao.get(i);
						String sOLD = new String(aoldstatus);
						
						if(sOLD.indexOf(sID) >= 0) 
						{
							posnm = sNOT.indexOf("NM=");
							posnm_old = sOLD.indexOf("NM=");
							if(posnm>=0 && posnm_old>=0)
							{
								deviceNamePull(device, aoldstatus, posnm_old+3, ab4base, posnm+3, sID.substring(3));
							}
							
							ao.remove(i);
							
							lao -= aoldstatus.length;
							ao.add(ab4base);
							
							lao += ab4base.length;
							for(j=0; j<au.size(); j++)
							{
								aupdentry = (byte[])au.get(j);
								if(new String(aupdentry).indexOf(sID) >= 0)
								{
									au.remove(j);
									lan -= aupdentry.length;
									break;
								}
							}
							au.add(ab4base);
							lan += ab4base.length;
							break;
						}
						
					}
				}
				pos = 0;
				aoldstatus = new byte[lao];
				anot4base = new byte[lan];
				for(k=0; k<ao.size(); k++)
				{
					ab4base = (byte[])ao.get(k);
					System.arraycopy(ab4base, 0, aoldstatus, pos, ab4base.length);
					pos += ab4base.length;
				}
				device.setStatusInfo(aoldstatus);
				if(sfrom.equals("DEVICE") == true && anot4base.length > 0)
				{
					pos = 0;
					for(k=0; k<au.size(); k++)
				 	{
						ab4base = (byte[])au.get(k);
						System.arraycopy(ab4base, 0, anot4base, pos, ab4base.length);
						pos += ab4base.length;
					}
					device.setUpdateStatusInfo(anot4base);
				}

			}
			device.bsttsInfoUpdate = true;
			if(devicemanager.getDevice(mac) != null)
			{
				devStatusMgr.StatusChange(device.getRootDID(), device.getMAC(), status);
			}
			return 0;
		}

	}

	public ArrayList getStaticOnlineGenericDevInfo(String servid)
	{
		Object[] devinfo;
		ArrayList devinfolst;
		GenericDevInfo devinfo_inner;
		int ikey;
		int nlen;
		ByteBuffer onedevinfo;
		byte[] byinfo;
		int pos;
		int pl_len;
		byte[] didbuf;
		byte[] instbuf;
		int pos_didbuf;
		int pos_instbuf;
		didbuf = null;
		instbuf = null;
		devinfolst = new ArrayList();
		synchronized(genericmanager)
		{
			devinfo = genericmanager.getOnlineGenericDevices();
			if(devinfo == null) return devinfolst;
		}
		for(ikey=0;ikey<devinfo.length;ikey++)
		{
			devinfo_inner = (GenericDevInfo)devinfo[ikey];
			if(devinfo_inner == null) continue;
			nlen = 1;
			
			if(devinfo_inner.m_DID!= null) nlen += devinfo_inner.m_DID.getBytes().length;
			nlen += 1;
			if(devinfo_inner.m_instInfo != null) nlen += devinfo_inner.m_instInfo.getBytes().length;
			nlen += 2;
			
			byinfo = new byte[nlen];
			pl_len = 0;
			pos = 0;
			pos_didbuf = 0;
			didbuf = devinfo_inner.m_DID.getBytes();
			pos_didbuf = pos_didbuf+ didbuf.length;
			byinfo[pl_len++] = (byte)(pos_didbuf);
			System.arraycopy(didbuf, pos, byinfo, pl_len, pos_didbuf);
			pl_len += pos_didbuf;

			byinfo[pl_len++] =(byte)devinfo_inner.m_iStatus;
			
			pos_instbuf = 0;
			instbuf = devinfo_inner.m_instInfo.getBytes();
			
			pos_instbuf = pos_instbuf+ instbuf.length;
			ProtocolData.putLNData(devinfo_inner.m_instInfo.getBytes(), 0x0002, byinfo, pl_len);
			pl_len += pos_instbuf + 2;
			
			onedevinfo = ByteBuffer.wrap(byinfo);
			devinfolst.add(onedevinfo);
		}
		return devinfolst;
	}
	public GenericDevInfo setOnlineGenericDevInfo(ProtocolData pd)
	{
		String servid;
		byte[] serid;
		byte[] pl4did;
		int port;
		GenericDevInfo oneDevice;
		int nlen;

		serid = new byte[8];
		System.arraycopy(pd.buf, pd.curpos, serid, 0, 8);
		pd.curpos += 8;
		servid = new String(serid);
		port = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xffff;
		pd.curpos += 2;
		
		nlen=pd.buf[pd.curpos++];
		pl4did=new byte[nlen];
		System.arraycopy(pd.buf,pd.curpos,pl4did,0,nlen);
		servid=new String(pl4did);
		pd.curpos+=nlen;
		oneDevice=genericmanager.getGenericDevice(servid);
		if(oneDevice==null)
		{
			return null;
		}
		oneDevice.m_iStatus = pd.buf[pd.curpos++];
		nlen=(ProtocolData.ntohs(pd.buf, pd.curpos) & 0xffff);
		pd.curpos+=2;
		pl4did=new byte[nlen];
		System.arraycopy(pd.buf,pd.curpos,pl4did,0,nlen);
		oneDevice.m_instInfo=new String(pl4did);
		pd.curpos+=nlen;
		if(genericmanager.getOnlineGenericDevice(servid)==null)
		{
			
			genericmanager.addOnlineGenericDevice(oneDevice);
 
			devStatusMgr.InstChange(null,oneDevice.m_instInfo.getBytes(), oneDevice.m_DID, oneDevice.m_IP, oneDevice.m_SVID);
 
			DebugCenter.putDebug("Online generic device(" + oneDevice.m_DID + ") report from master", 3); 
		}
		else
		{
			DebugCenter.putDebug("Online generic device(" + oneDevice.m_DID + ") report from master before closed!", 3); 
		}
		return oneDevice;
	}
	
	public void clearOnlineGenericeDeviceInfo()
	{
		Object[] devs;
		GenericDevInfo devinfo;
		int i;
		devs=genericmanager.getOnlineGenericDevices();
		if(devs!=null)
		{
			for(i=0;i<devs.length;i++)
			{
				devinfo=(GenericDevInfo)devs[i];
				devStatusMgr.InstChange(devinfo.m_instInfo.getBytes(),null, devinfo.m_DID, devinfo.m_IP, devinfo.m_SVID);
			}


		}
		genericmanager.clearOnlineGenericDevices();
	}
	

	//**************************************************************************************
	// Below are other variables
	//**************************************************************************************
	// device name push and pull settings
	// used for control server to push device names to device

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




    @Override
    public byte[] getViewerPortInfo(Viewer viewer) {
        byte[] info = null;

        Object[] ports = viewer.getAllPorts();
        if (ports == null) {
            info = new byte[2];
            info[0] = (byte)((0 >> 8) & 0xFF);
            info[1] = (byte)(0 & 0xFF);
            return info;
        }

        final int MAX_PORT_COUNT                = ports.length;

        int     i, index;
        int     insize = 2;
        int[]   IisDIDLen = new int[MAX_PORT_COUNT];
        int[]   IisPortNameLen = new int[MAX_PORT_COUNT];
        int[]   IisDeviceNameLen = new int[MAX_PORT_COUNT];
        int[]   IisModelNameLen = new int[MAX_PORT_COUNT];
        int[]   IisDIPLen = new int[MAX_PORT_COUNT];
        byte[][]    IisDID = new byte[MAX_PORT_COUNT][];
        byte[][]    IisDeviceName = new byte[MAX_PORT_COUNT][];
        byte[][]    IisPortName = new byte[MAX_PORT_COUNT][];
        byte[][]    IisModelName = new byte[MAX_PORT_COUNT][];
        byte[][]    IisDIP = new byte[MAX_PORT_COUNT][];
        int[]   IisViewerType = new int[MAX_PORT_COUNT];
        int[]   IisVCT = new int[MAX_PORT_COUNT];

        for(i = 0; i < MAX_PORT_COUNT; i++) {
            PortInfo p = (PortInfo)ports[i];

            try {
                if(p.szDID != null) {
                    IisDID[i] = p.szDID.getBytes();
                    IisDIDLen[i] = IisDID[i].length;
                }
                if(p.szPortName != null) {
                    IisPortName[i] = p.szPortName.getBytes("UTF-8");
                    IisPortNameLen[i] = IisPortName[i].length;
                }
                if(p.szDeviceName != null) {
                    IisDeviceName[i] = p.szDeviceName.getBytes("UTF-8");
                    IisDeviceNameLen[i] = IisDeviceName[i].length;
                }
                if(p.szModelName != null) {
                    IisModelName[i] = p.szModelName.getBytes();
                    IisModelNameLen[i] = IisModelName[i].length;
                }
                if(p.szDIP != null) {
                    IisDIP[i] = p.szDIP.getBytes();
                    IisDIPLen[i] = IisDIP[i].length;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
            IisViewerType[i] = p.viewerType;
            IisVCT[i] = p.iVCT;
            insize += IisDIDLen[i] + 1;
            insize += IisPortNameLen[i] + 1;
            insize += IisDeviceNameLen[i] + 1;
            insize += IisModelNameLen[i] + 1;
            insize += IisDIPLen[i] + 1;
            insize += 1;
            insize += 1;
        }

        info = new byte[insize];
        index = 0;
        info[index++] = (byte)((MAX_PORT_COUNT >> 8) & 0xFF);
        info[index++] = (byte)(MAX_PORT_COUNT & 0xFF);

        for(i = 0; i < MAX_PORT_COUNT; i++) {
            System.arraycopy(IisDID[i], 0, info, index, IisDIDLen[i]);
            index += IisDIDLen[i];

            info[index++] = (byte)IisPortNameLen[i];
            System.arraycopy(IisPortName[i], 0, info, index, IisPortNameLen[i]);
            index += IisPortNameLen[i];

            info[index++] = (byte)IisDeviceNameLen[i];
            System.arraycopy(IisDeviceName[i], 0, info, index, IisDeviceNameLen[i]);
            index += IisDeviceNameLen[i];

            info[index++] = (byte)IisModelNameLen[i];
            System.arraycopy(IisModelName[i], 0, info, index, IisModelNameLen[i]);
            index += IisModelNameLen[i];
            info[index++] = (byte)IisDIPLen[i];
            System.arraycopy(IisDIP[i], 0, info, index, IisDIPLen[i]);
            index += IisDIPLen[i];

            info[index++] = (byte)IisViewerType[i];
            info[index++] = (byte)IisVCT[i];
        }
        return info;
    }

    @Override
    public ArrayList getStaticActiveViewerInfo(String id) {
        ArrayList<ByteBuffer>   users = new ArrayList<ByteBuffer>();
        
        if(exchangemanager.isLocalExchangeServer(id)) {
            Object[]    sessions = null;
            synchronized (sessionmanager) {
                sessions = sessionmanager.getActiveSessions();
                if (sessions == null)
                    return users;
            }

            for(int i = 0; i < sessions.length; i++) {
                Session s = (Session)sessions[i];
                if((s == null) || (s.ut == 0))
                    continue;

                Object[] viewers = s.getActiveViewers();
                if(viewers == null)
                    continue;
                for(int j = 0; j < viewers.length; j++) {
                    Viewer vr = (Viewer)viewers[j];
                    if(vr.connectedFlag != 0) {
                        byte[]  ports = getViewerPortInfo(vr);
                        int     insize = (ports == null) ? 0 : ports.length;
                        byte[]  viewerinfo = new byte[5 + vr.uip.length + 1 + vr.un.length + insize];
                        int     index = 0;
                        ProtocolData.htons((short)vr.uid, viewerinfo, index);
                        index += 2;
                        ProtocolData.htons((short)vr.vid, viewerinfo, index);
                        index += 2;
                        viewerinfo[index++] = (byte)vr.uip.length;
                        System.arraycopy(vr.uip, 0, viewerinfo, index, vr.uip.length);
                        index += vr.uip.length;
                        if(vr.un != null) {
                            ProtocolData.putLNData(vr.un, 1, viewerinfo, index);
                            index += (vr.un.length + 1);
                        } else
                            viewerinfo[index++] = 0;

                        if(insize > 0) {
                            System.arraycopy(ports, 0, viewerinfo, index, insize);
                            index += insize;
                        }

                        users.add(ByteBuffer.wrap(viewerinfo));
                    }
                }

            }
        } else {
            ExchangeServerInfo ei = exchangemanager.getOnlineExchangeServer(id);
            if(ei == null)
                return null;

            Object[] sessions = ei.getActiveSessions();
            if(sessions == null)
                return users;
            for(int i = 0; i < sessions.length; i++) {
                Session s = (Session)sessions[i];
                if ((s == null) || (s.ut == 0))
                    continue;

                Object[] viewers = s.getActiveViewers();
                if(viewers == null)
                    continue;
                for(int j = 0; j < viewers.length; j++) {
                    Viewer vr = (Viewer)viewers[j];

                    if(vr.connectedFlag != 0) {
                        byte[]  ports = getViewerPortInfo(vr);
                        int     insize = (ports == null) ? 0 : ports.length;
                        byte[]  viewerinfo = new byte[5 + vr.uip.length + 1 + vr.un.length + insize];
                        int     index = 0;

                        ProtocolData.htons((short)vr.uid, viewerinfo, index);
                        index += 2;
                        ProtocolData.htons((short)vr.vid, viewerinfo, index);
                        index += 2;
                        viewerinfo[index++] = (byte)vr.uip.length;
                        System.arraycopy(vr.uip, 0, viewerinfo, index, vr.uip.length);
                        index += vr.uip.length;
                        if (vr.un != null) {
                            ProtocolData.putLNData(vr.un, 1, viewerinfo, index);
                            index += (vr.un.length + 1);
                        } else
                            viewerinfo[index++] = 0;

                        if (insize > 0) {
                            System.arraycopy(ports, 0, viewerinfo, index, insize);
                            index += insize;
                        }

                        users.add(ByteBuffer.wrap(viewerinfo));
                    }
                }

            }
        }

        return users;
    }
    
    @Override
    public Viewer setActiveViewerInformation(ProtocolData pd) {

        if(!hasBytes(pd, 8 + 2 + 2 + 2 + 1))
            return null;
        byte[]  svidbuf = new byte[8];
        System.arraycopy(pd.buf, pd.curpos, svidbuf, 0, 8);
        pd.curpos += 8;
        String svid = new String(svidbuf);

        // unused 16-bit field
        pd.curpos += 2;
        Viewer v = new Viewer();
        v.uid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
        pd.curpos += 2;
        v.vid = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
        pd.curpos += 2;
        v.connectedFlag = 1;

        // Source IP
        int len = pd.buf[pd.curpos++] & 0xFF;
        if(!hasBytes(pd, len + 1))
            return null;
        v.uip = new byte[len];
        System.arraycopy(pd.buf, pd.curpos, v.uip, 0, len);
        pd.curpos += len;
        v.szUIP = new String(v.uip);

        // User name
        len = pd.buf[pd.curpos++] & 0xFF;
        if(!hasBytes(pd, len + 2))
            return null;
        v.un = new byte[len];
        System.arraycopy(pd.buf, pd.curpos, v.un, 0, len);
        pd.curpos += len;
        try {
            v.szName = new String(v.un, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        v.szSVID = svid;

        int count = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
        pd.curpos += 2;

        for(int i = 0; i < count; i++) {
            PortInfo pi = new PortInfo();
            if(!hasBytes(pd, 16 + 1))
                return null;
            byte[] did = new byte[16];
            System.arraycopy(pd.buf, pd.curpos, did, 0, 16);
            pd.curpos += 16;
            pi.szDID = new String(did);

            len = pd.buf[pd.curpos++] & 0xFF;
            if(!hasBytes(pd, len + 1))
                return null;
            byte[] pn = new byte[len];
            System.arraycopy(pd.buf, pd.curpos, pn, 0, len);
            pd.curpos += len;

            len = pd.buf[pd.curpos++] & 0xFF;
            if(!hasBytes(pd, len + 1))
                return null;
            byte[] dn = new byte[len];
            System.arraycopy(pd.buf, pd.curpos, dn, 0, len);
            pd.curpos += len;

            len = pd.buf[pd.curpos++] & 0xFF;
            if(!hasBytes(pd, len + 1))
                return null;
            byte[] modelname = new byte[len];
            System.arraycopy(pd.buf, pd.curpos, modelname, 0, len);
            pd.curpos += len;

            len = pd.buf[pd.curpos++] & 0xFF;
            if(!hasBytes(pd, len + 2))
                return null;
            byte[] dev_ip = new byte[len];
            System.arraycopy(pd.buf, pd.curpos, dev_ip, 0, len);
            pd.curpos += len;

            pi.viewerType = pd.buf[pd.curpos++];

            // iVCT
            pi.iVCT = pd.buf[pd.curpos++];

            pi.szModelName = new String(modelname);
            pi.szDIP = new String(dev_ip);
            try {
                pi.szPortName = new String(pn, "UTF-8");
                pi.szDeviceName = new String(dn, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
            v.addPort(pi);
        }

        if(e2cViewerConnect(v, svid) == 0) {
            DebugCenter.putDebug("Viewer login from " + svid + ", UID=" + v.uid + ", VID=" + v.vid, 3);
        }

        return v;
    }

    private static boolean hasBytes(ProtocolData pd, int n) {
        return pd.buf != null && n >= 0 && pd.curpos >= 0 && pd.curpos <= pd.buf.length - n;
    }

    @Override
    public ArrayList v2cGetActiveViewersInfo(int uid, int vid) {
        ArrayList<Viewer> viewers = new ArrayList<Viewer>();

        Object[] sessions = null;
        synchronized(sessionmanager) {
            sessions = sessionmanager.getActiveSessions();
            if(sessions == null) {
                return null;
            }
        }

        for(int i = 0; i < sessions.length; i++) {
            Session s = (Session) sessions[i];
            if((s == null) || (s.ut == 0))
                continue;
            
            Object[] activeViewers = s.getActiveViewers();
            if (activeViewers == null) {
                continue;
            }

            for (int m = 0; m < activeViewers.length; m++) {
                Viewer v = (Viewer) activeViewers[m];
                if((v.uip == null) || (v.un == null))
                    continue;

                viewers.add(v);
            }
        }

        Object[] servers = exchangemanager.getOnlineExchangeServers();
        if(servers == null)
            return viewers;
        for(int i = 0; i < servers.length; i++) {
            ExchangeServerInfo si = (ExchangeServerInfo)servers[i];
            sessions = si.getActiveSessions();
            if(sessions == null)
                return viewers;
            for(int m = 0; m < sessions.length; m++) {
                Session s = (Session)sessions[m];
                if((s == null) || (s.ut == 0))
                    continue;

                Object[] viewer = s.getActiveViewers();
                if(viewer == null) {
                    continue;
                }
                for(int k = 0; k < viewer.length; k++) {
                    Viewer v = (Viewer)viewer[k];
                    if((v.uip == null) || (v.un == null))
                        continue;
                    viewers.add(v);
                }
            }
        }

        return viewers;
    }

    @Override
    public int t2cSynchTaskFinish(int ilocal, String svid) {
        ExchangeServerInfo  servinfo;

        if(ilocal == 0) {
            Server_info adi = AD4Manager.getInstance().getAServinfo(Main.getInternalConfig().m_AuthSvrConfig, svid);
            if(adi == null) {
                DebugCenter.putDebug("Failed to get the remote server info from local database after synchronization ????????????", 0);
                return -1;
            }
            servinfo = new ExchangeServerInfo();
            servinfo.copyDBServerInfo(adi);

            exchangemanager.addExchangeServer(servinfo);

            AD4Manager.getInstance().PreRegSrvIDsdel(svid);
        } else {

            exchangemanager.dbSynchInit();

            Vector servers = AD4Manager.getInstance().GetServerList(Main.getInternalConfig().m_AuthSvrConfig);
            for(int index = 0; index < servers.size(); index++) {
                Server_info adi = (Server_info)servers.get(index);

                servinfo = new ExchangeServerInfo();
                servinfo.copyDBServerInfo(adi);
                if(adi.getType() == 0) {
                    exchangemanager.setLocalServerInfo(servinfo);
                    szLocalServerID = servinfo.m_ID;
                } else
                    exchangemanager.addExchangeServer(servinfo);

                if(adi.getRole() == 0)
                    exchangemanager.setMasterServerInfo(servinfo);
            }
        }

        waitingSynchTaskFinish = true;

        Vector devices = AD4Manager.getInstance().GetRegisterDevList(Main.getInternalConfig().m_AuthSvrConfig);
        for(int index = 0; index < devices.size(); index++) {

            CC1KDevList di = (CC1KDevList)devices.get(index);
            if(devicemanager.getDevice(di.m_MAC) == null) {
                DeviceInformation regdi = new DeviceInformation();
                System.arraycopy(di.m_MAC, 0, regdi.mac, 0, 6);
                regdi.dsr = di.m_devopt;

                devicemanager.addRegisteredDevice(regdi);

                DeviceInformation dev = devicemanager.getOnlineDevice(regdi.mac);
                if(dev != null)
                    dev.dsr = regdi.dsr;
            }
        }

        {
            Object[] reddevices = devicemanager.getRegisteredDevices();
            if (reddevices != null) {
                for (int index = 0; index < reddevices.length; index++) {
                    DeviceInformation dev = (DeviceInformation) reddevices[index];

                    if (isDeviceDeletedfromDB(dev, devices)) {
                        devicemanager.removeDevice(dev);
                    }
                }
            }
        }

        {
            DeviceInformation   dev;
            Object[] devs = devicemanager.getOnlineDevices();
            if(devs != null) {
                for (int index = 0; index < devs.length; index++) {

                    dev = (DeviceInformation) devs[index];
                    if (devicemanager.getDevice(dev.mac) == null)
                        devicemanager.registerDevice(dev);
                    else
                        devicemanager.removeUnregisteredDevice(dev);
                }
            }
        }

            {
            DeviceInformation dev;
            Object[] devs = devicemanager.getUnRegisteredDevices();
            if(devs != null) {
                    for (int index = 0; index < devs.length; index++) {
                        dev = (DeviceInformation) devs[index];
                        if (devicemanager.getDevice(dev.mac) != null || devicemanager.getOnlineDevice(dev.mac) == null)
                            devicemanager.removeUnregisteredDevice(dev);
                    }
                }
            }

            genericmanager.reset();
            LoadGenericDeviceFromDB(1,1,1);

            macromanager.close();
            LoadMacroListFromDB();

            postDBSynchFinish2LocalServlet(exchangemanager.getLocalServerInfo(), ilocal);

            if(ilocal == 1) {
            MyUtils.sleep(5000);

            // doing self-restart procedure !!!
            exchangemanager.restart(1);
        }

        waitingSynchTaskFinish = false;

        return 0;
    }

    private boolean isDeviceDeletedfromDB(DeviceInformation dev, Vector devlist) {

        for(int index = 0; index < devlist.size(); index++) {
            CC1KDevList di = (CC1KDevList)devlist.get(index);
            String sdi = new String(di.m_MAC);
            String sdev = new String(dev.mac);
            if(sdev.equals(sdi))
                return false;
        }
        return true;
    }

    @Override
    public int t2cUserLogin(String username, String password) {
        Session session = new Session();
        try {
            InetAddress localAddress = InetAddress.getByName("127.0.0.1");
            // source IP
            System.arraycopy(localAddress.getAddress(), 0, session.sip, 0, 4);
            // user IP
            System.arraycopy(localAddress.getAddress(), 0, session.uip, 0, 4);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        }

        session.ut = 0;
        session.setTP(0);
        session.setUnexpectedTP(0);
        session.un = username.getBytes();
        session.psw = password.getBytes();

        if(license.acquireLicenseNumber(session.getUsername()) < 0)
            return -1;
        if(sessionmanager.addSession(session) == 0) {
            DebugCenter.putDebug("Session " + session.toString() + " Logged in, uid=" + session.uid, 3);
            session.confirmSession();
            return session.uid;
        }

        return -2;
    }

    @Override
    public byte[] t2cGetDeviceStatus(String nid) {
        DeviceInformation dev;
        byte[]  mac = getMacByNID(nid);
        if(mac == null)
            return null;
        dev = devicemanager.getOnlineDevice(mac);
        if(dev == null)
            return null;

        return dev.statusinfo;
    }

    @Override
    public String t2cGetDeviceFWVersion(String nid) {
        DeviceInformation dev;
        byte[]  mac = getMacByNID(nid);
        if(mac == null)
            return null;
        dev = devicemanager.getOnlineDevice(mac);
        if(dev == null)
            return null;

        return new String(dev.fwversion);
    }

    @Override
    public DeviceInformation t2cGetOnlineDeviceByMAC(String mac) {
        byte[] device_mac = MyUtils.str2mac(mac);
        if (device_mac == null) {
            return null;
        } else 
            return devicemanager.getOnlineDevice(device_mac);
    }

    @Override
    public int t2cSetDeviceStatus(int uid, String mac, String status) {

        DeviceInformation   dev = null;
        DeviceUser          dvuser;

        byte[] device_mac = getMacByNID(mac);
        byte[] device_status = new byte[status.length()];
        System.arraycopy(status.getBytes(), 0, device_status, 0, status.length());

        Session ss = sessionmanager.getSession(uid);
        if(ss == null)
            return -1;
        if(device_mac == null)
            return -2;

        dev = devicemanager.getOnlineDevice(device_mac);
        if(dev == null)
            return -3;

        String serverID = dev.registeredServID;
        if(exchangemanager.isLocalExchangeServer(serverID)) {
            if(dev.isOnline()) {
                DeviceInformation res = ss.getPLCDevice(device_mac);
                if(res != null) {
                    res.copyRegInformationFrom(dev);
                    SocketUser user = dev.getSocketUser();
                    if(user instanceof DeviceUser) {
                        dvuser = (DeviceUser)user;
                        return taskuserSetDeviceStatus(dvuser, res, device_status);
                    }
                    return -4;
                } else {
                    res = taskuserLoginDevice(uid, device_mac);
                    if(res != null) {
                        res.copyRegInformationFrom(dev);
                        SocketUser user = dev.getSocketUser();
                        if(user instanceof DeviceUser) {
                            dvuser = (DeviceUser)user;
                            return taskuserSetDeviceStatus(dvuser, res, device_status);
                        }
                    }
                }

                return -5;
            } else {
                DebugCenter.putDebug("Task failed to set port status because device offline.", 1);
                return -6;
            }
        } else
            DebugCenter.putDebug("Task failed to set port status because device on remote server.", 1);

        return -7;
    }

    private int taskuserSetDeviceStatus(DeviceUser user, DeviceInformation dev, byte[] device_status) {
        try {
            user.acquire();

            if(user.setDeviceStatusByPLC(dev, device_status) == 0) {
                user.release();
                return 0;
            } else {
                user.release();
                return -21;
            }
        }
        catch(Exception e) {
            user.release();
            return -22;
        }
    }

    @Override
    public int t2cSetDevRedundantPortStatus(int uid, String mac, int usbstatus, int poeStatus, String status) {

        DeviceInformation   dev = null;
        DeviceUser          dvuser;

        byte[] device_mac = getMacByNID(mac);
        byte[] device_status = new byte[status.length()];
        System.arraycopy(status.getBytes(), 0, device_status, 0, status.length());

        Session ss = sessionmanager.getSession(uid);
        if(ss == null)
            return -1;
        if(device_mac == null)
            return -2;

        dev = devicemanager.getOnlineDevice(device_mac);
        if(dev == null)
            return -3;

        String serverID = dev.registeredServID;
        if(exchangemanager.isLocalExchangeServer(serverID)) {
            if(dev.isOnline()) {
                DeviceInformation res = ss.getPLCDevice(device_mac);
                if(res != null) {
                    res.copyRegInformationFrom(dev);
                    SocketUser user = dev.getSocketUser();
                    if(user instanceof DeviceUser) {
                        dvuser = (DeviceUser)user;
                        return taskuserSetDevRedundantPortStatus(dvuser, res, device_status, usbstatus, poeStatus);
                    }
                    return -4;
                } else {
                    res = taskuserLoginDevice(uid, device_mac);
                    if(res != null) {
                        res.copyRegInformationFrom(dev);
                        SocketUser user = dev.getSocketUser();
                        if(user instanceof DeviceUser) {
                            dvuser = (DeviceUser)user;
                            return taskuserSetDevRedundantPortStatus(dvuser, res, device_status, usbstatus, poeStatus);
                        }
                    }
                }

                return -5;
            } else {
                DebugCenter.putDebug("Task failed to set redundant port status because device offline.", 1);
                return -6;
            }
        } else
            DebugCenter.putDebug("Task failed to set redundant port status because device on remote server.", 1);

        return -7;
    }




	private int taskuserSetDevRedundantPortStatus(DeviceUser du, DeviceInformation di, byte[] bstatus, int portIndex,
			int portValue) {
		if (di.getDeviceType() == 1) {
			try {
				du.acquire();
				if (du.setDevRedundantPortStatus(di, bstatus, portIndex, portValue) == 0) {
					du.release();
					return 0;
				} else {
					du.release();
					return -21;
				}
			} catch (Exception e) {
				du.release();
				return -22;
			}
		} else {
			// collect the values of all "ID=" entries, one per line
			ArrayList<String> callbackarray = new ArrayList<String>();
			String curCallbackStr = new String(bstatus);
			int callbackStart = -1;
			int callbackEnd = -1;
			while (true) {
				callbackStart = curCallbackStr.indexOf("ID=");
				callbackEnd = curCallbackStr.indexOf("\n", callbackStart + 3);
				if (!((callbackStart >= 0) && (callbackEnd > 0) && (callbackEnd > callbackStart))) {
					break;
				}
				callbackarray.add(curCallbackStr.substring(callbackStart + 3, callbackEnd));
				curCallbackStr = curCallbackStr.substring(callbackEnd);
			}
			callbackStart = 0;
			String allcallback = "";
			while (callbackStart < callbackarray.size()) {
				allcallback += (String) callbackarray.get(callbackStart) + "\n";
				callbackStart++;
			}
			byte[] bcallback = allcallback.getBytes();
			int ns_off = 64;

			try {
				du.acquire();
				if (du.setDevPortProperty(di, ns_off, portIndex, portValue, bcallback) == 0) {
					if (du.setDeviceStatusByPLC(di, bstatus) == 0) {
						du.release();
						return (0);
					} else {
						du.release();
						return -21;
					}
				} else {
					du.release();
					return -22;
				}

			} catch (Exception e) {
				du.release();
				return -23;
			}

		}

	}

	private DeviceInformation taskuserLoginDevice(int sessionid, byte[] hmac) {
		Session se = null;
		se = sessionmanager.getSession(sessionid);
		if (se == null) {
			return null;
		}

		DeviceInformation di = null;
		SocketUser du = null;
		DeviceInformation returndi = null;
		di = devicemanager.getOnlineDevice(hmac);
		if (di == null)
			return null;
		
		String targetexsvrid = di.registeredServID;
		if(exchangemanager.isLocalExchangeServer(targetexsvrid)){
			
			if(!di.isOnline())return null;
			
			returndi = se.getPLCDevice(hmac);
			if (returndi == null) {
				du = di.getSocketUser();
				if (du instanceof DeviceUser) {
					returndi = taskuserLogin2Device4PLC((DeviceUser) du, se, di);
				}
				if (returndi != null) {
					returndi.ack = 0;
				}
				return returndi;
			} else {
				returndi.ack = 0;
				return returndi;
			}
		}
		else{
		return null;
		}
	}

	private DeviceInformation taskuserLogin2Device4PLC(DeviceUser du, Session se, DeviceInformation di) {

		if (devicemanager.getDevice(di.mac) == null && devicemanager.getUnRegisteredDevice(di.mac) == null)
			return null;

		int offset = 0;
		byte[] b = new byte[32];
		int secsDiff = 0;
		DeviceInformation returndi = null;

		try {
			System.arraycopy(di.mac, 0, b, offset, 6);
			offset += 6;
			secsDiff = di.sync + di.reviseTime();
			
			b[offset + 3] = (byte) (secsDiff & 0xff);
			b[offset + 2] = (byte) ((secsDiff >> 8) & 0xff);
			b[offset + 1] = (byte) ((secsDiff >> 16) & 0xff);
			b[offset + 0] = (byte) ((secsDiff >> 24) & 0xff);

			offset += 4;
			b[offset] = 40;
			offset += 1;
			b[offset] = 0;
			offset += 1;

			int i = offset;
			for (; i < 32; i++) {
				b[i] = (byte) (100 * Math.random());
			}

			int ret = license.getAuthenticationEIData(di.mac, secsDiff, se.ei);
			if (ret < 0) {
				DebugCenter.putDebug("Failed to get authentication EI data when login to device 4 PLC, cn = " + ret, 0);
				return null;
			}
			
			du.acquire();
			int retcode = du.loginUser2Device4PLC(se, di);
			if (retcode == 0) {
				returndi = new DeviceInformation(di);
				returndi.setSession(se);
				se.addPLCDevice(returndi);

				devicemanager.loginPLCDevice(returndi);

			} else {
				returndi = null;
			}
			du.release();
		} catch (Exception e) {
			du.release();
			return null;
		}

		return returndi;
	}

	/**
	 * Post a firmware upgrade to the online devices given by nids
	 * 
	 * @return 0 on success, -1 on any failure
	 */

	@Override
	public int t2cFirmwareUpgrade(int sessionid, String nids, String filename, String remotepath, String localfilepath) {

		DeviceInformation di;
		Session se;

		se = sessionmanager.getSession(sessionid);
		if (se == null)
			return -1;

		byte[] bid = null;
		String ids = null;
		HashMap<String, DeviceInformation> alldi = new HashMap<String, DeviceInformation>();

		if (nids.length() == 12) {
			// mac address
			ids = nids;
			bid = new byte[6];
			MyUtils.hexStringToBytes(ids, bid, 0, 12);

			di = devicemanager.getOnlineDevice(bid);
			if (di != null)
				alldi.put((String) di.getMacID(), di);

		} else {
			String[] nidary = nids.split("\n");
			for (int i = 0; i < nidary.length; i++) {
				bid = getMacByNID(nidary[i]);
				if (bid != null) {
					di = devicemanager.getOnlineDevice(bid);
					if (di != null) {
						DeviceInformation mapdi = alldi.get(di.getMacID());
						if (mapdi == null)
							alldi.put((String) di.getMacID(), di);
					}
				}
			}
		}

		if (alldi.isEmpty()) {
			DebugCenter.putDebug("Failed to post to device to do F/W upgrade, no online device can be found.", 0);
			return -1;
		}

		Object[] alldit = alldi.values().toArray();
		for (int i = 0; i < alldit.length; i++) {
			DeviceInformation cdi = (DeviceInformation) alldit[i];
			DeviceInformation ssdi = null;
			String targetexsvrid = cdi.registeredServID;
			if(exchangemanager.isLocalExchangeServer(targetexsvrid)){
			
				if(!cdi.isOnline()){
					DebugCenter.putDebug("Failed to post to device to do F/W upgrade, device is offline.", 0);
					return -1;
				}

				
				ssdi = se.getPLCDevice(cdi.mac);
				if (ssdi == null) {
					ssdi = taskuserLoginDevice(sessionid, cdi.mac);
					if (ssdi == null) {
						DebugCenter.putDebug("Failed to post to device to do F/W upgrade, device is null.", 0);
						return -1;
					}
					ssdi.copyRegInformationFrom(cdi);

					if (cdi.getSocketUser() instanceof DeviceUser) {
						boolean ret = postFirmwareUpgrade2Device(ssdi, filename, remotepath, localfilepath);
						if (!ret) {
							String realdi = ssdi.toString();
							DebugCenter.putDebug("Failed to post to device to do F/W upgrade " + realdi, 0);
							return -1;
						} else {
							String realdi = ssdi.toString();
							DebugCenter.putDebug("Successed to post to device to do F/W upgrade " + realdi, 3);
						}
					} else {
						DebugCenter.putDebug("Failed to post to device to do F/W upgrade, it's not a device.", 0);
						return -1;
					}
				} else {
					ssdi.copyRegInformationFrom(cdi);
					if (cdi.getSocketUser() instanceof DeviceUser) {
						boolean ret = postFirmwareUpgrade2Device(ssdi, filename, remotepath, localfilepath);
						if (!ret) {
							String realdi = ssdi.toString();
							DebugCenter.putDebug("Failed to post to device to do F/W upgrade " + realdi, 0);
							return -1;
						} else {
							String realdi = ssdi.toString();
							DebugCenter.putDebug("Successed to post to device to do F/W upgrade " + realdi, 3);
						}

					} else {
						DebugCenter.putDebug("Failed to post to device to do F/W upgrade, it's not a device.", 0);
						return -1;
					}
				}
			}else{
				DebugCenter.putDebug("Failed to post to device to do F/W upgrade, device is not belong to local server.", 0);
				return -1;
			}
		}

		return 0;
	}

	@Override
	public byte[] t2cBackupConfigAccountInfo(int sessionid, String nids, String filename, String remotepath) {

		DeviceInformation di;
		Session se;

		se = sessionmanager.getSession(sessionid);
		if (se == null)
			return null;

		HashMap<String, DeviceInformation> alldi = new HashMap<String, DeviceInformation>();

		String[] nidary = nids.split("\n");
		for (int i = 0; i < nidary.length; i++) {
			byte[] bid = getMacByNID(nidary[i]);
			if (bid != null) {
				di = devicemanager.getOnlineDevice(bid);
				if (di != null) {
					DeviceInformation mapdi = alldi.get(di.getMacID());
					if (mapdi == null)
						alldi.put((String) di.getMacID(), di);
				}
			}
		}

		if (alldi.isEmpty()) {
			DebugCenter.putDebug("Failed to backup config from device, no online device can be found.", 0);
			return null;
		}

		Object[] alldit = alldi.values().toArray();
		for (int i = 0; i < alldit.length; i++) {
			DeviceInformation cdi = (DeviceInformation) alldit[i];
			DeviceInformation ssdi = null;
			
			String targetexsvrid = cdi.registeredServID;
			if(exchangemanager.isLocalExchangeServer(targetexsvrid)){
			
				if(!cdi.isOnline())return null;
				
				ssdi = se.getPLCDevice(cdi.mac);
				if (ssdi == null) {
					ssdi = taskuserLoginDevice(sessionid, cdi.mac);
					if (ssdi == null)
						return null;

					ssdi.copyRegInformationFrom(cdi);

					if (cdi.getSocketUser() instanceof DeviceUser) {
						byte[] ret = postBackup2Device(ssdi, filename, remotepath);
						if (ret == null) {
							DebugCenter.putDebug(
									"Failed to post to device to do backup config/account info " + ssdi.toString(), 0);
							return null;
						} else {
							return ret;
						}
					} else {
						return null;
					}
				} else {
					ssdi.copyRegInformationFrom(cdi);
					if (cdi.getSocketUser() instanceof DeviceUser) {
						byte[] ret = postBackup2Device(ssdi, filename, remotepath);
						if (ret == null) {
							DebugCenter.putDebug(
									"Failed to post to device to do backup config/account info " + ssdi.toString(), 0);
							return null;
						} else {
							return ret;
						}

					} else {
						return null;
					}
				}
			}else{
				return null;
			}
		}

		return null;
	}

	@Override
	public int t2cRestoreConfigAccountInfo(int sessionid, String nids, String filename, String remotepath,
			byte[] filecontent) {
		DeviceInformation di;
		Session se;

		se = sessionmanager.getSession(sessionid);
		if (se == null)
			return -1;

		HashMap<String, DeviceInformation> alldi = new HashMap<String, DeviceInformation>();

		String[] nidary = nids.split("\n");
		for (int i = 0; i < nidary.length; i++) {
			byte[] bid = getMacByNID(nidary[i]);
			if (bid != null) {
				di = devicemanager.getOnlineDevice(bid);
				if (di != null) {
					DeviceInformation mapdi = alldi.get(di.getMacID());
					if (mapdi == null)
						alldi.put((String) di.getMacID(), di);
				}
			}
		}

		Object[] alldit = alldi.values().toArray();
		for (int i = 0; i < alldit.length; i++) {
			DeviceInformation cdi = (DeviceInformation) alldit[i];
			DeviceInformation ssdi = null;
			
			String targetexsvrid = cdi.registeredServID;
			if(exchangemanager.isLocalExchangeServer(targetexsvrid)){
			
				if(!cdi.isOnline())return -6;
				
				ssdi = se.getPLCDevice(cdi.mac);
				if (ssdi == null) {
					ssdi = taskuserLoginDevice(sessionid, cdi.mac);
					if (ssdi == null)
						return -5;

					ssdi.copyRegInformationFrom(cdi);

					if (cdi.getSocketUser() instanceof DeviceUser) {
						boolean ret = postRestore2Device(ssdi, filename, remotepath, filecontent);
						if (!ret) {
							DebugCenter.putDebug(
									"Failed to post to device to do restore config/account info " + ssdi.toString(), 0);
							return -4;
						}
						return 0;
					} else {
						return -5;
					}
				} else {
					ssdi.copyRegInformationFrom(cdi);
					if (cdi.getSocketUser() instanceof DeviceUser) {
						boolean ret = postRestore2Device(ssdi, filename, remotepath, filecontent);
						if (!ret) {
							DebugCenter.putDebug(
									"Failed to post to device to do restore config/account info " + ssdi.toString(), 0);
							return -2;
						}
						return 0;

					} else {
						return -3;
					}
				}
			}else{
				return -7;
			}
		}

		return 0;
	}

	@Override
	public int t2cCheckRemoteCCServerStatus(String serverid) {
		ExchangeServerInfo cc = exchangemanager.getOnlineExchangeServer(serverid);
		if (cc == null)
			return 0;
		else
			return 1;
	}
	
	@Override
	public int t2cTaskStatusUpdate(int taskid, byte[] b){
		
		ExchangeServerInfo exsvr = exchangemanager.getLocalServerInfo();
		exchangemanager.updateRealtimeData2CCServers(exsvr, 4, taskid, b);
		
		return 0;
	}

	@Override
	public void e2cUpdateTaskStatus(ExchangeServerInfo exsvr, byte[] b, boolean isreregister) {

		DelayTimerJobs dtj = new DelayTimerJobs();
		dtj.setTaskServerInfo(exsvr.m_ID, exsvr.m_IP, exsvr.m_httpsport, b);
		dtj.start(this, 11, 100);

	}

	@Override
	public void i2cUpdateTaskStatusNow(String targetsrvid, String targeturl, int taskid, byte[] b) {
		taskmanager.refreshReplicateTaskWaitTime(targetsrvid, targeturl, taskid, b);
	}

	@Override
	public void i2cUpdateTaskStatusServerRegister(String targetsrvid, String irips, int taskid, byte[] b) {
		taskmanager.refreshReplicateTaskWaitTime(targetsrvid, irips, taskid, b);
	}

	@Override
	public ExchangeServerInfo t2cGetCCServerInfo(String svrid) {

		ExchangeServerInfo ccsvr = new ExchangeServerInfo();
		if(exchangemanager.isLocalExchangeServer(svrid)){
			
			ccsvr = exchangemanager.getLocalServerInfo();
			ccsvr.m_IP = network.getMyLocalIPv4();
			
		}else{
			ccsvr = exchangemanager.getOnlineExchangeServer(svrid);
			if(ccsvr==null)ccsvr = exchangemanager.getExchangeServer(svrid);
		}
		return ccsvr;
	}

	boolean postLogintoRemoteSvr(ExchangeServerInfo ci, int role, String username, String password, byte[] hmac,
			DeviceInformation di) {
		String remoteHost = ci.m_IP;
		int port = ci.m_httpsport;

		String m = MyUtils.bytesToHexString(hmac, 0, 6);
		UtilParse util = new UtilParse(1, role, username, password, m, remoteHost, port);

		String info = util.PostComm();
		if (info.equals("")) {
			return false;
		}

		util.setValue(info);
		String spi = util.getValue("PI");
		String sdir = util.getValue("DIR");

		String supcc = util.getValue("UPC");
		String suscc = util.getValue("USC");

		System.arraycopy(spi.getBytes(), 0, di.pi, 0, spi.length());

		di.tmpdir = new byte[sdir.length()];
		System.arraycopy(sdir.getBytes(), 0, di.tmpdir, 0, sdir.length());

		di.tmpupc = new byte[supcc.length()];
		System.arraycopy(supcc.getBytes(), 0, di.tmpupc, 0, supcc.length());

		di.tmpusc = new byte[suscc.length()];
		System.arraycopy(suscc.getBytes(), 0, di.tmpusc, 0, suscc.length());

		return true;
	}

	boolean postLoginDeviceDirectAccesstoRemoteSvr(ExchangeServerInfo ci, int role, String username, String password,
			byte[] hmac, DeviceInformation di, int passkey, int webcmd) {
		String remoteHost = ci.m_IP;
		int port = ci.m_httpsport;

		String m = MyUtils.bytesToHexString(hmac, 0, 6);

		UtilParse util = new UtilParse(21, role, username, password, m, remoteHost, port, passkey,
				webcmd);
		String directurl = util.PostWebURLComm();
		if (directurl.equals("")) {
			return false;
		}
		di.webDirectURL = new byte[directurl.length()];
		System.arraycopy(directurl.getBytes(), 0, di.webDirectURL, 0, directurl.length());

		return true;
	}

	boolean postOPtoRemoteSvr(ExchangeServerInfo ci, int role, String username, String password, byte[] hmac, byte[] op,
			byte[] oppara) {
		String remoteHost = ci.m_IP;
		int port = ci.m_httpsport;

		String m = MyUtils.bytesToHexString(hmac, 0, 6);
		String path = new String(op);
		String path1 = "";
		if (oppara == null) {
			path1 = "";
		} else {
			path1 = new String(oppara);
		}

		UtilParse util = new UtilParse(2, role, username, password, m, remoteHost, port, path, path1);

		String info = util.PostOPComm();

		if (info.equals("")) {
			return false;
		}

		return true;
	}

	boolean postSysMacrotoRemoteSvr(ExchangeServerInfo ci, int role, String username, String password, byte[] hmac,
			byte[] op) {
		String remoteHost = ci.m_IP;
		int port = ci.m_httpsport;

		String m = MyUtils.bytesToHexString(hmac, 0, 6);
		String path = new String(op);

		UtilParse util = new UtilParse(999999, role, username, password, m, remoteHost, port, path, "");

		String info = util.PostOPComm();

		if (info.equals("")) {
			return false;
		}

		return true;
	}

	boolean postRedundantOPtoRemoteSvr(ExchangeServerInfo ci, int role, String username, String password, byte[] hmac,
			byte[] op, byte[] oppara, int pos, int port_index) {
		String remoteHost = ci.m_IP;
		int port = ci.m_httpsport;

		String m = MyUtils.bytesToHexString(hmac, 0, 6);
		String path = new String(op);
		String path1 = "";
		if (oppara == null) {
			path1 = "";
		} else {
			path1 = new String(oppara);
		}

		UtilParse util = new UtilParse(20, role, username, password, m, remoteHost, port, path, path1, port_index, pos);

		String info = util.PostReduntOPComm();
		if (info.equals("")) {
			return false;
		}

		return true;
	}

	boolean postDeleteDevice2RemoteSvr(ExchangeServerInfo ci, int role, String username, byte[] hmac) {
		String remoteHost = ci.m_IP;
		int port = ci.m_httpsport;

		String m = MyUtils.bytesToHexString(hmac, 0, 6);

		return true;
	}

	boolean postDBSynchFinish2LocalServlet(ExchangeServerInfo ci, int role) {


		String remoteHost = "127.0.0.1";
		int port = ci.m_httpsport;
		
		Protocol ssl = new Protocol("https", new SSLSocketFactory(), port);
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(remoteHost, port, ssl);
		
		int response = 0;
		String info = "";
		String request = "?";
		String url = "";

		request = "/ccadmin/mgrsvr.srv?type=7&ROLE="+role;
		
		url = url.concat(request);
		
		PostMethod httppost = new PostMethod(url);
		try {
			response = httpClient.executeMethod(httppost);
			info = httppost.getResponseBodyAsString();
			if (info.equals("")) {
				DebugCenter.putDebug("Reload merging failure", 0);
			}

		} catch (IOException e) {

			e.printStackTrace();
			return false;
		}

		return true;

	}

	int postAutoRegisterRequest2Master(ExchangeServerInfo remoteCCInfo, ExchangeServerInfo myLocalCCSvr) {

		String remoteHost = remoteCCInfo.m_IP;
		int port = remoteCCInfo.m_httpsport;

		String username = "";
		String pwd = "";

		int slavemngport = myLocalCCSvr.m_managerport;
		int slavehttptport = myLocalCCSvr.m_httpsport;
		String slavesvrname = myLocalCCSvr.m_Name;
		String slavesvrid = myLocalCCSvr.m_ID;

		String url = "";

		// IPv6 addresses are bracketed in the URL
		if (remoteHost.indexOf(":") > -1) {
			url = "https://" + "[" + remoteHost + "]" + ":" + port + "/ccadmin/mgrsvr.srv";
		} else {
			url = "https://" + remoteHost + ":" + port + "/ccadmin/mgrsvr.srv";
		}

		jcc.webapp.admin.common.UtilSend sdirectory = new jcc.webapp.admin.common.UtilSend();
		sdirectory.initPostConnection(url);

		String reg = null;
		try {
			reg = "";
			reg += "type=" + 5 + "&AUTO=" + 1 + "&HTPS_PORT=" + slavehttptport + "&MNG_PORT=" + slavemngport
					+ "&SVRNAME=" + URLEncoder.encode(slavesvrname, "UTF-8") + "&SVRID=" + slavesvrid + "&USERNAME="
					+ username + "&PASSWORD=" + pwd + "&MASTER_IP=" + remoteHost + "&MASTER_PORT=" + port + "&SLAVES="
					+ "";
		} catch (UnsupportedEncodingException e1) {
			return -1;
		}

		try {

			String tmp = sdirectory.postDataRemote(reg);
			String info = URLDecoder.decode(tmp, "UTF-8");

			if (info.equals("")) {
				DebugCenter.putDebug("automatically register post slave failure", 0);
				return -1;
			}
			if (info.equalsIgnoreCase("License Limited")) {
				return 0;
			}

			String[] rtsvrinfo = info.split(",");
			int rtmasterport = Integer.parseInt(rtsvrinfo[0]);
			String rtmasterid = rtsvrinfo[1];

			int rtmastermngport = Integer.parseInt(rtsvrinfo[2]);
			int rtmasterhttpsport = Integer.parseInt(rtsvrinfo[3]);
			String rtmastername = rtsvrinfo[4];
			String rtmasterver = rtsvrinfo[5];

			int createmaster = i2cRegisterServerInfo(rtmasterport, rtmasterid, rtmasterhttpsport, rtmastermngport,
					rtmastername, rtmasterver);
			if (createmaster < 0) {
				DebugCenter.putDebug("automatically register create master failure", 0);
				return -1;
			}

		} catch (UnsupportedEncodingException e) {
			return -1;
		}

		return 1;
	}

	boolean postFirmwareUpgrade2Device(DeviceInformation di, String filename, String remotepath, String local) {
		String ssonid = null;

		String piid = new String(di.pi, 0, di.pi.length).trim();
		ssonid = remotepath.replace("#", piid);

		UtilFile util = new UtilFile("", local);
		String info = util.PostFileToDevice(di.getIP(), di.hsp, filename, ssonid);
		if (info.equalsIgnoreCase("")) {

			DebugCenter.putDebug("invalid file can not be uploaded", 0);
			return false;
		}

		return true;
	}

	byte[] postBackup2Device(DeviceInformation di, String filename, String remotepath) {
		String ssonid = null;
		byte[] filecontent = null;

		String piid = new String(di.pi, 0, di.pi.length).trim();
		ssonid = remotepath.replace("#", piid);

		UtilFile util = new UtilFile("", "");
		filecontent = util.GetFileFromDevice(di.getIP(), di.hsp, filename, ssonid);
		if (filecontent == null) {

			DebugCenter.putDebug("invalid file can not be uploaded", 0);
			return null;
		}

		return filecontent;
	}

	boolean postRestore2Device(DeviceInformation di, String filename, String remotepath, byte[] filecontent) {

		return true;
	}




	
	
	
	
	//local Server Key information
	
	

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
	
	

	
	@Override
	public int i2cDeleteMonitorGenericDevice(String szDevID)
	{
		int iRet=0;
		if( exchangemanager.isLocalMasterRunning()==false)
			return -1;
			
		GenericDevInfo di = genericmanager.getGenericDevice( szDevID );
		if(di==null)
		{
			return -2;
		}
		GenericDevInfo odi = genericmanager.getOnlineGenericDevice( szDevID );
		if( odi!=null)
		{//online
			ExchangeServerInfo si = exchangemanager.getLocalServerInfo();
			int iPos=0;
			int iLenDID = odi.m_DID.getBytes().length;
			int spLen= odi.m_instInfo.getBytes().length;
			
			int iLen=10+iLenDID+2+spLen;
			byte[] queryMsgBuffer = new byte[iLen];
								
			queryMsgBuffer[iPos]=(byte)(iLenDID&0xFF);
			iPos+=1;				  		 				
			System.arraycopy(odi.m_DID.getBytes(),0,queryMsgBuffer,iPos,iLenDID);
			iPos+=iLenDID;
	        
			
	    					
			queryMsgBuffer[iPos]=(byte)-2;
			iPos+=1;				  		 				
			queryMsgBuffer[iPos]=(byte)((spLen>>8)&0xFF);
			iPos+=1;
			queryMsgBuffer[iPos]=(byte)((spLen)&0xFF);
			iPos+=1;				  		 				
			System.arraycopy(odi.m_instInfo.getBytes(),0,queryMsgBuffer,iPos,spLen);
			iPos+=spLen;
					
			
	    					
			DebugCenter.putDebug("Local generic device deleted (online -> delete), monitoring server (" +  odi.m_SVID +   ")." , 2);
			exchangemanager.updateRealtimeData2CCServers( si, 3, iLen, queryMsgBuffer );   						
			
			genericmanager.removeOnlineGenericDevice( szDevID );
			
		}
		
		
		
		if( genericmanager.getMonitGenericDevice(szDevID)!=null)
		{
			genericmanager.removeMonitGenericDevice(szDevID);
			
			DebugCenter.putDebug("Local generic device is deleted, it is monitoring by local server." , 2);
		}
		else
		{
			ExchangeServerInfo si = exchangemanager.getLocalServerInfo(); 
			
				
			int iPos=0;
			int iLenDID = di.m_DID.getBytes().length;
			int iLenIP = di.m_IP.getBytes().length;
			int iLenSubType = di.m_subType.getBytes().length;
			int iLenAdmin = di.m_adminName.getBytes().length;
			int iLenPSW = di.m_adminPSW.getBytes().length;
			int iLenUUID = di.m_UUID.getBytes().length;
			int iLenSField = di.m_unField.getBytes().length;
			int iLenPField = di.m_pswField.getBytes().length;
			
			int iLen=4+8+1+iLenDID+1+iLenIP+2+1+iLenSubType+1+iLenAdmin+1+iLenPSW+2+2+iLenUUID
						  	+2+1+iLenSField+1+iLenPField+2+2+2;
			byte[] queryMsgBuffer = new byte[iLen];
			
					
			ProtocolData.htoni(di.m_iType,queryMsgBuffer,iPos);//type
			iPos+=4;
			
			
			di.m_SVID="FFFFFFFF";
			System.arraycopy((di.m_SVID).getBytes(),0,queryMsgBuffer,iPos,8);
			iPos+=8;//svid
					
			queryMsgBuffer[iPos]=(byte)(iLenDID&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_DID).getBytes(),0,queryMsgBuffer,iPos,iLenDID);
			iPos+=iLenDID;
	        
			
			queryMsgBuffer[iPos]=(byte)(iLenIP&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_IP).getBytes(),0,queryMsgBuffer,iPos,iLenIP);
			iPos+=iLenIP;									  		

			queryMsgBuffer[iPos]=(byte)((di.m_iPort>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)(di.m_iPort&0xFF);
			iPos+=1;									  		 				
			
			queryMsgBuffer[iPos]=(byte)(iLenSubType&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_subType).getBytes(),0,queryMsgBuffer,iPos,iLenSubType);
			iPos+=iLenSubType;	
			
			
			queryMsgBuffer[iPos]=(byte)(iLenAdmin&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_adminName).getBytes(),0,queryMsgBuffer,iPos,iLenAdmin);
			iPos+=iLenAdmin;			
			
			queryMsgBuffer[iPos]=(byte)(iLenPSW&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_adminPSW).getBytes(),0,queryMsgBuffer,iPos,iLenPSW);
			iPos+=iLenPSW;				
			
			queryMsgBuffer[iPos]=(byte)((di.m_iTimeout>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)((di.m_iTimeout)&0xFF);
			iPos+=1;									  		 								
	
			queryMsgBuffer[iPos]=(byte)((iLenUUID>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)((iLenUUID)&0xFF);
			iPos+=1;									  		 								
	
			System.arraycopy((di.m_UUID).getBytes(),0,queryMsgBuffer,iPos,iLenUUID);
			iPos+=iLenUUID;
	
			
			queryMsgBuffer[iPos]=(byte)((di.m_iConnType>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)((di.m_iConnType)&0xFF);
			iPos+=1;	
			
			
			queryMsgBuffer[iPos]=(byte)(iLenSField&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_unField).getBytes(),0,queryMsgBuffer,iPos,iLenSField);
			iPos+=iLenSField;						
	
			queryMsgBuffer[iPos]=(byte)(iLenPField&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((di.m_pswField).getBytes(),0,queryMsgBuffer,iPos,iLenPField);
			iPos+=iLenPField;				
				
			
			queryMsgBuffer[iPos]=(byte)((di.m_iPort2>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)((di.m_iPort2)&0xFF);
			iPos+=1;							
	
	        queryMsgBuffer[iPos]=(byte)((di.m_iMonitFlag>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)((di.m_iMonitFlag)&0xFF);
			iPos+=1;							
	
			queryMsgBuffer[iPos]=(byte)((di.m_iMonitInterval>>8)&0xFF);
			iPos+=1;
	        queryMsgBuffer[iPos]=(byte)((di.m_iMonitInterval)&0xFF);
			iPos+=1;									  		 								
	
		
	    					
			exchangemanager.updateRealtimeData2CCServers( si, 2, iLen, queryMsgBuffer );   						
		

			DebugCenter.putDebug("Local generic device deleted, it is monitoring by remote server." , 2);


		}
		
		
		
		genericmanager.removeGenericDevice( szDevID );
		
		return iRet;
	}

	
	@Override
	public int i2cPollingGenericDeviceStatus(String szDevID)
	{
		
		int iRet=0;
		ExchangeServerInfo si = exchangemanager.getLocalServerInfo();
		
		GenericDevInfo od = genericmanager.getOnlineGenericDevice(szDevID );
		if(od==null)
		{
			DebugCenter.putDebug("Servlet try to get an offline device's status, DID: "+szDevID,1);
			return -1;
		}
		
		
		
		od.m_iMonitFlag|=0x80;//set high level flag 
		
		int iPos=0;
		int iLenDID = od.m_DID.getBytes().length;
		int iLenIP = od.m_IP.getBytes().length;
		int iLenSubType = od.m_subType.getBytes().length;
		int iLenAdmin = od.m_adminName.getBytes().length;
		int iLenPSW = od.m_adminPSW.getBytes().length;
		int iLenUUID = od.m_UUID.getBytes().length;
		int iLenSField = od.m_unField.getBytes().length;
		int iLenPField = od.m_pswField.getBytes().length;
		
		int iLen=4+8+1+iLenDID+1+iLenIP+2+1+iLenSubType+1+iLenAdmin+1+iLenPSW+2+2+iLenUUID
					  	+2+1+iLenSField+1+iLenPField+2+2+2;
		byte[] queryMsgBuffer = new byte[iLen];
		
				
		ProtocolData.htoni(od.m_iType,queryMsgBuffer,iPos);//type
		iPos+=4;
		
		
		System.arraycopy((od.m_SVID).getBytes(),0,queryMsgBuffer,iPos,8);
		iPos+=8;//svid
				
		queryMsgBuffer[iPos]=(byte)(iLenDID&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_DID).getBytes(),0,queryMsgBuffer,iPos,iLenDID);
		iPos+=iLenDID;
        
		
		queryMsgBuffer[iPos]=(byte)(iLenIP&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_IP).getBytes(),0,queryMsgBuffer,iPos,iLenIP);
		iPos+=iLenIP;									  		

		queryMsgBuffer[iPos]=(byte)((od.m_iPort>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)(od.m_iPort&0xFF);
		iPos+=1;									  		 				
		
		queryMsgBuffer[iPos]=(byte)(iLenSubType&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_subType).getBytes(),0,queryMsgBuffer,iPos,iLenSubType);
		iPos+=iLenSubType;	
		
		
		queryMsgBuffer[iPos]=(byte)(iLenAdmin&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_adminName).getBytes(),0,queryMsgBuffer,iPos,iLenAdmin);
		iPos+=iLenAdmin;			
		
		queryMsgBuffer[iPos]=(byte)(iLenPSW&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_adminPSW).getBytes(),0,queryMsgBuffer,iPos,iLenPSW);
		iPos+=iLenPSW;				
		
		queryMsgBuffer[iPos]=(byte)((od.m_iTimeout>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)((od.m_iTimeout)&0xFF);
		iPos+=1;									  		 								

		queryMsgBuffer[iPos]=(byte)((iLenUUID>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)((iLenUUID)&0xFF);
		iPos+=1;									  		 								

		System.arraycopy((od.m_UUID).getBytes(),0,queryMsgBuffer,iPos,iLenUUID);
		iPos+=iLenUUID;

		
		queryMsgBuffer[iPos]=(byte)((od.m_iConnType>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)((od.m_iConnType)&0xFF);
		iPos+=1;	
		
		
		queryMsgBuffer[iPos]=(byte)(iLenSField&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_unField).getBytes(),0,queryMsgBuffer,iPos,iLenSField);
		iPos+=iLenSField;						

		queryMsgBuffer[iPos]=(byte)(iLenPField&0xFF);
		iPos+=1;				  		 				
		System.arraycopy((od.m_pswField).getBytes(),0,queryMsgBuffer,iPos,iLenPField);
		iPos+=iLenPField;				
			
		
		queryMsgBuffer[iPos]=(byte)((od.m_iPort2>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)((od.m_iPort2)&0xFF);
		iPos+=1;							

        queryMsgBuffer[iPos]=(byte)((od.m_iMonitFlag>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)((od.m_iMonitFlag)&0xFF);
		iPos+=1;							

		queryMsgBuffer[iPos]=(byte)((od.m_iMonitInterval>>8)&0xFF);
		iPos+=1;
        queryMsgBuffer[iPos]=(byte)((od.m_iMonitInterval)&0xFF);
		iPos+=1;									  		 								


    					
					
		
    					
		if( (od.m_SVID.equals(this.szLocalServerID)==true)||
			((od.m_SVID.equals("00000000")==true)&&exchangemanager.isLocalMasterRunning()))
		{
			//it is mine, handle locally
			
			
			genericmanager.addMonitGenericDevice(od);	
			

			
		}
		else//direcet to another cc server for processing
		{
			
			exchangemanager.updateRealtimeData2CCServers( si, 2, iLen, queryMsgBuffer );   						
			
			
		}
		
		return iRet;
	}	
	
	

	@Override
	public GenericDevInfo	getMonitGenericDevice( String sz )
	{
		GenericDevInfo mdi = genericmanager.getMonitGenericDevice( sz );
		
		if(mdi==null)
			mdi=genericmanager.getGenericDevice(sz);
			
		return mdi;
	}

	private boolean hasBytes(byte[] buf, int pos, int len)
	{
		if(buf!=null && pos>=0 && len>=0 && len<=buf.length-pos)
			return true;
		DebugCenter.putDebug("Malformed generic device notification, ignored." , 1);
		return false;
	}

	
	
	
	@Override
	public void e2cAddMonitorGenericDevice( ExchangeServerInfo si, byte[] notifycontent, boolean forward  )
	{
		//transmission protocol:
        //type(4)+svid(8)+devid(1+n)+ip(1+n)+port(2)+subtype(1+n)+adminname(utf-1+n)+adminpsw(utf-1+n)
        //timeout(2)+uuid(2+n)+conntype(2)+field(utf-1+n)+psw field(utf-1+n)+port2(2)
        //+monitflag(2)+monitinterval(2)
		
		GenericDevInfo ndi = new GenericDevInfo();
		
		
		
		int iPos=0;
		if(!hasBytes(notifycontent,iPos,4+8+1))
			return;
		ndi.m_iType = ProtocolData.ntohi(notifycontent,iPos);
		iPos+=4;
		
		System.arraycopy(notifycontent,iPos,ndi.serverid,0,8);
		ndi.m_SVID = new String(ndi.serverid);
		iPos+=8;
		
		int iLenDID = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenDID+1))
			return;
		byte[] DIDBuffer = new byte[iLenDID];
		System.arraycopy(notifycontent,iPos,DIDBuffer,0,iLenDID);
		ndi.m_DID = new String(DIDBuffer);
		iPos+=iLenDID;
		
		int iLenIP = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenIP+2+1))
			return;
		byte[] IPBuffer = new byte[iLenIP];
		System.arraycopy(notifycontent,iPos,IPBuffer,0,iLenIP);
		ndi.m_IP = new String(IPBuffer);
		iPos+=iLenIP;
		
		ndi.m_iPort =ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		
		int iLenSubType = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenSubType+1))
			return;
		byte[] SubTypeBuffer = new byte[iLenSubType];
		System.arraycopy(notifycontent,iPos,SubTypeBuffer,0,iLenSubType);
		ndi.m_subType = new String(SubTypeBuffer);
		iPos+=iLenSubType;
		
		
		int iLenAdminName = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenAdminName+1))
			return;
		byte[] AdminNameBuffer = new byte[iLenAdminName];
		System.arraycopy(notifycontent,iPos,AdminNameBuffer,0,iLenAdminName);
		try {
			ndi.m_adminName = new String(AdminNameBuffer,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		iPos+=iLenAdminName;
		
		int iLenAdminPSW = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenAdminPSW+2+2))
			return;
		byte[] AdminPSWBuffer = new byte[iLenAdminPSW];
		System.arraycopy(notifycontent,iPos,AdminPSWBuffer,0,iLenAdminPSW);
		try {
			ndi.m_adminPSW = new String(AdminPSWBuffer,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		iPos+=iLenAdminPSW;
		
		ndi.m_iTimeout =ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		
		int iLenUUID = ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		if(!hasBytes(notifycontent,iPos,iLenUUID+2+1))
			return;
		byte[] UUIDBuffer = new byte[iLenUUID];
		System.arraycopy(notifycontent,iPos,UUIDBuffer,0,iLenUUID);
		ndi.m_UUID = new String(UUIDBuffer);
		iPos+=iLenUUID;
		
		ndi.m_iConnType =ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		
		
		int iLenUNField = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenUNField+1))
			return;
		byte[] UNFieldBuffer = new byte[iLenUNField];
		System.arraycopy(notifycontent,iPos,UNFieldBuffer,0,iLenUNField);
		try {
			ndi.m_unField = new String(UNFieldBuffer,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		iPos+=iLenUNField;
		
		
		int iLenPSWField = notifycontent[iPos]&0xFF;
		iPos+=1;
		if(!hasBytes(notifycontent,iPos,iLenPSWField+2+2+2))
			return;
		byte[] PSWFieldBuffer = new byte[iLenPSWField];
		System.arraycopy(notifycontent,iPos,PSWFieldBuffer,0,iLenPSWField);
		try {
			ndi.m_pswField = new String(PSWFieldBuffer,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		iPos+=iLenPSWField;
		
		
		ndi.m_iPort2 =ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		
		ndi.m_iMonitFlag =ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		
		ndi.m_iMonitInterval =ProtocolData.ntohs(notifycontent,iPos)&0xFFFF;
		iPos+=2;
		
		
		//keep the status of the device if it is online
		GenericDevInfo odi = genericmanager.getOnlineGenericDevice(ndi.m_DID);
		if(odi!=null)
			ndi.copyStatusInfoFrom(odi);
		
		
		if( (ndi.m_SVID.equals(this.szLocalServerID)==true)||
			((ndi.m_SVID.equals("00000000")==true)&&exchangemanager.isLocalMasterRunning()))
		{
		
			genericmanager.addMonitGenericDevice(ndi);	
			
			DebugCenter.putDebug("Remote generic device add/update, it is my monitoring device now." , 2);
		
		}
		else
		{
			genericmanager.removeMonitGenericDevice( ndi.m_DID );
			
			DebugCenter.putDebug("Remote generic device add/update, it is not my monitoring device anymore." , 2);
			
		}
		
		
		if(forward)
			exchangemanager.updateRealtimeData2CCServers( si, 2, notifycontent.length,notifycontent);   						

		
	}
	
	@Override
	public ArrayList getStaticMonitorGenericDevice( String szDevID)
	{
		
		ArrayList al = new ArrayList();
		
		Vector vg = AD4Manager.getInstance().PollingDev_GetList( szDevID );
		if( vg==null)
			return al;
		
		int i=0;
		for(i=0;i<vg.size();i++)
		{
			PollingDevInfo di = (PollingDevInfo)(vg.get(i));
			GenericDevInfo gf = new GenericDevInfo();
			
			gf.m_iType = di.getCCtype();
			gf.m_subType = di.getdbkeyTP();
			gf.m_DID = di.getDevID();
			gf.m_SVID = di.getsrvID();
			gf.m_IP = di.getadminIP();
			gf.m_iPort = di.getadminPort();//tcp port 1
			gf.m_iPort2 = di.getadminPort2();
			gf.m_adminName = di.getadminUsrname();;//login name
			gf.m_adminPSW = di.getadminPsw();//psw
			gf.m_iTimeout = di.getadminTmout();
			gf.m_UUID = di.getUUID();
			gf.m_iConnType = di.getadmincontype();
			gf.m_unField = di.getadminUsrnameFld();
			gf.m_pswField = di.getadminPswFld();
			gf.m_iMonitFlag = di.getadminauto();
			gf.m_iMonitInterval = di.getadminautotm();
			
			//transmission protocol:
	        //type(4)+svid(8)+devid(1+n)+ip(1+n)+port(2)+subtype(1+n)+adminname(utf-1+n)+adminpsw(utf-1+n)
	        //timeout(2)+uuid(2+n)+conntype(2)+field(utf-1+n)+psw field(utf-1+n)+port2(2)
	        //+monitflag(2)+monitinterval(2)
			
			int iPos=0;
			int iLenDID = gf.m_DID.getBytes().length;
			int iLenIP = gf.m_IP.getBytes().length;
			int iLenSubType = gf.m_subType.getBytes().length;
			int iLenAdmin = gf.m_adminName.getBytes().length;
			int iLenPSW = gf.m_adminPSW.getBytes().length;
			int iLenUUID = gf.m_UUID.getBytes().length;
			int iLenSField = gf.m_unField.getBytes().length;
			int iLenPField = gf.m_pswField.getBytes().length;
			
			int iLen=4+8+1+iLenDID+1+iLenIP+2+1+iLenSubType+1+iLenAdmin+1+iLenPSW+2+2+iLenUUID
						  	+2+1+iLenSField+1+iLenPField+2+2+2;
			byte[] buf = new byte[iLen];
			
			ProtocolData.htoni(gf.m_iType,buf,iPos);//type
			iPos+=4;
			
			
			System.arraycopy((gf.m_SVID).getBytes(),0,buf,iPos,8);
			iPos+=8;//svid
					
			buf[iPos]=(byte)(iLenDID&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_DID).getBytes(),0,buf,iPos,iLenDID);
			iPos+=iLenDID;
	        
			
			buf[iPos]=(byte)(iLenIP&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_IP).getBytes(),0,buf,iPos,iLenIP);
			iPos+=iLenIP;									  		

			buf[iPos]=(byte)((gf.m_iPort>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)(gf.m_iPort&0xFF);
			iPos+=1;									  		 				
			
			buf[iPos]=(byte)(iLenSubType&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_subType).getBytes(),0,buf,iPos,iLenSubType);
			iPos+=iLenSubType;	
			
			
			buf[iPos]=(byte)(iLenAdmin&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_adminName).getBytes(),0,buf,iPos,iLenAdmin);
			iPos+=iLenAdmin;			
			
			buf[iPos]=(byte)(iLenPSW&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_adminPSW).getBytes(),0,buf,iPos,iLenPSW);
			iPos+=iLenPSW;				
			
			buf[iPos]=(byte)((gf.m_iTimeout>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)((gf.m_iTimeout)&0xFF);
			iPos+=1;									  		 								
	
			buf[iPos]=(byte)((iLenUUID>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)((iLenUUID)&0xFF);
			iPos+=1;									  		 								
	
			System.arraycopy((gf.m_UUID).getBytes(),0,buf,iPos,iLenUUID);
			iPos+=iLenUUID;
	
			
			buf[iPos]=(byte)((gf.m_iConnType>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)((gf.m_iConnType)&0xFF);
			iPos+=1;	
			
			
			buf[iPos]=(byte)(iLenSField&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_unField).getBytes(),0,buf,iPos,iLenSField);
			iPos+=iLenSField;						
	
			buf[iPos]=(byte)(iLenPField&0xFF);
			iPos+=1;				  		 				
			System.arraycopy((gf.m_pswField).getBytes(),0,buf,iPos,iLenPField);
			iPos+=iLenPField;				
				
			
			buf[iPos]=(byte)((gf.m_iPort2>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)((gf.m_iPort2)&0xFF);
			iPos+=1;							
	
	        buf[iPos]=(byte)((gf.m_iMonitFlag>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)((gf.m_iMonitFlag)&0xFF);
			iPos+=1;							
	
			buf[iPos]=(byte)((gf.m_iMonitInterval>>8)&0xFF);
			iPos+=1;
	        buf[iPos]=(byte)((gf.m_iMonitInterval)&0xFF);
			iPos+=1;									  		 								
	
			
			ByteBuffer bf = ByteBuffer.wrap(buf);
			
			al.add(bf);
			
		}
		
		
		return al;
	}
	

    @Override
    public GenericDevInfo setMonitorGenericDevice(ProtocolData pd)
    {
        GenericDevInfo devinfo = null;
        byte[] sztemp = new byte[8];
        if(!hasBytes(pd.buf, pd.curpos, 10)) return null;
        System.arraycopy(pd.buf, pd.curpos, sztemp, 0, 8); pd.curpos += 8;
        String szSVID = new String(sztemp);
        int mtusize = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xffff; pd.curpos += 2;

        /*parse the device record that follows the header*/
        byte[] buf = pd.buf;
        int pos = pd.curpos;
        if(!hasBytes(buf, pos, 13)) return null;
        devinfo = new GenericDevInfo();
        devinfo.m_iType = ProtocolData.ntohi(buf, pos); pos += 4;
        System.arraycopy(buf, pos, devinfo.serverid, 0, 8);
        devinfo.m_SVID = new String(devinfo.serverid); pos += 8;

        int nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 1)) return null;
        byte[] szDID = new byte[nLen];
        System.arraycopy(buf, pos, szDID, 0, szDID.length); pos += szDID.length;
        devinfo.m_DID = new String(szDID);

        nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 3)) return null;
        byte[] szIP = new byte[nLen];
        System.arraycopy(buf, pos, szIP, 0, szIP.length); pos += szIP.length;
        devinfo.m_IP = new String(szIP);

        devinfo.m_iPort = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;

        nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 1)) return null;
        byte[] szSubType = new byte[nLen];
        System.arraycopy(buf, pos, szSubType, 0, szSubType.length); pos += szSubType.length;
        devinfo.m_subType = new String(szSubType);

        nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 1)) return null;
        byte[] szAdminName = new byte[nLen];
        System.arraycopy(buf, pos, szAdminName, 0, szAdminName.length);
        try {
            devinfo.m_adminName = new String(szAdminName, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        pos += szAdminName.length;

        nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 4)) return null;
        byte[] szAdminPsw = new byte[nLen];
        System.arraycopy(buf, pos, szAdminPsw, 0, szAdminPsw.length);
        try {
            devinfo.m_adminPSW = new String(szAdminPsw, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        pos += szAdminPsw.length;

        devinfo.m_iTimeout = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;

        int nUUIDSize = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;
        if(!hasBytes(buf, pos, nUUIDSize + 3)) return null;
        byte[] szUUID = new byte[nUUIDSize];
        System.arraycopy(buf, pos, szUUID, 0, nUUIDSize); pos += nUUIDSize;
        devinfo.m_UUID = new String(szUUID);

        devinfo.m_iConnType = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;

        nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 1)) return null;
        byte[] szUnField = new byte[nLen];
        System.arraycopy(buf, pos, szUnField, 0, szUnField.length);
        try {
            devinfo.m_unField = new String(szUnField, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        pos += szUnField.length;

        nLen = buf[pos ++] & 0xff;
        if(!hasBytes(buf, pos, nLen + 6)) return null;
        byte[] szPswField = new byte[nLen];
        System.arraycopy(buf, pos, szPswField, 0, szPswField.length);
        try {
            devinfo.m_pswField = new String(szPswField, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        pos += szPswField.length;

        devinfo.m_iPort2 = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;
        devinfo.m_iMonitFlag = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;
        devinfo.m_iMonitInterval = ProtocolData.ntohs(buf, pos) & 0xffff; pos += 2;

        if(!devinfo.m_SVID.equals(szLocalServerID)){
        	genericmanager.removeMonitGenericDevice(devinfo.m_DID);
        }else{
        	genericmanager.addMonitGenericDevice(devinfo);
        }

        return devinfo;
    }

    @Override
    public void clearMonitorGenericeDeviceList()
    {
    	genericmanager.clearMonitGenericDevices();
    }

    @Override
    public int i2cReportGenericDevice(GenericDevInfo devinfo, int currentTime)
    {
        ExchangeServerInfo local_ex_info = exchangemanager.getLocalServerInfo();

        byte[] szDID = devinfo.m_DID.getBytes();
        byte[] szInst = devinfo.m_instInfo.getBytes();

        int pos = 0;
        byte[] sz = new byte[10 + szDID.length + 2+szInst.length];
        sz[pos ++] = (byte) szDID.length;
        System.arraycopy(szDID, 0, sz, pos, szDID.length); pos += szDID.length;
        sz[pos ++] = (byte) devinfo.m_iStatus;
        sz[pos ++] = (byte) ((szInst.length>>8)&0xff);
        sz[pos ++] = (byte) (szInst.length&0xff);
        System.arraycopy(szInst, 0, sz, pos, szInst.length); pos += szInst.length;

        GenericDevInfo obj = genericmanager.getGenericDevice(devinfo.m_DID);         /*get local generic device*/
        if(obj == null){
            if(devinfo.m_iStatus>0)
            	genericmanager.addOnlineGenericDevice(devinfo);
            else
            	genericmanager.removeOnlineGenericDevice(devinfo.m_DID);
            DebugCenter.putDebug("Local generic device(" + devinfo.m_DID + ") status report (" + devinfo.m_iStatus + "), but not a registered device for me.", 2);
        }else{
        	/*get local generic device monitor info*/
            GenericDevInfo obj_monit = genericmanager.getMonitGenericDevice(obj.m_DID);
            if(obj_monit != null){
                if(devinfo.m_iStatus>0){
                	genericmanager.addOnlineGenericDevice(devinfo);/*update device status info*/
                    
                }else{
                	genericmanager.removeOnlineGenericDevice(devinfo.m_DID);
                    
                }
                DebugCenter.putDebug("Local generic device(" + devinfo.m_DID + ") status report (" + devinfo.m_iStatus + ").", 2);
                devStatusMgr.InstChange(devinfo.m_oldInstInfo.getBytes(), devinfo.m_instInfo.getBytes(), devinfo.m_DID, devinfo.m_IP,devinfo.m_SVID);
            }
        }

        /*notify other sessions*/
        exchangemanager.updateRealtimeData2CCServers(local_ex_info, 3, sz.length, sz);
        return 0;
    }

    @Override
    public void e2cReportGenericDevice(ExchangeServerInfo exchangeinfo, byte[] buf, boolean enableBroadCast)
    {
        GenericDevInfo devinfo = null;
        int i = 0;

        if(!hasBytes(buf, i, 1)) return;
        int nLen = buf[i] & 0xff; i ++;
        if(!hasBytes(buf, i, nLen + 3)) return;
        byte[] szDID = new byte[nLen];
        System.arraycopy(buf, i, szDID, 0, szDID.length); i += szDID.length;
        String szDevID = new String(szDID);

        devinfo = genericmanager.getGenericDevice(szDevID);
        if(devinfo == null){        	
        	DebugCenter.putDebug("Remote generic device status report/update, but not a registered device for me.", 2);
            return;
        }

        int nsize = ProtocolData.ntohs(buf, i + 1) & 0xffff;
        if(!hasBytes(buf, i + 3, nsize)) return;

        GenericDevInfo obj_online = genericmanager.getOnlineGenericDevice(szDevID);
        if(obj_online!=null)devinfo.copyStatusInfoFrom(obj_online);

        devinfo.m_iStatus = (int) buf[i ++];
        i += 2;
        byte[] szInst = new byte[nsize]; 
        System.arraycopy(buf, i, szInst, 0, szInst.length); i += szInst.length;
        String str = new String(szInst);
        if(devinfo.m_iStatus>0){
        	if(obj_online==null){								/*this device is not on line*/
        		devinfo.m_oldInstInfo = "";
        		devinfo.m_instInfo = str;
        	}else{
        		if(!str.equals(devinfo.m_instInfo)){			/*instance info has been  changed*/
        			devinfo.m_oldInstInfo = devinfo.m_instInfo;
        			devinfo.m_instInfo = str;
        		}
        	}
        }else if(devinfo.m_iStatus==0){						/*this device is offline*/
        	if(obj_online!=null){
        		devinfo.m_oldInstInfo = devinfo.m_instInfo;
        		devinfo.m_instInfo = "";
        	}else{
        		if(devinfo.m_oldInstInfo == null){
        			devinfo.m_oldInstInfo = "";
        			devinfo.m_instInfo = "";
        		}        		
        	}
        }else if(devinfo.m_iStatus==-1){					/*this device is connect error*/ 
        	if(obj_online!=null){
        		devinfo.m_oldInstInfo = devinfo.m_instInfo;
        		devinfo.m_instInfo = "";
        	}        	
        }else if(devinfo.m_iStatus==-2){					/*this device is monitor error*/
        	if(obj_online!=null){
        		devinfo.m_oldInstInfo = devinfo.m_instInfo;
        		devinfo.m_instInfo = "";
        	}
        	genericmanager.removeMonitGenericDevice(devinfo.m_DID);
        }
        
        /*get local generic device monitor info*/
        GenericDevInfo obj_monit = genericmanager.getMonitGenericDevice(devinfo.m_DID);
        if(obj_monit != null && devinfo.m_iStatus>=0){
            if(obj_monit != null && devinfo.m_iStatus>0){
            	DebugCenter.putDebug("Remote generic device(" + devinfo.m_DID + ") status update (" + devinfo.m_iStatus + ") from " + exchangeinfo.m_ID, 2);
            	if(devinfo.m_oldInstInfo == null)devinfo.m_oldInstInfo="";
            	if(devinfo.m_instInfo == null)  devinfo.m_instInfo ="";
            	devStatusMgr.InstChange(devinfo.m_oldInstInfo.getBytes(), devinfo.m_instInfo.getBytes(), devinfo.m_DID, devinfo.m_IP,devinfo.m_SVID);
            }
        }else{
        	if(devinfo.m_iStatus>0){
        		genericmanager.addOnlineGenericDevice(devinfo);
        	}else{
        		genericmanager.removeOnlineGenericDevice(devinfo.m_DID);
        	}
        	DebugCenter.putDebug("Remote generic device(" + devinfo.m_DID + ") status report/update (" + devinfo.m_iStatus + ") from " + exchangeinfo.m_ID, 2);
        	if(devinfo.m_oldInstInfo == null)devinfo.m_oldInstInfo="";
        	if(devinfo.m_instInfo == null)  devinfo.m_instInfo ="";
        	devStatusMgr.InstChange(devinfo.m_oldInstInfo.getBytes(), devinfo.m_instInfo.getBytes(), devinfo.m_DID, devinfo.m_IP,devinfo.m_SVID);
        }

        if(enableBroadCast) exchangemanager.updateRealtimeData2CCServers(exchangeinfo, 3, buf.length, buf);
        return;
    }

    @Override
    public int i2cUpdateGenericDevice(int status, String szDID, String instInfo)
    {
        ExchangeServerInfo local_ex_info = exchangemanager.getLocalServerInfo();

        byte[] sz_did = szDID.getBytes();
        byte[] sz_inst = instInfo.getBytes();

        int pos = 0;
        byte[] sz = new byte[10 + sz_did.length + 2+sz_inst.length];
        sz[pos ++] = (byte) sz_did.length;
        System.arraycopy(sz_did, 0, sz, pos, sz_did.length); pos += sz_did.length;
        sz[pos ++] = (byte) status;
        sz[pos ++] = (byte) ((sz_inst.length>>8)&0xff);
        sz[pos ++] = (byte) (sz_inst.length&0xff);
        System.arraycopy(sz_inst, 0, sz, pos, sz_inst.length);  pos += sz_inst.length;

        /*update device status info*/
        GenericDevInfo devinfo = genericmanager.updateOnlineGenericDevice(szDID, instInfo);
        if(devinfo != null){
        	DebugCenter.putDebug("Local generic device(" + szDID + ") status update (" + status + ").", 2);
        	devStatusMgr.InstChange(devinfo.m_oldInstInfo.getBytes(), devinfo.m_instInfo.getBytes(), devinfo.m_DID, devinfo.m_IP,devinfo.m_SVID);
        }else{	
        	DebugCenter.putDebug("Local generic device(" + szDID + ") status update (" + status + "), but not a registered device for me.", 2);
        }

        /*notify other sessions*/
        exchangemanager.updateRealtimeData2CCServers(local_ex_info, 3, sz.length, sz);
        return 0;
    }

    @Override
    public ProxyParameter i2cGetGenericDeviceStatus(int type, String szDID, String szUserIP, int nCapability)
    {
        ProxyParameter pp = null;
        if(szUserIP == null || szUserIP.length()<=0 || nCapability<=0)return null;

        pp = new ProxyParameter();
        ExchangeServerInfo info_ex = null;
        String szDeviceSVID = null;

        GenericDevInfo info = genericmanager.getOnlineGenericDevice(szDID);
        if(info != null && info.m_iStatus>0){
            szDeviceSVID = info.m_SVID;
            if(szDeviceSVID.equals("00000000")) szDeviceSVID = exchangemanager.getMasterServerInfo().m_ID;	/*this device is register on compute center*/

            try{
            	InetAddress dip = InetAddress.getByName(szUserIP);
            	info.dip = dip.getAddress();
            } catch (IOException e){
                e.printStackTrace();
            }

            if(exchangemanager.isLocalExchangeServer(szDeviceSVID)){	/*local device agent*/
                exchangemanager.getLocalServerInfo();
            	pp.vct = 0;
            } else{													/*remote device*/
                info_ex = exchangemanager.getOnlineExchangeServer(szDeviceSVID);
                if(info_ex == null)return null;	/*Can't find exchange server information for the generic device(szDID).*/
                if(network.needBridge(info_ex.serverip)==false){
                    pp.szFSIP = info_ex.m_IP;
                    pp.fspt = info_ex.m_httpsport;
                    pp.vct = 2;
                }else{
                    // need proxy
                    ExchangeServerInfo masterinfo = exchangemanager.getMasterServerInfo();
                    if(masterinfo.serverstatus ==0){
                    	masterinfo=exchangemanager.getSubstituteMasterServerInfo();
                    }

                    pp.szFSIP =	masterinfo.m_IP;
                    pp.fspt =	masterinfo.m_httpsport;
                    pp.szSSIP =	info_ex.m_IP;
                    pp.sspt =	info_ex.m_httpsport;
                    pp.vct = 	3;
                }
            }
            pp.szDeviceSVID = szDeviceSVID;
        }else{
        	pp.vct=0;	/*This generic device is not on-line.*/
        }

        return pp;
    }


	
	
	
		//--------Internet to Center MainEventListener---------->
		//进群请求，获得本地需要的代理连接参数
		// vct: 0 直连, 1 代理转发, 2 桥接直连, 3 桥接隧道, 4 任意地址转发
		@Override
		public ProxyParameter	i2cGetGenericDeviceViewerParameters(int uid, String gdid, String gdip, int gdport, String webappsvid, int forceproxy){

			if( gdip == null || gdip.length() <= 0 || gdport <= 0 )
				return null;
			
			ProxyParameter proxyv4 = new ProxyParameter();
			
			proxyv4  = null;
			ProxyParameter proxyparameter = null;

			//获得设备信息
			GenericDevInfo gd = genericmanager.getOnlineGenericDevice(gdid);

			//获得浏览用户信息
			Session session = sessionmanager.getSession(uid);
			if( session == null )
				return null;
			
			String webChoseSvid = webappsvid;
			if( gd != null && gd.m_iStatus > 0 ){	//如果在线
				webChoseSvid = gd.m_SVID;
				if( webChoseSvid.equals("00000000") ){
					webChoseSvid = exchangemanager.getMasterServerInfo().m_ID;
				}
				
			}else{									//如果不在线
				gd = new GenericDevInfo();
			}
			
			try {
				gd.dip = InetAddress.getByName(gdip).getAddress();		//被监控设备的IP
			} catch (IOException e) {
				e.printStackTrace();
			}


			//如果被监视设备所在交换服务器是本实例的服务器
			if( exchangemanager.isLocalExchangeServer(webChoseSvid) ){

				ExchangeServerInfo workServer = exchangemanager.getLocalServerInfo();
				String strclientip = MyUtils.getIPString(session.sip);
				String strclientip_v6 = session.szServerIPv6;
				proxyv4  = network.needProxy(session.sip, gd.dip, session.sip_v6, gd.dip,  workServer.m_proxyflag);

				switch(proxyv4.proxytype){
				
				// 	A>	同外网：Client(www)单IP --> CC(hk) --> Server(www)单IP
				case 0:
					{	proxyv4.vct = 0;	}	//服务端直连客户端IP
					break;

				//	B>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 1:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV4连接，就对用户的IPV4地址做直接应答，让服务端代理
							proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						
						int[]  laddr  = null;
						laddr = network.getMyIPs();
						
						if( laddr != null){
							int cnt = 0;

							for( cnt = 0; cnt < laddr.length; cnt++ ){
								String straddr = MyUtils.getIPString(MyUtils.int2bytearray(laddr[cnt]));

								// 连接的客户端IP 等同于一个本地地址：
								// Client(内) --> 客户端内网地址 --> CC(内) --> Server(内)
								if( strclientip.equals(straddr ) ){	
									proxyv4.vct = 0;	//服务端直连客户端IP
									break;
								}
							}

							// 如果连接的客户端IP 不等于 任何一个本地地址
							if( cnt == laddr.length ){
								int cnt2;
								for( cnt2 = 0; cnt2 < laddr.length; cnt2++ ){
									byte[] addr = MyUtils.int2bytearray(laddr[cnt2]);

									//连接的目标IP  不等于  任何一个本地地址（利用直连）
									// Client(内) --> 目标IP(直连) --> CC(内) --> Server(内)	
									if( !network.needProxyV4(addr, gd.dip) ){
										proxyv4.szTempIP  	= MyUtils.getIPString(session.sip);
										proxyv4.szFSIP 		= proxyv4.szTempIP;
										proxyv4.vct 		= 4;
										break;
									}
								}

								//否则利用中转
								// Client(内) --> 目标IP（中转）	--> CC(内) --> Server(内)	
								if( cnt2 == laddr.length )
									proxyv4.vct = 0;
							}
						}
						
					}
					break;
				//	C>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 2:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV4连接，就对用户的IPV4地址做直接应答
							proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
					break;
				//	A1>	同外网：Client(www)单IP --> CC(hk) --> Server(www)单IP
				case 3:
					{	proxyv4.vct = 0;	}	//服务端直连客户端IP
					break;
				//	B2>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 4:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV6连接，就对用户的IPV6地址做直接应答
							proxyv4.szFSIP  	= session.szServerIPv6;
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						
						byte[][]  laddr_v6  = null;
						String[] sladdr_v6 = null;
						
						laddr_v6 = network.getMyIPs_v6();
						sladdr_v6 = network.getMyLocalIP_v6();
						
						if( laddr_v6 != null){
							
							 int cnt = 0;

							for( cnt = 0; cnt < laddr_v6.length; cnt++ ){
								String straddr_v6 = sladdr_v6[cnt];

								// 连接的客户端IP 等同于一个本地地址：
								// Client(内) --> 客户端内网地址 --> CC(内) --> Server(内)
								if( strclientip_v6.equals(straddr_v6) ){	
									proxyv4.vct = 0;	//服务端直连客户端IP
									break;
								}
							}

							// 如果连接的客户端IP 不等于 任何一个本地地址
							if( cnt == laddr_v6.length ){
								int cnt2;
								for( cnt2 = 0; cnt2 < laddr_v6.length; cnt2++ ){
									byte[] addr_v6 = laddr_v6[cnt2];
									String straddr_v6 = sladdr_v6[cnt2];

									//连接的目标IP  不等于  任何一个本地地址（利用直连）
									// Client(内) --> 目标IP(直连) --> CC(内) --> Server(内)	
									if( !network.needProxyV6(addr_v6, gd.dip) ){
										proxyv4.szTempIP  	= session.szServerIPv6;
										proxyv4.szFSIP 		= proxyv4.szTempIP;
										proxyv4.vct 		= 4;
										break;
									}
								}

								//否则利用中转
								// Client(内) --> 目标IP（中转）	--> CC(内) --> Server(内)	
								if( cnt2 == laddr_v6.length )
									proxyv4.vct = 0;
							}
						}
					}
					break;
				
				//	C3>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 5:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV6连接，就对用户的IPV6地址做直接应答
							proxyv4.szFSIP  	= session.szServerIPv6;
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						proxyv4.szFSIP  	= session.szServerIPv6;
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
					break;
					
				default:
					break;
				}

				proxyv4.httpsPort 	= workServer.m_httpsport;
				proxyv4.szHttpsIP 	= proxyv4.szFSIP;

				//如果强制代理
				if( forceproxy > 0 && proxyv4.vct == 0 ) 
				{
					if(proxyv4.proxytype == 0)
					{
						proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
					else if(proxyv4.proxytype == 3)
					{
						proxyv4.szFSIP  	= session.szServerIPv6;
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
				}

				proxyparameter = proxyv4;
			}
			else{			//如果被监视设备所在交换服务器不是本实例的服务器，则需要考虑桥接

				//获得被监视设备所连接到的交换服务器信息
				ExchangeServerInfo monisvrinfo = exchangemanager.getOnlineExchangeServer(webChoseSvid);
				if( monisvrinfo == null ){
					return null;
				}

				String chksip = MyUtils.getIPString(session.sip);
				String chksip1 = MyUtils.getIPString(monisvrinfo.serverip);
				proxyparameter  = network.needProxy(session.sip, monisvrinfo.serverip, session.sip_v6, monisvrinfo.serverip_v6,  0);
				
				switch(proxyparameter.proxytype){
				
				// 	A>	同外网：Client(www)单IP --> CC(hk) --> Server(www)单IP
				case 0:
					{
						boolean berp = network.needProxyV4(monisvrinfo.serverip, gd.dip );
						if( monisvrinfo.m_proxyflag == 1 ) berp = true;
						if( berp ){	
							proxyparameter.szFSIP  	= monisvrinfo.m_IP;
							proxyparameter.fspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 1;
						}else
							proxyparameter.vct = 0;	//服务端直连客户端IP

					}
					break;

				//	B>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 1:
				//	C>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 2:
					{
						ExchangeServerInfo workServer = exchangemanager.getLocalServerInfo();
					
						proxyparameter.szFSIP  	= session.szServerIP;		// 		前置服务器
						proxyparameter.fspt 	= workServer.m_proxyport;	// 		前置服务器
						if( !network.needBridge(monisvrinfo.serverip) ){    //      客户端连接的的服务器与 后置服务器是否要桥接
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		// 		Socks服务器在外B时 被监控的交换服务器IP --> Direct
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 2;	//Socks Direct
							
						}else{		//需要桥接
							//获得总控服务器
							ExchangeServerInfo	ms = exchangemanager.getMasterServerInfo();
							if( ms.serverstatus == 0 ) 	//如果总控服务器不在线
								ms = exchangemanager.getSubstituteMasterServerInfo(); //则找接管服务器
							
							proxyparameter.szMSIP  	= ms.m_IP;				//        MasterServer        HCC(隧道模式Divided)     	
							proxyparameter.mspt 	= ms.m_proxyport;
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		//         CC(国内:XXX) --> WWW-Reverse --> Socks(国外：被监控的交换服务器）
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 3;	//Socks Direct，隧道模式Divided

						}
					}
					break;
				case 3:
					{
						boolean berp = network.needProxyV6(monisvrinfo.serverip, gd.dip);
						if( monisvrinfo.m_proxyflag == 1 ) berp = true;
						if( berp ){		//如果需要通过代理
							proxyparameter.szFSIP  	= monisvrinfo.m_IP;
							proxyparameter.fspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 1;
						}else{
							proxyparameter.vct = 0;	//服务端直连客户端IP
						}
						
					}
					break;
					
				//	B2>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 4:
				//	C3>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 5:
					{
						ExchangeServerInfo workServer = exchangemanager.getLocalServerInfo();
					
						proxyparameter.szFSIP  	= session.szServerIPv6;		// 		前置服务器
						proxyparameter.fspt 	= workServer.m_proxyport;	// 		前置服务器
						if( !network.needBridge(monisvrinfo.serverip) ){    //      客户端连接的的服务器与 后置服务器是否要桥接
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		// 		Socks服务器在外B时 被监控的交换服务器IP --> Direct
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 2;	//Socks Direct
							
						}else{		//需要桥接
							//获得总控服务器
							ExchangeServerInfo	ms = exchangemanager.getMasterServerInfo();
							if( ms.serverstatus == 0 ) 	//如果总控服务器不在线
								ms = exchangemanager.getSubstituteMasterServerInfo(); //则找接管服务器
							
							proxyparameter.szMSIP  	= ms.m_IP;				//        MasterServer        HCC(隧道模式Divided)     	
							proxyparameter.mspt 	= ms.m_proxyport;
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		//         CC(国内:XXX) --> WWW-Reverse --> Socks(国外：被监控的交换服务器）
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 3;	//Socks Direct，隧道模式Divided

						}
					}
					break;

				default:
					break;
				}

				proxyparameter.httpsPort 	= monisvrinfo.m_httpsport;
				proxyparameter.szHttpsIP 	= monisvrinfo.m_IP;
				
				//如果强制代理
				if( forceproxy > 0 && proxyparameter.vct == 0 ) 
				{
					if(proxyparameter.proxytype == 0)
					{
						proxyparameter.szFSIP  	= monisvrinfo.m_IP;
						proxyparameter.fspt 	= monisvrinfo.m_proxyport;
						proxyparameter.vct 		= 1;
					}
					else if(proxyparameter.proxytype == 3)
					{
						proxyparameter.szFSIP  	= monisvrinfo.m_IP;
						proxyparameter.fspt 	= monisvrinfo.m_proxyport;
						proxyparameter.vct 		= 1;
					}
				}
	
			}
			
			return proxyparameter;
		}
		
		//提供给CC取得被监视设备的安装信息
		@Override
		public GenericDevInfo i2cGetGenericDeviceInstallInfo( String gdid ){
			return genericmanager.getOnlineGenericDevice(gdid);
		}
		
		//提供给CC取得被监视设备实例对象
		@Override
		public GenericDevInfo i2cGetMonitorGenericDevice( String gdid ){
			return genericmanager.getMonitGenericDevice(gdid);
		}
		
		//获得指定的在线设备
		@Override
		public GenericDevInfo i2cGetOnlineGenericDevice( String gdid ){
			return genericmanager.getOnlineGenericDevice(gdid);
		}
		//获得全部在线设备
		@Override
		public Object[] i2cGetOnlineGenericDevices(  ){
			return genericmanager.getOnlineGenericDevices();
		}
		
		
		
		//获得全部在线会话（包含本地和远程CC及节点）
		@Override
		public ArrayList<Session> i2cGetAllOnlineSessions(int uid){
			Session session1 = null;
			ArrayList<Session> retarr = new ArrayList<Session>();
			session1 = sessionmanager.getSession( uid );
			if(session1 == null){		//当前session已经过期或已被注销
				DebugCenter.putDebug( "Current session is timed out or logged out when get online sessions - uid: " + uid, 1 );
				return null;
			}
			
			session1.szServerID = this.szLocalServerID;
			retarr.add(session1);
			
			//1.获取当前实例可见的session
			 Object[] sessionlist = sessionmanager.getActiveSessions();
			if( sessionlist!=null && sessionlist.length > 0 ){
				for( int i=0; i<sessionlist.length; i++ ){
					session1 = (Session) sessionlist[i];
					if( session1.ut == 0 || session1.uid == uid ) continue;		//跳过无效会话和当前用户
					session1.szServerID = this.szLocalServerID;
					retarr.add(session1);
				}
			}else;
			
			//2.获取其余实例可见的session
			Object[] svrlst = exchangemanager.getOnlineExchangeServers();
			ExchangeServerInfo svr = null;
			if( svrlst != null && svrlst.length > 0 ){
				for( int pt=0; pt<svrlst.length; pt++ ){
					svr = (ExchangeServerInfo) svrlst[pt];
					//获得对端的会话列表
					Object[] sessionlist1 = svr.getActiveSessions();
					if( sessionlist1 != null && sessionlist1.length > 0 ){
						for( int i=0; i<sessionlist1.length; i++ ){
							session1 = (Session) sessionlist1[i];
							if( session1 != null && session1.ut != 0	){		//有效
								session1.szServerID = svr.m_ID;
								retarr.add(session1);
							}
						}
					}else;
				}
			}else;
			
			return retarr;
		}
		
		//获取当前登录用户的消息版数据
		@Override
		public ArrayList<MessageRecord> i2cGetMyMessageBoard(int uid){
			ArrayList<MessageRecord> mybo = new ArrayList<MessageRecord>();
			Session session = sessionmanager.getSession(uid);
			if( session != null )
				mybo = session.getMessageBoard();
			else
				DebugCenter.putDebug( "Current session is timed out or logged out when get message board - uid: " + uid, 1 );
			
			return mybo;
		}
		
		//清空当前登录用户的消息板
		@Override
		public void i2cClearMyMessageBoard(int uid){
			Session session = sessionmanager.getSession(uid);
			if( session != null )
				session.clearMessageBoard();
		}
		
		//获取当前消息板是否有新消息标志
		@Override
		public int i2cGetNewMessageFlag(int uid){
			int messageflag = 0;
			Session session = sessionmanager.getSession(uid);
			if( session != null )
				messageflag = session.getNewMessageFlag();
			
			return messageflag;
		}
		
		//发送消息给在线用户
		@Override
		public ArrayList<MessageRecord> i2cSendMessage2OnineUser(String fromuid, String touids, String content){
			String[] token1 = fromuid.split("@");
			String[] touids1 = touids.split(","); 
			String[] token2 = content.split( String.valueOf( '\u007f' ) );
			
			int uid = Integer.parseInt( token1[0] );
			String svrid = token1[1];
			int i;
			boolean remote = false;
			String sourceIP="";
			ArrayList<MessageRecord> mybo = new ArrayList<MessageRecord>();
			Session session = sessionmanager.getSession(uid);
			if( session == null )
			{
				DebugCenter.putDebug( "Current session is timed out or logged out when send message board - uid: " + uid, 1 );
				return mybo;
			}

			MessageRecord tempmsg = new MessageRecord( fromuid, touids, token2[1], token2[0] );
			sourceIP = session.getUsername() + "@" + session.getClientIP();
			tempmsg.ownerflag = true;
			tempmsg.senderinfo = sourceIP; 
			session.appendOneMessage(tempmsg, 0);
			mybo = session.getMessageBoard();
			
			tempmsg = new MessageRecord( fromuid, touids, token2[1], token2[0]  );
			tempmsg.senderinfo = sourceIP; 
			for( i = 0; i < touids1.length; i++ )
			{
				String[] token = touids1[i].split("@");
				int touid = Integer.parseInt( token[0] );
				String tosvrid = token[1];

				//发给全部在线用户
				if( tosvrid.equals("00000000") ){
					Object[] sessionlist1 = sessionmanager.getActiveSessions();
					if( sessionlist1 != null )
					{
						for( int pt=0; pt < sessionlist1.length; pt++ )
						{
							Session session1 = (Session) sessionlist1[pt];
							if( session1.uid != uid )
								session1.appendOneMessage(tempmsg, 1);
						}
					}
					remote = true;
					break;
				}
				
				if( exchangemanager.isLocalExchangeServer(tosvrid) )
				{
					session = (Session)sessionmanager.getSession( touid );
					if( session != null )
					{
						session.appendOneMessage(tempmsg, 1);
					}
				}
				else
				{
					remote = true;
				}
			}				

			if( remote == true )
			{
				Object[] svrlist = exchangemanager.getOnlineExchangeServers();
				
				if( svrlist!=null )
				{
					ExchangeServerInfo self = exchangemanager.getLocalServerInfo();
					
					byte msg_data[] = new byte[content.getBytes().length];
					int msg_data_len = msg_data.length;
					
					// 发出实时消息
					byte uidfromstr[] = new byte[ fromuid.getBytes().length ];
					byte[] buidfrom = fromuid.getBytes();
					int uidfromstr_len = uidfromstr.length;
					
					byte uidtostr[] = new byte[touids.getBytes().length];
					byte[] buidto = touids.getBytes();
					int uidtostr_len = uidtostr.length;
					
					try {
						msg_data = content.getBytes("UTF-8");	
						msg_data_len = msg_data.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//copy信息
					byte[] realdata = new byte[ 2+uidfromstr_len+2+uidtostr_len+2+msg_data_len];	//  2 + 发送人员长度 + 发送人员 + 2 + 接收人员长度 + 接收人员 + 2 + 消息内容长度 + 消息内容
					byte[] sdata = realdata;
					int index = 0;
					sdata[index++] = (byte) ((uidfromstr_len >> 8) & 0xFF);
					sdata[index++] = (byte) (uidfromstr_len & 0xFF);
					System.arraycopy(buidfrom, 0, sdata, index, uidfromstr_len);
					index += uidfromstr_len;
					
					// 添加用户列表
					sdata[index++] = (byte) ((uidtostr_len >> 8) & 0xFF);
					sdata[index++] = (byte) (uidtostr_len & 0xFF);
					System.arraycopy(buidto, 0, sdata, index, uidtostr_len);
					index += uidtostr_len;
					
					//获取消息内容
					sdata[index++] = (byte) ((msg_data_len >> 8) & 0xFF);
					sdata[index++] = (byte) (msg_data_len & 0xFF);
					System.arraycopy(msg_data, 0, sdata, index, msg_data_len);
					index += msg_data_len;

					// 更新（6：聊天消息）
					exchangemanager.updateRealtimeData2CCServers( self, 6, realdata.length, realdata);
					
				}
			}
			
			return mybo;
		}
		
		//从其他交换服务器过来的聊天消息
		@Override
		public void e2cChatMessageExchange(ExchangeServerInfo source, byte data[], boolean broadcast){
			// 2 + 发送人员长度 + 发送人员 + 2 + 接收人员长度 + 接收人员 + 2 + 消息内容长度 + 消息内容
			int index=0;
			if( data == null || data.length < index + 2 )
				return;
			int len = (ProtocolData.ntohs(data, index))&0xFFFF;		//聊天人员源数据
			index += 2;
			if( len > data.length - index )
				return;
			byte[] cudata = new byte[len];				//获取聊天人员源数据
			System.arraycopy(data, index, cudata, 0, len);
			index += len;
			
			String curuid="";
			curuid = new String(cudata);				//发送人员UID
			
			if( data.length < index + 2 )
				return;
			len = (ProtocolData.ntohs(data, index))&0xFFFF;		//接收人员源数据
			index += 2;
			if( len > data.length - index )
				return;
			byte[] uidto1 = new byte[len];				//获取接收人员源数据
			System.arraycopy(data, index, uidto1, 0, len);
			index += len;
			
			String uidto="";
			uidto = new String(uidto1);					//接收人员列表
			
			String content="";
			if( data.length < index + 2 )
				return;
			len = (ProtocolData.ntohs(data, index))&0xFFFF;		//消息内容源数据
			index += 2;
			if( len > data.length - index )
				return;
			byte[] content1 = new byte[len];					//获取消息内容源数据
			System.arraycopy(data, index, content1, 0, len);
			
			try {
				content = new String(content1, "UTF-8");//消息内容
				index += len;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String[] token2 = content.split( String.valueOf( '\u007f' ) );
			String[] token = curuid.split("@");
			String[] touids1 = uidto.split(","); 
			
			if( token2.length < 2 || token.length < 2 )
				return;
			int uid;
			try {
				uid = Integer.parseInt( token[0] );
			} catch (NumberFormatException e) {
				return;
			}
			String svrid = token[1];
			int i;		

			MessageRecord tempmsg = new MessageRecord( curuid, uidto, token2[1], token2[0] );

			ExchangeServerInfo trueServer = exchangemanager.getOnlineExchangeServer(svrid);
			if( trueServer != null ){
				Session session = trueServer.getSession(uid);
				if( session !=null )
					tempmsg.senderinfo = session.getUsername() + "@" + session.getClientIP();
			}
			
			Session session = null;
			for( i = 0; i < touids1.length; i++ )
			{
				token = touids1[i].split("@");
				if( token.length < 2 )
					continue;
				int touid;
				try {
					touid = Integer.parseInt( token[0] );
				} catch (NumberFormatException e) {
					continue;
				}
				String tosvrid = token[1];

				//发给全部在线用户
				if( tosvrid.equals("00000000") ){
					Object[] sessionlist1 = sessionmanager.getActiveSessions();
					if( sessionlist1 != null )
					{
						for( int pt=0; pt < sessionlist1.length; pt++ )
						{
							Session session1 = (Session) sessionlist1[pt];
							session1.appendOneMessage(tempmsg, 1);
						}
					}
					break;
				}
				
				if( exchangemanager.isLocalExchangeServer(tosvrid) ){
					session = sessionmanager.getSession( touid );
					if( session != null )
						session.appendOneMessage(tempmsg, 1);
				}
			}			
			
			//如果需要广播
			if( broadcast )
				this.exchangemanager.updateRealtimeData2CCServers( source, 6, data.length, data );
				
		}


		@Override
		//锁定端口
		public int i2cLockPortStatus(String devices, int devstatus) {
			LockPortInfo lpinfo;
			
			String devInfo = "";
			
			String[] dinfo = devices.split("\n");
			if( dinfo != null && dinfo.length > 0 ){
				for( int pt = 0; pt < dinfo.length; pt++ ){
					if( dinfo[pt].length() <= 0 ) continue;
					
					lpinfo = new LockPortInfo( dinfo[pt], devstatus );
					if( lockportmap.get( dinfo[pt] )!= null  ){
						//已经被锁定了，失败
						return -1;
					}
					else{
						lockportmap.put( dinfo[pt], lpinfo );
						
						//锁定
						devStatusMgr.WaitStChange(dinfo[pt], 1);
						
						devInfo += dinfo[pt] + "\n" + devstatus + "\n";
						
					}
				}
			}
			
			if( devInfo.length() > 0 ){
				DebugCenter.putDebug( "***Lock Port: " + devInfo.replace( "\n", " " ), 2 );
				
				//全局发送（5：端口锁定数据）
				ExchangeServerInfo self = exchangemanager.getLocalServerInfo();
				int sdlen = 1 + devInfo.getBytes().length;
				byte[] rsdata = new byte[sdlen];
				
				int offset = 0;
				rsdata[offset++] = 0x01;
				System.arraycopy(devInfo.getBytes(), 0, rsdata, offset, devInfo.getBytes().length );
					
				exchangemanager.updateRealtimeData2CCServers(self, 5, sdlen, rsdata);
			}
			
			return 0;
		}

		@Override
		public int i2cUnlockPortStatus(String devices) {
			String devInfo = "";
			
			String[] dinfo = devices.split("\n");
			if( dinfo != null && dinfo.length > 0 ){
				for( int pt = 0; pt < dinfo.length; pt++ ){
					if( dinfo[pt].length() <= 0 ) continue;
					lockportmap.remove(dinfo[pt]);					
					
					//解锁
					devStatusMgr.WaitStChange(dinfo[pt], 0);
					
					devInfo += dinfo[pt] + "\n" + 0 + "\n";
				}
			}
			
			if( devInfo.length() > 0 ){
				DebugCenter.putDebug( "***Unlock Port: " + devInfo.replace( "\n", " " ), 2 );
				
				//全局发送（5：端口锁定数据）
				ExchangeServerInfo self = exchangemanager.getLocalServerInfo();
				int sdlen = 1 + devInfo.getBytes().length;
				byte[] rsdata = new byte[sdlen];
				int offset = 0;
				rsdata[offset++] = 0x00;
				System.arraycopy(devInfo.getBytes(), 0, rsdata, offset, devInfo.getBytes().length );
					
				exchangemanager.updateRealtimeData2CCServers(self, 5, sdlen, rsdata);
			}
			
			return 0;
			
		}

		@Override
		public boolean i2cCheckPortLockStatus(String devicename) {
			if( lockportmap.get( devicename )!= null  ){
				return true;
			}
			
			return false;
		}

	
	private int checkLockPortExpire()
	{
		String ids="";
		
		synchronized(lockportmap)
		{
			Object[]lockinfos = lockportmap.values().toArray();
			if(lockinfos != null && lockinfos.length > 0)
			{
				for(int i = 0; i < lockinfos.length; i++)
				{
					LockPortInfo lpi = (LockPortInfo)lockinfos[i];
					if(lpi != null)
					{
						String id = lpi.portid;
						if(lpi.IsLockExpired() == true)
						{
							lockportmap.remove(id);
							
							devStatusMgr.WaitStChange(id, 0);
							
							ids += id + " ";
						}
					}
				}
			}
		}
		
		if(ids.length()> 0)
			DebugCenter.putDebug("***Lock Port Expired: " + ids, 2);
		
		return 0;
	}

	@Override
	public void setLockingPortInfo(ProtocolData pd) 
	{
		int len = 0;
		byte[] buf = new byte[8];
		System.arraycopy(pd.buf, pd.curpos, buf, 0, 8);
		pd.curpos += 8;
		len = ProtocolData.ntohs(pd.buf, pd.curpos) & 0xFFFF;
		pd.curpos += 2;

		byte[] data = new byte[len];
		System.arraycopy(pd.buf, pd.curpos, data, 0, len);
		
		String parsedata = new String(data);
		// Entries come as triples of lines: port id, expire, timestamp
		String[] portdata = parsedata.split("\n");
		if(portdata != null && portdata.length > 0)
		{
			int num = portdata.length / 3;
			int k = 0;
			for(int i = 0; i < num; i++)
			{
				String id = "";
				long time = 0;
				int exp = 0;
				try
				{
					id = portdata[k];
					k++;
					exp = Integer.parseInt(portdata[k]);
					k++;
					time = Long.parseLong(portdata[k]);
					k++;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("Exception when processing set port locking status: " + new String(data).replace("\n", " "));
					return;
				}
				LockPortInfo lpi = new LockPortInfo(id, exp);
				lpi.updateTimestamp(time);
				lockportmap.put(id, lpi);
				
				devStatusMgr.WaitStChange(id, 1);
			}
		}
	}

	@Override
	public byte[] getStaticLockingPortList(String param) 
	{
		byte[] ret = null;
		String lockingPort = "";
		
		synchronized(lockportmap)
		{
			Object[]lockinfos = lockportmap.values().toArray();
			if(lockinfos != null && lockinfos.length > 0)
			{
				for(int i = 0; i < lockinfos.length; i++)
				{
					LockPortInfo lpi = (LockPortInfo)lockinfos[i];
					if(lpi != null)
					{
						lockingPort += lpi.portid + "\n";
						lockingPort += String.valueOf(lpi.expire) + "\n";
						lockingPort += String.valueOf(lpi.timestamp) + "\n";
					}
				}
			}
		}
		return lockingPort.getBytes();
	}

	@Override
	public void e2cLockUnlockPortStatus(ExchangeServerInfo esi, byte[] data, boolean fRelay)
	{
		int k = 0;
		// First byte: 0 = unlock, otherwise lock; then pairs of lines: port id, expire
		byte lockFlag = data[k++];
		byte[] subdata = new byte[data.length - 1];
		System.arraycopy(data, k, subdata, 0, data.length - 1);
		String strdata = new String(subdata);
		String[] portinfo = strdata.split("\n");
		if(portinfo != null && portinfo.length > 0)
		{
			int num = portinfo.length / 2;
			k = 0;
			for(int i = 0; i < num; i ++)
			{
				String id = "";
				int exp = 0;
				try
				{
					id = portinfo[k];
					k++;
					exp = Integer.parseInt(portinfo[k]);
					k++;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("Exception when processing lock/unlock port status: " + strdata);
					return;
				}
				LockPortInfo lpi = new LockPortInfo(id, exp);
				if(lockFlag == 0)
				{
					lockportmap.remove(id);
					
					devStatusMgr.WaitStChange(id, 0);
				}
				else
				{
					lockportmap.put(id, lpi);
					
					devStatusMgr.WaitStChange(id, 1);
				}
			}
			if(lockFlag == 0)
				DebugCenter.putDebug("***Unlock Port from Remote: " + strdata.replace("\n", " "), 2);
			else
				DebugCenter.putDebug("***Lock Port from Remote: " + strdata.replace("\n", " "), 2);
		}
		
		if(fRelay == true)
			exchangemanager.updateRealtimeData2CCServers(esi, 5, data.length, data);	
	}

	@Override
	public Object[] g2cEnumerateCCServers()
	{
		if(network.szMyIPs != null)
		{
			for(int j = 0; j < network.szMyIPs.length; j++)
			{
				GatewayCenter gc = new GatewayCenter(network.szMyIPs[j], 37213, 0);
				gc.enumerateServers();
				MyUtils.sleep(100);
			}
		}
		
		MyUtils.sleep(5000);
		GatewayManager gatewaymanager = GatewayManager.getInstance();
		Object[] cc = gatewaymanager.getOnlineGatewayServers();
		
		if(cc != null)
		{
			for(int i = 0; i < cc.length; i ++)
				System.out.println(i+1 + ". ServerName: " + ((GatewayServerInfo)cc[i]).getName() + ", ServerIP: " + ((GatewayServerInfo)cc[i]).getServerIP());
		}
		gatewaymanager.clearOnlineGatewayServer();
		return cc;
	}

	@Override
	public byte[] g2cGetLocalServerInfo()
	{
		ExchangeServerInfo mymsi = exchangemanager.getLocalServerInfo();
		
		int k = 0;
		byte[] username = "".getBytes();
		try{
			username = mymsi.m_Name.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return null;
		}
		byte[] description = "".getBytes();
		try{
			description = mymsi.m_despriction.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return null;
		}
		byte[] sversion = VersionManager.GetCCServerVersion().getBytes();
		byte[] buffer_trackadd = "".getBytes();
		try{
			buffer_trackadd = mymsi.m_address.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			return null;
		}
		byte[] buffer_lati = mymsi.m_latitude.getBytes();
		byte[] buffer_longi = mymsi.m_longitude.getBytes();
		byte[] buffer_ipv6 = mymsi.m_IPv6.getBytes();
		

		byte[] resdata = new byte[8 + 4 + 9 + username.length + 2 + description.length + 1 + sversion.length + 2
		                              +buffer_trackadd.length + 1 + buffer_lati.length + 1 + buffer_longi.length
		                              + 1 + 1 + 1+ buffer_ipv6.length];
		k = 0;
		System.arraycopy(mymsi.m_ID.getBytes(), 0, resdata, k, 8);
		k += 8;
		try {
			System.arraycopy(InetAddress.getByName(mymsi.m_IP).getAddress(), 0, resdata, k, 4);
			k += 4;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}

		resdata[k++] = (byte)mymsi.m_ServerRole;
			
		int sval = (int)mymsi.m_managerport;
		resdata[k++] = (byte)(0xFF&(sval>>8));
		resdata[k++] = (byte)(0xFF&sval);
		if (mymsi.m_httpsport != 0) {
			sval = (int)mymsi.m_httpsport;
			resdata[k++] = (byte)(0xFF&(sval>>8));
			resdata[k++] = (byte)(0xFF&sval);
		}
		else {
			resdata[k++] = 0;
			resdata[k++] = 0;
		}
		if (mymsi.m_proxyport != 0) {
			sval = (int)mymsi.m_proxyport;
			resdata[k++] = (byte)(0xFF&(sval>>8));
			resdata[k++] = (byte)(0xFF&sval);
		}
		else {
			resdata[k++] = 0;
			resdata[k++] = 0;
		}
			
		resdata[k++] = (byte)(0xFF&(username.length>>8));
		resdata[k++] = (byte)(0xFF&username.length);
		System.arraycopy(username, 0, resdata, k, username.length);
		k += username.length;

		resdata[k++] = (byte)(0xFF&(description.length>>8));
		resdata[k++] = (byte)(0xFF&description.length);
		System.arraycopy(description, 0, resdata, k, description.length);
		k += description.length;
		
		resdata[k++] = (byte)(0xFF&sversion.length);
		System.arraycopy(sversion, 0, resdata, k, sversion.length);
		k += sversion.length;

		resdata[k++] = (byte)(0xFF&(buffer_trackadd.length>>8));
		resdata[k++] = (byte)(0xFF&buffer_trackadd.length);
		System.arraycopy(buffer_trackadd, 0, resdata, k, buffer_trackadd.length);
		k += buffer_trackadd.length;
		
		resdata[k++] = (byte)(0xFF&buffer_lati.length);
		System.arraycopy(buffer_lati, 0, resdata, k, buffer_lati.length);
		k += buffer_lati.length;
		
		resdata[k++] = (byte)(0xFF&buffer_longi.length);
		System.arraycopy(buffer_longi, 0, resdata, k, buffer_longi.length);
		k += buffer_longi.length;
		
		resdata[k++] = (byte)(0xFF&mymsi.m_maptype);
		resdata[k++] = (byte)(0xFF&mymsi.m_proxyflag);
		resdata[k++] = (byte)(0xFF&buffer_ipv6.length);
		System.arraycopy(buffer_ipv6, 0, resdata, k, buffer_ipv6.length);
		k += buffer_ipv6.length;
		
		return resdata;
	}
	
	@Override
	public void g2cAddRemoteServerInfo(String szIP, byte[] resdata) {
		int k;
		
		GatewayServerInfo new_si = new GatewayServerInfo();
		
		k = 0;
		System.arraycopy(resdata, k, new_si.serverid, 0, 8);
		k += 8;
		
		new_si.m_ID = new String(new_si.serverid);
		
		System.arraycopy(resdata, k, new_si.serverip_v4, 0, 4);
		new_si.m_IPv4 = MyUtils.getIPString (new_si.serverip_v4);
		k += 4;

		new_si.m_IP = szIP;
		try {
			new_si.serverip = InetAddress.getByName(new_si.m_IP).getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		new_si.m_ServerRole = (int)(resdata[k++]&0xFF);
		new_si.m_managerport = (int)(ProtocolData.ntohs(resdata, k)&0xFFFF);
		k += 2;
		new_si.m_httpsport = (int)(ProtocolData.ntohs(resdata, k)&0xFFFF);
		k += 2;
		new_si.m_proxyport = (int)(ProtocolData.ntohs(resdata, k)&0xFFFF);
		k += 2;
		byte[] username = null;
		byte[] description = null;
		byte[] sversion = null;
		byte[] address = null;

		try
		{
			byte[] len_data = ProtocolData.getLNData(resdata, k, 2, 0xFFFF);
			k += 2;
			if(len_data != null)
			{
				username = len_data;
				try
				{
					new_si.m_Name = new String(username, "UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				k += username.length;
			}
			else
			{
				new_si.m_Name = "";
			}
				
			len_data = ProtocolData.getLNData(resdata, k, 2, 0xFFFF);
			k += 2;
			if(len_data != null)
			{
				description = len_data;
				try
				{
					new_si.m_despriction = new String(description, "UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				k += description.length;
			}
			else
			{
				new_si.m_despriction = "";
			}
				
			new_si.sversion = ProtocolData.getLNData(resdata, k, 1, 0x80);
			k++;
			if(new_si.sversion != null)
			{
				sversion = new_si.sversion;
				k += sversion.length;
				new_si.szSVersion = new String(sversion);
			}
			else
			{
				new_si.szSVersion = "No Version Info";
				new_si.sversion = new_si.szSVersion.getBytes();
			}
			
			len_data = ProtocolData.getLNData(resdata, k, 2, 0xFFFF);
			k += 2;
			if(len_data != null)
			{
				address = len_data;
				try
				{
					new_si.m_address = new String(address, "UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				k += address.length;
			}
			else
			{
				new_si.m_address = "";
			}
				
			int len = ((int)resdata[k++])&0xFF;
			if(len > 0)
			{
				byte[] data = new byte[len];
				System.arraycopy(resdata, k, data, 0, len);
				k += len;
				new_si.m_latitude = new String(data);
			}
			else
				new_si.m_latitude = "";
				
			len = ((int)resdata[k++])&0xFF;
			if(len > 0)
			{
				byte[] data = new byte[len];
				System.arraycopy(resdata, k, data, 0, len);
				k += len;
				new_si.m_longitude = new String(data);
			}
			else
				new_si.m_longitude = "";
				
			new_si.m_maptype = resdata[k++]&0xFF;
			new_si.m_proxyflag = resdata[k++]&0xFF;
			len = ((int)resdata[k++])&0xFF;
			if(len > 0)
			{
				byte[] data = new byte[len];
				System.arraycopy(resdata, k, data, 0, len);
				new_si.m_IPv6 = new String(data);
				k += len;
			    new_si.serverip_v6 = InetAddress.getByName(new_si.m_IPv6).getAddress();
			}
			else
				new_si.m_IPv6 = "";
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
			
		GatewayManager gatewaymaneger = GatewayManager.getInstance();
		gatewaymaneger.addOnlineGatewayServer(new_si);
	}
}
