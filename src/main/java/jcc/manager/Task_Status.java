/*
 * Mutable record of one task: its ID, name, type, status code, schedule type, timeout and
 * last-access values, plus local and remote server ID and IP fields. TaskStatusMgr reads and
 * updates the status, timeout and access time; the other fields are plain getters and setters. The
 * last access time can also be rendered as text in the default time zone or in GMT.
 */
package jcc.manager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Task_Status 
{
	/**
	 * outtime is in milliseconds and 0 means no timeout, as tested by TaskStatusMgr.isTimeOut. The
	 * access times stay 0 until they are set.
	 */
	public Task_Status(String taskid, String name, int type, int status, int schedule, long outtime)
	{
		this.taskid = taskid;
		taskname = name;
		tasktype = type;
		taskstatus = status;
		scheduletype = schedule;
		tasktimeout = outtime;
	}
	
	/**
	 * These are the values for registerflag, and a new task starts as FLAG_REPLICATE.
	 */
	public final static int FLAG_REPLICATE = 1;
	public final static int FLAG_REGISTER = -1;

	
	public int registerflag = FLAG_REPLICATE;
	private String taskid;
	private String taskname;
	private int tasktype;
	private int taskstatus;
	private int scheduletype;
	private long tasktimeout;
	/**
	 * When TaskStatusMgr refreshes a waiting task, it sets this field and lastaccesstime to the
	 * same current millisecond value, but only lastaccesstime is used in the timeout test.
	 */
	private long lastaccesstick;
	
	// host id which this task is running.
	private String servverid;
	private String localip;
	private String remoteservid;
	private String remoteservip;
	
	private long lastaccesstime;
	
	public int getRegisterFlag(){return registerflag;}
	public void setRegistreFlag(int flag){registerflag = flag;}
	public String getTaskID(){	return taskid; }
	public void setTaskID(String tid){ taskid = tid; }
	
	public String getTaskName(){ return taskname; }
	public void setTaskName(String tname){ taskname = tname; }
	
	public int getTaskType(){ return tasktype; }
	public void setTaskType(int ttype){ tasktype = ttype; }
	
	public int getTaskStatus(){ return taskstatus; }
	public void setTaskStatus(int tstatus){ taskstatus = tstatus; }
	
	public int getTaskSchedule(){ return scheduletype; }
	public void setTaskSchedule(int ttype){ scheduletype = ttype; }
	
	public long getTimeOut(){ return tasktimeout; }
	public void setTimeOut(long to){ tasktimeout = to; }
	
	public long getLastaccesstick(){ return lastaccesstick; }
	public void setLastaccesstick(long to){ lastaccesstick = to; }
	
	public String getServerID(){ return servverid; }
	public void setServerID(String id){ servverid = id; }
	
	public String getServerIP(){ return localip; }
	public void setServerIP(String sip){ localip = sip; }
	
	public String getRemoteID(){ return remoteservid; }
	public void setRemoteID(String mid){ remoteservid = mid; }
	
	public String getRemoteIP(){ return remoteservip; }
	public void setRemoteIP(String mip){ remoteservip = mip; }
	
	public void setLastaccesstime(long time){ lastaccesstime = time; }
	public long getLastacctime(){ return lastaccesstime;}
	public String getLastaccStrtime(){ return getTIME(lastaccesstime);}
	public String getLastaccGMTtime(){ return getGMTTIME(lastaccesstime);}
	/**
	 * Formats the epoch-millisecond value as yyyy-MM-dd HH:mm:ss in GMT. The Calendar's zone has
	 * no effect on the output, because the formatter's own zone decides the fields.
	 */
	private String getGMTTIME(long l)
 	{
	  	SimpleDateFormat simpleDateFormat = null;
	  	Calendar calendar;
	  	String curtime = "";
	  	String timeFormatter = new String("yyyy-MM-dd HH:mm:ss");
	  	calendar = Calendar.getInstance(TimeZone.getDefault());
	  	calendar.setTimeInMillis(l);
	  	simpleDateFormat = new SimpleDateFormat(timeFormatter);		
	  	simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	  	return simpleDateFormat.format(calendar.getTime());
 	}

 	/**
 	 * Uses the same pattern as getGMTTIME but in the JVM default time zone, so the two strings
 	 * differ by the local offset.
 	 */
 	private String getTIME(long l)
 	{
	  	SimpleDateFormat simpleDateFormat = null;
	  	Calendar calendar;
	  	String curtime = "";
	  	String timeFormatter = new String("yyyy-MM-dd HH:mm:ss");
	  	calendar = Calendar.getInstance(TimeZone.getDefault());
	  	calendar.setTimeInMillis(l);
	    simpleDateFormat = new SimpleDateFormat(timeFormatter);
	    simpleDateFormat.setTimeZone(TimeZone.getDefault());
	    return simpleDateFormat.format(calendar.getTime());
 	}

}
