/*
 * Keeps one shared registry of generic devices in three maps, each keyed by MyUtils.calcHash of a
 * device's DID bytes: all known devices, the devices being monitored, and the devices currently
 * seen online. Callers get it through getInstance, call init to store the event listener, then
 * call start. start creates a GenericMonitor that reads the monitored and online maps on every
 * timer tick to decide which devices to poll. stop drops that monitor and empties the monitored
 * and online maps but keeps the device map, while reset empties all three.
 */
package jcc.manager;

import java.util.HashMap;

public class GenericManager 
{
	/**
	 * Every lookup hashes the DID the same way, so a device is found only under the DID it was
	 * stored with; the stored GenericDevInfo objects are handed to callers by reference.
	 */
	private HashMap gdevlist = new HashMap();
	private HashMap monitorlist = new HashMap();
	private HashMap onlinelist = new HashMap();
	
	private MainEventListener listener;
	
	private LogCenter logcenter;
	private GenericMonitor genmonitor;
	
	//Instance
	private static GenericManager genericmanager = new GenericManager();
	
	static GenericManager getInstance()
	{
		return genericmanager;
	}
	
    /**
     * Must run before start, because start passes the stored listener to the new monitor; always
     * returns 0.
     */
    public int init(MainEventListener listener)
	{
    	this.listener = listener;
		logcenter = LogCenter.getInstance();
	
        return 0;
	}
    
    public void start()
	{
    	// A fresh monitor is built on each start, with its own polling map, waiting map and Timer.
    	genmonitor = new GenericMonitor();
    	genmonitor.init(listener);
    	genmonitor.start();
	}
    
    public void stop()
	{
    	if(genmonitor != null)
    		genmonitor.stop();
    	genmonitor = null;
    	
    	// The device map survives stop, so after a restart the devices are still known but none is
    	// polled until it is added to the monitored map again.
    	onlinelist.clear();
    	monitorlist.clear();
	}
    
    public void reset()
    {
    	gdevlist.clear();
    	monitorlist.clear();
    	onlinelist.clear();
    }
    
    //Generic Dev
	synchronized int addGenericDevice(GenericDevInfo genericDev)
	{
		Object phHandle = MyUtils.calcHash(genericDev.m_DID.getBytes());	

		// An existing entry for the same DID is replaced, not merged, and a level 3 debug message
		// is logged; the result is 0 either way.
		if( gdevlist.get(phHandle) != null )
		{
			gdevlist.remove(phHandle);
			DebugCenter.putDebug("Generic device is already in the generic list ("+genericDev.m_DID+")", 3);
		}	
		
		gdevlist.put(phHandle, genericDev);
		
		return 0;
	}
	
	synchronized void removeGenericDevice(String DID)
	{
		Object phHandle = MyUtils.calcHash(DID.getBytes());
		GenericDevInfo genericDev = null;
		
		if( (genericDev = (GenericDevInfo)gdevlist.get(phHandle)) != null )
		{
			gdevlist.remove(phHandle);
		}
	}
	
	synchronized int updateGenericDevice(GenericDevInfo genericDev)
	{
		int compare_result = 0;
		Object phHandle = MyUtils.calcHash(genericDev.m_DID.getBytes());
		GenericDevInfo orginal_gdevInfo = null;
		
		// Only an existing entry changes, and when the DID is unknown the result is 0. The stored
		// object keeps its identity and takes the new values only when compareGenericInfoFrom
		// returns a positive number, which is also the value returned.
		if( (orginal_gdevInfo = (GenericDevInfo)gdevlist.get(phHandle)) != null )
		{
			compare_result = orginal_gdevInfo.compareGenericInfoFrom(genericDev);
			if(compare_result > 0)
			{

				orginal_gdevInfo.copyGenericInfoFrom(genericDev);
			}
			
		}
		
		return compare_result;
	}
	
	synchronized GenericDevInfo getGenericDevice(String DID)
	{
		GenericDevInfo result = null;
		Object phHandle = MyUtils.calcHash(DID.getBytes());

		if( (result = (GenericDevInfo)gdevlist.get(phHandle)) != null )
			return result;
		else
			return null;
	}
	
	synchronized Object[] getGenericDevices()
	{
		// Returns null, not an empty array, when nothing is stored; otherwise a new array of the
		// stored objects themselves.
		if( gdevlist.size()==0 ) return null;
		Object[] objinfo = gdevlist.values().toArray();
		return objinfo;
	}
	
	//Monitor Dev
	synchronized int addMonitGenericDevice(GenericDevInfo monitorDev)
	{
		Object phHandle = MyUtils.calcHash(monitorDev.m_DID.getBytes());	

		if( monitorlist.get(phHandle) != null )
		{
			monitorlist.remove(phHandle);
			DebugCenter.putDebug("Generic device is already in the monitoring list ("+monitorDev.m_DID+")", 3);
		}	
		
		// Without the 0x80 bit the device is marked for a first poll, which the monitor starts on
		// its next tick. With the bit set, the monitor instead polls a copy after 500 ms.
		if((monitorDev.m_iMonitFlag&0x80) != 0x80)
		{
			monitorDev.m_fstPolling = true;
		}

		// Restarts the countdown the monitor decrements each tick.
		monitorDev.pollingWaitCount = monitorDev.m_iMonitInterval;
		
		monitorlist.put(phHandle, monitorDev);
		
		return 0;
	}
	
