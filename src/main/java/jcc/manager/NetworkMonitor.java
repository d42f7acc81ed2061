/*
 * Watches network reachability and drives a backup PPP dial-up link on a one-minute timer.
 * Settings arrive as one string of key=value lines, fetched through AD4Manager, and
 * InitMyOOBSettings parses them into fields. Each run either looks for a scheduled or emergency
 * reason to dial, or, while a dial is up, counts down its online time and hangs up. An emergency
 * dial happens only when every enabled HTTP and ping target fails. After a dial, getPPPMailContent
 * builds an https link from the ISP-assigned address and redials when no address is available. The
 * shared instance needs init before start.
 */
package jcc.manager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import jcc.auth.AD4Manager;
import jcc.webapp.admin.common.devCommon;

public class NetworkMonitor extends TimerTask {

    int dialupEnable = 0;
    String ispDialupName = "";
    String ispUsername = "";
    String ispPassword = "";
    String ispPhoneNum = "";
    /**
     * Set from the settings: -1 means dial at the listed daily times, 1 or 2 means dial every that
     * many hours, and any other value means no scheduled dial.
     */
    int schType = 0;
    int schOnline = 0;
    int schOP = 0;
    int schEvery = 0;
    String schDailyAt = "";
    String[] schDailyTime=null;

    int emgPing=0;
    String[] emgPingList=null;
    int emgHttp=0;
    String[] emgHttpList=null;

    int emgOnline = 0;
    int emgOP = 0;
    
    int mailType = 0;
    String mailServer = "";
    int mailSSL = 0;
    int mailSvrPort = 0;
    int mailAuth = 0;
    String mailUser = "";
    String mailPassword = "";
    String mailFrom = "";
    String mailTo = "";
    String mailcontent="";
    
    String szIPfromISP="";
    /**
     * Records why the current dial started: 1 for the hourly schedule, 2 for a daily time, 3 for
     * an emergency.
     */
    int dialuptype = 0;
    /**
     * Ticks left before a recovery hang-up, set to 30 by an emergency dial and used only while
     * pppOnlineCount is negative.
     */
    int emgOnlineCount = 0;
    /**
     * Next hour at which the every-N-hours schedule dials, always paired with minute 0.
     */
    int baseHour = 0;
    int baseMinute = 0;
    /**
     * Ticks of online time left for the current dial; a negative value (emgOnline of -1) means the
     * dial waits for networkRecoveryCheck instead.
     */
    int pppOnlineCount = 0;

    boolean dialupConnection = false;
    private String szMyServerID;

    private MainEventListener listener;

    private Timer timer;

    /**
     * Timer period and initial delay in milliseconds, one minute, so every count in this class is
     * a number of minutes.
     */
    private static long CHECK_PERIOD = 60000L;
    /**
     * Counts failed attempts to read the ISP address for the current dial; getPPPMailContent
     * clears it once an address arrives.
     */
    private int retrycount=0;

    /**
     * The instance shared by the package through getInstance; main builds its own separate
     * instance.
     */
    private static NetworkMonitor netmonitor = new NetworkMonitor();
    
    static NetworkMonitor getInstance() {
        return netmonitor;
    }
    
    /**
     * Stores the listener and server id, which InitMyOOBSettings needs to look up the settings,
     * then loads them; always returns 0.
     */
    int init(MainEventListener listener, String szMyServerID) {
        this.listener = listener;
        this.szMyServerID = szMyServerID;
        
        InitMyOOBSettings();
        return 0;
    }

