/*
 * Runs a firmware upgrade on its own thread as soon as it is constructed. It logs in through the
 * listener once, then passes task parameters 6 to 8 and the slave ID from parameter 5 to the
 * listener's upgrade call. When that call returns a negative code, it adds the task name and slave
 * ID as parameters to a LogInfo.
 */
package jcc.manager;

import jcc.auth.AD4Manager;
import jcc.loglib.LogInfo;

public class UpgradefirmwareTask extends Thread
{
	private MainEventListener listener;
	private int USERID = -1;
	private TaskManager m_taskManager;
	private AD4Manager ad4m;
	private LogInfo li;
	private TaskInformation m_taskinfo;
	
	public UpgradefirmwareTask(TaskManager manager, MainEventListener pListener, TaskInformation t)
	{
		m_taskManager = manager;
		listener = pListener;
		m_taskinfo = t;
		ad4m = AD4Manager.getInstance();
		new Thread(this).start();
	}
	
	public void run()
	{		
		int ret = 0;
		String slaveid = "";
		if(USERID == -1)
			USERID = listener.t2cUserLogin("TaskUser", "password");
		if(USERID > 0)
		{
			slaveid = m_taskinfo.getparam5();
			ret = listener.t2cFirmwareUpgrade(USERID, m_taskinfo.getparam6(), m_taskinfo.getparam7(),
				m_taskinfo.getparam8(), slaveid);
		}
		if( ret < 0)
		{
			li = new LogInfo();
			li.addParameters(m_taskinfo.gettaskname(), 0);
			li.addParameters(slaveid, 0);
			li.addParameters(m_taskinfo.gettaskname(), 0);
		}
	
	}
	
}
