/*
 * Tracks devices in five maps. registered, unregistered and onlinedev are keyed by the MAC hash
 * from getMacID, while connected and plclogindev are keyed by the hash of the device's pi bytes.
 * Map access goes through methods synchronized on the manager. registerDevice refreshes a known
 * entry or parks a new device in unregistered. loginDevice and logoutDevice pair up to maintain
 * connected and the stored entry's connection counter, and the PLC pair does the same for
 * plclogindev without counting.
 */
package jcc.manager;

import java.util.HashMap;

public class DeviceManager {
	HashMap registered = new HashMap();
	HashMap connected = new HashMap();
	HashMap unregistered = new HashMap();

	HashMap onlinedev = new HashMap();
	
	//logged in by port level control PLC
	HashMap plclogindev = new HashMap();
	
	/**
	 * Clears only registered; the connected, unregistered, online and PLC maps keep their entries.
	 */
	synchronized void dbSynchInit() {
		registered.clear();
	}
	
	synchronized void close() {
		registered.clear();
		connected.clear();
		unregistered.clear();
		onlinedev.clear();
		plclogindev.clear();
	}
	
	synchronized int addOnlineDevice(DeviceInformation dev) {
		// A device with the same MAC replaces any earlier entry; the result is always 0.
		onlinedev.put(dev.getMacID(), dev);
		return 0;
	}

