package jcc.manager;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.auth.Server_info;
import jcc.loglib.mail.MailInformation;
import jcc.loglib.mail.MailManager;
import jcc.webapp.admin.common.devStatusMgr;

/**
 * Description: This class is for management
 */
public class Manager extends TimerTask implements MainEventListener
{
    SocketManager     sockmanager;
    DeviceManager     devicemanager;
    SessionManager    sessionmanager;
    ExchangeManager   exchangemanager;
    GenericManager    genericmanager;
    LogCenter         logcenter;

    String szLocalServerID = "";

    // This flag is TRUE only when the device information is in the processing of syncing
    static boolean waitingSynchTaskFinish = false;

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
}