	synchronized void removeMonitGenericDevice(String DID)
	{
		Object phHandle = MyUtils.calcHash(DID.getBytes());
		GenericDevInfo monitorDev = null;
		
		if( (monitorDev = (GenericDevInfo)monitorlist.get(phHandle)) != null )
		{
			monitorlist.remove(phHandle);
		}
	}
	
	synchronized int updateMonitGenericDevice(GenericDevInfo monitorDev)
	{
		int compare_result = 0;
		Object phHandle = MyUtils.calcHash(monitorDev.m_DID.getBytes());
		GenericDevInfo orginal_monitDevInfo = null;
		
		if( (orginal_monitDevInfo = (GenericDevInfo)monitorlist.get(phHandle)) != null )
		{
			compare_result = orginal_monitDevInfo.compareGenericInfoFrom(monitorDev);
			if(compare_result > 0)
			{

				orginal_monitDevInfo.copyGenericInfoFrom(monitorDev);
			}
			// Even when nothing is copied, a found device is re-armed for a first poll and its
			// countdown restarts, so any update of a monitored device leads to a fresh poll.
			orginal_monitDevInfo.m_fstPolling = true;
			orginal_monitDevInfo.pollingWaitCount = orginal_monitDevInfo.m_iMonitInterval;
		}
		
		return compare_result;
	}
	
	synchronized GenericDevInfo getMonitGenericDevice(String DID)
	{
		GenericDevInfo result = null;
		Object phHandle = MyUtils.calcHash(DID.getBytes());

		if( (result = (GenericDevInfo)monitorlist.get(phHandle)) != null )
			return result;
		else
			return null;
	}
	
	synchronized Object[] getMonitGenericDevices()
	{
		if( monitorlist.size()==0 ) return null;
		Object[] objinfo = monitorlist.values().toArray();
		return objinfo;
	}
	
	synchronized void clearMonitGenericDevices()
	{
		monitorlist.clear();
	}
	
	//Online Dev
	synchronized int addOnlineGenericDevice(GenericDevInfo genericDev)
	{
		int result = 0;
		
		Object phHandle = MyUtils.calcHash(genericDev.m_DID.getBytes());	
		GenericDevInfo HashValue = null;
	
		// Returns 1 when the DID is new to the online map or its m_instInfo differs from the
		// stored one, and in that case the new object replaces the old. Returns 0 and keeps the
		// stored object when m_instInfo is equal.
		if(( HashValue = (GenericDevInfo)onlinelist.get(phHandle)) != null ) 
		{
			if (genericDev.m_instInfo.equals(HashValue.m_instInfo)) {

				result = 0;
			} 
				else {
						
				onlinelist.remove(phHandle);
				onlinelist.put(phHandle,genericDev);
				result = 1;

			}
				
		}
		else
		{
			onlinelist.put(phHandle,genericDev);
			result = 1;
		}
		
		return result;
	}
	
	synchronized int removeOnlineGenericDevice(String DID)
	{
		int result = 0;
		
		Object phHandle = MyUtils.calcHash(DID.getBytes());
		GenericDevInfo genericDev = null;
		
		// Returns 1 when an entry was removed and 0 when the DID was not online.
		if( (genericDev = (GenericDevInfo)onlinelist.get(phHandle)) != null )
		{
			onlinelist.remove(phHandle);
			result = 1;
		}
		
		return result;
	}
	

	synchronized GenericDevInfo getOnlineGenericDevice(String DID)
	{
		GenericDevInfo result = null;
		Object phHandle = MyUtils.calcHash(DID.getBytes());

		if( (result = (GenericDevInfo)onlinelist.get(phHandle)) != null )
			return result;
		else
			return null;
	}
	

	synchronized Object[] getOnlineGenericDevices()
	{
		if( onlinelist.size()==0 ) return null;
		Object[] objinfo = onlinelist.values().toArray();
		return objinfo;
	}

	synchronized void clearOnlineGenericDevices()
	{
		onlinelist.clear();
	}
	
	synchronized GenericDevInfo updateOnlineGenericDevice(String DID, String instInfo)
	{
		Object phHandle = MyUtils.calcHash(DID.getBytes());	
		GenericDevInfo HashValue = null;
	
		// Returns the updated stored object, or null when the DID is not online.
		if(( HashValue = (GenericDevInfo)onlinelist.get(phHandle)) != null ) 
		{
			HashValue.updateDeviceInstInfo(instInfo);
		}
			
		return HashValue;
	}
}
