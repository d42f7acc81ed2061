/*
 * Keeps a process-wide registry of MessageUser objects behind the singleton returned by
 * getInstance, keyed by MyUtils.calcHash of each ID's bytes. init only records the listener. Every
 * method that touches the map is synchronized on the one instance.
 */
package jcc.manager;

import java.util.HashMap;

public class MessageManager {

	HashMap msgusers = new HashMap();

	private MainEventListener	listener;

	private static MessageManager msgmanager = new MessageManager();

	static MessageManager getInstance() {
		return msgmanager;
	}
	
	MessageManager() {
	}

	public int init(MainEventListener listener) {
		this.listener = listener;
		return 0;
	}

	/**
	 * A second user with the same ID replaces the first, and the replacement is logged at info
	 * level.
	 */
	synchronized int addMessageUser(MessageUser msguser) {
		Object key = MyUtils.calcHash(msguser.msgUserID.getBytes());
		if ((MessageUser) msgusers.get(key) != null) {
			msgusers.remove(key);
			DebugCenter.putDebug("Message User is already in the linkedlist!", ManagerConstants.LOG_INFO);
		}
		msgusers.put(key, msguser);
		return 0;
	}

	synchronized void removeMessageUser(String MsgID) {
		Object key = MyUtils.calcHash(MsgID.getBytes());
		if ((MessageUser) msgusers.get(key) != null) {
			msgusers.remove(key);
		}
	}

	//Get the message user info by the specific MsgID
	synchronized MessageUser getMessageUser(String MsgId) {
		MessageUser msguser = null;
		Object key = MyUtils.calcHash(MsgId.getBytes());
		msguser = (MessageUser) msgusers.get(key);
		return msguser;
	}
	
	//Get all of the message user info
	synchronized Object[] getMessageUsers() {
		// With no users this returns null rather than an empty array, so callers must check for
		// null.
		if (msgusers.size() == 0) {
			return null;
		}else{
		    Object[] msguserlistobj = msgusers.values().toArray();
		    return msguserlistobj; 
		}
	}
	
}