    /**
     * A cancelled Timer cannot be reused, so any old one is cancelled and a fresh one runs the
     * task first one period after start and then once per period.
     */
    public void start() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD, CHECK_PERIOD);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * Hangs up any live dial before reloading, because the reload clears dialupConnection at its
     * end.
     */
    public synchronized int UpdateOOBSettings()
    {
        if(dialupConnection) {
            stopDialup();
        }
        InitMyOOBSettings();
        return 0;
    }

    /**
     * Only clears the flags; it does not call stopDialup, so the next run goes back to looking for
     * reasons to dial.
     */
    public synchronized void HangupPPPConnection()
    {
        this.dialupConnection = false;
        this.pppOnlineCount = 0;
    }

    private synchronized void InitMyOOBSettings()
    {
        String szOOBinfo = AD4Manager.getInstance().getAServinfo(Main.getInternalConfig().m_AuthSvrConfig, szMyServerID).getOOBout();
        // With no settings string, every current value, the dial state included, is left
        // unchanged.
        if(szOOBinfo == null) return;
        
        resetMyOOBSettings();
        
        // Lines are separated by the DEL character (\177). Each line is split at '=', so any text
        // after a second '=' is dropped, and a line with nothing after '=' yields one element and
        // is skipped. Keys match case-insensitively and unknown keys are ignored. A non-numeric
        // value for an integer key throws NumberFormatException out of this method, leaving the
        // fields parsed so far in place.
        String[] textLine = szOOBinfo.split(String.valueOf('\177'));
        for (int i = 0; i < textLine.length; i++)  {
            String[] value = textLine[i].split("=");
            
            if(value.length > 1) {
                if (value[0].equalsIgnoreCase("dial_enable"))  {
                    this.dialupEnable= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("isp_dialname")) {
                    this.ispDialupName= value[1];
                } else if (value[0].equalsIgnoreCase("isp_user")) {
                    this.ispUsername= value[1];
                } else if (value[0].equalsIgnoreCase("isp_psw")) {
                    this.ispPassword= value[1];
                } else if (value[0].equalsIgnoreCase("isp_phone")) {
                    this.ispPhoneNum= value[1];
                } else if (value[0].equalsIgnoreCase("schop")) { // schdule dialup.
                    this.schOP= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("sch_every")) { // schdule dialup.
                    this.schEvery= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("sch_at")) {
                    this.schDailyAt= value[1];
                    // Daily times are later compared with a zero-padded HH:mm string, so "08:30"
                    // can match but "8:30" never does.
                    this.schDailyTime = schDailyAt.split("[,\\s;]");
                } else if (value[0].equalsIgnoreCase("sch_online")) { // schdule dialup.
                    this.schOnline= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("emg_http")) {
                    this.emgHttp= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("emg_ping")) {
                    this.emgPing= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("emg_httplist")) {
                    // CRLF pairs become DEL first, so a multi-line list splits on line breaks as
                    // well as on commas, whitespace and semicolons; neighbouring separators such
                    // as ", " leave empty entries.
                    this.emgHttpList= value[1].replaceAll("\\r\\n", String.valueOf('\177')).split("[,\\s;\177]");
                } else if (value[0].equalsIgnoreCase("emg_pingtxt")) {
                    this.emgPingList= value[1].replaceAll("\\r\\n", String.valueOf('\177')).split("[,\\s;\177]");
                } else if (value[0].equalsIgnoreCase("emg_op")) {
                    this.emgOP= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("emg_online")) {
                    this.emgOnline= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("mail_type")) {
                    this.mailType= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("mail_server")) {
                    this.mailServer= value[1];
                } else if (value[0].equalsIgnoreCase("mail_svrport")) {
                    this.mailSvrPort= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("mail_ssl")) {
                    this.mailSSL= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("mail_auth")) {
                    this.mailAuth= Integer.parseInt(value[1].trim());
                } else if (value[0].equalsIgnoreCase("mail_user")) {
                    this.mailUser= value[1];
                } else if (value[0].equalsIgnoreCase("mail_psw")) {
                    this.mailPassword= value[1];
                } else if (value[0].equalsIgnoreCase("mail_from")) {
                    this.mailFrom= value[1];
                } else if (value[0].equalsIgnoreCase("mail_to")) {
                    this.mailTo= value[1];
                }
            }

            // Both values are recomputed after every line, so the final result uses the last
            // schop, sch_every and emg_op values seen, whatever their order.
            this.schType = (schOP==1) ? -1 : schEvery;
            if( emgOP==0 )
                emgOnline = -1;
        }
        
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);

        if(this.schType>0){
            // Picks the next multiple of schType strictly after the current hour. With schType 2
            // at 13:xx it gives 13 + (2 - 1) = 14; at 14:xx it gives 16; with schType 1 at 23:xx
            // it gives 24 % 24 = 0.
            baseHour = (nowHour + (this.schType-(nowHour%this.schType))) % 24;
            baseMinute= 0;
        }

        pppOnlineCount = 0;
        dialupConnection = false;
    }
    
    /**
     * Clears the parsed values and the retry count before a new parse; schOP, schEvery and emgOP
     * keep their old values.
     */
    private synchronized void resetMyOOBSettings()
    {
        this.dialupEnable= 0;
        this.ispDialupName= "";
        this.ispUsername= "";
        this.ispPassword= "";
        this.ispPhoneNum= "";
        this.schType = 0;
        this.schOnline = 0;
        this.schDailyAt= "";
        this.schDailyTime=null;
        this.emgPing=0;
        this.emgPingList=null;
        this.emgHttp=0;
        this.emgHttpList=null;
        this.emgOnline= 0;
        this.mailType = 0;
        this.mailServer = "";
        this.mailSvrPort= 0;
        this.mailSSL= 0;
        this.mailAuth = 0;
        this.mailUser = "";
        this.mailPassword = "";
        this.mailFrom = "";
        this.mailTo = "";
        
        this.retrycount = 0;
    }
    public void run() {
        try {
            // Reasons to dial are checked only while no dial is up, so a running dial is never
            // started twice by this task.
            if (!this.dialupConnection) {
                oobServiceManager();
            } else {
                // A positive count is the remaining online minutes, zero means time is up, and a
                // negative count falls through to the recovery check.
                if (pppOnlineCount > 0) {
                    pppOnlineCount--;
                } else if(pppOnlineCount == 0) {
                    dialupConnection = false;
                    stopDialup();
                    DebugCenter.putDebug("It's time to hang up the PPP connection(Online time is up)", 2);
                } else if(networkRecoveryCheck()) {
                    dialupConnection = false;
                    stopDialup();
                    DebugCenter.putDebug("It's time to hang up the PPP connection(Network recovery)", 2);
                }
            }
        } catch (Exception e) {
            DebugCenter.putDebug("Exception in NetworkMonitor Running Timer ......", 2);
            e.printStackTrace();
        }
    }
    
    private boolean networkRecoveryCheck()
    {
        // Post-decrement: starting from 30, calls see 30 down to 1 and return false, and the 31st
        // call sees 0 and returns true, about 31 minutes after an emergency dial.
        if(this.emgOnlineCount-- <= 0)
            return true;
        
        return false;
    }

    private void oobServiceManager()
    {
        // With dialing disabled nothing is checked, not even the emergency targets.
        if(this.dialupEnable == 0) return;

        if(this.schType != 0)
        {
            Calendar calendar = Calendar.getInstance();
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            int nowMinute = calendar.get(Calendar.MINUTE);

            switch( this.schType )
            {
            case -1:
                String nhour = nowHour < 10 ? "0"+nowHour : ""+nowHour;
                String nmin = nowMinute < 10 ? "0"+nowMinute : ""+nowMinute;
                String curtime = nhour + ":" +nmin;
                // Because the task runs about once a minute, a listed time matches on at most a
                // tick or two.
                for(int t=0; t<this.schDailyTime.length; t++ ) 
                {
                    if( curtime.equalsIgnoreCase(this.schDailyTime[t]) )
                    {
                        startDialup(2);
                        dialupConnection = true;
                        pppOnlineCount = this.schOnline;
                        return;
                    }
                }
                break;

            case 1: case 2:
                // Advances baseHour before dialing, so with schType 2 and baseHour 14 the next
                // dial is set for 16:00.
                if( nowMinute == baseMinute && nowHour == baseHour ) {
                    baseHour = ((baseHour + this.schType) % 24);
                    startDialup(1);
                    dialupConnection = true;
                    pppOnlineCount = this.schOnline;
                    return;
                }
                break;

            default:
                break;
            }
        }

        // A scheduled dial returns before this point; otherwise the emergency check runs on every
        // idle tick.
        if(this.emgHttp==1 || this.emgPing==1)
        {
            if(this.emgHttp==1)
            {
                // The first reachable URL or host shows the network is up and stops the check
                // without dialing; HTTP targets are tried before ping targets.
                for(int t=0; t<this.emgHttpList.length; t++ ) {
                    if(URLConnectionTest(this.emgHttpList[t] ))
                    {
                        return;
                    }
                }
            }

            if(this.emgPing==1)
            {
                for(int t=0; t<this.emgPingList.length; t++ ) {
                    if(PingAServerTest(this.emgPingList[t] ))
                    {
                        return;
                    }
                }

            }

            // Reached only when every enabled list had no reachable entry.
            startDialup(3);
            dialupConnection = true;
            pppOnlineCount = this.emgOnline;
            emgOnlineCount = 30;
        }
    }
    
    /**
     * Clears the address and link of the previous dial, opens the connection and starts
     * DelayTimerJobs with the listener and the mail sender and recipient.
     */
    private void startDialup(int dialuptype)
    {
        this.dialuptype = dialuptype;
        this.szIPfromISP = "";
        this.mailcontent = "";
        devCommon.OpenDialupConnection(ispDialupName, ispUsername, ispPassword, ispPhoneNum);
        DelayTimerJobs dtjobs = new DelayTimerJobs();
        dtjobs.setPPPMailInfo(this.mailFrom, this.mailTo);
        dtjobs.start(listener, 10, 60000);
    }
    
    private void stopDialup()
    {
        devCommon.HangupConnection(ispDialupName);
    }

    public synchronized String[] GetMailServerInfo()
    {
        // Returns null when mail is off; otherwise server, port and SSL flag as strings, plus user
        // and password when mail_auth is non-zero.
        if(this.mailType == 0) return null;

        String[] temp;
        
        if(this.mailAuth == 0)
        {
             temp = new String[3];
             temp[0] = this.mailServer;
             temp[1] = "" + this.mailSvrPort;
             temp[2] = "" + this.mailSSL;
        }
        else 
        {
             temp = new String[5];
             temp[0] = this.mailServer;
             temp[1] = "" + this.mailSvrPort;
             temp[2] = "" + this.mailSSL;
             temp[3] = this.mailUser;
             temp[4] = this.mailPassword;
        }

        return temp;
    }

    public synchronized String getPPPMailContent()
    {
        this.szIPfromISP = devCommon.getDialupClientInfo();
        

        // An address of seven characters or fewer, or none at all, is treated as not yet assigned.
        if( this.szIPfromISP == null || this.szIPfromISP.length()<=7 ) {

            // Emergency dials are never redialed. For other dials, retrycount goes 0, 1, 2 through
            // three redials, and the fourth failure returns null without redialing.
            if(dialuptype==3 || retrycount++ >= 3 ) {   //Retry max 3 times.
                return null;
            }

            dialupConnection = false;
            stopDialup();
            MyUtils.sleep(1000);

            startDialup(this.dialuptype);
            dialupConnection = true;

            DebugCenter.putDebug("Failed to get the IP from ISP, so try to hang up and dial up again.", 2);
            return null;
        }
        
        ExchangeServerInfo svrInfo = listener.getLocalServerInfo();
        this.mailcontent = "https://"+this.szIPfromISP+":"+svrInfo.m_httpsport;
        
        retrycount = 0;
        return this.mailcontent;
    }

