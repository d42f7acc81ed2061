/*
 * Synchronizes the host clock with NTP servers using the commons-net UDP client, then applies the
 * corrected time by running the operating system's date and time commands. init must run first:
 * the OS name and working folder it stores in static fields choose the command set and the folder
 * the commands run in. startNTPClient stops the OS time service and queries the servers in order.
 * It passes the first usable clock offset to setSystemDateTime, which formats the target time and
 * calls execCommand. main does the same from the command line for every server given.
 */
package jcc.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public final class NTPClient {
	private static  final boolean   NTP_Debug = false;
    private static final   NumberFormat numberFormat = new DecimalFormat("0.00");
    
    private static String m_OsName;
    
    private static String szDefaultDir;
    
    private static String m_UserLang;
    private static String m_UserCountry;
    
    /**
     * Shared formatter; setSystemDateTime slices its output at the space and the dot, so this
     * pattern and those slices must change together.
     */
    private static DateFormat formatter =   new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS"); 
    
    public static void init()
    {
    	// get default dir
    	szDefaultDir = System.getProperty("user.dir");
    	m_OsName = System.getProperty("os.name");
    	// Upper-cased so that the WINDOWS checks match whatever case the platform reports.
    	m_OsName = m_OsName.toUpperCase();
    	
    	m_UserLang = System.getProperty("user.language"); 
    	m_UserCountry = System.getProperty("user.country"); 
    }
    
    /**
     * Reorders an MM-dd-yyyy string to match the first letter of the user's short date format read
     * through RegUtil: y gives yyyy-MM-dd, d gives dd-MM-yyyy, and m keeps the input. The input is
     * also returned unchanged if the format is null, has five characters or fewer, or starts with
     * any other letter.
     */
    private static String getLocaleDatePattern(String dateString)
    {
    	// 0: MM
    	// 1: dd
    	// 2: yyyy
    	String resultDate = "";
    	    	
    	String[] dateSeq = dateString.split("-");
    	resultDate = dateString;
    	
    	// get value from registry
    	String sShortDate = RegUtil.getUserRegionalOptions();    	
    	System.out.println("sShortDate: " + sShortDate);
    	if ( sShortDate != null && sShortDate.length() > 5)
    	{
    		if ( sShortDate.indexOf("y") == 0 || sShortDate.indexOf("Y") == 0)
    		{
    			resultDate = dateSeq[2] + "-" + dateSeq[0] + "-" + dateSeq[1];
    		}
    		else if ( sShortDate.indexOf("m") == 0 || sShortDate.indexOf("M") == 0)
    		{
    			resultDate = dateSeq[0] + "-" + dateSeq[1] + "-" + dateSeq[2];
    		}
    		else if ( sShortDate.indexOf("d") == 0 || sShortDate.indexOf("D") == 0)
    		{
    			resultDate = dateSeq[1] + "-" + dateSeq[0] + "-" + dateSeq[2];
    		}
    	}
    	
    	return resultDate;    	    	
    }    
    /**
     * Returns the offset commons-net computes from the reply, in milliseconds, as the amount to
     * add to the local clock. The delay is only printed.
     */
    private static long processResponse(TimeInfo info)
    {        
    	info.computeDetails(); // compute offset/delay if not already done
        Long offsetValue = info.getOffset();
        Long delayValue = info.getDelay();
        String delay = (delayValue == null) ?  "N/A" : delayValue.toString();
        String offset = (offsetValue == null) ?  "N/A" : offsetValue.toString();
        	
        System.out.println("Roundtrip delay(ms)=" + delay + ", clock offset(ms)=" + offset); // offset in ms
    
        return offsetValue;
    }

	/**
	 * The OS commands take no milliseconds, so this aims for a whole second. Past 50 ms into a
	 * second it sleeps to the next boundary and advances the target by the same wait: at .730 it
	 * sleeps 270 ms and sets the following second. If the sleep is interrupted, the clock is left
	 * unchanged.
	 */
	private static void setSystemDateTime(long time_offset_ms)
	{		
		long curTime = System.currentTimeMillis();
		curTime += time_offset_ms;
		Date date=new Date(curTime); 
		String curFormatStr = formatter.format(date);		
		String strMS = curFormatStr.substring(curFormatStr.indexOf(".")+1,curFormatStr.length());		
		int ms = new Integer(strMS).intValue();
		
		if ( ms > 50)
		{
			// Wait next second to sync
			int waittime = 1000 - ms;
			curTime+=waittime;
			try {
				Thread.sleep(waittime);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			date = new Date(curTime);
			curFormatStr = formatter.format(date);
		}
		
		String dateString = curFormatStr.substring(0, curFormatStr.indexOf(" "));
		String timeString = curFormatStr.substring(curFormatStr.indexOf(" ")+1, curFormatStr.indexOf("."));
		
		if ( m_OsName.indexOf("WINDOWS") >= 0 )
		{
			// set date first
			dateString = getLocaleDatePattern(dateString);			
			String[] cmds = {"cmd", "/c", "date", dateString};
            execCommand(cmds);
            
            // set time            
            cmds = new String[]{"cmd", "/c", "time", timeString};
            execCommand(cmds);
			DebugCenter.putDebug("Adjust System Date&Time to " + dateString + " " + timeString, 3);
		}
		else
		{
			// Elsewhere a single date -s call sets both values, given as MM/dd/yy HH:mm:ss from
			// the same corrected Date.
			String pattern = "MM/dd/yy HH:mm:ss";  
			SimpleDateFormat sdf = new  SimpleDateFormat(pattern);  
			String dateTime = sdf.format(date);
			// MM/DD/YY
			String formatStr = "+%D %T";
			String[] cmds = {"date", formatStr, "-s", dateTime};
			execCommand(cmds);
			DebugCenter.putDebug("Adjust System Date&Time to " + dateTime, 3);
		}
	}
	
	/**
	 * Runs the command in the stored working folder and returns its standard output with CRLF
	 * after each line. It returns "readLine exception!" if reading fails partway, or an empty
	 * string if the command cannot start. Reading to end of stream waits until the process closes
	 * its output.
	 */
	private static String execCommand(String[] cmds) 
	{
		String initString = "Init String";
		String successMsg = "Success to exec command.";
		String result = "";

		try
		{
			// run the given command in the default dir
			Process process = Runtime.getRuntime().exec(cmds, null, new File(szDefaultDir));

			// Wrap a BufferedReader around the InputStream.
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

			// Now read the result from the program line by line.
	        String line;

	        try
	        {
				line = in.readLine();
				while (line != null)
				{
					result += line + "\r\n";;
					line = in.readLine();
				}            
	        }
	        catch (IOException e)
	        {
	            result = "readLine exception!";
				e.printStackTrace();
	        }
		    
			if ( result.length() > 0 )
			{
				System.out.println(result);
			}				
		}
	    catch (Exception ex)
	    {
	      String errorMsg = "Cannot exec the specified program, exception!";
		  ex.printStackTrace();
	    }		
		return result;
	}
    /**
     * Starts w32time on Windows and ntpd elsewhere; the command output is only printed.
     */
    public static synchronized void startNTPService()
    {
    	if ( m_OsName.indexOf("WINDOWS") >= 0 )
    	{
    		String[] cmds = {"net", "start", "w32time"};
            execCommand(cmds);        
    		// net start w32time
    	}
    	else
    	{
    		String[] cmds = {"service", "ntpd", "start"};
            execCommand(cmds);          
    	}    	
    }
    /**
     * Counterpart of startNTPService; startNTPClient calls it before setting the clock.
     */
    public static synchronized void stopNTPService()
    {
    	if ( m_OsName.indexOf("WINDOWS") >= 0 )
    	{
    		String[] cmds = {"net", "stop", "w32time"};
            execCommand(cmds);        
    	}
    	else
    	{
    		String[] cmds = {"service", "ntpd", "stop"};
            execCommand(cmds);          
    	}
    }
    /**
	 * 
	 * 0 -- Success
	 * 1 -- Failed (clock offset above 30 minutes)
	 * -1 --- Other Failed
	 * 
	 * @param serverList
	 * @return the sync result code
	 */
	public static synchronized int startNTPClient(String[] serverList) 
	{
		int ret = -1;
		
		if ( serverList == null)
			return -1;
		
		// reset the default time zone
        java.util.Properties p = System.getProperties();       
        // Removing user.timezone and clearing the default makes the JVM determine the default zone
        // again, so formatted local times follow the system's current zone.
        p.remove("user.timezone");
        TimeZone.setDefault(null); 
		
		stopNTPService();		
		
		NTPUDPClient client = new NTPUDPClient();        
		
        // set default timeout
        client.setDefaultTimeout(1000);   
        
	   try {
		    // Binds local UDP port 123. If that fails, for example because the port is taken or
		    // not permitted, the SocketException path returns -1.
		    client.open(123);
			
		    for(int i = 0; i < serverList.length; ++i)
		    {
			    try {
				    // Null or empty entries are skipped. A lookup or query error, including the
				    // 1000 ms timeout, is logged and the loop moves on to the next server.
				    if ( serverList[i] != null && serverList[i].length() >= 1)
				    {
					    InetAddress bandValue = InetAddress.getByName(serverList[i]);
					    DebugCenter.putDebug("NTP Server: " + bandValue.getHostName() + "/" + bandValue.getHostAddress(), 3);
					    
					    TimeInfo tiG = client.getTime(bandValue);
					    long timeoffset = processResponse(tiG);
					    
					    // The first server that answers ends the loop. An offset beyond 30 minutes
					    // (1,800,000 ms) returns 1 without touching the clock; otherwise the clock
					    // is set and 0 is returned. If no server answers, ret stays -1.
					    if ( Math.abs(timeoffset) > 1000*60*30)
					    {
						    ret = 1;
						    // failed
						    break;
					    }
					    setSystemDateTime(timeoffset );
					    ret = 0;
					    break;
				    }
			    } catch (IOException e) {
				    DebugCenter.putDebug("NTP Server: " + serverList[i] + " failed to get network time", 1);
			    }
		    }
		} catch (SocketException e) {
		    e.printStackTrace();			    
			DebugCenter.putDebug("NTP Server: Failed to open NTPClient by port 123", 1);
			ret = -1;			
		}
		
		if (client.isOpen()) {
            client.close();
        }
		return ret;
	}  
	public static final void main(String[] args) throws Exception {
		
		java.util.TimeZone tz = java.util.TimeZone.getDefault();
		tz.getDisplayName();
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat();
		sdf.setTimeZone(tz);
		// reset the default time zone
		java.util.Properties p = System.getProperties();       
		p.remove("user.timezone");
        TimeZone.setDefault(null); 
        
        tz = TimeZone.getDefault();
        tz.getDisplayName();
		
		// Unlike startNTPClient, every answering server adjusts the clock in turn, and no
		// 30-minute limit applies.
		init();		
		
		if ((args == null) || (args.length == 0)) {
            System.err.println("Usage: NTPClient <hostname-or-address-list>");
            System.exit(1);
        }
		
		stopNTPService();		
		
        NTPUDPClient client = new NTPUDPClient();
        // set default timeout
        client.setDefaultTimeout(1000);   

        try {
            client.open(123);

            for(int i = 0; i < args.length; ++i)
            {
            	System.out.println();
            	try {
            		InetAddress bandValue = InetAddress.getByName(args[i]);
            		System.out.println("NTP Server: " + bandValue.getHostName() + "/" + bandValue.getHostAddress());
            		TimeInfo tiG = client.getTime(bandValue);
            		long timeoffset = processResponse(tiG);	        		
            		setSystemDateTime(timeoffset);
            	} catch (IOException e) {
            		DebugCenter.putDebug("NTP Server: " + args[i] + " failed to get network time", 1);
            	}
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        
        if (client.isOpen()) {
            client.close();
        }
	}   
	
}
