package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.TimerTask;
import jcc.webapp.admin.common.devStatusMgr;

/*
 * Handles the locked-port table: expiring locks, applying lock updates from the network and
 * remote exchange servers, and building and parsing the byte payloads that describe the local
 * server and the gateway servers.
 */
public class Manager extends TimerTask implements MainEventListener
{
	ExchangeManager exchangemanager;
	NetworkManager network;

	HashMap lockportmap = new HashMap();
	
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
