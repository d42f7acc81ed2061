/*
 * Registers sessions under Integer IDs in a LinkedHashMap, so getActiveSessions lists them in
 * insertion order. A session whose ut is 0xffff is the single superadmin and gets ID 0xffff; every
 * other session gets the next counter ID, from 1 to 65534. The remove*Device methods sweep every
 * session and drop entries whose mac hash equals the given device's. The sweeps lock the manager
 * first and then each session, so that is the lock order.
 */
package jcc.manager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SessionManager
{
	Map      map = new LinkedHashMap();
	
	Session superadmin = null;
	
	int      uid=0;

	int generateUID()
	{
		//uid can not be zero
		uid++;
		
		// After 65534 the counter restarts at 1, so the value 0 is never handed out.
		if(uid == 65535)
			uid=1;
		
		return uid;
	}
	
	//superadmin only can run 1 copy
	synchronized int addSession(Session session)
	{
		Integer id;
	
		// Returns 2 without registering when a superadmin is already present; otherwise the method
		// returns 0.
		if(session.ut == 0xffff)
		{
			if(superadmin != null)
				return 2;
			
			superadmin = session;
			
			id = new Integer(0xffff); 
		}
		else
		{
			id = new Integer(generateUID()); 
		}
		
		try {
			// Turns the IPv6 strings into address bytes and formats the IPv4 strings. An exception
			// is printed and skips the rest of this block, but the session is still registered.
			session.sip_v6 = InetAddress.getByName(session.szServerIPv6).getAddress();
			session.uip_v6 = InetAddress.getByName(session.szUserIPv6).getAddress();
			
			session.szServerIP = MyUtils.getIPString(session.sip);
			session.szUserIP = MyUtils.getIPString(session.uip);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		session.setUID(id);
		
		// An ID that is already present replaces the earlier session in the map.
		map.put(id,session);
		
		return 0;
	}
	
	synchronized void  removeSession(int _id)
	{
		Integer id = new Integer(_id); 
			
		Session s = (Session)map.get(id);

		// Frees the superadmin slot when that session is the one removed, so another superadmin
		// can be added.
		if(superadmin == s)
			superadmin = null;
		
		if(s != null)
		{
			map.remove(id);
		}
	}
	
	synchronized Session getSession(int _id)
	{
		Integer id = new Integer(_id); 
		
		return (Session)map.get(id);
	}
	
	synchronized Object[] getActiveSessions()
	{
		if(map.size()==0)
			return null;
		else 
			return map.values().toArray();
	}
	
	synchronized void removeDevice(DeviceInformation dev)
	{
		Object[] ss = getActiveSessions();
		
		if(ss==null)
			return;
		
		for(int i=0;i<ss.length;i++)
		{
			Session session = (Session) ss[i]; 
			
			Object[] ds = session.getDevices();
			
			if(ds==null)
				continue;
			
			for(int j=0;j<ds.length;j++)
			{
				DeviceInformation iDev = (DeviceInformation)ds[j];
				
				// Matches by mac but removes by pi, because devs is keyed by the hash of pi.
				if(MyUtils.calcHash(dev.mac).equals(MyUtils.calcHash(iDev.mac)))
				{
					session.removeDevice(iDev.pi);
				}
					
			}
		}
	}
	
	synchronized void removePLCDevice(DeviceInformation dev)
	{
		Object[] ss = getActiveSessions();
		
		if(ss==null)
			return;
		
		for(int i=0;i<ss.length;i++)
		{
			Session session = (Session) ss[i]; 
			
			Object[] ds = session.getPLCDevices();
			
			if(ds==null)
				continue;
			
			for(int j=0;j<ds.length;j++)
			{
				DeviceInformation iDev = (DeviceInformation)ds[j];
				
				if(MyUtils.calcHash(dev.mac).equals(MyUtils.calcHash(iDev.mac)))
				{
					session.removePLCDevice(iDev.mac);
				}
					
			}
		}
	}
	
	synchronized void removeRemotePLCDevice(DeviceInformation dev)
	{
		Object[] ss = getActiveSessions();
		
		if(ss==null)
			return;
		
		for(int i=0;i<ss.length;i++)
		{
			Session session = (Session) ss[i]; 
			
			Object[] ds = session.getRemotePLCDevices();
			
			if(ds==null)
				continue;
			
			for(int j=0;j<ds.length;j++)
			{
				DeviceInformation iDev = (DeviceInformation)ds[j];
				
				if(MyUtils.calcHash(dev.mac).equals(MyUtils.calcHash(iDev.mac)))
				{
					session.removeRemotePLCDevice(iDev.mac);
				}
					
			}
		}
	}
	
	synchronized void  close()
	{
		map.clear(); 
	}
	
	/**
	 * Demonstration: a thread holds the manager's lock for five seconds while close competes for
	 * it. The byte[] keys show that HashMap matches arrays by identity: obj2 put twice is one
	 * entry, and obj3 finds nothing, so vv is null.
	 */
	static public void main(String[] arg)
	{
		final SessionManager mn = new SessionManager();
		
		Session s = new Session();
		
		mn.addSession(s);
		
		new Thread(new Runnable()
       	{
            @Override
            public void run(){
            	DebugCenter.putDebug("Close20");
            	synchronized(mn)
            	{
            		DebugCenter.putDebug("Close2");
            	
            		MyUtils.sleep(5000);
            		
            		DebugCenter.putDebug("After Close2");
            		
            		mn.map.clear();
            	}
            }
        }).start();		

		mn.close();
		
		HashMap map = new HashMap();
		byte[] obj = "key".getBytes();
		
		byte[] obj2 = new byte[3];
		
		map.put(obj,"KEY");
		
		obj2[0]='k';
		obj2[1]='e';
		obj2[2]='y';

		
		map.put(obj2,"KEY");
		
		obj2[0]='k';
		obj2[1]='e';
		obj2[2]='s';

		
		map.put(obj2,"KEY");		
		byte[] obj3 = new byte[3];
		obj3[0]='k';
		obj3[1]='e';
		obj3[2]='y';
		
		String vv = (String)map.get(obj3);
		
	}
	
}