/**
 * Returns true when a connection opens or a TLS handshake fails, and false on any other
 * IOException, including an unresolvable host or a malformed URL.
 */
public synchronized boolean URLConnectionTest(String szURL) {
    String szResult="";
    String urlString=szURL;
    int colon = szURL.indexOf(":"); 
    
    if(colon > 0) {
        String prot = szURL.substring(0, colon);
        if(!prot.equalsIgnoreCase("http") && !prot.equalsIgnoreCase("https")){
            urlString = "http://"+szURL;
        }
    } else {
        urlString = "http://"+szURL;
    }

   try {  
      URL url = new URL(urlString);
      String host = url.getHost();  
      String ip = InetAddress.getByName(host).getHostAddress(); 
      String protocal = url.getProtocol();  
      int port = url.getPort();  
      // -1 means the URL names no port, so the scheme default is logged instead.
      if( port == -1 ) {
         port = url.getDefaultPort();  
      }  
      
      System.out.println("URL host: " + host + "(ip: " + ip + "), port: " + port + ", protocol: " + protocal );
      URLConnection uConnection = url.openConnection();  
      uConnection.setConnectTimeout(3000);
      uConnection.setReadTimeout(3000);
      uConnection.connect();
      // Header keys are read from index 1 because index 0 holds the status line, which has no key;
      // the loop only logs the headers.
      for (int j = 1; (szResult = uConnection.getHeaderFieldKey(j)) != null; j++) {   
         String value = uConnection.getHeaderField(j);   
         System.out.println(szResult + ": " + value);
      }
  } catch (IOException e) {
      System.out.println("Error: "+e);
      szResult = e.toString(); 
      // A failed TLS handshake still proves the host was reachable
      if(szResult.indexOf("SSLHandshakeException") >= 0) {
          System.out.println("Succeeded to build the connection by "+szURL);
          return true;      
      }
      System.out.println("Failed to build the connection by "+szURL);
      return false;
  }
  
  System.out.println("Succeeded to build the connection by "+szURL);
  return true;      
}

