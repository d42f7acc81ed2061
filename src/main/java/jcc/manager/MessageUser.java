/*
 * Holds one message-board participant: an ID, a display name and its own list of MessageRecord
 * entries. Every field starts empty, so none is null after construction.
 */
package jcc.manager;

import java.util.ArrayList;

public class MessageUser {
	ArrayList<MessageRecord> msglist;
	
	String msgUserID;
	String msgUserName;
	
	public MessageUser(){
		msglist = new ArrayList<MessageRecord>();
		msgUserID = "";
		msgUserName = "";
	}
	
	public String getMsgUserID() {
		return msgUserID;
	}
	
	public String getMsgUserName() {
		return msgUserName;
	}

	public void setMsgUserID(String MsgUserID) {
		msgUserID = MsgUserID;
	}
	
	public void setMsgUserName(String MsgUsername) {
		msgUserName = MsgUsername;
	}
	
	/**
	 * Returns the live list, so entries callers add or remove change this user's board directly.
	 */
	public ArrayList<MessageRecord> getMessageBoard(){
		return msglist;
	}
	
}
