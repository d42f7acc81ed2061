package jcc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.TimerTask;
import jcc.webapp.admin.common.devStatusMgr;

public class Manager extends TimerTask implements MainEventListener {
    ExchangeManager exchangemanager;
    GenericManager genericmanager;
    NetworkManager network;
    String szLocalServerID = "";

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

    private static boolean hasBytes(byte[] buf, int pos, int len)
    {
        return buf != null && pos >= 0 && len >= 0 && len <= buf.length - pos;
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

}
