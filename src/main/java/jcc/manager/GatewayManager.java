/*
 * Keeps one process-wide table of online gateway servers, keyed by MyUtils.calcHash of each
 * server's ID bytes; getInstance hands out the single instance, whose methods are all
 * synchronized.
 */
package jcc.manager;

import java.util.HashMap;

/**
 *  管理在线服务器的管理类
 */
public class GatewayManager {
	private static GatewayManager gatewaymanager = new GatewayManager();  
	
	private HashMap onlineservers = new HashMap();			//在线服务器 
	
	static GatewayManager getInstance()
	{
		return gatewaymanager;
	}
	
	GatewayManager()
	{
		
	}
	
	/**
	 * 添加、查询、清空在线服务器
	 */
	
	//在线服务器中加入 在线服务器----key值为serverid的哈希
	synchronized int addOnlineGatewayServer( GatewayServerInfo eachserver )
	{
		// A server whose ID hash is already present replaces the old entry. The method always
		// returns 0.
		Object skey = MyUtils.calcHash(eachserver.serverid);
		if( onlineservers.get( skey ) != null )
			onlineservers.remove( skey );
		onlineservers.put( skey, eachserver );

		return 0;
	}
	
	//从在线服务器中拿 在线服务器
	synchronized GatewayServerInfo getOnlineGatewayServer( String serverId )
	{
		// The key is hashed from the string's default-charset bytes, so a lookup only finds
		// entries whose serverid bytes are identical.
		Object skey = MyUtils.calcHash(serverId.getBytes());
		GatewayServerInfo t = (GatewayServerInfo)onlineservers.get( skey );
		return t;
	}
	
	//拿出 在线服务器 列表
	synchronized Object[] getOnlineGatewayServers()
	{
		// Returns null, not an empty array, when no server is online.
		if( onlineservers.size() == 0 )
			return null;
		
		Object[] ret = onlineservers.values().toArray();
		return ret;
	}
	
	//清空在线服务器存储
	synchronized void clearOnlineGatewayServer()
	{
		onlineservers.clear();
	}

}
