package jcc.manager;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.auth.PollingDevInfo;

public class Manager extends TimerTask implements MainEventListener{
	
	ExchangeManager exchangemanager;
	GenericManager genericmanager;
	String szLocalServerID = "";
	

	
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
	
}
