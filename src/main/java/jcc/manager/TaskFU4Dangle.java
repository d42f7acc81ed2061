/*
 * Retries a firmware upgrade for one device on a background thread. Each attempt waits, checks
 * that the device answers a status query, logs in as the task user and requests the upgrade,
 * through the MainEventListener passed in. There are at most three attempts, stopping at the first
 * non-negative result.
 */
package jcc.manager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TaskFU4Dangle extends Thread {
    private MainEventListener listener;    
    private int USERID=-1;
    private TaskInformation m_taskinfo=null;
    private long l_current;
	private String str_dangle = "";
    private static String strFormatter = new String ( "yyyy-MM-dd HH:mm:ss");
    private String filename = "";
    private String m_did;  
    private long m_waitingtime;        
    /**
     * Starting a wrapper thread here means construction alone launches run; waittime is the pause
     * in milliseconds before each attempt.
     */
    public TaskFU4Dangle ( MainEventListener listener,TaskInformation ti, long lcurrent,String str_dangle,int userid, String filename, String ipAddr, long waittime ) {
        this.listener=listener;
        m_taskinfo = ti;
        l_current = lcurrent;
        
        this.str_dangle = str_dangle;
        
        USERID=userid;
        this.filename = filename;
        m_did = ipAddr;
        m_waitingtime = waittime;
        new Thread(this).start();
    }
    
    public void run(){
        TaskInformation m_taskinfo = this.m_taskinfo;
        
        String filepathname = System.getProperty( "user.dir" ) + File.separator + "register.txt"; 
		String[] sArray = null;       
        try {                    
            // str_dangle is split on carriage returns, and its second and third parts go to the
            // upgrade, so fewer than three parts throws and ends the retries through the catch.
            sArray = str_dangle.split( "\r" );            
                        
            int retry = 0;   
            while( retry < 3 ){
            	int status = -1;
            	sleep( m_waitingtime );
            	retry++;
            	// The status query uses m_did without its last character, while the upgrade
            	// receives the full m_did.
            	String _deviceID = m_did.substring(0,m_did.length() - 1);            	
            	byte[] devstatus = listener.t2cGetDeviceStatus( _deviceID );
                // A status array longer than one byte counts as the device being reachable;
                // otherwise the attempt is used up without logging in.
                if( devstatus != null && devstatus.length > 1 ){
                	USERID = listener.t2cUserLogin("TaskUser", "password");
                	if ( USERID > 0 ) {
                		status = listener.t2cFirmwareUpgrade( USERID, m_did, sArray[1], sArray[2], filepathname );
                		if( status >= 0 ){
                			return;
                		}
                	}
                }            	
            }            
        }catch ( Exception e ) {
            e.printStackTrace();
        }        
    }
    /**
     * Formats epoch milliseconds with strFormatter in the default time zone.
     */
    private String getStrTime(long cc_time) {
        String temp_str="";
        Calendar cd = new GregorianCalendar();
        cd.setTimeInMillis(cc_time);
        SimpleDateFormat formatter = new SimpleDateFormat (strFormatter);
        temp_str = formatter.format(cd.getTime());
        return temp_str;
    }
}
