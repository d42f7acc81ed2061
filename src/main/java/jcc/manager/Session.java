/*
 * Keeps the state of one logged-in user: raw IPv4 and IPv6 addresses with their string forms, the
 * user type and credentials as bytes, a login timestamp, two inactivity clocks, maps of attached
 * devices, the open viewers and a message board. The constructor stamps the login time and sets
 * both clocks to now. refreshSession and confirmSession move the clocks forward, and isTimeout and
 * isUnexpectedClosed compare them with the periods set by setTP and setUnexpectedTP. Methods
 * returning Object[] give null, not an empty array, when the collection is empty.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class Session
{

	byte[]     sip = new byte[4];  // server ip
	byte[]     uip = new byte[4];
	
	byte[]	sip_v6 = new byte[16];
	byte[]	uip_v6 = new byte[16];
	
	int        ut;
	
	private int		tp;
	
	private int		untp;

	int		lmt;
	//user name
	byte       un[];
	//user password
	byte       psw[];
	//user id
	int	  		uid;
	
	byte       lt[]=new byte[20]; 

	byte[]     ei;
	
	Calendar   gmt;

	int		   it;
	
	String szServerIP = "";
	
	String szServerIPv6 = "";

	String szUserIP = "";
	
	String szUserIPv6 = "";

	String szServerID = "";
	
	ArrayList<MessageRecord> msglist = new ArrayList<MessageRecord>();

	int newMsgFlag = 0;
	
	HashMap plcdevs = new HashMap();
	
	HashMap rmtplcdevs = new HashMap();
	
	HashMap devs = new HashMap(); // 1 hop devs
	
	HashMap rmtdevs = new HashMap(); //2 hop devs
	
	/**
	 * Pads a non-negative value below 10 to two digits: 7 becomes "07" and 12 stays "12".
	 */
	String fillInt(int i)
	{
		if(i<10)
			return "0"+i;
		else
			return i+"";
	}
	//SESSION CONSTRUC
	Session()
	{
		// Stores a reference to the shared static sei table, not a copy. Every Session therefore
		// points at the same array, and a write through ei is seen by all of them.
		ei = sei;

		gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		Calendar cal = Calendar.getInstance();
		
		// Builds the local time as "yyyy/MM/dd HH:mm:ss". With a four-digit year that is 19
		// characters, which fits the 20-byte lt and matches the 19 bytes getLoginTime reads back.
		String date = cal.get(Calendar.YEAR)+"/"+fillInt(cal.get(Calendar.MONTH)+1)+"/"+fillInt(cal.get(Calendar.DAY_OF_MONTH));
		date = date + " "
		            + fillInt(cal.get(Calendar.HOUR_OF_DAY))+":"
		            + fillInt(cal.get(Calendar.MINUTE))+":"
		            + fillInt(cal.get(Calendar.SECOND));

	
		System.arraycopy(date.getBytes(),0,lt,0,date.getBytes().length);
		//logindate
		refreshSession();
		// Both ticks start at construction, so a new session is neither timed out nor unexpectedly
		// closed.
		confirmSession();
	}

	Integer ouid;

	/**
	 * Keeps the id both as an int for getuid and getSessionID, and as a boxed Integer for getUID.
	 * getUID returns null until this method is called.
	 */
	void setUID(Integer  id)
	{
		uid = id.intValue();
		ouid = new Integer(uid);
	}

	Integer getUID()
	{
		return ouid;
	}
	
	int getuid()
	{
		return uid;
	}
	
	public void setTP(int tp)
	{
		this.tp = tp;
		
		// Converts minutes to milliseconds in int arithmetic: 5 gives 300000. Any tp above 35791
		// overflows int, and a tp of 0 turns off the idle check in isTimeout.
		setTimeout(tp * 60 * 1000);
	}

	public int getTP()
	{
		return this.tp;
	}
	
	long timeout;

	long lastaccesstick;

	long lastconfirmtick;

	long unexpectedtimeout;
	
	void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	boolean isTimeout()
	{
		if(timeout == 0)
			return false;
		
		// Example: with timeout 300000 and the last access 301000 ms ago, the limit is passed, but
		// the session counts as timed out only when no viewer is open. getActiveViewers returns
		// null for none, and the null test covers that case.
		if(System.currentTimeMillis() - lastaccesstick > timeout)
		{
			Object[] obt = getActiveViewers();
			
			if(obt == null || obt.length == 0)
				return true;			
		}
		
		return false;
	}
	
	void refreshSession()
	{
		lastaccesstick = System.currentTimeMillis();
	}

	void confirmSession()
	{
		lastconfirmtick = System.currentTimeMillis();
	}

	public void setUnexpectedTP(int untp)
	{
		this.untp = untp;
		
		setUnexpectedTimeout(untp * 60 * 1000);
	}

	public int getUnexpectedTP()
	{
		return this.untp;
	}
	
	void setUnexpectedTimeout(int timeout)
	{
		this.unexpectedtimeout = timeout;
	}
	
	boolean isUnexpectedClosed()
	{
		if(unexpectedtimeout == 0)
			return false;
		
		// Unlike isTimeout, open viewers do not keep the session alive here; only confirmSession
		// resets lastconfirmtick.
		if(System.currentTimeMillis() - lastconfirmtick > unexpectedtimeout)
			return true;
		
		return false;
	}
	
	synchronized void addDevice(DeviceInformation dev)
	{
		// Keys are MyUtils.calcHash of the bytes, because a raw byte[] key in a HashMap matches
		// only the identical array object. Adding a device with the same pi replaces the earlier
		// entry.
		Object obj = MyUtils.calcHash(dev.pi);
		
		devs.put(obj,dev);		
	}
	
	synchronized  void removeDevice(byte[] pi)
	{
		Object obj = MyUtils.calcHash(pi);
		
		devs.remove(obj);		
	}
	
	synchronized DeviceInformation getDevice(byte[] pi)
	{
		
		Object obj = MyUtils.calcHash(pi);
		
		return (DeviceInformation)devs.get(obj);
	}

	
	/**
	 * Returns a new array of the values, so callers can iterate it after the lock is released.
	 * Returns null when the map is empty.
	 */
	synchronized Object[] getDevices()
	{
		if(devs.size()==0)
			return null;
		else 
			return devs.values().toArray();
	}
	
	/**
	 * Sums getConnectionNumbers over the snapshot from getDevices, and returns 0 when there are no
	 * devices.
	 */
	int get2LevelConnectionNumber()
	{
		Object[] objs = getDevices();
		
		int s = 0;
		
		if(objs==null)
			return 0;
		
		for(int i=0;i<objs.length;i++)
		{
			DeviceInformation dd = (DeviceInformation) objs[i]; 
			
			s += dd.getConnectionNumbers();
		}
		
		return s;
		
	}

	int getDeviceNumber()
	{	
		return devs.size();
	}
	
	int getSessionIdleTime()  
	{
		// Counts whole seconds since the last refreshSession, truncated: 1999 ms gives 1.
		return (int)((System.currentTimeMillis() - lastaccesstick)/1000);
	}
	
	/**
	 * Clears devs, plcdevs and rmtplcdevs only; rmtdevs, the viewers and the message board keep
	 * their contents.
	 */
	void close()
	{
		devs.clear();
		plcdevs.clear();
		rmtplcdevs.clear();
	}	
	
	synchronized void addPLCDevice(DeviceInformation dev)
	{
		// The PLC maps are keyed by the hash of mac, whereas devs is keyed by the hash of pi.
		Object obj = MyUtils.calcHash(dev.mac);
		
		plcdevs.put(obj,dev);		
	}
	
	synchronized  void removePLCDevice(byte[] mac)
	{
		Object obj = MyUtils.calcHash(mac);
		
		plcdevs.remove(obj);		
	}
	
	synchronized DeviceInformation getPLCDevice(byte[] mac)
	{
		Object obj = MyUtils.calcHash(mac);
		
		return (DeviceInformation)plcdevs.get(obj);
	}

	synchronized Object[] getPLCDevices()
	{
		if(plcdevs.size()==0)
			return null;
		else 
			return plcdevs.values().toArray();
	}
	
	int getPLCDeviceNumber()
	{
		return plcdevs.size();
	}
	
	synchronized void addRemotePLCDevice(DeviceInformation dev)
	{
		Object obj = MyUtils.calcHash(dev.mac);

		rmtplcdevs.put(obj,dev);		
	}
	
	synchronized  void removeRemotePLCDevice(byte[] mac)
	{
		Object obj = MyUtils.calcHash(mac);

		rmtplcdevs.remove(obj);		
	}
	
	synchronized DeviceInformation getRemotePLCDevice(byte[] mac)
	{
		Object obj = MyUtils.calcHash(mac);

		return (DeviceInformation)rmtplcdevs.get(obj);
	}
	
	synchronized Object[] getRemotePLCDevices()
	{
		if(rmtplcdevs.size()==0)
			return null;
		else 
			return rmtplcdevs.values().toArray();
	}
	
	int getRemotePLCDeviceNumber()
	{
		return rmtplcdevs.size();
	}
	
	public String getUsername() 
	{
		String name = null;
		try 
		{
			// Decodes un as UTF-8, which every Java runtime supports, so the catch is not reached;
			// a null un throws NullPointerException instead. getUserName below does the same.
			name = new String(un,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return name;
	}
	
	public String getPassword() 
	{
		String password = null;
		try 
		{
			password = new String(psw,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return password;
	}
		
	public String getClientIP() 
	{
		// Prefers the IPv6 string when it is non-empty, otherwise formats the 4-byte uip;
		// getServerIP and toString follow the same rule.
		if(this.szUserIPv6 != null && szUserIPv6.length()>0)
			return this.szUserIPv6;
		else
			return MyUtils.getIPString(this.uip);
	}
		
	public String getServerIP() 
	{
		if(this.szServerIPv6 != null && szServerIPv6.length()>0)
			return this.szServerIPv6;
		else
			return MyUtils.getIPString(this.sip);
	}
	
	@Override
	public String toString()
	{
		String tmp = "(Username: "+getUsername()+", IP: ";
		
		if(this.szUserIPv6 != null && szUserIPv6.length()>0)
			tmp+=this.szUserIPv6;
		else
			tmp+=MyUtils.getIPString(this.uip);

		tmp+=")";
	
		return tmp;
	}
	
	////////////////////////////////////////////////
	//
	// Parameter Get Functions
	//
	///////////////////////////////////////////////
	
	public int getUserType() {
		return this.ut;
	}
  
	public int getSessionID() {
		return this.uid;
	}
	
	public String getUserName() {
		
		String n_name = null;
		try 
		{
			n_name = new String(un,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return n_name;
	}
	
	public String getLoginTime() {
		// Reads the first 19 bytes of lt, the length of the timestamp the constructor writes, and
		// decodes them with the platform charset.
		return new String(lt,0,19);
	}
	
	public String getIdleTime() 
	{
		if(this.it == -1)
			return "N/A";
		
		int   hour;
		int   minute;
		int   secend;
		int   day;

		int   tsec = this.it;
	

		String _hour;
		String _minute;
		String _secend;

		// Folds days back into hours, so the hour field can exceed 23. For example, it = 90061
		// gives day 1 with 3661 left, then hour 1 + 24 = 25, minute 1 and second 1, returned as
		// "25:01:01".
		day    = tsec/(3600*24); 
		tsec   = (tsec - (tsec/(3600*24))*(3600*24));

		hour   = tsec/3600; 
		tsec   = (tsec - (tsec/3600)*3600); 

		hour   = (day*24) + hour;

		minute = tsec/60;   
		secend = tsec%60;

		if(hour<10)
		{
			_hour   = "0"+hour;
		}
		else
		{
			_hour   = ""+hour;
		}

		if(minute<10)
		{
			_minute = "0"+minute;
		}
		else
		{
			_minute = ""+minute;
		}

		if(secend<10)
		{
			_secend = "0"+secend;
		}
		else
		{
			_secend = ""+secend;
		}

		return _hour+":"+_minute+":"+_secend;
	}

	public String getServerID() 
	{
		return this.szServerID;
	}

	Map viewermap = new LinkedHashMap();
	
	//viewer ID	
	int vid = 0;

	int generateVID()
	{
		//viewer ID can not be zero
		vid++;
		
		// The counter runs from 1 to 65534 and then restarts at 1, so indexID values repeat after
		// it wraps.
		if(vid == 65535)
			vid=1;
		
		return vid;
	}
	
	//the key becomes the viewer's VID; indexID records the order of insertion
	synchronized int addViewer(int key,Viewer viewer)
	{
		// The caller's key becomes both the viewer's VID and its map key. Adding a second viewer
		// under the same key replaces the first one, and the LinkedHashMap keeps the key's
		// original position.
		Integer vid = new Integer(key); 
		
		viewer.setVID(vid);
		
		viewer.indexID = generateVID();
		
		viewermap.put(vid,viewer);
		
		return vid.intValue();
	}
	
	synchronized Viewer getViewer(int key)
	{
		//FROM outside , VID is int format
		Integer vid = new Integer(key); 
		
		return (Viewer)viewermap.get(vid);
	}
	
	synchronized void removeViewer(int key)
	{
		//FROM outside , VID is int format
		Integer vid = new Integer(key); 
			
		Viewer v = (Viewer)viewermap.get(vid);
		
		if(v != null)
		{
			viewermap.remove(vid);
		}
	}
	
	public synchronized Object[] getActiveViewers()
	{
		if(viewermap.size()==0)
			return null;
		else 
			return viewermap.values().toArray();
	}
	
	/**
	 * Sorts the array in place by ascending indexID and returns the same array. Equal indexIDs
	 * keep their order because only strictly larger ones shift. Example: indexIDs 3, 1, 2 become
	 * 1, 2, 3. Every element must be a Viewer.
	 */
	public synchronized Object[] insertionSort(Object[] arr)
	{ 
		int n=arr.length;
		
	    for(int i=1;i<n;i++){ 
	    	Viewer key_var = (Viewer)arr[i]; 
	        int j=i;  
	          
	        while(j>0 && ((Viewer)arr[j-1]).indexID > key_var.indexID){ 
	        	arr[j] = arr[j-1]; 
	            j--; 
	        } 
	          
	        arr[j] = key_var; 
	    } 
	    
	    return arr;
	}

	///////////////////////////////////////////////
	//
	// Message Functions
	//
	///////////////////////////////////////////////
	
	public synchronized void appendOneMessage(MessageRecord m,int newMsgFlag)
	{
		// The flag is overwritten with the caller's value rather than accumulated.
		msglist.add(m);
		
		this.newMsgFlag = newMsgFlag;
	}
	
	/**
	 * Returns the live list, not a copy, and clears the new-message flag. Later appends or a
	 * clearMessageBoard call change the list the caller holds.
	 */
	public synchronized ArrayList<MessageRecord> getMessageBoard()
	{
		newMsgFlag =0;
		
		return msglist;
	}
		
	public synchronized void clearMessageBoard()
	{
		msglist.clear();
	}	

	public synchronized int getNewMessageFlag()
	{
		return this.newMsgFlag;
	}
	/////////////////////////////////////////////////
	// static parameters 
	//
	/////////////////////////////////////////////////
	
	private static byte[] sei = {
		(byte)0xA7,(byte)0xAC,
		0x0F,
		(byte)0x2F,
		(byte)0x4F,
		(byte)0x6F,
		(byte)0x82,
		(byte)0xC6,
		(byte)0xD2,
		(byte)0xCF,
		(byte)0xD3,
		(byte)0xD8,
		(byte)0xDC,
		(byte)0xE1,
		(byte)0xE5,
		(byte)0xEA,
		(byte)0xEE,
		(byte)0xF3,
		(byte)0xF7,
		(byte)0xFB,
		0x00,
		0x04,
		0x09,
		0x0D,
		0x12,
		0x16,
		0x1A,
		0x1F,
		(byte)0xBD,
		0x0E,
		0x35,
		(byte)0xA0,
		(byte)0x8F,
		(byte)0x8F,
		(byte)0x99,
		0x20,
		(byte)0x8F,
		(byte)0x8F,
		(byte)0xC6,
		0x0D,
		(byte)0x8F,
		(byte)0x8F,
		(byte)0xDA,
		0x0D,
		(byte)0x8F,
		(byte)0x8F,
		0x32,
		0x4F,
		(byte)0x8F,
		(byte)0x8F,
		0x6A,
		0x45,
		(byte)0x8F,
		(byte)0x8F,
		0x38,
		0x29,
		(byte)0x8F,
		(byte)0x8F,
		0x17,
		(byte)0x89,
		(byte)0x8F,
		(byte)0x8F,
		0x3D,
		0x59,
		0x56,
		(byte)0xC4,
		0x6F,
		(byte)0xB8,
		(byte)0xA0,
		0x07,
		(byte)0xD3,
		0x2F,
		(byte)0xB5,
		(byte)0x87,
		(byte)0xC3,
		0x1E,
		(byte)0xCC,
		0x42,
		(byte)0xD1,
		0x37,
		(byte)0xB4,
		(byte)0xCA,
		0x41,
		0x4F,
		(byte)0xD0,
		(byte)0xE6,
		(byte)0xE9,
		(byte)0x8C,
		0x0B,
		0x47,
		(byte)0x97,
		(byte)0xDE,
		0x0A,
		(byte)0xFC,
		0x3D,
		0x7F,
		(byte)0xFF,
		0x19,
		(byte)0x93,
		0x60,
		(byte)0xA0,
		0x07,
		(byte)0xD3,
		0x2F,
		(byte)0xB5,
		(byte)0x87,
		(byte)0xC3,
		0x1E,
		0x4D,
		0x42,
		0x2E,
		(byte)0xC8,
		(byte)0xA4,
		(byte)0x81,
		(byte)0xAD,
		0x13,
		(byte)0xB0,
		(byte)0xE6,
		(byte)0xE9,
		(byte)0x8A,
		(byte)0x8F,
		(byte)0x93,
		(byte)0x98,
		(byte)0x9C,
		(byte)0xA1,
		(byte)0xA5,
		0x46,
		0x3F,
		};

}
