/*
 * Holds connection parameters as plain package-private fields grouped by role: the logged-in user,
 * the device and its manager, the relay server and viewer, the direct-connection endpoints, the
 * viewer's link to a server, and the server itself. No setters are declared, so code in
 * jcc.manager assigns the fields directly and everything else reads them through the getters. Most
 * getters are synchronized on this object, but the temporary-credential and direct-web getters are
 * not. A synchronized read is only sure to see the latest value when the writer also held this
 * object's lock. A field that is never assigned reads back as its initializer, or as 0 or null
 * when it has none.
 */
package jcc.manager;

public class ServletData {

	// For User
	int    iUserID = 0;

	/**************************************/	
	/* 
	* 获取用户编号
	* getUserID
	* 获取用户编号.
	*/
	/**************************************/
	public synchronized int getUserID() { 
		
		// Returns 0 until iUserID is assigned, so 0 means no user id has been stored yet.
		return iUserID;
		
	}
	
	/**
	 * Stays null until assigned, so callers of getUserServerID must allow for a null result.
	 */
	String szUserServerID = null;

	/**************************************/	
	/* 
	* 获取用户服务代号
	* getUserServerID
	* 获取用户服务代号.
	*/
	/**************************************/
	public synchronized String getUserServerID() { 
		
		// The result can be null, so compare it with equals only after a null check.
		return szUserServerID;
		
	}
	
	// For Device
	
	String szDevServerID = null;

	int    iDevServerHttpsPort = 0;

	/**
	 * From here down to iManagerPort no field has an initializer: the ints read 0 and the Strings
	 * read null until code in the package assigns them.
	 */
	int    iDevStatus;

	int    iDevType;

	int    iDownPort;

	////// DEVICE INFO

	String szDevIP;

	String szModelName;

	int    iDevAType;

	int    iDevAPort;

	////// MANAGER INFO

	String szManagerIP;

	int    iManagerPort;

	/**************************************/	
	/* 
	* 获取设备状态
	* getDevStatus 
	* 获取设备状态.
	*/
	/**************************************/
	public synchronized int getDevStatus() { 
		
		return iDevStatus;
		
	}

	/**************************************/	
	/* 
	* 获取设备类型信息
	* getDevType 
	* 获取设备类型信息.
	*/
	/**************************************/
	public synchronized int getDevType() { 

		return iDevType;

	}

	/**************************************/	
	/* 
	* 获取下层设备通信端口
	* getDownPort
	* 获取下层设备通信端口.
	*/
	/**************************************/
	public synchronized int getDownPort() { 
		
		// A result of 0 is the unset value here, not a real port number.
		return iDownPort;
		
	}

	/**************************************/	
	/* 
	* 获取下层设备IP地址
	* getDeviceIP 
	* 获取下层设备IP地址.
	*/
	/**************************************/
	public synchronized String getDeviceIP() { 
		
		// Returns null when the device address was never assigned.
		return szDevIP;		
		
	}
	
	/**************************************/	
	/* 
	* 获取设备型号
	* getModelName 
	* 获取设备型号.
	*/
	/**************************************/
	public synchronized String getModelName() { 
		
		return szModelName;
						
	}

	/**************************************/	
	/* 
	* 获取访问类型
	* getAccessType 
	* 获取访问类型.
	*/
	/**************************************/
	public synchronized int getAccessType() { 
		
		// Reads iDevAType: this getter's name differs from the field's, and getAccessPort likewise
		// reads iDevAPort.
		return iDevAType;
		
	}

	/**************************************/	
	/* 
	* 获取底层设备通信地址
	* getAccessPort 
	* 获取底层设备通信地址.
	*/
	/**************************************/
	public synchronized int getAccessPort() { 
		
		return iDevAPort;
		
	}
	
	/**************************************/	
	/* 
	* 获取上层管理软件IP地址
	* getManagerIP 
	* 获取上层管理软件IP地址.
	*/
	/**************************************/
	public synchronized String getManagerIP() { 
		
		// Returns null until the manager address is assigned. It is paired with iManagerPort,
		// which reads 0 in the same case.
		return szManagerIP;
		
	}

	/**************************************/	
	/* 
	* 获取上层管理软件通信端口
	* getManagerPort
	* 获取上层管理软件通信端口.
	*/
	/**************************************/
	public synchronized int getManagerPort() { 

		// A result of 0 is the unset value here, not a usable port.
		return iManagerPort;
				
	}	

