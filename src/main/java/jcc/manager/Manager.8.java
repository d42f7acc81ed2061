package jcc.manager;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;
import jcc.webapp.admin.common.devStatusMgr;

public class Manager extends TimerTask implements MainEventListener
{
	DeviceManager devicemanager;
	ExchangeManager exchangemanager;
	GenericManager genericmanager;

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
	
}
