/*
 * Creates a connection handler for each accepted socket and tracks it, keyed by socket, in one of
 * four maps chosen by a numeric user type: 1 device, 2 internal, 3 exchange, 4 viewer. Creation
 * and removal are synchronized and are refused once close has cleared the running flag. close
 * shuts every valid handler and empties all four maps.
 */
package jcc.manager;

import java.net.Socket;
import java.util.HashMap;

/**
 * 用来创建不同的用户
 * 
 * 
 */
public class SocketManager {
	HashMap usermap1 = new HashMap();
	HashMap usermap2 = new HashMap();
	HashMap usermap3 = new HashMap();
	HashMap usermap4 = new HashMap();

	MainEventListener listener;

	SocketManager(MainEventListener listener) {
		this.listener = listener;
	}

	boolean running = true;

	/**
	 * Walks a snapshot array rather than the live map, so changes to the map while handlers close
	 * do not disturb the loop; handlers whose socket is already null are skipped.
	 */
	void closeSocketUsers(HashMap usermap) {
		Object items[] = usermap.values().toArray();
		for (int i = 0; i < items.length; i++) {
			SocketUser user = (SocketUser)items[i];
			if (user.isValid()) user.close();
		}
	}
	/**
	 * Clears running first, so createSocketUser and removeSocketUser do nothing while the maps are
	 * being emptied.
	 */
	public void close() {
		running = false;
		closeSocketUsers(usermap1);
		usermap1.clear();
		closeSocketUsers(usermap2);
		usermap2.clear();
		closeSocketUsers(usermap3);
		usermap3.clear();
		closeSocketUsers(usermap4);
		usermap4.clear();
	}

	/**
	 * Returns null when stopped or for a userID outside 1 to 4. Otherwise the handler is
	 * initialised with the same number as its type and stored under its socket, so a second call
	 * with the same socket replaces the earlier entry. Each handler also gets a typed reference to
	 * itself through the matching setter.
	 */
	synchronized SocketUser createSocketUser(int userID, Socket socket) {
		SocketUser user = null;
		if (running == false) {
			DebugCenter.putDebug("Failed to create socket user, running is false, id=" + userID, 0);
			return null;
		}
		switch (userID) {
		case 1: {
				user = new DeviceUser();
				user.init(socket, listener, 1);
				usermap1.put(socket, user);
				user.setDeviceUser((DeviceUser) user);
			}
			break;
		case 2: {
				user = new InternalUser();
				user.init(socket, listener, 2);
				usermap2.put(socket, user);
				user.setInternalUser((InternalUser) user);
			}
			break;
		case 3: {
				user = new ExchangeUser();
				user.init(socket, listener, 3);
				usermap3.put(socket, user);
				user.setExchangeUser((ExchangeUser) user);
			}
			break;
		case 4: {
				user = new ViewerUser();
				user.init(socket, listener, 4);
				usermap4.put(socket, user);
				user.setViewerUser((ViewerUser) user);
			}
			break;
		default:
			break;
		}
		if (user == null) {
			DebugCenter.putDebug("Failed to create socket user, user is null, id=" + userID, 0);
			return null;
		}
		
		return user;
	}

	/**
	 * Uses the handler's ID to pick the map, and does nothing while stopped or once the handler's
	 * socket is null, because the socket is the key.
	 */
	synchronized void removeSocketUser(SocketUser user) {
		if (running == false) return;
		Socket socket = user.getSocket();
		if (socket == null) return;
		switch (user.getID()) {
		case 1:
			usermap1.remove(socket);
			break;
		case 2:
			usermap2.remove(socket);
			break;
		case 3:
			usermap3.remove(socket);
			break;
		case 4:
			usermap4.remove(socket);
			break;
		default:
			break;
		}		
	}

	int getDeviceCount() {
		return usermap1.size();
	}

	/**
	 * Indexes into a fresh snapshot of the device handlers; HashMap order is unspecified, so n is
	 * only meaningful for walking 0 to getDeviceCount()-1, and an out-of-range n throws.
	 */
	SocketUser getDevice(int n) {
		return (SocketUser) usermap1.values().toArray()[n];
	}
	
	/**
	 * Unlike close, this leaves running set, so new devices can still register afterwards.
	 */
	public void closeDeviceUsers(){
		closeSocketUsers(usermap1);
	    usermap1.clear();
	}
	
	public void closeExchangeUsers(){
		closeSocketUsers(usermap3);
	    usermap3.clear();
	}
	
	public void closeViewerUsers(){
		closeSocketUsers(usermap4);
	    usermap4.clear();
	}
}