	/**************************************/	
	/* 
	* 获取设备服务代号
	* getDeviceServerID 
	* 获取设备服务代号.
	*/
	/**************************************/
	public synchronized String getDeviceServerID() { 
		
		// Reads szDevServerID, which is kept separately from the szUserServerID that
		// getUserServerID returns.
		return szDevServerID;
		
	}

	/**************************************/	
	/* 
	* 获取设备Https端口
	* getDevServerHttpsPort
	* 获取设备Https端口.
	*/
	/**************************************/
	public synchronized int getDevServerHttpsPort() { 
		
		// Starts at 0 through its initializer, so 0 means no HTTPS port was stored.
		return iDevServerHttpsPort;
		
	}	
		
	// For Relay Server and Viewer
		
	String szViewerDIP = "127.0.0.01";
	/**
	 * Each relay and viewer endpoint is an address String paired with an int port. The D, FS, SS,
	 * MS and Https pairs each start with a local address string and port 0.
	 */
	int viewerDPT = 0;

	String szViewerFSIP ="127.0.0.1";
	int viewerFSPT = 0;

	String szViewerSSIP = "127.0.0.1";
	int viewerSSPT = 0;

	/**
	 * The temporary address has no matching port field, unlike the other viewer addresses.
	 */
	String szViewerTempIP = "127.0.0.1";
	
	String szViewerMSIP = "127.0.0.1";
	int viewerMSPT = 0;
	
	String szViewerHttpsIP = "127.0.0.1";
	int viewerHttpsPT = 0;	
	
	/**
	 * Starts as an empty String rather than null, so getViewerStartupParam returns null only if
	 * the field is later assigned null.
	 */
	String szViewerStartupParam = "";
	
	/**
	 * These four temporary values and the two direct-web fields below have no initializer and stay
	 * null until assigned.
	 */
	String szDevTmpPI;		// password
	String szDevTmpDIR;		// ID
	String szDevTmpUPC;		// user group
	String szDevTmpUSC;		// control limit

	String szDirectWebURL;
	String szDirectWebSVID;
	
	/**************************************/	
	/* 
	* 获取录像回看服务器IP地址
	* getViewerDIP 
	* 获取录像回看服务器IP地址.
	*/
	/**************************************/
	public synchronized String getViewerDIP() { 
		
		return szViewerDIP;
		
	}

	/**************************************/	
	/* 
	* 获取录像回看服务器端口号
	* getViewerDPT
	* 获取录像回看服务器端口号.
	*/
	/**************************************/
	public synchronized int getViewerDPT() { 

		// A result of 0 here means the port was never set.
		return viewerDPT;
		
	}
	
	/**************************************/	
	/* 
	* 获取回看服务器地址
	* getViewFSIP 
	* 获取回看服务器地址.
	*/
	/**************************************/
	public synchronized String getViewFSIP() { 
		
		return szViewerFSIP;		
		
	}

	
	/**************************************/	
	/* 
	* 获取回看服务器端口号
	* getViewerFSPT
	* 获取回看服务器端口号.
	*/
	/**************************************/
	public synchronized int getViewerFSPT() { 

		return viewerFSPT;
		
	}

	
	/**************************************/	
	/* 
	* 获取实时监控服务器IP地址
	* getViewSSIP 
	* 获取实时监控服务器IP地址.
	*/
	/**************************************/
	public synchronized String getViewSSIP() { 
		
		return szViewerSSIP;		
		
	}

	/**************************************/	
	/* 
	* 获取实时监控服务器端口号
	* getViewerSSPT
	* 获取实时监控服务器端口号.
	*/
	/**************************************/
	public synchronized int getViewerSSPT() { 

		return viewerSSPT;
		
	}

	/**************************************/	
	/* 
	* 获取观察者临时IP地址
	* getViewerTempIP 
	* 获取观察者临时IP地址.
	*/
	/**************************************/
	public synchronized String getViewerTempIP() { 
		
		// getViewerTempIP has no port getter to pair with, because szViewerTempIP has no port
		// field.
		return szViewerTempIP;		
		
	}

	/**************************************/	
	/* 
	* 获取管理服务器IP地址
	* getViewMSIP 
	* 获取管理服务器IP地址.
	*/
	/**************************************/
	public synchronized String getViewMSIP() { 
		
		return szViewerMSIP;		
		
	}

	/**************************************/	
	/* 
	* 获取管理服务器端口号
	* getViewerMSPT
	* 获取管理服务器端口号.
	*/
	/**************************************/
	public synchronized int getViewerMSPT() { 
		
		return viewerMSPT;
		
	}

