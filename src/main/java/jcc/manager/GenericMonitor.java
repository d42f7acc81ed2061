/*
 * Runs a one-second timer that walks the manager's monitored devices and starts a one-shot
 * GenericPollingThread for each device that is due. A device with the 0x80 flag bit is polled as a
 * copy after 500 ms, and that copy sits in the waiting map until its poll ends. A device marked
 * for a first poll is polled after the thread's first-poll delay, and any other device is polled
 * after 1000 ms once its countdown runs out. init must run before start, since run uses the
 * manager reference that init sets.
 */
package jcc.manager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GenericMonitor extends TimerTask
{	
	Timer timer;
	/**
	 * Initial delay and period of the check timer, in milliseconds.
	 */
	static long CHECK_PERIOD = 1000L;
	
	private HashMap pollinglist = new HashMap();
	private HashMap waitinglist = new HashMap();
	 
	private MainEventListener listener;
	private GenericManager genericmanager;
		
	int init(MainEventListener listener)
	{
		int result = 0;
		
		this.listener = listener;
		this.genericmanager = GenericManager.getInstance();
		
		return result;
	}
	
    public void start()
	{	    
    	// Cancelling the old Timer first stops a repeated start from leaving two check timers
    	// running.
    	if( timer!=null )
    		timer.cancel();
    	timer = new Timer();
    	timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD, CHECK_PERIOD);
		
		DebugCenter.putDebug("Generic monitor was started.", 3);
	}
    
    public void stop()
    {
    	DebugCenter.putDebug("Generic monitor was stopped.", 3);
    	
    	if( timer!=null )
    		timer.cancel();
    }

    //Starts a polling task for flagged devices and for monitored devices whose wait count ran out
	public void run()
	{
	    try
    	{				
		    GenericDevInfo monitDev = null, onlineDev = null;
		    
		    // Works on a snapshot array; a null result means nothing is monitored and the tick
		    // ends.
		    Object[] objinfo = genericmanager.getMonitGenericDevices();
		    if( objinfo == null || objinfo.length <= 0 ) return;
		    
		    for( int i=0; i<objinfo.length; i++ )
			{
		    	monitDev = (GenericDevInfo) objinfo[i];
		    	
		    	// Null when the device is not online; the polling thread uses this to choose how
		    	// to report.
		    	onlineDev = genericmanager.getOnlineGenericDevice(monitDev.m_DID);

		    	if( (monitDev.m_iMonitFlag&0x80) == 0x80 )
		    	{
		    		// A flagged device that is already waiting only loses its flag, so a second
		    		// flagged request starts no new poll while one is pending.
		    		if( getWaitingGenericDevice(monitDev.m_DID) != null )
		    		{
		    			monitDev.m_iMonitFlag &= 0x7f;
		    		}
		    		else
		    		{
		    			// The poll runs on a copy held in the waiting map. Its 500 ms delay is
		    			// below 1000, so the polling thread removes the waiting entry when it
		    			// finishes.
		    			GenericDevInfo waitingDev = new GenericDevInfo();
		    			waitingDev.copyGenericInfoFrom(monitDev);
		    			
		    			addWaitingGenericDevice(waitingDev);
		    			
		    			monitDev.m_iMonitFlag &= 0x7f;
		    			GenericPollingThread gPolling = new GenericPollingThread();
		    			gPolling.setPollingParameters(waitingDev, onlineDev, this);
		    			gPolling.start(listener, 500);
		    			
		    			monitDev.pollingWaitCount = monitDev.m_iMonitInterval;
		    		}
		    	}
		    	else
		    	{
		    		// Regular polls of a DID are skipped while a flagged poll for it is pending.
		    		if(getWaitingGenericDevice(monitDev.m_DID)==null)
		    		{
		    			if(monitDev.m_fstPolling == true)
		    			{
		    				monitDev.m_fstPolling = false;
		    				GenericPollingThread gPolling = new GenericPollingThread();
			    			gPolling.setPollingParameters(monitDev, onlineDev, this);
			    			gPolling.start(listener, gPolling.fstPollingDelay);
			    			
			    			monitDev.pollingWaitCount = monitDev.m_iMonitInterval;
		    			}else
		    			{
				    		// Compares the value before the decrement. With an interval of 3 the
				    		// count goes 3, 2, 1, and the poll starts on the third tick before the
				    		// count is reset. An interval of 1 or less polls on every tick.
				    		if(monitDev.pollingWaitCount-- <= 1)
				    		{
				    			GenericPollingThread gPolling = new GenericPollingThread();
				    			gPolling.setPollingParameters(monitDev, onlineDev, this);
				    			gPolling.start(listener, 1000);
				    			
				    			monitDev.pollingWaitCount = monitDev.m_iMonitInterval;
				    		}
		    			}
		    		}		    		
		    	}
			}
    	}
    	catch(Exception e) 
		{
    		// The failure is logged and the tick ends, and the next period runs as usual.
    		DebugCenter.putDebug("Exception in GenericMonitor Running Timer ......", 2);
	        e.printStackTrace();	
	    }
	}
	
	//polling
	synchronized int addPollingGenericDevice(GenericDevInfo pollingDev)
	{
		// Returns 0 and keeps the existing entry when the DID is present, or 1 when added; the
		// waiting map follows the same rule.
		Object phHandle = MyUtils.calcHash(pollingDev.m_DID.getBytes());	

		if( pollinglist.get(phHandle) != null )
		{
			return 0;
		}	
		
		pollinglist.put(phHandle, pollingDev);
		
		return 1;
	}

	synchronized void removePollingGenericDevice(String DID)
	{
		Object phHandle = MyUtils.calcHash(DID.getBytes());
		GenericDevInfo pollingDev = null;
		
		if( (pollingDev = (GenericDevInfo)pollinglist.get(phHandle)) != null )
		{
			pollinglist.remove(phHandle);
		}
	}
	
	synchronized GenericDevInfo getPollingGenericDevice(String DID)
	{
		GenericDevInfo result = null;
		Object phHandle = MyUtils.calcHash(DID.getBytes());

		if( (result = (GenericDevInfo)pollinglist.get(phHandle)) != null )
			return result;
		else
			return null;
	}

	synchronized void clearPollingGenericDevices()
	{
		pollinglist.clear();
	}
	
	//waiting
	synchronized int addWaitingGenericDevice(GenericDevInfo waitingDev)
	{
		Object phHandle = MyUtils.calcHash(waitingDev.m_DID.getBytes());	

		if( waitinglist.get(phHandle) != null )
		{
			return 0;
		}	
		
		waitinglist.put(phHandle, waitingDev);
		
		return 1;
	}

	synchronized void removeWaitingGenericDevice(String DID)
	{
		Object phHandle = MyUtils.calcHash(DID.getBytes());
		GenericDevInfo waitingDev = null;
		
		if( (waitingDev = (GenericDevInfo)waitinglist.get(phHandle)) != null )
		{
			waitinglist.remove(phHandle);
		}
	}
	
	synchronized GenericDevInfo getWaitingGenericDevice(String DID)
	{
		GenericDevInfo result = null;
		Object phHandle = MyUtils.calcHash(DID.getBytes());

		if( (result = (GenericDevInfo)waitinglist.get(phHandle)) != null )
			return result;
		else
			return null;
	}

	synchronized void clearWaitingGenericDevices()
	{
		waitinglist.clear();
	}
}
