/*
 * A single shared TimerTask checks every 30 seconds, after a first 30-second delay. It tests
 * whether the replication task in TaskStatusMgr.m_rptask has timed out while in status 3 or 4; if
 * so, it logs a replication failure with both server names and the remote IP, then clears the
 * task. getInstance stores the listener used for the server-name lookups and returns the shared
 * instance. start creates and schedules the static Timer only on its first call and enables the
 * check. stop only disables the check and leaves the timer running.
 */
package jcc.manager;

import java.util.Timer;
import java.util.TimerTask;

import jcc.loglib.LogInfo;

public class WaitDateTimer extends TimerTask {
	private boolean timer_flag = false ;
	private boolean fw_flag = false ;
	private static Timer timer;
	public static long CHECK_PERIOD = 30 * 1000;
	private static MainEventListener listener = null;//must be from outside to get the instance
	private static WaitDateTimer waittimemonitor = new WaitDateTimer();

	public void fwstart()
	{
		fw_flag = true;
	}
	
	public void fwstop()
	{
		fw_flag = false;
	}
	
	public void start()
	{
		if (WaitDateTimer.timer != null)
		{			
			timer_flag = true;			
		}
		else
		{
			WaitDateTimer.timer  = new Timer();
			WaitDateTimer.timer.schedule(this, WaitDateTimer.CHECK_PERIOD, WaitDateTimer.CHECK_PERIOD);
			timer_flag = true;
		}	
	}
	
	public void stop()
	{
		if (WaitDateTimer.timer == null)
		{
		}
		else
		{
			timer_flag = false;		
		}	
	}

	static WaitDateTimer getInstance(MainEventListener mlistener)
	{
		WaitDateTimer.listener = mlistener;
		return waittimemonitor;
	}
	
	public void run() 
	{
		if (timer_flag==true && TaskStatusMgr.m_rptask!=null)
		{
			synchronized(TaskStatusMgr.m_rptask)
			{
				if (TaskStatusMgr.isTimeOut() && 
					(TaskStatusMgr.m_rptask.getTaskStatus()==4  || 
					 TaskStatusMgr.m_rptask.getTaskStatus()==3 ) )
				{
					// Any exception, including one from an unset listener, is printed and leaves
					// m_rptask set, so the next tick tries again.
					try {
						LogInfo logInfo = new LogInfo();
						logInfo.addParameters(listener.t2cGetCCServerInfo(TaskStatusMgr.m_rptask.getServerID()).getServerName(),0);
						logInfo.addParameters(listener.t2cGetCCServerInfo(TaskStatusMgr.m_rptask.getRemoteID()).getServerName(),0);
						logInfo.addParameters(TaskStatusMgr.m_rptask.getRemoteIP(),0);					
						logInfo.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL, logInfo.mParameters);	
						TaskStatusMgr.m_rptask = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		if(fw_flag==true && TaskStatusMgr.getTaskStatus("FIRMWARERP")!=null )
		{
			if(TaskStatusMgr.isTimeOut())
			{
				if(TaskStatusMgr.m_rptask.getTaskStatus()!=4 &&
						TaskStatusMgr.m_rptask.getTaskStatus()==3)
				{
				}
			}

		}
	}
}
