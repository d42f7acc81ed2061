/*
 * Performs one delayed status poll of a device on its own Timer, compares the returned instance
 * information with the device's online copy, and reports the outcome through the listener.
 * setPollingParameters must be called before start. A TimerTask can be scheduled only once, so the
 * monitor creates a new instance for every poll. After the poll, the delay it was started with
 * decides which monitor entry is removed.
 */
package jcc.manager;

import java.util.Timer;
import java.util.TimerTask;

public class GenericPollingThread extends TimerTask
{	
	Timer timer;
	
	MainEventListener listener;
	
	GenericMonitor gmonitor;
	
	GenericDevInfo   gdev;
	GenericDevInfo   gonline;
	
	int pollingDelay    = 0;
	/**
	 * First-poll delay in milliseconds; the cleanup compares pollingDelay against it and against
	 * 1000.
	 */
	int fstPollingDelay = 3 * 1000;
	
	public void start(MainEventListener listener, int delayTime)
	{
		this.listener = listener;
		this.pollingDelay = delayTime;

		timer = new Timer();
    	timer.schedule(this, pollingDelay);
	}
    
    public void stop()
    {
    	if( timer!=null )
    		timer.cancel();
    }

	public void run()
	{
	    try
    	{
	    	GenericStatusPolling statusPolling = new GenericStatusPolling();
	    	String instInfo = statusPolling.pollingInst(gdev.m_DID, gdev.m_UUID, gdev.m_iType, gdev.m_subType, gdev.m_IP, gdev.m_iConnType, gdev.m_iPort, gdev.m_adminName, gdev.m_adminPSW, gdev.m_unField, gdev.m_pswField, gdev.m_iTimeout, gdev.m_iPort2, gdev.m_iMonitFlag);
	    	
	    	// When the device lacks the 0x80 bit and its DID is in the waiting map, the result is
	    	// dropped without a report and only the cleanup runs.
	    	if((gdev.m_iMonitFlag & 0x80) != 0x80 && ( (gmonitor.getWaitingGenericDevice(gdev.m_DID)) != null ))
	    	{
	    			//Remove from the polling or waiting list of the monitor
				    if( pollingDelay > fstPollingDelay )
				    {
				    gmonitor.removePollingGenericDevice(gdev.m_DID);
				    }
				    else if( pollingDelay < 1000 )
				    {
				    gmonitor.removeWaitingGenericDevice(gdev.m_DID);
				    }
				    stop();
				    return;
	    	}
	    	
	    	if( instInfo != null && instInfo.length() > 0 )
	    	{
	    		// A non-empty result with no online copy reports status 1 with an empty previous
	    		// value. A result that differs from the online copy reports the change and resets
	    		// unchangeCount. An equal result is reported only while unchangeCount was below 2
	    		// before the increment, so two repeats after a change are reported and the third
	    		// is not.
	    		if(gonline ==null) {
	    		
	    		gdev.m_iStatus = 1;
	    		gdev.m_oldInstInfo = "";
	    		gdev.m_instInfo = instInfo;
    		
	    		listener.i2cReportGenericDevice(gdev, 0);
	    		} else if(!instInfo.equals(gonline.m_instInfo)) {
	    					    			
	    			gdev.m_iStatus = 1;
	    			gdev.m_oldInstInfo = gonline.m_instInfo;
	    			gdev.m_instInfo = instInfo;
	    			gdev.unchangeCount = 0;
	    			
	    			listener.i2cReportGenericDevice(gdev, 1);		
	    		} else if(gdev.unchangeCount++   < 2) {
	    		
	    			gdev.m_iStatus = 1;
	    			gdev.m_oldInstInfo = gonline.m_instInfo;
	    			gdev.m_instInfo = instInfo;
	    			
	    			listener.i2cReportGenericDevice(gdev, 1);			
	    		}	    		
	    	}
	    	else
	    	{
	    		if( gonline != null )
	    		{
	    		    gdev.m_iStatus = 0;
	    			gdev.m_oldInstInfo = gonline.m_instInfo;
	    			gdev.m_instInfo = "";

		    		listener.i2cReportGenericDevice(gdev, 0);
	    		}
	    		else 
	    		{
	    			// With no online copy, a missing result is reported once, because setting
	    			// m_oldInstInfo to an empty string stops repeats on later polls of the same
	    			// object.
	    			if( gdev.m_oldInstInfo == null )
	    			{
	    		     gdev.m_iStatus = 0;
	    			 gdev.m_oldInstInfo = "";
	    			 gdev.m_instInfo = "";
	    		
	    			 listener.i2cReportGenericDevice(gdev, 1);
	    			}
	    		}
	    	}
    	}
    	catch(Exception e) 
		{
    		DebugCenter.putDebug("Exception in GenericPollingThread Running Timer ......", 2);
	        e.printStackTrace();
	    }
    	
	    //Remove from the polling or waiting list of the monitor
	    if( pollingDelay > fstPollingDelay )
	    {
	    // This cleanup runs even after an exception. Delays above 3000 ms clear the polling entry
	    // and delays below 1000 ms clear the waiting entry, while the 1000 ms and 3000 ms polls
	    // clear neither.
	    gmonitor.removePollingGenericDevice(gdev.m_DID);
	    }
	    else if( pollingDelay < 1000 )
	    {
	    gmonitor.removeWaitingGenericDevice(gdev.m_DID);
	    }
	    // Cancels this poll's own Timer so its thread ends.
	    stop();
	}
	
	public void setPollingParameters(GenericDevInfo gdev, GenericDevInfo gonline, GenericMonitor gmonitor)
	{
		this.gdev      = gdev;
		this.gonline   = gonline;
		this.gmonitor  = gmonitor;
	}
}
