/*
 * Periodically reports the replicate task's status while that task is running. Both getInstance
 * overloads set the listener and TYPE in static fields and return one shared instance; the longer
 * one also stores the local and remote address, ID and port. start schedules that instance on a
 * static Timer, first after CHECK_PERIOD ms and then every CHECK_PERIOD ms. Each run does nothing
 * unless the flag is set and TaskStatusMgr.m_rptask reports status 1; it then either hands a
 * status string to the listener or sends it to the remote server as an HTTPS GET. stop only clears
 * the flag.
 */
package jcc.manager;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;

import tw.com.aten.apc.common.mySSLSocketFactory;

public class RefreshRemoteServerTimer extends TimerTask{    
  /**
   * Created on the first start and never cancelled or replaced here, so later start calls only
   * raise the flag.
   */
  private static Timer timer = null;
  /**
   * Gate read at the top of every run; start sets it and stop clears it, while the timer keeps
   * firing.
   */
  private boolean timer_flag = false;
  /**
   * Picks the report path in run: values below 2 notify the listener, 2 or more send an HTTPS
   * request built from RIP, RPT and LID.
   */
  protected static int TYPE =0;
  protected static String LIP;
  protected static String LID;
  protected static String LPT;
  protected static String RIP;
  protected static String RID;
  protected static String RPT;
  
  public static long CHECK_PERIOD = 30000;        //30 second
  private static MainEventListener listener = null;
  /**
   * The single instance that both getInstance overloads return and configure.
   */
  private static RefreshRemoteServerTimer refreshremote = new RefreshRemoteServerTimer();

  /**
   * A TimerTask can be scheduled only once, so when a timer already exists this method just
   * re-enables the flag instead of scheduling the instance again.
   */
  public void start()
  {
      if(timer != null)
          timer_flag = true;
      else
      {
          timer = new Timer();
          timer.schedule(this, CHECK_PERIOD,CHECK_PERIOD);
          timer_flag = true;
      }
  }
  public void stop()
  {
      if(timer != null)
      	 timer_flag = false;
  }
  public static void setListener(MainEventListener listener)
  {
      RefreshRemoteServerTimer.listener = listener;
  }
  /**
   * Forces the listener path on the next run; the address fields keep whatever an earlier call
   * stored.
   */
  static RefreshRemoteServerTimer getInstance(MainEventListener listener) {
      setListener(listener);
      TYPE =0;
      return refreshremote;
  }
  
  /**
   * Note the parameter order, remote values before local ones; they land in static fields, so each
   * call overwrites what earlier callers set for the shared instance.
   */
  static RefreshRemoteServerTimer getInstance(MainEventListener listener,int type,String remote_ip,String remote_id,String remote_port,String local_ip, String local_id, String local_port) {
      setListener(listener);
      TYPE = type;
      LIP = local_ip;
      LID = local_id;
      LPT = local_port;
      RIP = remote_ip;
      RID = remote_id;
      RPT = remote_port;
      return refreshremote;
  }
  
  public void run()
  {
    if(timer_flag == false)
      return;
    if( TaskStatusMgr.m_rptask != null ){
      // Holds the task object's monitor while its status is checked and the report string is
      // built, so the status cannot change partway through one report.
      synchronized(TaskStatusMgr.m_rptask) {
         if(TaskStatusMgr.m_rptask.getTaskStatus()  == 1) {
            try {
              //refresh remote server
              if( TYPE < 2 ) {
                 // For example, remote ID 7 and status 1 give "0;7;1", which is passed with its
                 // byte length.
                 String RegInfo = "0;"+TaskStatusMgr.getReplicateTask().getRemoteID()+";"+
                 TaskStatusMgr.getReplicateTask().getTaskStatus();
                 listener.t2cTaskStatusUpdate(RegInfo.getBytes().length,RegInfo.getBytes());
              }else {
                 String REFRESH_REMODE_CMD = "/ccadmin/mgrsvr.srv";
                 String RegInfo = "0;"+TaskStatusMgr.getReplicateTask().getRemoteID()+";"+
                 TaskStatusMgr.getReplicateTask().getTaskStatus();
                 HttpClient httpclient  = null;
                 GetMethod httpget = null;
                 try{
                     // The status string is appended unencoded as TKINFO, after type=36, LID and
                     // RPT.
                     REFRESH_REMODE_CMD += "?type=36&LID="+LID+"&RPT="+RPT+"&TKINFO="+RegInfo;
                     httpclient = new HttpClient();
                     // RPT is used both as the protocol's default port and as the host port; a
                     // non-numeric or null RPT makes parseInt throw, and the inner catch drops
                     // that silently.
                     Protocol myhttps = new Protocol("https", new mySSLSocketFactory(), Integer.parseInt(RPT));
                     httpclient.getHostConfiguration().setHost(RIP, Integer.parseInt(RPT), myhttps);
                     // The 5000 ms connection timeout here and the socket timeout below limit how
                     // long one run can hold the timer thread and the task lock.
                     httpclient.getParams().setParameter("http.connection.timeout", new Integer(5000));
                      // Prepare a request object
                     httpget = new GetMethod(REFRESH_REMODE_CMD);
                     httpget.addRequestHeader("Cache-Control","no-cache,must-revalidate");
                     httpget.addRequestHeader("Pragma","no-cache");
                     httpget.getParams().setParameter("http.socket.timeout",new Integer(5000));
                     httpclient.executeMethod(httpget);
                     if(httpget.getStatusCode()== 200) {
                         // The body is read but discarded; only the request's side effect on the
                         // server matters.
                         httpget.getResponseBodyAsString();	
                     }
                 }catch(Exception ex){
                 }finally{
                    if(httpget != null) {                   
                        // Runs on success and failure alike, returning the connection.
                        httpget.releaseConnection();
                    }
                 }
              }
            }catch(Exception ex){
                ex.printStackTrace();
            }
         }
      }
    }
  }
}
