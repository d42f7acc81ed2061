/*
 * Runs housekeeping once a minute once start is called. Each run reloads the NICs and IP settings
 * when the network manager's local host monitor returns a positive value. It also advances two
 * counters: one fires the license auto-detect broadcast every TRIGERCOUNT_4_LD runs, and the other
 * starts the NTP client every TRIGERCOUNT_4_NTP runs. start cancels any earlier timer before
 * making a new one, and updateNTPSettings changes the NTP interval in days.
 */
package jcc.manager;

import java.util.Timer;
import java.util.TimerTask;

import jcc.auth.CUtility_IP;

public class RoutineJobs extends TimerTask{
  MainEventListener listener;
  LicenseInfo license;
  NetworkManager network;
  private int TRIGERCOUNT_4_LD = 5;	// Auto detect manager and sendinfo per 5 loopcount
  private int TRIGERCOUNT_4_NTP = 24*60;	// ntpclient trigger count
  private Timer timer;
  private static long CHECK_PERIOD = 60000;   //60 second
  /**
   * Starts one below the threshold, so the very first run already broadcasts.
   */
  private int Count4LicenseDetect = TRIGERCOUNT_4_LD - 1;
  /**
   * Starts three below the threshold, so the first NTP start happens on the third run, about three
   * minutes after start.
   */
  private int Count4NTPClient = TRIGERCOUNT_4_NTP - 3;

  public RoutineJobs(MainEventListener listener) {
      this.listener = listener;
      this.license = LicenseInfo.getLicense();
      this.network = NetworkManager.getInstance();
  }

  int init()
  {
    return 0;
  }

  public void start()
  {
    if(timer != null)
    	timer.cancel();
    timer = new Timer();
    timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD,CHECK_PERIOD);
  }

  public void stop()
  {
    if(timer != null)
    	timer.cancel();
  }

  public void exit()
  {

  }

  public void updateNTPSettings(int days,boolean bResetCount){
	  Count4NTPClient = (bResetCount) ? 0 : Count4NTPClient;
	  // With the 60-second period one day is 1440 runs, so 2 days gives 2880. Passing 0 days makes
	  // the threshold 0, which fires on every run.
	  TRIGERCOUNT_4_NTP = (days * 24 * 60);
	  return;
  }
  public void run(){
      try{
          if(network.localHostMonitor() > 0){
              network.loadNics();
              CUtility_IP.initIP();
          }
          Count4LicenseDetect++;
          if (Count4LicenseDetect >= TRIGERCOUNT_4_LD){
              listener.i2cBroadcastLicenseAutoDetect();
              Count4LicenseDetect = 0;
          }

          Count4NTPClient++;
          if (Count4NTPClient >= TRIGERCOUNT_4_NTP){
              listener.i2cStartNTPClient();
              Count4NTPClient = 0;
          }

      }catch(Exception ex){
          DebugCenter.putDebug("Exception in RoutineJobs Running Timer ......", 2);
          ex.printStackTrace();
      }
  }
}
