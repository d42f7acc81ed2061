/*
 * Stores one agentless-scanned device: connection and login settings, monitoring options, polling
 * counters, and current and previous install and status texts. compareGenericInfoFrom and
 * copyGenericInfoFrom cover the same sixteen settings. After copying from a source, comparing with
 * that source returns 0. Status, vmUUID, proxy, the address arrays and the counters are outside
 * both methods.
 */
package jcc.manager;

/**
 * @Function 存储无代理扫描设备的对应基本信息
 */
public class GenericDevInfo {

	int m_iType;
	String m_SVID;
	String m_DID;
	String m_IP;
	int m_iConnType;                                      //连接类型
	int	m_iPort;
	int m_iPort2;
	int m_iMonitFlag = 0;
	int m_iMonitInterval = 30;
	String m_adminName;
	String m_adminPSW;
	String m_unField;												//用户名样式
	String m_pswField;												//密码样式
	String m_subType;												//设备子类型
	int m_iTimeout;
	String m_UUID="";
	String m_vmUUID="";
	boolean m_fstPolling = false;
	int	m_iStatus;
	int	m_iProxy;
	String m_instInfo;
	String m_sttsInfo;
	String m_oldInstInfo;
	String m_oldSttsInfo;
	int vct = 0;
	
	
	byte[] fsip = new byte[4];
	int fspt = 0;
	byte[] ssip = new byte[4];
	int sspt = 0;
	
	byte[] tempip = new byte[4];
	
	byte[] serverid = new byte[8];
	byte[] dip = new byte[16];
	int unchangeCount = 0;
	int pollingWaitCount = 0;
	
	/**
	 * 比较基本信息，返回第一个不同字段的编号，相同返回 0
	 */
	int compareGenericInfoFrom( GenericDevInfo src )
	{
		// Fields are checked in a fixed order, returning at the first mismatch: type 1, SVID 2,
		// DID 3, IP 4, port 5, admin name 6, password 7, subtype 8, timeout 9, UUID 10, connection
		// type 11, username field 12, password field 13, port2 14, monitor flag 15, interval 16.
		// Strings compare null-aware, so two nulls match but null against text does not. For
		// example, differing only in port2 and monitor flag returns 14.
		if( this.m_iType != src.m_iType )
			return 1;
		if( this.m_SVID == null ? src.m_SVID != null : this.m_SVID.equals( src.m_SVID ) == false )
			return 2;
		if( this.m_DID == null ? src.m_DID != null : this.m_DID.equals( src.m_DID ) == false )
			return 3;
		if( this.m_IP == null ? src.m_IP != null : this.m_IP.equals( src.m_IP ) == false )
			return 4;
		if( this.m_iPort != src.m_iPort )
			return 5;
		if( this.m_adminName == null ? src.m_adminName != null : this.m_adminName.equals( src.m_adminName ) == false )
			return 6;
		if( this.m_adminPSW == null ? src.m_adminPSW != null : this.m_adminPSW.equals( src.m_adminPSW ) == false )
			return 7;
		if( this.m_subType == null ? src.m_subType != null : this.m_subType.equals( src.m_subType ) == false )
			return 8;
		if( this.m_iTimeout != src.m_iTimeout )
			return 9;
		if( this.m_UUID == null ? src.m_UUID != null : this.m_UUID.equals( src.m_UUID ) == false )
			return 10;
		
		if( this.m_iConnType != src.m_iConnType )
			return 11;
		if( this.m_unField == null ? src.m_unField != null : this.m_unField.equals( src.m_unField ) == false )
			return 12;
		if( this.m_pswField == null ? src.m_pswField != null : this.m_pswField.equals( src.m_pswField ) == false )
			return 13;
		if( this.m_iPort2 != src.m_iPort2 )
			return 14;
		if( this.m_iMonitFlag != src.m_iMonitFlag )
			return 15;
		if( this.m_iMonitInterval != src.m_iMonitInterval )
			return 16;
		
		return 0;
	}
	
	/**
	 * 复制设备基本信息
	 */
	void copyGenericInfoFrom( GenericDevInfo src )
	{
		this.m_iType = src.m_iType;
		this.m_SVID = src.m_SVID;
		this.m_DID = src.m_DID;
		this.m_IP = src.m_IP;
		this.m_iPort = src.m_iPort;
		this.m_adminName = src.m_adminName;
		this.m_adminPSW = src.m_adminPSW;
		this.m_subType = src.m_subType;
		this.m_iTimeout = src.m_iTimeout;
		this.m_UUID = src.m_UUID;
		this.m_iConnType = src.m_iConnType;
		this.m_unField = src.m_unField;
		this.m_pswField = src.m_pswField;
		this.m_iPort2 = src.m_iPort2;
		this.m_iMonitFlag = src.m_iMonitFlag;
		this.m_iMonitInterval = src.m_iMonitInterval;
	}
	
	void copyStatusInfoFrom( GenericDevInfo src )
	{
		// Copies status and both install texts, but not m_sttsInfo or m_oldSttsInfo.
		this.m_iStatus = src.m_iStatus;
		this.m_instInfo = src.m_instInfo;
		this.m_oldInstInfo = src.m_oldInstInfo;
	}
	
	public int getStatus()
	{
		return this.m_iStatus;
	}
	
	/**
	 * 保留旧的安装信息并更新为新值
	 */
	void updateDeviceInstInfo( String inf )
	{
		// The current install text moves to m_oldInstInfo before the overwrite. Two calls with the
		// same value leave both fields equal.
		m_oldInstInfo = m_instInfo;
		m_instInfo = inf;
	}
	
	/**
	 * 外部公有接口
	 */
	public String get_InstallInfo(){
		return m_instInfo;
	}
	public String get_StatusInfo(){
		return m_sttsInfo;
	}
	public int get_Type(){
		return this.m_iType;
	}
	public int get_Port(){
		return this.m_iPort;
	}
	public int get_Port2(){
		return this.m_iPort2;
	}
	public int get_Timeout(){
		return this.m_iTimeout;
	}
	public String get_IP(){
		return this.m_IP;
	}
	public String get_Name(){
		return this.m_adminName;
	}
	public String get_Password(){
		return this.m_adminPSW;
	}
	public String get_Subtype(){
		return this.m_subType;
	}
	public int get_ConnectionType(){
		return m_iConnType;
	}
	public String get_UsernameField(){
		return m_unField;
	}
	public String get_PasswordField(){
		return m_pswField;
	}

	public int get_MonitFlag(){
		return m_iMonitFlag;
	}
	public int get_MonitInterval(){
		return m_iMonitInterval;
	}
	
}
