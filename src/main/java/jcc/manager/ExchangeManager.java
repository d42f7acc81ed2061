/*
 * Holds this process's exchange role and the tables of known exchange servers. It also builds the
 * byte packets exchanged between servers. A single shared instance keeps the role ("master" or
 * "slave", set by setLocalServerInfo) and creates and drives an ExchangeMaster or ExchangeSlave to
 * match it, with init supplying the listener they receive. Outbound packets are built by
 * createProtocolHead, often wrapped by wrap2NormalExchangePacket, and appended to
 * localServerInfo.ll, where getLocalExchangeData drains them oldest first. Master-to-slave traffic
 * goes instead onto each online server's own ll through cc2RemoteExchangeServer and is drained by
 * getRemoteExchangeData. Server tables are HashMaps keyed by MyUtils.calcHash of the server ID
 * bytes.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class ExchangeManager
{
	/**
	 * Stays "idle" until setLocalServerInfo sets "master" or "slave"; while idle, start, stop and
	 * restart skip every role-specific step.
	 */
	private String serverrole = "idle"; //master, slave
	/**
	 * True while an ExchangeMaster runs here, including a slave acting as substitute master;
	 * getLocalServerRunningRole uses it to tell role 1 from role 2.
	 */
	private boolean localMasterRunning = false;
	
	/**
	 * The priority level getNextMasterServer is currently scanning; after a call it holds the last
	 * level tried.
	 */
	private int iTryingPriority = 0;
	
	private ExchangeServerInfo masterServerInfo = new ExchangeServerInfo();
	/**
	 * Both info objects are updated in place by copyServerInformation, so references returned by
	 * the getters stay current; localServerInfo.ll is the outbound packet queue.
	 */
	private ExchangeServerInfo localServerInfo = new ExchangeServerInfo();   //Local exchange server information
	
	/**
	 * Registered servers keyed by calcHash of m_ID.getBytes(); getExchangeServer and the other
	 * lookups hash the string ID the same way.
	 */
	private HashMap registerservers = new HashMap();
	/**
	 * Keyed by calcHash of the serverid byte field in addOnlineExchangeServer, but looked up by
	 * calcHash of the string's getBytes(), so an entry is found only when those two byte sequences
	 * hash alike.
	 */
	private HashMap onlineservers = new HashMap();  //only online servers in table
	/**
	 * Filled by backupPreviousOnlineExchangeServers with the same objects held in onlineservers,
	 * not with copies.
	 */
	private HashMap previousonlineservers = new HashMap();
	
	/**
	 * addUnsupportCCServer keeps the first entry stored under a key and rejects later ones.
	 */
	private HashMap unsupportservers = new HashMap();  //Exchange servers that are not supported
	
	private MainEventListener listener;
	
	private ExchangeSlave     slave;
	private ExchangeMaster    master;

	/**
	 * Created eagerly at class load; the package-private constructor leaves getInstance as the
	 * shared access path.
	 */
	private static ExchangeManager exchangemanager = new ExchangeManager();
	
	private LogCenter logcenter;
	
	static ExchangeManager getInstance() 
	{
		return exchangemanager;
	}
	
	ExchangeManager()
	{
	}
	
	/**
	 * The stored listener is handed to every ExchangeMaster or ExchangeSlave created later, so
	 * init must run before start, restart or startSubstituteMaster; it always returns 0.
	 */
	public int init(MainEventListener listener)
	{
		this.listener = listener;
			
		logcenter = LogCenter.getInstance();
		
		return 0;
	}

	/**
	 * Builds and starts a fresh master or slave for the configured role; nothing happens while the
	 * role is still "idle".
	 */
	public void start()
	{		
		if(serverrole.equals("master"))
		{
			master = new ExchangeMaster();
			master.init(listener);
			
			master.start();
			
			localMasterRunning = true;
		}
		else if(serverrole.equals("slave"))
		{
			slave = new ExchangeSlave();
			slave.init(listener);
			
			slave.start();
			
			localMasterRunning = false;
		}
	}
	
	public void stop()
	{
		// Cleared before the role branch, so getLocalServerRunningRole reports 1 for a slave once
		// stopped.
		localMasterRunning = false;
		
		if(serverrole.equals("master"))
		{
			if(master != null)
			{
				master.stop();
			}
			master = null;
		}
		else if(serverrole.equals("slave"))
		{
			if(slave != null)
			{
				slave.stop();
			}
			slave = null;
		}

		// Both tables are emptied but the local outbound queue is kept; getNextMasterServer
		// returns null until servers are registered again.
		onlineservers.clear();
		registerservers.clear();
	}
	
	/**
	 * Switches to the configured role while keeping registered servers: stops whatever ran under
	 * the other role, then reuses the running instance via its restart or creates and starts one.
	 */
	public void restart(int iReset)
	{
		if(serverrole.equals("master"))
		{
			// A false flag means the slave side was running, so that slave is stopped before the
			// master takes over.
			if(localMasterRunning == false)
			{
				if(slave != null)
				{
					slave.stop();       //Stop local server as slave
					slave = null;
				}
			}
			
			if(master == null)
			{
				master = new ExchangeMaster();
				master.init(listener);      //必须要初始化
				
				master.start();
			} else{
				master.restart();
			}
			
			localMasterRunning = true;
		}
		else if(serverrole.equals("slave"))
		{
			// A true flag means a master, possibly a substitute, is running here and must stop
			// before the slave runs.
			if(localMasterRunning == true)
			{
				if(master != null)
				{
					master.stop();
					master = null;
				}
			}
			
			if(slave == null)
			{
				slave = new ExchangeSlave();
				slave.init(listener);      //必须要初始化
				
				slave.start();
			} else{
				slave.restart();
			}
			
			localMasterRunning = false;
		}
		
		onlineservers.clear();
		// Drops packets queued under the previous role so they are not sent after the switch.
		clearLocalExchangeData();
	}
	
	/**
	 * Promotes a slave: a new master runs alongside while serverrole stays "slave", so
	 * getLocalServerRunningRole returns 2 from here on.
	 */
	public void startSubstituteMaster()
	{
		master = new ExchangeMaster();
		master.init(listener);
		
		master.startSubstituteMaster();
		
		localMasterRunning = true;
	}
	
	public void stopSubstituteMaster()
	{
		localMasterRunning = false;
		
		// With no master there is nothing to undo, so the online table is left untouched.
		if(master != null)
		{
			master.stopSubstituteMaster();
		}else{
			return;
		}
		
		ExchangeServerInfo csinfo;
		
		// getOnlineExchangeServers returns null instead of an empty array, hence the check.
		Object[] items = this.getOnlineExchangeServers();
    	if(items==null)return;
    	
    	for(int ii=0;ii<items.length;ii++)
    	{
    		csinfo = (ExchangeServerInfo)items[ii];
    		if(csinfo != null)
    		{
    			//set offline status
    			setExchangeServerOffline(csinfo.m_ID);
    			
    			csinfo.disconnect();
			}
    	}
    	 
    	onlineservers.clear();
	}
		
	/**
	 * Empties only the registered table; online, previous and unsupported servers keep their
	 * entries.
	 */
	public void dbSynchInit()
	{
		registerservers.clear();
	}
	
	/**
	 * Local server running role
	 */
	public int getLocalServerRunningRole()
	{
		// 0 for a configured master, 2 for a configured slave running a substitute master,
		// otherwise 1.
		if(serverrole.equals("master")) {return 0;}
		if(localMasterRunning) {return 2;}   //Transition from slave to master as a substitute master
		return 1;
	}

	/**
	 * Reads only the configured role, not localMasterRunning, so a slave acting as substitute
	 * master still gets false.
	 */
	public boolean isLocalMasterRunning()
	{
		if(serverrole.equals("master")) {return true;}
		
		return false;
	}

	/**
	 * Scans priority levels upward from i and returns the first registered server whose priority
	 * equals the level, never reaching the local priority. Example: local priority 3, i = 1,
	 * servers at 0, 2 and 3: level 1 finds nothing, level 2 returns that server. Returns null when
	 * i is already 3 or higher, or when nothing is registered.
	 */
	public ExchangeServerInfo getNextMasterServer(int i)
	{
		ExchangeServerInfo csinfo = null;
		
		Object[] items = this.getExchangeServers();
    	if(items==null) return csinfo;
    	
    	iTryingPriority = i;
    	
    	while(true)
    	{
    		// Bounding the scan at the local priority ends the loop and keeps every candidate
    		// ranked above this server.
    		if(iTryingPriority >= localServerInfo.m_priority)   //上级服务器都不能启动
    		{
    			break;
    		}
    		
	    	for(int ii=0;ii<items.length;ii++)
	    	{
	    		csinfo = (ExchangeServerInfo)items[ii];
	    		if(csinfo != null && csinfo.m_priority == iTryingPriority)
	    		{
	    			if(csinfo.m_priority<localServerInfo.m_priority)   //避免当前服务器切换到自己登录
	    			{
	    				return csinfo;   //Just return the record
	    			}
				}
	    	}//for
    	
    		// No server at this level, so the next level is tried.
    		iTryingPriority += 1;   //如果找不到本级的优先级,就自增级别,再尝试下一级别
    	}//while
    	
		return null;
	}
	
	/**
	 * Fills the caller's object with local addresses, copies it into localServerInfo and sets the
	 * role: m_ServerRole 0 gives "master", any other value "slave". Must run before start or
	 * restart.
	 */
	public void setLocalServerInfo(ExchangeServerInfo csinfo)
	{
		csinfo.m_IPv4 = NetworkManager.getInstance().getMyLocalIPv4();       //Get local network info as next:
		csinfo.m_IPv6 = NetworkManager.getInstance().getMyLocalIPv6(csinfo.m_IPv4);
		// m_IP always carries the IPv4 text, so serverip and serverip_v4 end up with the same
		// bytes.
		csinfo.m_IP = csinfo.m_IPv4;    //统一只返回IPv4
		
		try {
			csinfo.serverip = java.net.InetAddress.getByName(csinfo.m_IP).getAddress();   //Save IPv4 address as default
			
			csinfo.serverip_v4 = java.net.InetAddress.getByName(csinfo.m_IPv4).getAddress();
			csinfo.serverip_v6 = java.net.InetAddress.getByName(csinfo.m_IPv6).getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		this.localServerInfo.copyServerInformation(csinfo);
		
		//Set current role
		if(csinfo.m_ServerRole == 0) serverrole = "master";
		else serverrole = "slave";
	}
	
	public void setMasterServerInfo(ExchangeServerInfo csinfo)
	{
		//Update current master server exchange information
		this.masterServerInfo.copyServerInformation(csinfo);
	}
	
	public ExchangeServerInfo getLocalServerInfo()
	{
		return this.localServerInfo;
	}
	
	public ExchangeServerInfo getMasterServerInfo()
	{
		return this.masterServerInfo;
	}
	
	/**
	 * Merges csinfo into the kept master record, then pushes that record onto the registered entry
	 * with the same ID, if any.
	 */
	public void updateMasterServerInfo(ExchangeServerInfo csinfo)
	{
		//Update current master server exchange information
		this.masterServerInfo.updateServerInformation(csinfo);
		updateExchangeServer(this.masterServerInfo);
	}
	
	/**
	 * Returns the online substitute master server, or the master server if there is none
	 */
	public ExchangeServerInfo getSubstituteMasterServerInfo()
	{
		// Returns the first online entry with role 2; HashMap order is unspecified, so with
		// several such entries which one comes back is not fixed.
		if( onlineservers.size() > 0 )
		{
			Object[]  time = onlineservers.values().toArray();
			
			//search substitute master server information	0:Master, 2:Substitute Master	
			for(int ii=0; ii<onlineservers.size(); ii++) 
			{
				ExchangeServerInfo csinfo = (ExchangeServerInfo) time[ii];
				if(csinfo.m_ServerRole == 2)
				{
					return csinfo;
				}
			}
		}
		
		return masterServerInfo;
	}
	
	//===========================================================================================
	// Manager Server <---------> Exchange Server
	//===========================================================================================
	/**
	 * Syn. function is necessary
	 */
	public synchronized int cc2RemoteExchangeServer(String serverid, byte[] data, int idx, int leng)    //异步转发,这里必须是同步的
	{
		//online - servers
		ExchangeServerInfo csinfo = getOnlineExchangeServer(serverid);		
		// Returns -1 when the target is not online; nothing is queued then.
		if(csinfo == null)
		{
			DebugCenter.putDebug("+++++ Master forward data to slaves, but not an online server - "+serverid, 0); 
			return -1;
		}
		
		//Data length is beyond range of leng, therefore alloc a new data in memory
		byte[] ndata = new byte[leng];
		// The copy lets the caller reuse its buffer and starts at offset 0; idx does not shift it.
		System.arraycopy(data, 0, ndata, 0, leng);

		// Locking the queue pairs with getRemoteExchangeData, which removes under the same lock
		// from another caller.
		synchronized(csinfo.ll)
		{
			csinfo.ll.add(ndata);
		}
		
		// Returns the payload length, not the size of the queued array.
		return leng;
	}
	
	/**
	 * Syn. function is necessary
	 */
	//所有发给master的消息,slave都是通过此函数统一处理的
	//所有master转发给slave则在cc2RemoteExchangeServer函数
	public synchronized int cc2LocalExchangeServer(byte[] data, int idx, int leng)  
	{
		// Prefixes the local ID and length header, then queues for getLocalExchangeData; as above,
		// the copy starts at data[0].
		byte[] ndata = wrap2NormalExchangePacket(localServerInfo.m_ID, data, leng);  //增加包头
			
		//put data into cloundengine queue
		synchronized(localServerInfo.ll)
		{
			localServerInfo.ll.add(ndata);    //Loading and waiting for PS consume list
		}
			
		return leng;
	}
	
	public synchronized int cc2LocalExchangeServer(byte[] data, int idx, int leng, int ext)
	{	
		// Same as the plain overload, but a 2-byte ext value follows the data and is counted in
		// the length field.
		byte[] ndata = wrap2ExtendExchangePacket(localServerInfo.m_ID, data, leng, ext);  //增加包头
			
		//put data into cloundengine queue
		synchronized(localServerInfo.ll)
		{
			localServerInfo.ll.add(ndata);    //Loading and waiting for PS consume list
		}
			
		return leng;
	}
	
	public synchronized int cc2LocalExchangeServer(byte[] data, int idx, int leng, byte[] ext)
	{	
		// The ext bytes follow the data; a null ext adds nothing.
		byte[] ndata = wrap2ExtendExchangePacket(localServerInfo.m_ID, data, leng, ext);  //增加包头
			
		//put data into cloundengine queue
		synchronized(localServerInfo.ll)
		{
			localServerInfo.ll.add(ndata);    //Loading and waiting for PS consume list
		}
			
		return leng;
	}
	
	/**
	 * Layout: 8-byte head (type 5, module 82), 8 ID bytes, 2-byte length, data. Example: leng 11
	 * gives 29 bytes with head length field 23. serverid must encode to at least 8 bytes or
	 * arraycopy throws; only the first 8 are sent.
	 */
	byte[] wrap2NormalExchangePacket(String serverid, byte[] data, int leng)
	{
		byte[] ndata = createProtocolHead(5, 82, 8+8+2+leng);   //[Head]+[ServerID 8]+[Data Length 2]+[Data...]

		//[ServerID]
		int len = 8;
		System.arraycopy(serverid.getBytes(), 0, ndata, len, 8);
		len += 8;
		
		//2 bytes length
		ndata[len++] = (byte) (leng >> 8 & 0xFF);     //Notice that: convert an byte into 0~255 positive
		ndata[len++] = (byte) (leng & 0xFF);
		
		//++++++++++++++++++++++++++++++++++++++++++++
		//Update currnet data
		System.arraycopy(data, 0, ndata, len, leng);
		len+=leng;
		//++++++++++++++++++++++++++++++++++++++++++++
		
		return ndata;
	}
	
	byte[] wrap2ExtendExchangePacket(String serverid, byte[] data, int leng, int ext)
	{
		// Same layout as wrap2NormalExchangePacket plus 2 trailing ext bytes, high byte first; the
		// length field covers data and ext.
		byte[] ndata = createProtocolHead(5, 82, 8+8+2+leng+2);   //[Head]+[ServerID 8]+[Data Length 2]+[Data...]+[ExtData 2]

		//[ServerID]
		int len = 8;
		System.arraycopy(serverid.getBytes(), 0, ndata, len, 8);
		len += 8;
		
		//2 bytes length
		ndata[len++] = (byte) ((leng+2) >> 8 & 0xFF);     //Notice that: convert an byte into 0~255 positive
		ndata[len++] = (byte) ((leng+2) & 0xFF);
		
		//++++++++++++++++++++++++++++++++++++++++++++
		//Update currnet data
		System.arraycopy(data, 0, ndata, len, leng);
		len+=leng;
		//++++++++++++++++++++++++++++++++++++++++++++
		
		ndata[len++] = (byte) (ext >> 8 & 0xFF);
		ndata[len++] = (byte) (ext & 0xFF);
		
		return ndata;
	}
	
	byte[] wrap2ExtendExchangePacket(String serverid, byte[] data, int leng, byte[] ext)
	{
		// A null ext counts as zero length, so the packet matches the normal wrap.
		int extlen = ext==null?0:ext.length;
		
		byte[] ndata = createProtocolHead(5, 82, 8+8+2+leng+extlen);   //[Head]+[ServerID 8]+[Data Length 2]+[Data...]+[ExtData...]

		//[ServerID]
		int len = 8;
		System.arraycopy(serverid.getBytes(), 0, ndata, len, 8);
		len += 8;
		
		//2 bytes length
		ndata[len++] = (byte) ((leng+extlen) >> 8 & 0xFF);     //Notice that: convert an byte into 0~255 positive
		ndata[len++] = (byte) ((leng+extlen) & 0xFF);
		
		//++++++++++++++++++++++++++++++++++++++++++++
		//Update currnet data
		System.arraycopy(data, 0, ndata, len, leng);
		len+=leng;
		//++++++++++++++++++++++++++++++++++++++++++++
		
		if(extlen > 0) System.arraycopy(ext, 0, ndata, len, extlen);
		len+=extlen;

		return ndata;
	}
	
	/**
	 * Allocates the whole packet and fills its 8-byte head; callers write their body from offset
	 * 8. The offsets assume HEADERFLAG is 4 bytes long.
	 */
	byte[] createProtocolHead(int type, int moduleid, int leng)
	{
		byte[] data = new byte[leng];

		int len = 0;
		
		//Flag
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, data, len, ProtocolConstants.HEADERFLAG.length);
		len+=4;
		
		//Leng
		short length = (short) (leng-6);
		// The field counts the bytes after the flag and itself: leng 11 is stored as 5.
		ProtocolData.htons(length, data, len);
		len+=2;
		
		//Type & ModuleID
		data[len++] = (byte) type;
		data[len++] = (byte)(moduleid);
		
		return data;
	}
	
	public void clearLocalExchangeData()
	{
		// The queue methods lock the list itself rather than this manager, because the drain
		// methods are not synchronized on the manager.
		synchronized(localServerInfo.ll)   //Send data to master server
		{
			localServerInfo.ll.clear();       //eliminate all data from exchanged master server list
		}
	}
	
	/**
	 * Removes and returns the oldest queued packet, or null when the queue is empty.
	 */
	public byte[] getLocalExchangeData()
	{
		synchronized(localServerInfo.ll)   //Send data to master server
		{
			if(localServerInfo.ll.size()>0)
			{
				return (byte[]) localServerInfo.ll.removeFirst();   //Get first packet and remove it from link list
			}
		}
		
		return null;
	}
	
	/**
	 * Same as getLocalExchangeData but for one remote server's queue filled by
	 * cc2RemoteExchangeServer.
	 */
	public byte[] getRemoteExchangeData(ExchangeServerInfo csinfo)
	{
		synchronized(csinfo.ll)
		{				
			if(csinfo.ll.size()>0)   //检查下发数据队列里是否有数据待发送
			{
				return (byte[])csinfo.ll.removeFirst();
			}
		}

		return null;
	}
	
	/**
	 * Exchange server utilities...
	 */
	synchronized boolean isLocalExchangeServer(String serverid)
	{
		// Exact string comparison; a null serverid throws.
		if(serverid.equals(localServerInfo.m_ID)) return true;   //m_ID是本地cc服务器uuid
		else return false;
	}
	
	synchronized byte[] getLocalExchangeServerID()
	{
		return localServerInfo.m_ID.getBytes();
	}
	
	synchronized int addExchangeServer(ExchangeServerInfo csinfo)
	{
		// A second add with the same ID replaces the first and logs the duplicate; always returns
		// 0.
		Object pos = MyUtils.calcHash(csinfo.m_ID.getBytes());
		
		if(registerservers.get(pos)!=null)
		{
			registerservers.remove(pos);
			DebugCenter.putDebug("Exchange Server is already in the linkedlist!", 3);    //Notify administrator for this duplicate         
		}
		registerservers.put(pos, csinfo);
		
		return 0;
	}
	
	/**
	 * Calls remove() on the entry before dropping it; an unknown ID is ignored.
	 */
	synchronized void removeExchangeServer(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		ExchangeServerInfo csinfo = (ExchangeServerInfo)registerservers.get(pos);
		if(csinfo != null)
		{
			csinfo.remove();
			registerservers.remove(pos);
		}
	}
	
	/**
	 * Updates only an already registered entry; an unknown ID is ignored and 0 is returned either
	 * way.
	 */
	synchronized int updateExchangeServer(ExchangeServerInfo csinfo)
	{
		Object pos = MyUtils.calcHash(csinfo.m_ID.getBytes());
		
		ExchangeServerInfo cs = (ExchangeServerInfo)registerservers.get(pos);
		if(cs != null) 
		{           
			cs.updateServerInformation(csinfo);
			DebugCenter.putDebug("Update exchange server information for registered servers", 3);    
		}
		
		return 0;
	}
	
	synchronized ExchangeServerInfo getExchangeServer(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		return (ExchangeServerInfo)registerservers.get(pos);
	}
	
	synchronized Object[] getExchangeServers()
	{
		// Returns a snapshot array, so callers can iterate without holding this lock; null when
		// empty.
		if(registerservers.size()==0) return null;
		
		return registerservers.values().toArray();
	}
	
	/**
	 * Changes only the registered entry's status and returns it, or null when the ID is not
	 * registered.
	 */
	synchronized ExchangeServerInfo setExchangeServerOffline(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		ExchangeServerInfo csinfo = (ExchangeServerInfo)registerservers.get(pos);
		if(csinfo != null)
		{
			csinfo.serverstatus = 0;
		}
		
		return csinfo;
	}
	
	/**
	 * Online Exchange servers
	 */
	synchronized int addOnlineExchangeServer(ExchangeServerInfo csinfo)
	{
		Object pos = MyUtils.calcHash(csinfo.serverid);
		
		// A second add with the same key replaces the first and logs the duplicate.
		if(onlineservers.get(pos)!=null)
		{
			onlineservers.remove(pos);
			DebugCenter.putDebug("Exchange Server is already in the online servers linkedlist!", 3);    //Notify administrator for this duplicate         
		}
		
		onlineservers.put(pos, csinfo);
		
		return 0;
	}
	
	/**
	 * Calls remove() on the entry; disconnectExchangeServer calls disconnect() instead and also
	 * logs the lost connection.
	 */
	synchronized void removeOnlineExchangeServer(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		ExchangeServerInfo csinfo = (ExchangeServerInfo)onlineservers.get(pos);
		if(csinfo != null)
		{
			csinfo.remove();
			onlineservers.remove(pos);
			DebugCenter.putDebug("Slave exchangeserver offline - serverid: "+serverid+" remove it from online cc server list.", 3);
		}
	}
	
	synchronized ExchangeServerInfo getOnlineExchangeServer(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		return (ExchangeServerInfo)onlineservers.get(pos);
	}
	
	synchronized Object[] getOnlineExchangeServers()
	{
		if(onlineservers.size()==0) return null;
		
		return onlineservers.values().toArray();
	}
	
	/**
	 * Rebuilds the previous table: each online server first gets its current active sessions added
	 * as pre-sessions, then is stored under calcHash of its serverid bytes.
	 */
	synchronized void backupPreviousOnlineExchangeServers()
	{
		previousonlineservers.clear();
		
		Object[] items = onlineservers.values().toArray();
		
		// The snapshot and the map size match because both are read under this lock.
		for(int ii=0; ii<onlineservers.size(); ii++)
		{
			ExchangeServerInfo csinfo = new ExchangeServerInfo();
			csinfo = (ExchangeServerInfo)items[ii];
			
			Object[] sss = csinfo.getActiveSessions();
			if(sss != null)
			{			
				for(int jj=0; jj<sss.length; jj++)
				{
					Session session = (Session)sss[jj];				
					csinfo.addPreSession(session);   //backup current session
				}
			}
			
			Object pos = MyUtils.calcHash(csinfo.serverid);
			previousonlineservers.put(pos, csinfo);
		}
	}
	
	synchronized ExchangeServerInfo getPreviousOnlineExchangeServer(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		return (ExchangeServerInfo)previousonlineservers.get(pos);
	}
	
	/**
	 * Logs the lost connection, disconnects and drops the online entry; the registered entry's
	 * serverstatus is left unchanged.
	 */
	synchronized void disconnectExchangeServer(String serverid)
	{
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		ExchangeServerInfo csinfo = (ExchangeServerInfo)onlineservers.get(pos);
		
		if(csinfo != null)
		{
			DebugCenter.putDebug("Slave exchangeserver was disconnected - serverid: "+serverid+" remove it from online cc server list.", 3);
			
			logcenter.putLostConnection(csinfo.m_Name, csinfo.m_IP);
			
			csinfo.disconnect();
			
			onlineservers.remove(pos);
		}
	}
	
	/**
	 * Logs the loss of the master, then marks every online server offline in the registered table,
	 * disconnects it and clears the online table. With no online servers only the log entry is
	 * made.
	 */
	synchronized void disconnect2ExchangeMaster()
	{	
		DebugCenter.putDebug("Master exchangeserver was disconnected, remove all remote device info & clear online cc server list.", 3);
		
		logcenter.putLostConnection(masterServerInfo.m_Name, masterServerInfo.m_IP);
		
    	//Master CC disconnected from remote CC, update status of the all remote devices
    	ExchangeServerInfo csinfo;
    	
    	Object[] items = this.getOnlineExchangeServers();
    	if(items==null)return;
    	
    	for(int ii=0;ii<items.length;ii++)
    	{
    		csinfo = (ExchangeServerInfo)items[ii];
    		if(csinfo != null)
    		{
    			//set offline status
    			setExchangeServerOffline(csinfo.m_ID);
    			
    			csinfo.disconnect();
			}
    	}
    	
    	onlineservers.clear();
	}
	
	//===========================================================================================
	// CC Server ==> Exchange Server
	//===========================================================================================
	/**
	 * Data synchronization
	 */
	public synchronized int broadcastSessionTimeout2CCServers(int uid, int vid)
	{
		// Body: 2-byte uid, 1-byte vid; uid keeps its low 16 bits and vid its low 8. The 11-byte
		// inner packet is wrapped to 29 bytes, but 11 is returned.
		int tmplen = 8+ 1 + 2;
		
		byte data[] = createProtocolHead(1, 22, tmplen);
		
		int len = 8;
		
		//UID & VID
		data[len++] = (byte) (uid >> 8 & 0xFF);
		data[len++] = (byte) (uid & 0xFF);
		
		data[len++] = (byte) (vid & 0xFF);
		
		data = wrap2NormalExchangePacket(localServerInfo.m_ID, data, tmplen);
		
		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{	
			localServerInfo.ll.add(data);
		}
		
		return tmplen;
	}
	
	public synchronized int broadcastDeviceOffline2CCServers(byte id[])
	{
		// Inner packet is the head plus a 6-byte device ID; id must hold at least 6 bytes.
		int tmplen = 8+ 6;
		
		byte data[] = createProtocolHead(1, 28, tmplen);
		
		int len = 8;
		
		//Device ID
		System.arraycopy(id, 0, data, len, 6);
		len+=6;
		
		data = wrap2NormalExchangePacket(localServerInfo.m_ID, data, tmplen);
		
		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{	
			localServerInfo.ll.add(data);
		}
		
		return tmplen;
	}
	
	public synchronized int broadcastDeviceStatus2CCServers(byte id[], byte status[])
	{
		int statusid = status.length;
		// Head, 6-byte ID, 2-byte status length, status; a 5-byte status gives 21 inner bytes.
		int tmplen = 8+ 6 + 2 + statusid;
		
		byte data[] = createProtocolHead(1, 29, tmplen);
		
		int len = 8;

		//Device ID
		System.arraycopy(id, 0, data, len, 6);
		len+=6;
		
		//status length
		data[len++] = (byte) (statusid >> 8 & 0xFF);
		data[len++] = (byte) (statusid & 0xFF);
		
		System.arraycopy(status, 0, data, len, statusid);
		len += statusid;
		
		data = wrap2NormalExchangePacket(localServerInfo.m_ID, data, tmplen);

		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{
			localServerInfo.ll.add(data);
		}
		
		return tmplen;
	}
	
	public synchronized int broadcastDeviceMonitoringInfo2CCServers(byte id[], byte status[])
	{
		int statusid = status.length;
		// Same layout as the device status broadcast, under module 33.
		int tmplen = 8+ 6 + 2 + statusid;
		
		byte data[] = createProtocolHead(1, 33, tmplen);
		
		int len = 8;

		//Device ID
		System.arraycopy(id, 0, data, len, 6);
		len+=6;
		
		//status length
		data[len++] = (byte) (statusid >> 8 & 0xFF);
		data[len++] = (byte) (statusid & 0xFF);
		
		System.arraycopy(status, 0, data, len, statusid);
		len += statusid;
		
		data = wrap2NormalExchangePacket(localServerInfo.m_ID, data, tmplen);

		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{
			localServerInfo.ll.add(data);
		}
		
		return tmplen;
	}
	
	public synchronized int updateServerOffline2CCServers(String serverid, int flag)
	{
		// Head (type 5, module 84), 8 ID bytes, 1 flag byte: 17 bytes, queued without the wrap
		// used by the broadcast methods.
		int tmplen = 8+8+1;

		byte data[] = createProtocolHead(5, 84, tmplen);
		
		int len = 8;
		
		//+++++ Body ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		
		System.arraycopy(serverid.getBytes(), 0, data, len, 8);
		len += 8;
		
		data[len++] = (byte) flag;

		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{
			localServerInfo.ll.add(data);      //put information into link list	
		}
		
		return tmplen;
	}
	
	/**
	 * Name, description and address go out as UTF-8 with 2-byte length prefixes. Latitude,
	 * longitude, IPv6 and IP use the default charset with 1-byte prefixes, so lengths of 256 or
	 * more are truncated in the prefix. Returns 0 without queueing when UTF-8 encoding fails.
	 */
	public synchronized int updateServerOnline2CCServers(ExchangeServerInfo csinfo, int flag)
	{
		String sstring = "";
		
		byte[] pp1 = sstring.getBytes();
		int chunk1 = pp1.length;
		
		//Server name
		try {
			byte[] tmp = csinfo.m_Name.getBytes("UTF-8");
			pp1 = tmp;
			chunk1 = pp1.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		
		sstring = "";
		
		byte[] pp2 = sstring.getBytes();
		int chunk2 = pp2.length;
		
		//Description
		try {
			byte[] tmp = csinfo.m_despriction.getBytes("UTF-8");
			pp2 = tmp;
			chunk2 = pp2.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		
		sstring = "";
		
		byte[] pp3 = sstring.getBytes();
		int chunk3 = pp3.length;
		
		//Address
		try {
			byte[] tmp = csinfo.m_address.getBytes("UTF-8");
			pp3 = tmp;
			chunk3 = pp3.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		
		byte[] pp4 = csinfo.m_latitude.getBytes();
		int chunk4 = pp4.length;
		
		byte[] pp5 = csinfo.m_longitude.getBytes();
		int chunk5 = pp5.length;
		
		byte[] pp6 = csinfo.m_IPv6.getBytes();
		int chunk6 = pp6.length;
		
		byte[] pp7 = csinfo.m_IP.getBytes();
		int chunk7 = pp7.length;
		
		//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		
		int tmplen = 8+8+1+4+1+2+2+2+2+chunk1+2+chunk2+2+chunk3+1+chunk4+1+chunk5+1+1+1+chunk6+1+chunk7;
		
		byte[] data = createProtocolHead(5, 84, tmplen);
		
		int len = 8;
		
		//+++++ Body ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

		System.arraycopy(csinfo.serverid, 0, data, len, 8);
		len += 8;
		
		//1 byte
		data[len++] = (byte) flag;
		
		//IPv4 address
		System.arraycopy(csinfo.serverip_v4,  0, data, len,   4);
		len += 4;
		
		// Only the low 8 bits of the priority are sent.
		data[len++] = (byte) (csinfo.m_priority);
		
		//Ports
		data[len++] = (byte) (csinfo.m_managerport >> 8 & 0xFF);
		data[len++] = (byte) (csinfo.m_managerport & 0xFF);
		
		data[len++] = (byte) (csinfo.m_httpsport >> 8 & 0xFF);
		data[len++] = (byte) (csinfo.m_httpsport & 0xFF);
		
		data[len++] = (byte) (csinfo.m_proxyport >> 8 & 0xFF);
		data[len++] = (byte) (csinfo.m_proxyport & 0xFF);

		//ServerName
		data[len++] = (byte) (chunk1 >> 8 & 0xFF);
		data[len++] = (byte) (chunk1 & 0xFF);
		System.arraycopy(pp1, 0, data, len, chunk1); 
		len += chunk1;
		
		//Description
		data[len++] = (byte) (chunk2 >> 8 & 0xFF);
		data[len++] = (byte) (chunk2 & 0xFF);
		System.arraycopy(pp2, 0, data, len, chunk2); 
		len += chunk2;
		
		//Address
		data[len++] = (byte) (chunk3 >> 8 & 0xFF);
		data[len++] = (byte) (chunk3 & 0xFF);
		System.arraycopy(pp3, 0, data, len, chunk3); 
		len += chunk3;
		
		//Latitude
		data[len++] = (byte) (chunk4);
		System.arraycopy(pp4, 0, data, len, chunk4);
		len += chunk4;
		
		//Longitude
		data[len++] = (byte) (chunk5);
		System.arraycopy(pp5, 0, data, len, chunk5);
		len += chunk5;
				
		data[len++] = (byte) csinfo.m_maptype;
		data[len++] = (byte) csinfo.m_proxyflag;
		
		//IPv6 address
		data[len++] = (byte) (chunk6);
		System.arraycopy(pp6, 0, data, len, chunk6);
		len += chunk6;
		
		//IP address
		data[len++] = (byte) (chunk7);
		System.arraycopy(pp7, 0, data, len, chunk7);
		len += chunk7;

		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{
			localServerInfo.ll.add(data);      //put information into link list	
		}
		
		return tmplen;
	}

	public synchronized int updateRealtimeData2CCServers(ExchangeServerInfo csinfo, int id, int leng, byte[] data)
	{
		// Head (type 5, module 95), 8 ID bytes, 1 type byte, 2-byte length, data; leng 10 gives 29
		// bytes, queued unwrapped.
		int tmplen = 8+8+1+2+leng;

		byte[] edata = createProtocolHead(5, 95, tmplen);
		
		int len = 8;
		
		//ServerID
		System.arraycopy(csinfo.serverid, 0, edata, len, 8);
		len += 8;
		
		//1 byte
		edata[len++] = (byte) id;   //data type
		
		//2 bytes length
		edata[len++] = (byte) ((leng) >> 8 & 0xFF);
		edata[len++] = (byte) ((leng) & 0xFF);
		
		//++++++++++++++++++++++++++++++++++++++++++++++
		//data segment
		System.arraycopy(data, 0, edata, len, leng);
		len += leng;
		
		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{
			localServerInfo.ll.add(edata);      //put information into link list	
		}
		
		return tmplen;
	}

	/**
	 * Unsupported CC servers
	 */
	synchronized boolean addUnsupportCCServer(ExchangeServerInfo csinfo)
	{
		// Returns false and keeps the stored entry when the key exists; true when newly added.
		Object pos = MyUtils.calcHash(csinfo.serverid);
		
		ExchangeServerInfo p = (ExchangeServerInfo)unsupportservers.get(pos);
		if(p!=null)
		{
			return false;
		}
		
		unsupportservers.put(pos, csinfo);
		
		return true;
	}

	synchronized void removeUnsupportCCServer(String serverid)
	{
		// An ID not in the table is ignored.
		Object pos = MyUtils.calcHash(serverid.getBytes());
		
		ExchangeServerInfo csinfo = (ExchangeServerInfo)unsupportservers.get(pos);
		if(csinfo != null)
		{
			unsupportservers.remove(pos);
		}
	}
	
	public synchronized int broadcastViewerDisconnect2CCServers(Viewer v)
	{
		// Head (type 0x8a, module 6), 2-byte uid, 2-byte vid, 8 bytes of szSVID: 20 bytes, wrapped
		// before queueing; szSVID must encode to at least 8 bytes.
		int tmplen = 8+2+2+8;
		
		byte data[] = createProtocolHead(0x8a, 6, tmplen);
		
		int len = 8;
		
		//===//=====================================================
		
		//[UID=2] [VID=2] [SVID=8]
		data[len++] = (byte) (v.uid >> 8 & 0xFF);
		data[len++] = (byte) (v.uid & 0xFF);
		
		data[len++] = (byte) (v.vid >> 8 & 0xFF);
		data[len++] = (byte) (v.vid & 0xFF);
		
		System.arraycopy(v.szSVID.getBytes(), 0, data, len, 8);
		len+=8;

		//===//=====================================================
		
		data = wrap2NormalExchangePacket(localServerInfo.m_ID, data, tmplen);
		
		synchronized(localServerInfo.ll)   //Send data to multiple CC servers
		{	
			localServerInfo.ll.add(data);
		}
		
		return tmplen;
	}
}
