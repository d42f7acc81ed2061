/*
 * Holds process-wide task state in static fields: a synchronized map of Task_Status objects keyed
 * by task ID, and a single replicate-task slot, m_rptask. A map entry or the slot is replaced only
 * when it is empty or when the task it holds has status ST_IDLE, so a busy task is never
 * displaced. getRemoteFileList, separately, asks a remote management server for its file list over
 * HTTPS.
 */
package jcc.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jcc.webapp.admin.common.UtilSend;

public final class TaskStatusMgr
{
	public final static int ST_IDLE = 0;
	public final static int ST_RUNNING = 1;
	public final static int ST_ERROR = 2;
	public final static int ST_WAITRESPONSE = 3;
	public final static int ST_WAITCONFIRM = 4;
	
	private static Map m_taskMap = Collections.synchronizedMap(new HashMap());
	public static Task_Status m_rptask = null;
	public static String getRemoteFileList(String svrip , int svrport)
	{
		String strResult = "";
		UtilSend us = new UtilSend();
		String szSvrUrl = "";
		// A colon marks an IPv6 literal. The literal gets square brackets so the port that follows
		// is not read as part of the address.
		if (svrip.indexOf(":") >-1){ //pure ipv6 address		
			szSvrUrl = "https://"+"["+svrip+"]"+":"+svrport+"/ccadmin/mgrsvr.srv";
		}else{ //ipv4 address or host name			
			szSvrUrl = "https://"+svrip+":"+svrport+"/ccadmin/mgrsvr.srv";
		}
		us.initPostConnection( szSvrUrl );
		strResult = "";
		try{
			strResult = us   		  
			.postDataRemote( "type=400" );   	
		}catch(Exception e){
			// Any failure yields an empty string, which callers treat as no list.
			strResult = "";
		}
		return strResult;
	}
	
	public static boolean isTimeOut()
	{	
		if(m_rptask == null)
			return false;
		 else{
			synchronized(m_rptask){
				// A timeout of 0 disables expiry. Example: last access at 10000 ms, a timeout of
				// 5000 ms and a current time of 15001 ms give 5001 > 5000, so the task has timed
				// out.
				if(m_rptask.getTimeOut() == 0)
					return false;
				else{
					if(System.currentTimeMillis() - m_rptask.getLastacctime() > m_rptask.getTimeOut()){
						return true;
					}
				}
			}
			return false;
		}
	}
	public static void cleanReplicateTask()
	{
	  if(m_rptask == null)
		return;
	 else{
		synchronized(m_rptask){
		  m_rptask = null;
		}
	  }
	}
	 
	 public static Task_Status getReplicateTask()
	 {
	  if(m_rptask == null)
	   return null;
	  else{
	   	synchronized(m_rptask){
	    return m_rptask;
	   	}
	  }
	 }
	 
	 public static boolean setReplicateTask(Task_Status task)
	 {
	  // The slot is filled when it is empty or when the current task is idle; otherwise the busy
	  // task is kept and false is returned.
	  if(m_rptask == null)
	  {
	   m_rptask = task;
	   return true;
	  }
	  else{
	   synchronized(m_rptask){
	    if(m_rptask == null)
	    {
	     m_rptask = task;
	     return true;
	    }else{
	     if(m_rptask.getTaskStatus() == ST_IDLE){
	      m_rptask = task;
	      return true;
	     }else return false;
	    }
	   } 
	  }
	 }
	 
	 public static void refreshReplicateTaskWaitTime()
	 {
	  if(m_rptask != null) 
	  {
	   synchronized(m_rptask){
	    if(m_rptask != null) 
	    {
	     // Only tasks waiting on the peer get their access time renewed, which pushes back the
	     // deadline checked by isTimeOut.
	     if(m_rptask.getTaskStatus() == ST_WAITRESPONSE || m_rptask.getTaskStatus() == ST_WAITCONFIRM)
	     {
	      m_rptask.setLastaccesstime(System.currentTimeMillis());
	      m_rptask.setLastaccesstick(System.currentTimeMillis());
	     }
	    } 
	   }
	  }
	 } 
	
	public static boolean setRegisterFlag(int flag)
	{
		if(m_rptask == null)
			return false;
		else{
			synchronized(m_rptask){
				if(m_rptask == null)
					return false;
				else{
					m_rptask.setRegistreFlag(flag);
					return true;
				}
			}
		}
	}
	
	public static boolean setReplicateTaskStatus(int status)
	{
		if(m_rptask == null)
			return false;
		else{
			synchronized(m_rptask){
				if(m_rptask == null)
					return false;
				else{
					m_rptask.setTaskStatus(status);
					return true;
				}
			}	
		}
	}
	
	public static boolean replicatetaskisidle()
	{
		if(m_rptask == null)
			return true;
		else{
			synchronized(m_rptask){
				if(m_rptask == null)
					return true;
				else{					
					// Any status other than these four, including ST_IDLE, counts as idle.
					if(m_rptask.getTaskStatus() == ST_RUNNING || m_rptask.getTaskStatus() == ST_ERROR ||
						m_rptask.getTaskStatus() == ST_WAITRESPONSE || m_rptask.getTaskStatus() == ST_WAITCONFIRM)
						return false;
					else
						return true;
				}
			}	
		}
	}

	public static Task_Status getTaskStatus(String taskID)
	{
		synchronized(m_taskMap)
		{
			if(m_taskMap!=null){
				return (Task_Status)m_taskMap.get(taskID);
			}
			else
				return null;
		}
	}
	
	public static int putTaskObject(Task_Status task)
	{
		synchronized(m_taskMap)
		{
			// Returns 0 when the task is stored. Returns -1 when a non-idle task already holds the
			// same ID, and that task stays in place.
			Task_Status old = (Task_Status)m_taskMap.get(task.getTaskID());
			if(old == null)
			{
				m_taskMap.put(task.getTaskID(), task);
				return 0;
			}
			else
			{
				if(old.getTaskStatus() == ST_IDLE)
				{
					m_taskMap.remove(task.getTaskID());
					m_taskMap.put(task.getTaskID(), task);
					return 0;
				}
				else
					return -1;
			}
		}
	}
	
	public static void RemoveTaskObject(String taskID)
	{
		synchronized(m_taskMap)
		{
			if(m_taskMap!=null){
				Task_Status task = (Task_Status)m_taskMap.get(taskID);
				if(task != null)
					m_taskMap.remove(taskID);
			}
		}
	}
}
