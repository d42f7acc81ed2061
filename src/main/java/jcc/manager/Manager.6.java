package jcc.manager;
import java.util.TimerTask;

import jcc.auth.AD4Manager;
import jcc.auth.Server_info;

public class Manager extends TimerTask implements MainEventListener {
    ExchangeManager exchangemanager;

    TaskManager taskmanager;

    LogCenter logcenter;

    String szLocalServerID = "";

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

}
