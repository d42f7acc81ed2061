/*
 * Holds one device's registration, installation, status and monitoring data, mostly as raw byte
 * arrays, along with its connection bookkeeping and a mapping from device time ticks to local
 * time. The copy constructor and the three copy methods each move a different subset of fields
 * between instances, using copyBytes and copyInts so the two instances never share arrays.
 * DeviceManager keys instances by getMacID, a cached hash of mac, and uses copyRegInformationFrom
 * to refresh a stored entry from a newly received one. syncTime pins a device tick to the local
 * clock, calcTime offsets from that anchor, and reviseTime reports local seconds elapsed since it.
 * refreshDevice stamps the last contact, and isDeviceOffline compares against that stamp while
 * monitoring is on.
 */
package jcc.manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DeviceInformation {
	int ack;
	public byte[] mac = new byte[6];

	// registration info
	int ip;
	byte[] ip2 = new byte[4];
	int dt;
	int at;
	int hp;
	int hsp;
	byte[] ip2_v6 = new byte[16];
	String szIPv6 = "";

	byte[] extinfo;
	String szVer = "";

	byte[] usingIP = new byte[16];
	String szUsingIP = "";

	String szCCSevIP = "";
	int[] lp;

	byte[] bw;
	byte[] dn;
	byte[] mn;
	byte[] dd;

	byte[] pats;
	byte[] upc;
	byte[] usc;
	byte[] usd;
	byte[] up;

	int et;
	int ds;

	byte[] ea;
	
	int dsr = 0;

	int conmaxnum = 0;
	int concount = 0;

	int ct;
	byte[] ar;
	byte[] ddar;
	byte[] upf;

	// installation info
	ArrayList instInfoLst;
	byte[] installinfo;
	byte[] oldinstallinfo;
	boolean binstInfoUpdate = false;
	String szRootNID = "";
	String szPortNIDs = "";
	String szConflictIDs = "";

	int updateFlag = 1;

	// alert info
	ArrayList sttsInfoLst;
	byte[] statusinfo;
	String szStatusinfo;
	byte[] updateInfo;
	boolean bsttsInfoUpdate = false;

	// monitoring info
	ArrayList monitInfoLst;
	byte[] monitinfo;
	String szMonitinfo;
	byte[] updateMonitInfo;
	boolean bmonitInfoUpdate = false;

	// installation info
	byte[] pi = new byte[32];
	byte[] tmpdir;
	byte[] tmpupc;
	byte[] tmpusc;
	byte[] webDirectURL;
	int webDirectDS;
	
	String szDevWebIP = "";
	String szMngWebIP = "";

	byte[] mngwebip = new byte[16];
	int mnghttps;
	
	// registered server info
	String registeredServID;

	// firmware
	byte[] fwversion;
	String szFWVersion;

	// control center
	byte[] ccversion;
	String szCCVersion;

	// overall status flag
	boolean registerflag = false;
	boolean supportflag = false;
	boolean monitorflag = false;

	// date time
	int sync;
	Calendar now;

	//mutitiple connetion
	HashMap sis = new HashMap();
	SocketUser user ;

	//passkey flag
	boolean pf;
	
	/**
	 * A fresh device starts offline with online type 0 in ds.
	 */
	public DeviceInformation() {
		setOnline(false, 0);
	}
	
	/**
	 * Takes registration data through copyRegInformation, then adds ea, mac, the socket user, ct,
	 * both connection counters, ar, ddar and upf; sis starts empty and macid is recomputed lazily
	 * from the copied mac.
	 */
	DeviceInformation(DeviceInformation d) {
		copyRegInformation(d);
		
		this.ea = copyBytes(d.ea);
		this.mac = copyBytes(d.mac);		

		setSocketUser(d.getSocketUser());
		
		this.ct = d.ct;
		this.conmaxnum = d.conmaxnum;
		this.concount = d.concount;
		this.ar = copyBytes(d.ar);
		this.ddar = copyBytes(d.ddar);
		this.upf = copyBytes(d.upf);		
	}
		
	/**
	 * Unlike copyRegInformationFrom, this also copies pi, tmpdir, tmpupc, tmpusc and webDirectURL.
	 * The socket user is taken only when d has one, so a null user in d never clears ours.
	 */
	void copyRegInformation(DeviceInformation d) {
		this.ip = d.ip;
		this.ip2 = copyBytes(d.ip2);		
		this.ip2_v6 = copyBytes(d.ip2_v6);
		this.dt = d.dt;
		this.at = d.at;
		this.hp = d.hp;
		this.hsp = d.hsp;
		this.lp = copyInts(d.lp);
		this.bw = copyBytes(d.bw);
		this.dn = copyBytes(d.dn);
		this.mn = copyBytes(d.mn);
		this.dd = copyBytes(d.dd);
		this.pats = copyBytes(d.pats);
		this.upc = copyBytes(d.upc);
		this.usc = copyBytes(d.usc);
		this.usd = copyBytes(d.usd);
		this.ds = d.ds;
		this.szCCSevIP = d.szCCSevIP;

		this.pi = copyBytes(d.pi);
		this.tmpdir = copyBytes(d.tmpdir);
		this.tmpupc = copyBytes(d.tmpupc);
		this.tmpusc = copyBytes(d.tmpusc);
		this.webDirectURL = copyBytes(d.webDirectURL);
		this.sync = d.sync;
		
		this.installinfo = copyBytes(d.installinfo);
		this.oldinstallinfo = copyBytes(d.oldinstallinfo);
		this.statusinfo = copyBytes(d.statusinfo);
		this.updateInfo = copyBytes(d.updateInfo);
		this.binstInfoUpdate = d.binstInfoUpdate;
		this.bsttsInfoUpdate = d.bsttsInfoUpdate;
		this.szRootNID = d.szRootNID;
		this.szPortNIDs = d.szPortNIDs;
		this.szConflictIDs = d.szConflictIDs;
		this.updateFlag = d.updateFlag;

		this.monitinfo = copyBytes(d.monitinfo);
		this.updateMonitInfo = copyBytes(d.updateMonitInfo);
		this.bmonitInfoUpdate = d.bmonitInfoUpdate;
		this.registeredServID = d.registeredServID;
		this.mngwebip = copyBytes(d.mngwebip);
		this.mnghttps = d.mnghttps;

		this.fwversion = copyBytes(d.fwversion);
		this.ccversion = copyBytes(d.ccversion);
		this.szFWVersion = d.szFWVersion;
		this.szCCVersion = d.szCCVersion;
		this.extinfo = copyBytes(d.extinfo);
		this.szIPv6 = d.szIPv6;
		this.szVer = d.szVer;
		if(d.getSocketUser() != null) {
			setSocketUser(d.getSocketUser());
		}
	}	
	
	// keeps ea, ar, ddar, ct, upf
	void copyRegInformationFrom(DeviceInformation d) {
		this.ip = d.ip;
		this.ip2 = copyBytes(d.ip2);
		this.ip2_v6 = copyBytes(d.ip2_v6);
		this.dt = d.dt;
		this.at = d.at;
		this.hp = d.hp;
		this.hsp = d.hsp;
		this.lp = copyInts(d.lp);
		this.bw = copyBytes(d.bw);
		this.dn = copyBytes(d.dn);
		this.mn = copyBytes(d.mn);
		this.dd = copyBytes(d.dd);
		this.pats = copyBytes(d.pats);
		this.upc = copyBytes(d.upc);
		this.usc = copyBytes(d.usc);
		this.usd = copyBytes(d.usd);
		this.ds = d.ds;
		this.szCCSevIP = d.szCCSevIP;
		
		this.fwversion = copyBytes(d.fwversion);
		this.ccversion = copyBytes(d.ccversion);
		this.szFWVersion = d.szFWVersion;
		this.szCCVersion = d.szCCVersion;
		this.registeredServID = d.registeredServID;
		this.mngwebip = copyBytes(d.mngwebip);
		this.mnghttps = d.mnghttps;
		
		this.installinfo = copyBytes(d.installinfo);
		this.oldinstallinfo = copyBytes(d.oldinstallinfo);
		this.statusinfo = copyBytes(d.statusinfo);
		this.updateInfo = copyBytes(d.updateInfo);
		this.binstInfoUpdate = d.binstInfoUpdate;
		this.bsttsInfoUpdate = d.bsttsInfoUpdate;
		this.szRootNID = d.szRootNID;
		this.szPortNIDs = d.szPortNIDs;
		this.szConflictIDs = d.szConflictIDs;
		this.updateFlag = d.updateFlag;

		this.monitinfo = copyBytes(d.monitinfo);
		this.updateMonitInfo = copyBytes(d.updateMonitInfo);
		this.bmonitInfoUpdate = d.bmonitInfoUpdate;

		this.sync = d.sync;
		
		this.extinfo = copyBytes(d.extinfo);
		this.szIPv6 = d.szIPv6;
		this.szVer = d.szVer;
		
		if(d.getSocketUser() != null) {
			setSocketUser(d.getSocketUser());
		}
	}
	
	// update information only, keeps ea
		void copyUpdateInfoFrom(DeviceInformation d) {
		
			// Copies only address, type, https port, names, versions and extinfo; hp, at, lp, the
			// installation, status and monitoring data, and the flags stay as they were.
			this.ip = d.ip;
			this.ip2 = copyBytes(d.ip2);
			this.ip2_v6 = copyBytes(d.ip2_v6);
			this.dt = d.dt;
			this.hsp = d.hsp;
			this.dn = copyBytes(d.dn);
			this.mn = copyBytes(d.mn);
			this.dd = copyBytes(d.dd);

			this.fwversion = copyBytes(d.fwversion);
			this.ccversion = copyBytes(d.ccversion);
			this.szFWVersion = d.szFWVersion;
			this.szCCVersion = d.szCCVersion;
			this.extinfo = copyBytes(d.extinfo);
			this.szIPv6 = d.szIPv6;
			this.szVer = d.szVer;
		}
	
	/**
	 * Each getter in this group returns the stored array itself, while each setter stores a fresh
	 * copy. Callers must not modify a returned array if they want to keep this state intact.
	 */
	synchronized byte[] getStatusInfo() {
		return statusinfo;
	}
	
	synchronized void setStatusInfo(byte[] b) {
		statusinfo = copyBytes(b);
	}
	
	synchronized byte[] getUpdateStatusInfo() {
		return updateInfo;
	}
	
	synchronized void setUpdateStatusInfo(byte[] b) {
		updateInfo = copyBytes(b);
	}
	
	synchronized byte[] getMonitoringInfo() {
		return monitinfo;
	}
	
	synchronized void setMonitoringInfo(byte[] b) {
		monitinfo = copyBytes(b);
	}
	
	synchronized byte[] getUpdateMonitoringInfo() {
		return updateMonitInfo;
	}
	
	synchronized void setUpdateMonitoringInfo(byte[] b) {
		updateMonitInfo = copyBytes(b);
	}

	/**
	 * Keyed by the hash of the whole sin array, with the int read from its first four bytes as the
	 * value. Adding the same sin again replaces its entry instead of adding a second one.
	 */
	synchronized void add2Connection(byte[] sin) {
		Object key = MyUtils.calcHash(sin);
		int t = ProtocolData.ntohi(sin, 0);
		sis.put(key, new Integer(t));
	}
	
	synchronized void remove2Connection(byte[] sin) {
		Object key = MyUtils.calcHash(sin);
		sis.remove(key);
	}
	
	int getConnectionNumbers() {
		return sis.size();
	}
	
	Object[] getConnections() {
		return sis.values().toArray();
	}	
	
	/**
	 * A null source gives null. Otherwise a new array of the same length is returned, so edits on
	 * either side stay independent.
	 */
	byte[] copyBytes(byte[] src) {
		if(src == null)
			return null;
		
		byte[] tmp = new byte[src.length];
		System.arraycopy(src, 0, tmp, 0, src.length);
		return tmp;
	}
	
	int[] copyInts(int[] src) {
		if(src == null)
			return null;
		
		int[] tmp = new int[src.length];
		System.arraycopy(src, 0, tmp, 0, src.length);
		return tmp;
	}

	void setSocketUser(SocketUser s) {
		user = s;
	}
	
	SocketUser getSocketUser() {
		return user;
	}
	
	boolean online = false;
	
	/**
	 * ds holds the online type; DeviceManager passes 1 when registering and 0 when unregistering.
	 */
	void setOnline(boolean b, int type) {
		online = b;
		ds = type;
	}
	
	void setOnlineType(int type) {
		ds = type;
	}
	
	boolean isOnline() {
		return online;
	}

	/**
	 * Computed on first use and cached, so changing mac afterwards does not change the key under
	 * which DeviceManager stores this device.
	 */
	Object macid = null;
	Object getMacID() {
		if(macid == null)
			macid = MyUtils.calcHash(mac);
		return macid;
	}
	
	//control center user info
	boolean changed = false;
	Session session;
	
	void setUserProfileChanged(boolean b) {
		changed = b;
	}
	
	boolean isUserProfileChanged() {
		return changed;
	}
	
	void setSession(Session s) {
		session = s;
	}
	
	Session getSession() {
		return session;
	}
	
	/**
	 * Starts at 0, so it is meaningful only after refreshDevice has run; setMonitorFlag refreshes
	 * first for this reason.
	 */
	long lasttimesynctick;
	
	synchronized void syncTime(int mysync) {
		sync = mysync;
		now = Calendar.getInstance();
	}
	
	void refreshDevice() {
		lasttimesynctick = System.currentTimeMillis();
	}
	boolean isDeviceOffline() {
		
		// While monitoring, the device counts as offline once more than 45000 ms have passed
		// without a refresh. While not monitoring, every call restamps the time, so switching
		// monitoring on later starts from a fresh stamp.
		long timeinterval = System.currentTimeMillis()-lasttimesynctick;
		if (monitorflag) {
			
			// 45000 - 45 seconds 
			if(timeinterval > 45000) {
				
				DebugCenter.putDebug("device offline - timeinterval = " + (timeinterval/1000), 3);
				return true;
			}
		}
		else {
			refreshDevice();
		}
		
		return false;
	}
	
	/**
	 * If no anchor exists yet, t itself becomes the anchor, and the result is the current time.
	 * Example: sync=1000 anchored at 12:00:00, then t=1030 gives udt=30 and 12:00:30. Cloning
	 * keeps the anchor unchanged.
	 */
	synchronized Calendar calcTime(int t) {
		if(now == null)
			syncTime(t);
		
		
		int udt = t - sync;
		Calendar tmp = (Calendar)now.clone();
		tmp.add(Calendar.SECOND, udt);
		return tmp;
	}
	
	public String toString() {
		String str = "";
		// Returns an empty string when the model name or the IPv4 bytes are missing.
		if (mn == null || ip2 == null)
			return "";

		str = "(type: "+(new String(mn))+", IP: "+MyUtils.getIPString(ip2)+")";
		return str;
	}

	void close() {
		sis.clear();
	}
	
	// compare with device tick
	synchronized int reviseTime() {
		// Without an anchor there is nothing to compare against, so the result is 0.
		if(now == null) {
			DebugCenter.putDebug("Failed to login to device because no device time tick yet!",  1);
			return 0;
		}
		// Whole local seconds minus whole anchor seconds. Example: anchor at 10:00:00, now
		// 10:00:05 gives 5.
		Calendar n = Calendar.getInstance();
		return (int)((n.getTimeInMillis()/1000) - (now.getTimeInMillis()/1000));
	}
	
	void setConnected() {
		concount++;
	}
	
	void setDisconnected() {
		// The counter never drops below zero, even on extra disconnects.
		if(concount>0)
			concount--;
	}
	
	int getConnected() {
		return concount;
	}
	
	void setMonitorFlag(boolean b) {
		refreshDevice();
		monitorflag = b;
	}
	//------------------------------------------------------------------
	// JAO API doc oriented section
	//------------------------------------------------------------------	
	public String getModelName() {
		if(mn==null)
			return "";
		return new String(mn);
	}
	public String getDeviceName() {
		if(dn==null)
			return "";
		
		String tmp = "";
		// A leading zero byte marks UTF-16 text that starts at index 2. Any other first byte
		// decodes with the platform default charset. A decoding failure leaves the result empty.
		if(dn[0]==0) {
			try {
				tmp = new String(dn, 2, dn.length-2, "UTF-16");
			} catch(Exception e) {
					e.printStackTrace();
			}
		}
		else {
			tmp = new String(dn);
		}
		return tmp;
	}
	public String getDeviceDescription() {
		if(dd==null)
			return "";
		
		String tmp = "";
		// Uses the same encoding rule as getDeviceName: a zero first byte means UTF-16 from index
		// 2.
		if(dd[0]==0) {
			try {
				tmp = new String(dd, 2, dd.length-2, "UTF-16");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			tmp = new String(dd);
		}
		return tmp;
	}
	public String getIP() {
		if(ip2==null)
			return "";
		return MyUtils.getIPString(ip2);
	}
	public String getMAC() {
		if(mac==null)
			return "";
		// Formats exactly the first six bytes as hex through MyUtils.
		return MyUtils.bytesToHexString(mac, 0, 6);
	}
	public int getHttpsPort() {
		return hsp;
	}
	public String getFWVersion() {
		return szFWVersion;
	}
	public String getCCVersion() {
		return szCCVersion;
	}
	public String getServerID() {
		return registeredServID;
	}
	public int getDeviceType() {
		// Only the low four bits are returned; for example, dt=0x23 gives 3.
		return (dt&0x0f);

	}
	
	public void setRegisterFlag(boolean b) {
		registerflag = b;
	}
	
	public boolean getRegisterFlag() {
		return registerflag;
	}
	
	public void setSupportFlag(boolean b) {
		supportflag = b;
	}
	
	public boolean getSupportFlag() {
		return supportflag;
	}
	
	public byte[] getInstallationInfo() {
		return installinfo;
	}
	
	public String getRootDID() {
		return szRootNID;
	}
	
}
