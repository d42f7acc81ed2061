/*
 * Holds the package's shared constants: buffer sizes, socket event and side codes, log-event
 * names, log severities, job codes, and edition, real-time-data and proxy-mode flags. It also has
 * one static byte-range comparison helper. The int and literal String fields are compile-time
 * constants, so classes that read them get the value copied in at compile time and must be rebuilt
 * when one changes. Event names are taken from LogInfo rather than redefined here.
 */
package jcc.manager;

import jcc.loglib.LogInfo;

//socket manager parameters
public class ManagerConstants {
	/**
	 * Because this is a constant false, javac drops any branch written as if (debugmode) from the
	 * compiled class.
	 */
	public final static boolean debugmode = false; 
	
	//define the bandwith width
	public final static int MAX_BW = 200;
	
	//define the event log file path
	public final static String default_log = "logs/CC2KEvents.log";
	/**
	 * Like default_log, this is a relative path, so it resolves against the process working
	 * directory.
	 */
	public final static String KEYSTORE = ".keystore";

	public final static int SOCKETBUFFERSIZE = 8192;

	/**
	 * A full 8192-byte socket read fits in this buffer with 1024 bytes to spare.
	 */
	public final static int PROTOCOLBUFFERSIZE = 9216;  //8192+1024
	
	/**
	 * The server-side sizes are four times the plain ones: 4 × 8192 = 32768 and 4 × 9216 = 36864.
	 */
	public final static int SOCKETBUFFERSIZE_SVR = 32768;
	
	public final static int PROTOCOLBUFFERSIZE_SVR = 36864;  //32768+4096
	
	//socket event parameter
	public final static int CLOSESOCKET_EVENT = 0;
	
	/**
	 * Event codes are 0, 1 and 2, which overlap the side codes below, so the two sets must not be
	 * mixed in one field.
	 */
	public final static int I2DREQUEST_EVENT = 1;
	
	public final static int D2IREPLY_EVENT = 2;
	
	/**
	 * Side codes run from 1 to 4; 0 is not assigned to any side.
	 */
	public final static int DEVICESIDE = 0x01;
	
	public final static int INTERNALSIDE = 0x02;
	
	public final static int SERVERSIDE = 0x03;
	
	public final static int VIEWERSIDE = 0x04;
	
	//define some server startup info.
	public final static String SVR_STARTED = LogInfo.EVENT_SYSTEM_STARTSERVICE;

	public final static String SVR_STOPED = LogInfo.EVENT_SYSTEM_STOPSERVICE;

	public final static String DEV_ONLINE = LogInfo.EVENT_SYSTEM_DEVONLINE;

	public final static String DEV_OFFLINE = LogInfo.EVENT_SYSTEM_DEVOFFLINE;

	public final static String DEV_TRAP_INFO = LogInfo.EVENT_DEVTRAP_INFORMATION;
	
	public final static String SYS_KEYERROR = LogInfo.EVENT_SYSTEM_CCKEYERR;
	
	public final static String SYS_FATALERROR = LogInfo.EVENT_SYSTEM_FATALERR;

	public final static String SES_LOGIN = LogInfo.EVENT_AUTH_USRLOGIN;

	public final static String SES_LOGOUT = LogInfo.EVENT_AUTH_USRLOGOUT;
	
	public final static String SES_TIMEOUT = LogInfo.EVENT_AUTH_SESSTIMEOUT;
	
	/**
	 * Despite its name, this aliases the lost-connection event rather than a second timeout event.
	 */
	public final static String SES_TIMEOUT2 = LogInfo.EVENT_AUTH_LOSTCONN;
	
	//define the temp directory on local machine for CC Information sharing
    public final static String EXCHANGE_DIR = "temp";

    //define the temp directory on local machine for firmware files
    public final static String EXCHANGE_FIRMWAREDIR = "firmwaretemp";
    
    //log output severity
    public final static int   LOG_ERROR= 0;

    //log output severity
    public final static int   LOG_WARN = 1;

    //log output severity
    public final static int   LOG_DEBUG= 2;

    //log output severity
    public final static int   LOG_INFO = 3;
    
    //job codes
    public final static int JOB_BROADCAST = 0;
    /**
     * Job codes are contiguous from 0 to 13, so a new job takes 14 to keep every code unique.
     */
    public final static int JOB_RST_LDAP = 1;
    public final static int JOB_RST_WEB = 2;
    public final static int JOB_RST_PROXY = 3;
    public final static int JOB_RST_DEVICE = 4;
    public final static int JOB_RST_EXCHANGE = 5;
    public final static int JOB_RLD_STATUSINFO = 6;
    public final static int JOB_RLD_INSTALLINFO = 7;
    public final static int JOB_PUSH_NAME2DEVICE = 8;
    public final static int JOB_PASS_NAME2SERVER = 9;
    public final static int JOB_PPP_EMAIL = 10;
    public final static int JOB_TASK_UPDATE = 11;
    public final static int JOB_DEVICE_ONLINE = 12;
    public final static int JOB_XEN_CONSOLE = 13;
    
    public final static int BROADCAST_UDP_PORT = 37213;
    
    //edition flags
    public final static int  KVM = 0x00;
    /**
     * Edition flags run from 0 to 3, with KVM at 0.
     */
    public final static int PN = 0x01;
    public final static int SN = 0x02;
    public final static int EM = 0x03;
    
    //Real-time Data flags
    public final static int RTD_PP_SETTINGS = 0x00;
    /**
     * Real-time data flags are contiguous from 0 to 6.
     */
    public final static int RTD_PP_DEVNAMES = 0x01;
    public final static int RTD_GDEV_MONITOR = 0x02;
    public final static int RTD_GDEV_REPORT = 0x03;
    public final static int RTD_TASK_STATUS = 0x04;
    public final static int RTD_LOCK_UNLOCK = 0x05;
    public final static int RTD_CHAT_MESSAGE = 0x06;
    
    //proxy IP version modes
    public final static int PROXY_V4No = 0x00;
    /**
     * Proxy modes 0 to 2 are the IPv4 cases and 3 to 5 the IPv6 cases, each ordered none, same
     * version, other version.
     */
    public final static int PROXY_V4ToV4 = 0x01;
    public final static int PROXY_V4ToV6 = 0x02;
    public final static int PROXY_V6No = 0x03;
    public final static int PROXY_V6ToV6 = 0x04;
    public final static int PROXY_V6ToV4 = 0x05;
    
    //Polling Interval
    public final static int NO_POLLING_INTERVAL = 20;
	
	//returns 0 if the two byte ranges are equal, -1 otherwise
	public static int memcmp(byte[] Des, int Offset1, byte[] Sour, int Offset2, int ByteSize) {
		// There is no bounds check, so a range past either array's end throws
		// ArrayIndexOutOfBoundsException. A ByteSize of 0 or less returns 0 without reading
		// anything.
		for (int i = 0; i < ByteSize; i++) {
			// Stops at the first mismatch. For example, {1,2,3} at offset 1 against {2,3} at
			// offset 0 with size 2 compares 2=2 and 3=3, then returns 0.
			if (Des[Offset1 + i] != Sour[Offset2 + i]) return -1;
		}
		// Unlike C memcmp it never returns a positive value, so it gives equality only, not
		// ordering.
		return 0;
	}
}
