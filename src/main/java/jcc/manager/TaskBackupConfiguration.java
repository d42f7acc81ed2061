/*
 * Scheduled task that backs up device configurations. run logs in as the task user when no user id
 * was passed, asks the listener for each listed device's configuration, and inserts each non-empty
 * result into DEVICECONFIGRATION. Devices with no result are logged one by one and make the whole
 * task log as failed. The task is removed from the status registry at the end.
 */
package jcc.manager;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jcc.auth.AD4Manager;
import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

/**
 * 备份设备配置信息<br>
 * 遍历计划任务中的设备列表,调用内核的备份设备配置方法进行备份
 * 
 */
public class TaskBackupConfiguration extends Thread {

	private MainEventListener listener;

	private DBConn con = null;

	private TaskMainDB tmdb = null;// 数据库表对象

	private int USERID = -1;

	private TaskManager m_taskManager;

	private AD4Manager ad4m;

	private LogInfo li;

	private TaskInformation m_taskinfo;

	private long l_current;

	private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");

	/**
	 * Starts itself at once on a new Thread that wraps this object, so callers only construct it.
	 */
	public TaskBackupConfiguration(MainEventListener listener,
			TaskInformation m_taskinfo, long current, int userid) {
		super();
		this.listener = listener;
		this.m_taskinfo = m_taskinfo;
		this.ad4m = AD4Manager.getInstance();
		this.l_current = current;
		this.USERID = userid;
		new Thread(this).start();
	}

	public void run() {
		TaskInformation m_taskinfo = this.m_taskinfo;
		try {
			this.con = DBConnPool.getConnection();
			this.tmdb = new TaskMainDB(this.con);
			this.tmdb.setSchema(m_taskinfo);
			this.tmdb.setstatus(2);

			String iplist = "";
			// A non-positive id means none was supplied, so the task logs in through the listener;
			// a login result of 0 or less takes the branch below that sets last status -1.
			if (USERID <= 0)
				this.USERID = this.listener.t2cUserLogin("TaskUser", "password");
			if (this.USERID > 0) {
				String backupInfo = m_taskinfo.getparam5();
				// param5 holds one device per line as comma-separated fields: 0 is the device id,
				// 1 and 2 are passed to the backup call with the id, 3 is the model name and 4 is
				// the operation type. A line with fewer than three fields, or fewer than five when
				// a backup comes back, throws into the catch below.
				String []deviceAry = backupInfo.split("\n");
				for(int i = 0; i < deviceAry.length; ++i){
					byte[] conblob = null;
					String []data = deviceAry[i].split(",");
					conblob = this.listener
							.t2cBackupConfigAccountInfo(USERID, data[0]+"\n", data[1], data[2]);
					// A null result, or one of at most one byte, counts as a failed backup.
					if ((null != conblob) && (conblob.length > 1)) {
						// inserttime and timetag both store this millisecond value, while
						// backuptime gets the formatted local time string.
						long l_current = System.currentTimeMillis();
						String timetag = this.getDate(Calendar.getInstance());
						PreparedStatement ps = null;
						ps = this.con
								.prepareStatement("INSERT INTO DEVICECONFIGRATION (inserttime,deviceid,modelname,backuptime,opertype,conblob,timetag) VALUES (?,?,?,?,?,?,?)");
						ps.setLong(1, l_current);
						ps.setString(2, data[0]);
						ps.setString(3, data[3]);
						ps.setString(4, timetag);
						ps.setString(5, data[4]);
						ps.setBytes(6, conblob);
						ps.setLong(7, l_current);
						ps.execute();
						// Commits after each device, so rows saved before a later exception
						// remain.
						this.con.commit();
						ps.close();
					} else {
						// Collects the ids of failed devices; a non-empty list selects the failure
						// log below.
						iplist += data[0]+"\n";
						// 设备未备份成功 记录日志
						LogInfo li = new LogInfo();
						li.addParameters(m_taskinfo.gettaskname(), 0);
						li.addParameters(LogInfo.getDeviceName(data[0]), 0);
						li.addParameters(data[0], 0);
						li.putlog(LogInfo.EVENT_SYSTASK_BAKCFGFAIL, data[0],
								li.mParameters);
					}
				}
			} else {
				this.tmdb.setlaststatus(-1);
				LogInfo li = new LogInfo();
				li.addParameters(m_taskinfo.gettaskname(), 0);
				li.putlog("0520031", "", "", li.mParameters);
			}
			// 记录任务执行成功或失败日志
			if (iplist == null || iplist.equals("")) {
				// 任务执行成功 记录日志
				LogInfo li = new LogInfo();
				li.addParameters(m_taskinfo.gettaskname(), 0);
				li.putlog("0530030", "", "", li.mParameters);
			} else {
				// 任务执行失败 记录日志
				LogInfo li = new LogInfo();
				li.addParameters(m_taskinfo.gettaskname(), 0);
				li.putlog("0520031", "", "", li.mParameters);
			}
			// 更新数据库
			this.tmdb.update();
			this.con.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 记录日志
			LogInfo li = new LogInfo();
			li.addParameters(m_taskinfo.gettaskname(), 0);
			li.putlog("0520031", "", "", li.mParameters);
			if (this.con != null) {
				try {
					this.con.close();
				} catch (Exception e1) {

				}
			}
		}
		// Runs on every path, keyed by the task id as a string.
		TaskStatusMgr.RemoveTaskObject(m_taskinfo.gettaskid() + "");
	}

	// 生成 yyyy-MM-dd HH:mm:ss 格式的时间字符串
	private String getDate(Calendar c) {
		String timetag = "" + c.get(Calendar.YEAR) + "-"
				+ MyUtils.fillInt(c.get(Calendar.MONTH) + 1) + "-"
				+ MyUtils.fillInt(c.get(Calendar.DAY_OF_MONTH));

		timetag += " " + MyUtils.fillInt(c.get(Calendar.HOUR_OF_DAY)) + ":"
				+ MyUtils.fillInt(c.get(Calendar.MINUTE)) + ":"
				+ MyUtils.fillInt(c.get(Calendar.SECOND));

		return timetag;
	}

	/**
	 * Formats epoch milliseconds with the yyyy-MM-dd HH:mm:ss pattern, building a new
	 * SimpleDateFormat on each call.
	 */
	private String getStrTime(long cc_time) {
		String str_time = "";
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(cc_time);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strFormatter);
		str_time = simpleDateFormat.format(calendar.getTime());
		return str_time;
	}
}