	synchronized int removeOnlineDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)onlinedev.get(dev.getMacID());
		if(tmp != null)
			onlinedev.remove(dev.getMacID());
	
		return 0;
	}
	
	/**
	 * Closes the connection only when the MAC is listed online; the entry itself stays in
	 * onlinedev.
	 */
	synchronized int closeOnlineDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)onlinedev.get(dev.getMacID());
		if(tmp != null)
			dev.getSocketUser().closeDeviceConnection();
		return 0;
	}	

	synchronized DeviceInformation getOnlineDevice(byte[] mac) {
		Object key = MyUtils.calcHash(mac);
		DeviceInformation tmp = (DeviceInformation)onlinedev.get(key);
		
		if(tmp != null) 
			return tmp;

		return null;
	}
	
	synchronized Object[] getOnlineDevices() {
		// Returns null rather than an empty array when no device is online, so callers must check
		// for null.
		if(onlinedev.size() == 0)
				return null;

		return onlinedev.values().toArray();
	}
	
	synchronized int addRegisteredDevice(DeviceInformation dev) {
		registered.put(dev.getMacID(),dev);
		return 0;
	}
	
	synchronized Object[] getRegisteredDevices() {
		// Returns null when empty, whereas getUnRegisteredDevices returns an empty array.
		if(registered.size()==0)
			return null;

		return registered.values().toArray();
	}

	synchronized int registerDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());
		
		// A known MAC gives 0: the stored entry is refreshed from dev, both are marked online with
		// type 1, and dev takes the stored dsr. Otherwise the result is 255, and dev is either
		// stored as-is in unregistered or used to refresh the entry already there.
		if(tmp != null) {
			tmp.copyRegInformationFrom(dev);
			tmp.setOnline(true, 1);
			
			dev.setOnline(true, 1);
			dev.dsr = tmp.dsr;
			return 0;
		}
		else {
			DeviceInformation tmp2 = (DeviceInformation)unregistered.get(dev.getMacID());			
			if(tmp2 == null) {
				dev.setOnline(true, 1);
				unregistered.put(dev.getMacID(), dev);
			}
			else {
				tmp2.copyRegInformationFrom(dev);
				tmp2.setOnline(true, 1);
				dev.setOnline(true, 1);
			}
		}
		
		return 255;
	}	

	synchronized int unRegisterDevice(DeviceInformation dev) {		
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());		
		// A registered device stays in the map, marked offline with type 0; an unregistered one is
		// dropped.
		if(tmp != null) {
			tmp.setOnline(false, 0);
		}
		else {
			unregistered.remove(dev.getMacID());
		}
		return 0;
	}
	
	synchronized void loginDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());
		Object key = MyUtils.calcHash(dev.pi);		
		
		// Only registered devices log in. A duplicate pi is logged, but the new dev still
		// overwrites the old entry, and the counter increments on the stored entry rather than on
		// dev.
		if(tmp != null) {
			if(connected.get(key) != null) {
				//发现设备的erim申请的PI重复,请确保设备的唯一性
				DebugCenter.putDebug("Dup pi");
			}
			connected.put(key, dev);
			tmp.setConnected();
		}
	}

	synchronized void logoutDevice(DeviceInformation dev) {		
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());
		Object key = MyUtils.calcHash(dev.pi);		

		// Mirrors loginDevice: nothing happens unless the MAC is registered.
		if(tmp != null) {
			connected.remove(key);
			tmp.setDisconnected();
		}
	}	
	
	synchronized DeviceInformation getConnectedDevice(byte[] mac) {
		Object key = MyUtils.calcHash(mac);
		DeviceInformation tmp = (DeviceInformation)connected.get(key);
		return tmp;
	}
	
	synchronized int removeDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());
		// Removes the MAC from registered if present, and otherwise from unregistered; it never
		// touches both maps.
		if(tmp != null)
			registered.remove(dev.getMacID());
		else
			unregistered.remove(dev.getMacID());
		
		return 0;
	}

	synchronized DeviceInformation getDevice(byte[] mac) {
		Object key = MyUtils.calcHash(mac);
		return (DeviceInformation)registered.get(key);
	}
	
	synchronized DeviceInformation getUnRegisteredDevice(byte[] mac) {
		Object key = MyUtils.calcHash(mac);
		return (DeviceInformation)unregistered.get(key);
	}
	
	synchronized Object[] getUnRegisteredDevices() {
		return unregistered.values().toArray();
	}
	
	synchronized int removeUnregisteredDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)unregistered.get(dev.getMacID());
		if(tmp != null)
			unregistered.remove(dev.getMacID());
			
		return 0;
	}
	
	synchronized void loginPLCDevice(DeviceInformation dev) {
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());
		// PLC login accepts devices from either map and keeps no connection count.
		if(tmp == null)
			tmp = (DeviceInformation)unregistered.get(dev.getMacID());
			
		Object key = MyUtils.calcHash(dev.pi);		

		if(tmp != null) {
			if(plclogindev.get(key) != null) {
				DebugCenter.putDebug("Dup pi for port level control");
			}
			plclogindev.put(key, dev);
		}
	}

	synchronized void logoutPLCDevice(DeviceInformation dev) {		
		DeviceInformation tmp = (DeviceInformation)registered.get(dev.getMacID());
		if(tmp == null)
			tmp = (DeviceInformation)unregistered.get(dev.getMacID());
			
		Object key = MyUtils.calcHash(dev.pi);		
		if(tmp != null) {
			plclogindev.remove(key);
		}
	}	

	synchronized DeviceInformation getPLCLoginDevice(byte[] pi) {
		Object key = MyUtils.calcHash(pi);
		DeviceInformation tmp = (DeviceInformation)plclogindev.get(key);
		return tmp;
	}

	String test = "Test";
	public void simDevices() {
		byte[] tmp = new byte[6];		
		DeviceInformation dev1 = new DeviceInformation();
		
		dev1.ack = 1;
		tmp[0] = 0x00;
		tmp[1] = 0x48;
		tmp[2] = 0x54;
		tmp[3] = 0x65;	
		tmp[4] = 0x55;
		tmp[5] = 0x59;
		// Each device gets its own copy of tmp, so changing tmp[1] later does not alter earlier
		// MACs.
		System.arraycopy(tmp, 0, dev1.mac, 0, 6);

		addRegisteredDevice(dev1);
		
		DeviceInformation dev2 = new DeviceInformation();
		dev2.ack = 2;		
		tmp[1] = 0x02;
		System.arraycopy(tmp, 0, dev2.mac, 0, 6);
		addRegisteredDevice(dev2);
		
		DeviceInformation dev3 = new DeviceInformation();
		dev3.ack = 3;		
		tmp[1] = 0x03;
		System.arraycopy(tmp, 0, dev3.mac, 0, 6);
		dev3.dn = test.getBytes();
		dev3.mn = test.getBytes();
		// Unlike the first two, dev3 goes through registerDevice. Unless its MAC hash matches a
		// registered one, it ends up in unregistered, and the returned code is ignored.
		registerDevice(dev3);
	}		
	
	public static void main(String[] args) {
		byte[] tmp = new byte[6];
		tmp[0] = 0x00;
		tmp[1] = 0x10;	
		tmp[2] = 't';	
		tmp[3] = '3';
		tmp[4] = 0x00;
		tmp[5] = (byte)0xA5;
		// The resulting hash is discarded; the second array differs only in its last byte.
		MyUtils.calcHash(tmp);
		
		tmp[0] = 0x00;
		tmp[1] = 0x10;	
		tmp[2] = 't';	
		tmp[3] = '3';
		tmp[4] = 0x00;
		tmp[5] = (byte)0xA3;
		MyUtils.calcHash(tmp);
	}
}