	/**************************************/	
	/* 
	* 获取监听Web配置的IP地址
	* getViewHttpsIP 
	* 获取监听Web配置的IP地址.
	*/
	/**************************************/
	public synchronized String getViewHttpsIP() { 
		
		return szViewerHttpsIP;		
		
	}

	/**************************************/	
	/* 
	* 获取监听Web配置的IP端口
	* getViewerHttpsPT
	* 获取监听Web配置的IP端口.
	*/
	/**************************************/
	public synchronized int getViewerHttpsPT() { 

		return viewerHttpsPT;
		
	}

	/**************************************/	
	/* 
	* 获取观察者启动参数
	* getViewerStartupParam 
	* 获取观察者启动参数.
	*/
	/**************************************/
	public synchronized String getViewerStartupParam() { 
		
		// Never returns null while the empty-string initializer is in place.
		return szViewerStartupParam;
		
	}

	/**************************************/	
	/* 
	* 获取录像回看服务密码
	* getTmpPI 
	* 获取录像回看服务密码.
	*/
	/**************************************/
	public String getTmpPI() { 
		
		// Unlike the getters above, this getter and the following temporary and direct-web getters
		// are not synchronized, so they read the field without taking this object's lock.
		return szDevTmpPI;
		
	}

	/**************************************/	
	/* 
	* 获取录像回看服务地址
	* getTmpDIR 
	* 获取录像回看服务地址.
	*/
	/**************************************/
	public String getTmpDIR() { 
		
		return szDevTmpDIR;
		
	}

	/**************************************/	
	/* 
	* 获取回放用户组
	* getTmpUPC 
	* 获取回放用户组.
	*/
	/**************************************/
	public String getTmpUPC() { 
		
		return szDevTmpUPC;
		
	}	

	/**************************************/	
	/* 
	* 获取回放权限
	* getTmpUSC 
	* 获取回放权限.
	*/
	/**************************************/
	public String getTmpUSC() { 
		
		return szDevTmpUSC;
		
	}	

	/**************************************/	
	/* 
	* 获取设备直接服务URL地址
	* getDeviceDirectWebURL
	* 获取设备直接服务URL地址.
	*/
	/**************************************/
	public String getDeviceDirectWebURL() { 
		
		// Reads the same szDirectWebURL field as getDirectWebURL below, so the two getters always
		// return the same value.
		return szDirectWebURL;
		
	}
	
	/**************************************/	
	/* 
	* 获取直接服务编号
	* getDeviceDirectWebSVID 
	* 获取直接服务编号.
	*/
	/**************************************/
	public String getDeviceDirectWebSVID() { 
		
		// Reads the same szDirectWebSVID field as getDirectWebSVID, so both give identical
		// results.
		return szDirectWebSVID;
		
	}
	
	// For Direct would be viewer connect to	
	
	String szDirectDIP = "127.0.0.1";
	int directDPT = 0;

	String szDirectFSIP ="127.0.0.1";
	int directFSPT = 0;

	String szDirectSSIP = "127.0.0.1";
	int directSSPT = 0;

	String szDirectTempIP = "127.0.0.1";

	String szDirectMSIP = "127.0.0.1";
	int directMSPT = 0;

	/**************************************/	
	/* 
	* 获取直接服务地址
	* getDirectWebURL 
	* 获取直接服务地址.
	*/
	/**************************************/
	public String getDirectWebURL() { 
		
		return szDirectWebURL;
		
	}
	
	/**************************************/	
	/* 
	* 获取直接服务编号
	* getDirectWebSVID 
	* 获取直接服务编号.
	*/
	/**************************************/
	public String getDirectWebSVID() { 
		
		return szDirectWebSVID;
		
	}	
	
	/**************************************/	
	/* 
	* 获取录像回看用户控制中心IP地址
	* getDirectDIP 
	* 获取录像回看用户控制中心IP地址.
	*/
	/**************************************/
	public synchronized String getDirectDIP() { 
		
		return szDirectDIP;
		
	}

	/**************************************/	
	/* 
	* 获取录像回看服务控制中心服务端口号
	* getDirectDPT
	* 获取录像回看服务控制中心服务端口号.
	*/
	/**************************************/
	public synchronized int getDirectDPT() { 

		return directDPT;
		
	}
	
