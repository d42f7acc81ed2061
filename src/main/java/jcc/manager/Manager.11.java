package jcc.manager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * This class implements MainEventListener interface
 */
public class Manager extends TimerTask implements MainEventListener {

	LicenseInfo license;
	DeviceManager devicemanager;
	SessionManager sessionmanager;
	ExchangeManager exchangemanager;
	TaskManager taskmanager;
	NetworkManager network;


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
				alldi.put(di.getMacID(), di);

		} else {
			String[] nidary = nids.split("\n");
			for (int i = 0; i < nidary.length; i++) {
				bid = getMacByNID(nidary[i]);
				if (bid != null) {
					di = devicemanager.getOnlineDevice(bid);
					if (di != null) {
						DeviceInformation mapdi = alldi.get(di.getMacID());
						if (mapdi == null)
							alldi.put(di.getMacID(), di);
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
						alldi.put(di.getMacID(), di);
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
						alldi.put(di.getMacID(), di);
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

}
