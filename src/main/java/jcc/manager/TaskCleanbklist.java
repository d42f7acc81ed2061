/*
 * Scheduled task that asks the auth manager to clean the blacklist and then the deleted IDs,
 * giving both the current time and the task's param10 as a number. It then starts a
 * TaskCleanDeleted purge and prints two timestamped console lines.
 */
package jcc.manager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jcc.auth.AD4Manager;
import jcc.loglib.LogInfo;
import jcc.loglib.schema.TaskMainSchema;

/**
 * 清理黑名单和已删除ID的计划任务<br>
 * 执行后再启动已删除记录的清理
 * 
 */
public class TaskCleanbklist extends Thread {

	private MainEventListener listener;
	
	private int USERID = -1;

	private TaskManager m_taskManager;

	private AD4Manager ad4m;

	private LogInfo li;

	private TaskMainSchema m_taskinfo;

	private long l_current;

	private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");

	/**
	 * Starts its own thread during construction, so callers only create it.
	 */
	public TaskCleanbklist(TaskManager taskManager,
			MainEventListener listener, TaskMainSchema taskinfo, long current) {
		super();
		this.listener = listener;
		this.m_taskManager = taskManager;
		this.m_taskinfo = taskinfo;
		this.ad4m = AD4Manager.getInstance();
		this.l_current = current;
		new Thread(this).start();
	}

	public void run() {
		// param10 must parse as a long; otherwise Long.valueOf throws, and no cleanup, purge or
		// message follows.
		ad4m.Taskcleanbklist(l_current, Long.valueOf(m_taskinfo.getparam10()));
		ad4m.TaskcleanDelIDs(l_current, Long.valueOf(m_taskinfo.getparam10()));
		// The purge runs on its own thread, so the messages below print without waiting for it to
		// finish.
		new TaskCleanDeleted();
		System.out.println(this.getStrTime(System.currentTimeMillis())
				+ "    execute clean black list task");
		System.out.println(this.getStrTime(System.currentTimeMillis())
				+ "    execute clean delete ID task");
	}

	/**
	 * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in local time, with a new formatter on
	 * each call.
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
