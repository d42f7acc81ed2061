/*
 * Purges rows whose deltag is above 1 from seven tables. The server list from the auth
 * configuration picks the mode. With exactly one server, every such row is deleted. With more than
 * one, only rows whose timetag is below the finish value stored under SYNCDB in systemconfig are
 * deleted, so marks made after the last database sync survive. With no list or an empty one,
 * nothing is deleted. Each delete runs in its own try, so one failing table does not stop the
 * rest, and all errors are swallowed without logging.
 */
package jcc.manager;

import java.sql.Statement;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.loglib.LogInfo;
import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

/**
 * 清理数据库中已标记删除的记录<br>
 * 多台服务器时只清理在数据库同步完成之前标记的记录
 * 
 */
public class TaskCleanDeleted extends Thread {

	private MainEventListener listener;
	
	private int USERID = -1;

	private TaskManager m_taskManager;

	private AD4Manager ad4m;

	private LogInfo li;

	private TaskMainSchema m_taskinfo;

	private long l_current;

	private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");

	/**
	 * Starts on its own thread during construction, so creating the object is enough to run the
	 * purge once.
	 */
	public TaskCleanDeleted() {
		new Thread(this).start();
	}

	public void run() {
		DBConn con = null;  
		Statement st=null;
		try{
			Vector serverList  = null;
			AD4Manager ad4m = AD4Manager.getInstance();				
			serverList = ad4m.GetServerList(Main.getInternalConfig().m_AuthSvrConfig);
			con = DBConnPool.getConnection();
			st=con.createStatement();
			
			// Both branches delete from the same tables in the same order: relation and task
			// tables first, then configurations, files and messages.
			if ((null != serverList) && (1 == serverList.size())) {
				try{//紧紧服务器的时候只需要比较deltag
					st.execute("delete from eventmailrelation where deltag is not null and deltag > 1");				
				}
				catch (Exception e)
				{
					
				}
				
				try{
					st.execute("delete from emailtask where deltag is not null and deltag > 1");		
				}
				catch (Exception e)
				{
					
				}
				
				try{
					st.execute("delete from taskmain where deltag is not null and deltag > 1");		
				}
				catch (Exception e)
				{
				}
				
				try{
					st.execute("delete from deviceconfigration where deltag is not null and deltag > 1");
				}
				catch (Exception e)
				{
				}	
				
				try{
					st.execute("delete from appliancefile where deltag is not null and deltag > 1");
				}
				catch (Exception e)
				{
				}	
				
				try{
					st.execute("delete from usermessage where deltag is not null and deltag > 1");
				}
				catch (Exception e)
				{
				}	
				
				try{
					st.execute("delete from messagemain where deltag is not null and deltag > 1");
				}
				catch (Exception e)
				{
				}	
			} else if (null != serverList && (serverList.size() > 1)) {
				try{
					// The subquery reads the sync finish mark and casts it to BIGINT. If no row
					// exists, comparing with NULL matches nothing; if the distinct values differ
					// or do not convert, the statement fails and this table is skipped.
					st.execute("delete from eventmailrelation where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}
				try{
					st.execute("delete from emailtask where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}
				
				try{
					st.execute("delete from taskmain where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}
				
				try{
					st.execute("delete from deviceconfigration where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}	
				
				try{
					st.execute("delete from appliancefile where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}	
				
				try{
					st.execute("delete from usermessage where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}	
				
				try{
					st.execute("delete from messagemain where deltag is not null and deltag > 1 and timetag < cast((select distinct value2 from systemconfig where vname ='SYNCDB' and vtype ='finish') as BIGINT )");
				}
				catch (Exception e)
				{
				}	
			}			

			st.close();
			
			con.close();
		}
		catch (Exception e) {
		}
		finally {
			// The finally block repeats the closes, so the statement and connection are also
			// released when the server list lookup or a later step throws; errors from these
			// closes are ignored.
			if (st != null) {
				try {
					st.close();
				} catch (Exception e1) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e1) {
				}
			}
		}
	}

}
