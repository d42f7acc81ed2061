/*
 * Shared codes for the package's protocol messages and records: a header flag and field sizes,
 * command codes with device and internal variants, reply and acknowledgement values, user levels,
 * device status, access, connection and device types, viewer connection types, update sources, and
 * server roles and states. Members are static final values read directly by other classes.
 */
package jcc.manager;

public class ProtocolConstants 
{

    /**
     * Four-byte marker value; the two high bytes need (byte) casts because they exceed 127.
     */
    public static final byte[] HEADERFLAG ={0x1B, 0x24, (byte)0xB2,(byte)0xB3};

    public static final int HEADERSIZE  = 6;
    public static final int SVIDSIZE    = 8;
    public static final int DIDSIZE     = 16;

    /**
     * OR-ed into a command code to make the device variant, e.g. DEVICE_CMD_CONTROL = 0x0080 |
     * 0x01 = 0x0081 and DEVICE_CMD_VIEWER = 0x008A. INTERNALBIT is zero, so the internal variants
     * equal the plain codes.
     */
    public static final short DEVICEBIT         = (short)0x0080;
    public static final short INTERNALBIT       = (short)0x0000;

//device 
    public static final byte CMD_CONTROL        = 0x01;      //  for control commands
    public static final byte CMD_LOGSERVER      = 0x02;      //  for log server
    public static final byte CMD_TRAP           = 0x03;      //  for trap server
    public static final byte CMD_EXTRA          = 0x04;
    public static final byte DAT_EXCHANGE       = 0x05;      //  for dat files
    public static final byte CMD_CC2K           = 0x09;       //  CC2K control command   
    public static final byte CMD_VIEWER         = 0x0A;       //  Client Viewer command 

//device
    public static final short DEVICE_CMD_CONTROL      = DEVICEBIT |CMD_CONTROL;
    public static final short DEVICE_CMD_LOGSERVER    = DEVICEBIT |CMD_LOGSERVER;
    public static final short DEVICE_CMD_TRAP         = DEVICEBIT |CMD_TRAP;
    public static final short DEVICE_CMD_EXTRA        = DEVICEBIT |CMD_EXTRA;
    public static final short DEVICE_CMD_CC2K         = DEVICEBIT |CMD_CC2K;
    public static final short DEVICE_CMD_VIEWER       = DEVICEBIT |CMD_VIEWER;

//master/slave server
    public static final short INTERNAL_CMD_CONTROL    = INTERNALBIT |CMD_CONTROL;
    public static final short INTERNAL_CMD_LOGSERVER  = INTERNALBIT |CMD_LOGSERVER;
    public static final short INTERNAL_CMD_TRAP       = INTERNALBIT |CMD_TRAP;
    public static final short INTERNAL_CMD_EXTRA      = INTERNALBIT |CMD_EXTRA;
    public static final short INTERNAL_DAT_EXCHANGE   = INTERNALBIT |DAT_EXCHANGE;

    /**
     * Has the same bit value as DEVICEBIT, 0x80.
     */
    public static final short REPLY_MASK                = (short)0x80; //1000 0000
    /**
     * Acknowledgement results: 0 is success and the others distinguish kinds of failure.
     */
    public static final int ACK_SUCCESS                 = 0;
    public static final int ACK_SUCCESS_UNREG           = 255; //slave register command: unsuccess, but return OK.
    public static final int ACK_NAK                     = 1;
    public static final int ACK_FAIL            		= 2;
    public static final int ACK_ERROR           		= 3;

    /**
     * User levels; 65535 is the largest unsigned 16-bit value.
     */
    public static final int INTERNAL_USER       		= 0;
    public static final int NORMAL_USER         		= 1;
    public static final int ADMIN_USER          		= 2;
    public static final int SUPERADMIN_USER             = 65535; //No limitation
    public static final int SUPERADMIN_UID              = 65535; //No limitation

    //device status 
    public static final int DS_OFFLINE                  = 0;
    public static final int DS_DIRECT_ONLINE            = 1;
    public static final int DS_UNDIRECT_ONLINE          = 2;
    public static final int DS_NOACCESS_ONLINE          = 3;  /* ACCOUNT_DENIED */
    //device connetion protocal 
    public static final int AT_HTTP                     = 0;
    public static final int AT_HTTPS                    = 1;
    public static final int AT_JAVACLIENT               = 2; 
    public static final int AT_WINCLIENT                = 3;
    public static final int AT_TELNET                   = 4;
    public static final int AT_SSH                      = 5;
    //connection type
    public static final int CT_DIRECT                   = 0;
    public static final int CT_CC1000                   = 1;

    public static final int DATE_RANGE_MASK             = 4;
    /**
     * Backup period codes.
     */
    public static final int BACKUP_WEEKLY               = 1;
    public static final int BACKUP_MONTHLY              = 2;

    /**
     * Device type codes.
     */
    public static final int DT_KVMIP                    = 0;
    public static final int DT_POWERIP                  = 1;
    public static final int DT_SERIALIP                 = 2;
    public static final int DT_EMIP                     = 3;

    public static final int  VCT_DIRECT=0;      // <VCT>  Proxy using type   Viewer Connection Type
    public static final int  VCT_PROXY=1;
    public static final int  VCT_FORWARD=2;
    public static final int  VCT_BRIDGE=3;
    public static final int  VCT_INDIRECT=4;    // Cascade indirect accessing.    

    /**
     * Tags naming where an update came from.
     */
    public static final String DEVICE_UPDATE          = "DEVICE";
    public static final String WEB_UPDATE             = "WEB";
    public static final String MASTER_UPDATE          = "MASTER";
    public static final String SLAVE_UPDATE           = "SLAVE";

    /**
     * Node ID length, the same 16 as DIDSIZE.
     */
    public static final int NODEID_LEN = 16;
    /**
     * Server role codes.
     */
    public static final int MASTER = 0;
    public static final int SLAVE  = 1;
    public static final int SUBMASTER = 2;

    /**
     * Server state codes.
     */
    public static final int SVR_OFFLINE	    = 0;
    public static final int SVR_ONLINE	    = 1;
    public static final int SVR_PROMOTE	    = 2;
    public static final int SVR_DELETE      = 3;
}