	/**************************************/	
	/* 
	* 获取录像回看用户回复IP地址
	* getDirectFSIP 
	* 获取录像回看用户回复IP地址.
	*/
	/**************************************/
	public synchronized String getDirectFSIP() { 
		
		return szDirectFSIP;		
		
	}

	
	/**************************************/	
	/* 
	* 获取录像回看用户回复服务端口号
	* getDirectFSPT
	* 获取录像回看用户回复服务端口号.
	*/
	/**************************************/
	public synchronized int getDirectFSPT() { 

		return directFSPT;
		
	}

	
	/**************************************/	
	/* 
	* 获取实时监视用户回复IP地址
	* getDirectSSIP 
	* 获取实时监视用户回复IP地址.
	*/
	/**************************************/
	public synchronized String getDirectSSIP() { 
		
		return szDirectSSIP;		
		
	}

	/**************************************/	
	/* 
	* 获取实时监视用户回复端口号
	* getDirectSSPT
	* 获取实时监视用户回复端口号.
	*/
	/**************************************/
	public synchronized int getDirectSSPT() { 

		return directSSPT;
		
	}

	/**************************************/	
	/* 
	* 获取录像回看临时IP地址
	* getDirectTempIP 
	* 获取录像回看临时IP地址.
	*/
	/**************************************/
	public synchronized String getDirectTempIP() { 
		
		// szDirectTempIP has no port field, so there is no port getter to pair with this one.
		return szDirectTempIP;		
		
	}

	/**************************************/	
	/* 
	* 获取录像回看控制管理IP地址
	* getDirectMSIP 
	* 获取录像回看控制管理IP地址.
	*/
	/**************************************/
	public synchronized String getDirectMSIP() { 
		
		return szDirectMSIP;		
		
	}

	/**************************************/	
	/* 
	* 获取录像回看控制管理服务端口号
	* getDirectMSPT
	* 获取录像回看控制管理服务端口号.
	*/
	/**************************************/
	public synchronized int getDirectMSPT() { 

		return directMSPT;
		
	}	
	

	// For Viewer connect to Server(for client would be connect to Server)	
		
	int viewerServerPort = 0;
	
	/**
	 * Starts empty rather than null, while viewerServerPort above starts at 0.
	 */
	String szViewerConnectPara = "";
	
	/**************************************/	
	/* 
	* 获取客户端服务器连接端口号
	* getViewerServerPort 
	* 获取客户端服务器连接端口号.
	*/
	/**************************************/
	public synchronized int getViewerServerPort() { 

		return viewerServerPort;
		
	}

	/**************************************/	
	/* 
	* 获取客户端服务器启动参数
	* getViewerConnectPara 
	* 获取客户端服务器启动参数.
	*/
	/**************************************/
	public synchronized String getViewerConnectPara() { 
		
		// Returns the empty initializer until a value is stored, not null.
		return szViewerConnectPara;
		
	}

	// For Server parameters

	String szServerDIP = "127.0.0.1";
	int serverDPT = 0;

	String szServerFSIP = "127.0.0.1";
	int serverFSPT = 0;

	String szServerTempIP = "127.0.0.1";

	/**************************************/	
	/* 
	* 获取服务器控制管理IP地址
	* getServerDIP 
	* 获取服务器控制管理IP地址.
	*/
	/**************************************/
	public synchronized String getServerDIP() { 
		
		return szServerDIP;		
		
	}

	/**************************************/	
	/* 
	* 获取服务器控制管理连接服务端口号
	* getServerDPT
	* 获取服务器控制管理连接服务端口号.
	*/
	/**************************************/
	public synchronized int getServerDPT() { 

		return serverDPT;
		
	}
	
	/**************************************/	
	/* 
	* 获取服务器回看服务IP地址
	* getServerFSIP 
	* 获取服务器回看服务IP地址.
	*/
	/**************************************/
	public synchronized String getServerFSIP() { 
		
		return szServerFSIP;		
		
	}

	/**************************************/	
	/* 
	* 获取服务器回看服务端口号
	* getServerFSPT
	* 获取服务器回看服务端口号.
	*/
	/**************************************/
	public synchronized int getServerFSPT() { 

		// A result of 0 is the unset value here, not a listening port.
		return serverFSPT;
		
	}

	/**************************************/	
	/* 
	* 获取服务器临时IP地址
	* getServerTempIP 
	* 获取服务器临时IP地址.
	*/
	/**************************************/
	public synchronized String getServerTempIP() { 
		
		return szServerTempIP;		
		
	}	
	
}
