/*
 * Holds one message-board entry: sender, receiver, text, a "yyyy-MM-dd HH:mm:ss" timestamp in the
 * JVM's time zone, and read and owner flags.
 */
package jcc.manager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageRecord {
	int msgid;
	String sender;
	String receiver;
	String timestamp;
	String message;
	String senderinfo;
	boolean readflag;
	boolean ownerflag;
	private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	MessageRecord(){
		msgid = 0;
		sender = "";
		receiver = "";
		timestamp = "";
		message = "";
		senderinfo = "";
		readflag = false;
		ownerflag = false;
		// This overwrites the empty timestamp set above with the creation time.
		timestamp = formatter.format(new Date());
	}

	MessageRecord(String sender,String receiver,String message,String TimeStamp){
		msgid = 0;
		senderinfo = "";
		readflag = false;
		ownerflag = false;
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
		// A null or empty TimeStamp falls back to the current time; any other value is kept
		// exactly as given.
		if (TimeStamp == null || TimeStamp.length() < 1){
			timestamp = formatter.format(new Date());
		}else{
		    this.timestamp = TimeStamp;
		}
	}
	
	public void setOwnerflag(boolean Ownerflag) {
		ownerflag = Ownerflag;
	}
	
	/**
	 * Returns senderinfo, not sender; the constructors set senderinfo to "", so it stays empty
	 * unless package code assigns it.
	 */
	public String getSender(){
		return senderinfo;
	}
	
	public String getMessage(){
		return message;
	}
	
	public String getTimestamp(){
		return timestamp;
	}
	
	public boolean getOwnerFlag(){
		return ownerflag;
	}
	
	public boolean getReadFlag(){
		return readflag;
	}
}