public synchronized boolean PingAServerTest(String ip) {
    String line = "";
    String szResult = "";
    // Refuses a target starting with "-", so it cannot be taken by ping as an option.
    if (ip == null || ip.trim().startsWith("-")) {
        return false;
    }
    // -w is a timeout in milliseconds on Windows ping but a deadline in seconds on Unix-like ping,
    // hence 5000 versus 5.
    String[] cmdArray = { "ping", ip.trim(), "-w", System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0 ? "5000" : "5" };
    try {
        
        Process pingProcess = Runtime.getRuntime().exec(cmdArray);

        BufferedReader inputReader=new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));


        while((line=inputReader.readLine()) != null) {
            System.out.println(line);
            szResult +=line;
            
            // The whole output so far is searched, so a failure phrase split across lines is still
            // found. The exit code is never read: output without these phrases, even none at all,
            // counts as reachable.
            if(szResult.indexOf("not find") >= 0 ||szResult.indexOf("unreachable") >= 0 ||
                    szResult.indexOf("timed out") >= 0 )
                return false;
        }
        inputReader.close();
        
    } catch (IOException e) { 
        System.out.println(e);
        return false;
    }
    return true;
}

  /**
   * Uses the echo service on TCP port 7: sends a line and logs whether it comes back. It returns
   * true whenever the exchange finishes without an IOException, even when the reply differs.
   */
  public boolean PseudoPing(String ip)
  {
       Socket s;
       String tmpip="Hello";
       try {
           s = new Socket(ip,7);
           DataInputStream dis = new DataInputStream(s.getInputStream());
           PrintStream ps = new PrintStream(s.getOutputStream());
           ps.println(tmpip);
           if(dis.readLine().equals(tmpip))
               System.out.println("Alive!");
           else
               System.out.println("Dead or echo port not responding");
           s.close();
           return true;
       } catch(IOException e) {
           e.printStackTrace();
       } 
       return false;
  }
  
  /**
   * Only logs the name, address and reachability of the host, with a fixed default when the
   * argument is null; the result is always true.
   */
  public boolean ReachableTest(String url)
  {
      String hostName = "web.mit.edu";
      if(url!=null) hostName = url;
      try {
        InetAddress address = InetAddress.getByName(hostName);
        System.out.println("Name: " + address.getHostName());
        System.out.println("Addr: " + address.getHostAddress());
        System.out.println("Reach: " + address.isReachable(3000));
        } catch (UnknownHostException e) {

          System.err.println("Unable to lookup " + hostName);
        } catch (IOException e) {
 
          System.err.println("Unable to reach " + hostName);
         }
        return true;
  }
  
/**
 * Logs non-loopback IPv6 addresses; an interface's listing stops at its first non-loopback
 * four-byte (IPv4) address.
 */
public void localHostEnumerate() {
    try {
        for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = (NetworkInterface) en.nextElement();
            for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    byte[] ipv6 = inetAddress.getAddress();
                    if (ipv6.length == 4)
                        break;
                    String addr = inetAddress.getHostAddress();
                    System.out.println("IPv6: " + addr);
                }
            }
        }
    } catch (SocketException e) {
        e.printStackTrace();
    }
}

  /**
   * Tests the URL given as the first argument, or a fixed default, then lists local IPv6
   * addresses, using a new instance rather than the shared one.
   */
  public static void main(String[] args) {
      
      String urlString;
      if (args.length > 0) {
          urlString = args[0];
      } else {
          urlString = "http://www.java.sun.com";
      }

      NetworkMonitor networkmonitor = new NetworkMonitor();
      networkmonitor.URLConnectionTest(urlString);
      networkmonitor.localHostEnumerate();
  }   
}
