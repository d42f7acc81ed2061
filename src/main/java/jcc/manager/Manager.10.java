package jcc.manager;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.auth.CC1KDevList;
import jcc.auth.Server_info;

public class Manager extends TimerTask implements MainEventListener {

    LicenseInfo license;
    DeviceManager devicemanager;
    SessionManager sessionmanager;
    ExchangeManager exchangemanager;
    GenericManager genericmanager;
    MacroManager macromanager;

    String szLocalServerID = "";

    static boolean waitingSynchTaskFinish = false;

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

}
