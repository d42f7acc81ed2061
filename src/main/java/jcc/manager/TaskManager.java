/*
 * Polls a TaskMain schedule table on a timer, decides which scheduled tasks are due, writes their
 * updated run state back, and queues TaskInformation events for a TaskWorker to consume. start()
 * schedules run() every CHECK_PERIOD. Each run() loads rows, compares each row's nexttime with the
 * clock within a tolerance from getoffset, advances nexttime via getnexttime and logs missed runs
 * via getMissedSchedule. Due tasks pass through SchemaToTaskInfo into a synchronized FIFO that
 * addTask fills and getFromQ drains with a bounded wait. The fields con and m_tmset are shared by
 * run, getTaskInfo and gettargettask, so gettargettask needs an earlier run() to have filled
 * m_tmset.
 */
package jcc.manager;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.pubfun.FDate;
import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.loglib.vschema.TaskMainSet;
import jcc.manager.commUtil.logwriter;

/**
 * Extends TimerTask so run() is the poll body; the constructor also builds a TaskWorker that is
 * given this manager and the listener.
 */
public class TaskManager extends TimerTask {
    Timer timer;
    /**
     * Shared pattern for the time strings built here; its output is 19 characters long, which is
     * why SchemaToTaskInfo cuts lasttime to 19.
     */
    static private String strFormatter = new String("yyyy-MM-dd HH:mm:ss");
    /**
     * Result of the latest run() query, read with 1-based indexes; gettargettask reads whatever
     * the last poll left here.
     */
    private TaskMainSet m_tmset;
    private MainEventListener listener;
    /**
     * One connection slot reused by run() and getTaskInfo; each puts a pooled connection into it
     * and closes it on both the success and the exception path.
     */
    private DBConn con=null;
    private PreparedStatement ps=null;
    private Statement stmt=null;
    private FDate fdate=new FDate();

    /**
     * Poll interval in milliseconds (30 s); start() reads it for both the first delay and the
     * period, so a change takes effect only on the next start().
     */
    static public long CHECK_PERIOD = 1000 * 30;
    /**
     * Pending TaskInformation events in arrival order, wrapped as a synchronized list and also
     * used as the monitor for wait/notify.
     */
    private List m_taskQueue;
    private TaskWorker m_taskWork;

    public TaskManager(MainEventListener listener) {
        this.listener = listener;
        m_taskQueue = Collections.synchronizedList(new LinkedList());
        m_taskWork = new TaskWorker(this, listener);
    }

    /**
     * Cancels any earlier timer first, so calling start() twice leaves one schedule rather than
     * two.
     */
    public void start() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first poll fires one full period after start, not immediately.
        timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD, CHECK_PERIOD);
        DebugCenter.putDebug("Task Manager was started.", 3);
    }

    /**
     * Leaves the timer reference set; a later start() cancels it again and creates a fresh Timer.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        DebugCenter.putDebug("Task Manager was stopped.", 3);
    }
    /**
     * The add happens outside the monitor; the notify inside it wakes one getFromQ caller blocked
     * in wait, which finds the item because it rechecks isEmpty after waking.
     */
    public void addTask(TaskInformation info) {
        m_taskQueue.add(info);
        synchronized (m_taskQueue) {
            m_taskQueue.notify(); //如果有Message来，则唤醒
        }
    }

    /**********************************************************
     * 从队列中取出一个消息，如为空，则先待待一定时间
     */
    public Object getFromQ() {
        // Waits at most 1 s when empty, then removes the head. It returns null if the queue is
        // still empty, if the wait is interrupted, or if another consumer took the head first,
        // because remove(0) on an empty LinkedList throws and the exception is caught.
        try {
            if (m_taskQueue.isEmpty()) {
                synchronized (m_taskQueue) {
                    m_taskQueue.wait(1000);
                }
            }
        } catch (Exception err) {
            return null;
        }
        if (!m_taskQueue.isEmpty()) {
            try {
                return m_taskQueue.remove(0);
            } catch (Exception err) {
                return null;
            }
        }
        return null;
    }

    /**
     * Formats the current instant as yyyy-MM-dd HH:mm:ss in tz; the calendar's own zone does not
     * affect the text because the formatter's zone is set to tz.
     */
    static public String getTimebyZone(TimeZone tz) {
        String currentdate = "";
        Calendar cdate = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
        formatter.setTimeZone(tz);
        currentdate = formatter.format(cdate.getTime());
        cdate = null;
        return currentdate;
    }

    /***********************************************
     * 轮询计划任务表，检查是否有超过预订时间的计划任务
     */
    public void run() {
    	// Clearing user.timezone and the cached default makes the next TimeZone.getDefault re-read
    	// the host zone, so the calendars and formatters created during this poll use the host's
    	// current zone.
    	System.getProperties().remove("user.timezone");
    	TimeZone.setDefault(null);
    	
        try {
            con = DBConnPool.getConnection();
            
            String sql="";
            // When the local master is running, rows with tasktype 0 are left out; tasktype 0 is
            // the type SchemaToTaskInfo fills with master server addresses. Both queries keep only
            // rows with deltag null or below 1 and a non-zero scheduletype.
            if (listener.isLocalMasterRunning()) {
                sql = "select * from TaskMain where (deltag is NULL or deltag < 1) and scheduletype != 0 and tasktype !=0 ";
            } else {
                sql = "select * from TaskMain where (deltag is NULL or deltag < 1) and scheduletype != 0";
            }
            
            TaskMainDB tmdb=new TaskMainDB(con);
            m_tmset=tmdb.executeQuery(sql);

            if (m_tmset != null && m_tmset.size() > 0) {
                for (int i = 0; i < m_tmset.size(); i++) {
                	// Each row has its own try, so a bad row (unparseable time, unknown period,
                	// bad param10) is printed and skipped while the remaining rows are still
                	// processed.
                	try{
                		// The loop counter is 0-based, but the set is read 1-based, hence i+1.
                		TaskMainSchema task = m_tmset.get(i+1);
	                    String strdegtime = task.getnexttime();
	                    SimpleDateFormat sdf=new SimpleDateFormat();
	                    ParsePosition pp=new ParsePosition(0);
	                    // Rows whose nexttime is null, one character or shorter, or the literal
	                    // text "null" are not scheduled at all.
	                    if (strdegtime != null && strdegtime.length() > 1 && !strdegtime.equalsIgnoreCase("null")) {
	                    	// Cuts the text at its last ".0" to drop a fractional-seconds suffix,
	                    	// e.g. "…10:00:00.0" becomes "…10:00:00"; text without ".0" makes
	                    	// substring(0, -1) throw, and the per-row catch skips the row.
	                    	strdegtime=strdegtime.substring(0, strdegtime.trim().lastIndexOf(".0"));
	                    	Date degtime = fdate.getDate(strdegtime);
	                        long currenttime = System.currentTimeMillis();
	                        long degreetime = degtime.getTime();
	                        // Tolerance in milliseconds: a task fires only when its nexttime lies
	                        // within this distance of now, on either side.
	                        int offsettime = getoffset(task);
	                        // Early branch. Example: nexttime 10:00:00, now 09:59:40, one-shot
	                        // task with a 30 s window: 20 s < 30 s, so it fires in this poll
	                        // rather than one 30 s period later.
	                        if (degreetime > currenttime) {
	                            if ((degreetime - currenttime) < offsettime) {
	                                TaskMainDB db = new TaskMainDB(con);
	                                // tasktype 555 rows get status 2 here and are passed to a new
	                                // TaskCleanbklist along with this manager and now, instead of
	                                // going through the queue.
	                                if (task.gettasktype() == 555) {
	                                    task.setstatus(2);
	                                    task.setruntimes(task.getruntimes() + 1);
	                                    // The old nexttime becomes lasttime before nexttime is
	                                    // advanced, so the order of these two setters matters.
	                                    task.setlasttime(task.getnexttime());
	                                    task.setnexttime(getnexttime(task, degreetime, currenttime));
	                                    db.setSchema(task);
	                                    boolean blUpdate = db.update();
	                                    //添加黑名单维护到事件队列中
	                                    TaskCleanbklist taskc = new TaskCleanbklist(this, listener, task, currenttime);
	                                } else {
	                                    // Recurring task: slasttime is read before lasttime is
	                                    // overwritten, so the queued event carries the run before
	                                    // this one.
	                                    if (task.getscheduletype() != 1) {
	                                        task.setstatus(3);
	                                        String slasttime = task.getlasttime();
	                                        task.setruntimes(task.getruntimes() + 1);
	                                        task.setlasttime(task.getnexttime());
	                                        task.setnexttime(getnexttime(task, degreetime, currenttime));
	                                        db.setSchema(task);
	                                        boolean blUpdate = db.update();
	                                        //添加任务到事件队列中
	                                        addTask(SchemaToTaskInfo(task, slasttime));
	                                    } else { //一次性任务
	                                        // One-shot (scheduletype 1): the runtimes == 0 check
	                                        // stops a second firing; nexttime is left as is
	                                        // because getnexttime yields "" for this type.
	                                        if (task.getruntimes() == 0) {
	                                            String slasttime = task.getlasttime();
	                                            task.setstatus(3);
	                                            task.setruntimes(1);
	                                            task.setlasttime(task.getnexttime());
	                                            db.setSchema(task);
	                                            boolean blUpdate = db.update();
	                                            //添加任务到事件队列中
	                                            addTask(SchemaToTaskInfo(task, slasttime));
	                                        }
	                                    }
	                                }
	                            }
	                        } else {
	                            //计划时间已过但未超过允许的偏差，则任务就执行
	                            //判定如果当前时间超过计划时间，则加入到工作事件队列中
	                            if ((currenttime - degreetime) < offsettime) {
	                                TaskMainDB db = new TaskMainDB(con);
	                                if (task.gettasktype() == 555) {
	                                    task.setstatus(3);
	                                    task.setruntimes(task.getruntimes() + 1);
	                                    task.setlasttime(task.getnexttime());
	                                    task.setnexttime(getnexttime(task, degreetime, currenttime));
	                                    db.setSchema(task);
	                                    boolean blUpdate = db.update();
	                                    //添加黑名单维护到事件队列中
	                                    TaskCleanbklist taskc = new TaskCleanbklist(this, listener, task, currenttime);
	                                } else {
	                                    if (task.getscheduletype() != 1) {
	                                        task.setstatus(3);
	                                        String slasttime = task.getlasttime();
	                                        task.setruntimes(task.getruntimes() + 1);
	                                        task.setlasttime(task.getnexttime());
	                                        task.setnexttime(getnexttime(task, degreetime, currenttime));
	                                        db.setSchema(task);
	                                        boolean blUpdate = db.update();
	                                        //添加任务到事件队列中
	                                        addTask(SchemaToTaskInfo(task, slasttime));
	                                    } else {
	                                        if (task.getruntimes() == 0) {
	                                            String slasttime = task.getlasttime();
	                                            task.setstatus(3);
	                                            task.setruntimes(1);
	                                            task.setlasttime(task.getnexttime());
	                                            db.setSchema(task);
	                                            boolean blUpdate = db.update();
	                                            //添加任务到事件队列中
	                                            addTask(SchemaToTaskInfo(task, slasttime));
	                                        }
	                                    }
	                                }
	                            } else {
	                                //超过偏差的过期任务：记录错过的调度并更新下次执行时间
	                                if (task.gettasktype() == 555) {
	                                    TaskMainDB db = new TaskMainDB(con);
	                                    task.setstatus(3);
	                                    task.setruntimes(task.getruntimes() + 1);
	                                    task.setlasttime(getStrTime(currenttime));
	                                    task.setnexttime(getnexttime(task, degreetime, currenttime));
	                                    db.setSchema(task);
	                                    boolean blUpdate = db.update();
	                                    //添加黑名单维护到事件队列中
	                                    TaskCleanbklist taskc = new TaskCleanbklist(this, listener, task, currenttime);
	                                } else {
	                                    // Computed from the stale nexttime before it changes,
	                                    // giving the "first---last" span of the slots passed over.
	                                    String strLinetime = getMissedSchedule(task, degreetime, currenttime);
	                                    if (task.getscheduletype() != 1) { //非一次性任务存在错过计划时间
	                                        //Insert -> SystemLog :STR_EVENT_TASK_MISSEDTASK
	                                        LogInfo loginfo = new LogInfo();
	                                        loginfo.addParameters(task.gettaskname(), 0);
	                                        loginfo.addParameters(strLinetime, 0);
	                                        loginfo.putlog(LogInfo.EVENT_SYSTASK_MISSEDTASK, "", "", loginfo.mParameters);
	                                        //end log
	                                        TaskMainDB db = new TaskMainDB(con);
	                                        // getnexttime returns "" for scheduletypes 0 and 1,
	                                        // and in that case the stored nexttime is kept.
	                                        String nt=getnexttime(task, degreetime, currenttime);
	                                        if (nt != null && nt.length() > 1 && !nt.equalsIgnoreCase("null")) {
	                                            task.setnexttime(nt);
	                                        }
	                                        db.setSchema(task);
	                                        DebugCenter.putDebug("########## NEXT TIME IS :" + db.getnexttime(), 2);
	                                        boolean blUpdate = db.update();
	                                        // The update result only chooses which debug output is
	                                        // written; the per-row loop continues either way.
	                                        if (blUpdate) {
	                                            DebugCenter.putDebug("Update successfully", 2);
	                                        } else {
	                                            DebugCenter.putDebug("##### Error is :" + db.mErrors.getLastError(), 2);
	                                            DebugCenter.putDebug("##### Error is :" + db.mErrors.getFirstError(), 2);
	                                            DebugCenter.putDebug("##### Error is :" + db.mErrors.getErrContent(), 2);
	                                            DebugCenter.putDebug("##### Error is :" + db.mErrors.getContent(), 2);
	                                            DebugCenter.putDebug("##### Error is :" + db.mErrors.getError(db.mErrors.getErrorCount()).errorMessage, 2);
	                                        }
	                                    } else {
	                                        // A missed one-shot with runtimes 0 is logged and set
	                                        // to runtimes 1 without being queued, so later polls
	                                        // skip it; lasttime takes the old nexttime because
	                                        // getnexttime returns "" for this type.
	                                        if (task.getruntimes() == 0) { //一次性任务
	                                            //Insert -> SystemLog :STR_EVENT_TASK_MISSEDTASK
	                                            LogInfo loginfo = new LogInfo();
	                                            loginfo.addParameters(task.gettaskname(), 0);
	                                            loginfo.addParameters(strLinetime, 0);
	                                            loginfo.putlog(LogInfo.EVENT_SYSTASK_MISSEDTASK, "", "", loginfo.mParameters);
	                                            //end log 
	                                            TaskMainDB db = new TaskMainDB(con);
	                                            String nt=getnexttime(task, degreetime, currenttime);
	                                            if (nt != null && nt.length() > 1 && !nt.equalsIgnoreCase("null")) {
	                                                task.setnexttime(nt);
	                                            } else {
	                                                task.setlasttime(task.getnexttime());
	                                            }
	                                            task.setruntimes(1);
	                                            db.setSchema(task);
	                                            boolean blUpdate = db.update();
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                    }
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
            }
            
            // One commit covers every row updated in this poll; if an exception reaches the outer
            // catch first, the connection is closed without this commit.
            con.commit();
            con.close();
            
        } catch (Exception err) {
            err.printStackTrace();
            if(con!=null){
            	try{
                	con.close();
                }catch(Exception ex){}    		
            }
        }
        // Runs after every poll whether or not the database work succeeded; its own failures are
        // ignored.
        try {
            logwriter log_p = new logwriter();
            log_p.writelog_update();
            log_p = null;
        } catch (Exception ex) {}
    }
    /**
     * 获取下次执行时间，以计划时间为起点
     */
    private String getnexttime(TaskMainSchema task, long degreetime, long currenttime) {
        // Starting at 0 makes the loops of types 3, 4, 5 and 555 run at least once, so their
        // result is at least one step from degreetime even when degreetime is still in the future.
        long ncurrenttime = 0;
        int multiple = 1;
        long offsettime = 0;
        Calendar cdate = new GregorianCalendar();
        // Cases 0 and 1 return "", case 2 uses a fixed-length period, cases 3, 4 and 5 step by
        // calendar days, weeks and months, and case 555 steps by param10 milliseconds.
        switch (task.getscheduletype()) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                multiple = task.getmultiple();
                // A multiple of 0 is treated as 1.
                if (multiple == 0) {
                    multiple = 1;
                }
                // periods: 1 minute, 2 hour, 3 day, 4 week, 5 month taken as 30 days; all are
                // constant-length steps, unlike the calendar stepping of cases 3 to 5.
                if (task.getperiods() == 1) { //minute
                    offsettime = 1000 * 60 * multiple;
                } else if (task.getperiods() == 2) { //hour
                    offsettime = 1000 * 60 * 60 * multiple;
                } else if (task.getperiods() == 3) { //day
                    offsettime = 1000 * 60 * 60 * 24 * multiple;
                } else if (task.getperiods() == 4) { //week
                    offsettime = 1000L * 60 * 60 * 24 * 7 * multiple; //TODO 周期的时间应该放配置信息去从配置中获取！
                } else if (task.getperiods() == 5) { //month TODO 月需根据月的偏移量
                    offsettime = task.getoffset();
                    offsettime = 1000L * 60 * 60 * 24 * 30 * multiple;
                }
                //计算下次执行时间
                long factor = Math.abs(currenttime - degreetime) / offsettime + 1;
                ncurrenttime = degreetime + factor * offsettime;
                break;
            case 3:
                multiple = task.getmultiple();
                if (multiple == 0) {
                    multiple = 1;
                }
                cdate.setTimeInMillis(degreetime);
                // Adds multiple days until the slot passes now. Example: degreetime 09:00 on day
                // D, now 10:00 on D+2, multiple 1: 09:00 on D+1 and on D+2 are not after now, so
                // the result is 09:00 on D+3.
                while ((currenttime - ncurrenttime) > 0) {
                	cdate.add(Calendar.DATE, multiple);
                	ncurrenttime = cdate.getTimeInMillis();
                }
                offsettime = ncurrenttime - degreetime;
                break;
            case 4:
                multiple = task.getmultiple();
                if (multiple == 0) {
                    multiple = 1;
                }
                
                int po = task.getoffset();
                
                cdate.setTimeInMillis(degreetime);
                while ((currenttime - ncurrenttime) > 0) {
                	// Same stepping as case 3, using weeks.
                	cdate.add(Calendar.WEEK_OF_YEAR, multiple);
                	ncurrenttime = cdate.getTimeInMillis();
                }
                offsettime = ncurrenttime - degreetime;

                break;
            case 5:
                multiple = task.getmultiple();
                if (multiple == 0) {
                    multiple = 1;
                }
                int offset = task.getoffset();
                cdate.setTimeInMillis(degreetime);
                while ((currenttime - ncurrenttime) > 0) {
                	// Calendar.MONTH addition clamps a day that the target month lacks, so a slot
                	// on the 31st moves to that month's last day, and later steps continue from
                	// the clamped day.
                	cdate.add(Calendar.MONTH, multiple);
                	ncurrenttime = cdate.getTimeInMillis();
                }
                offsettime = ncurrenttime - degreetime;

                break;
            case 555:
                // param10 text is the step in milliseconds; non-numeric text throws
                // NumberFormatException.
                long ds=Long.valueOf(task.getparam10());
                cdate.setTimeInMillis(degreetime);
                while ((currenttime - ncurrenttime) > 0) {
                	cdate.setTimeInMillis(cdate.getTimeInMillis()+ds);
                	ncurrenttime = cdate.getTimeInMillis();
                }
                offsettime = ncurrenttime - degreetime;

                break;
            default: {}
        }

        // The result is formatted in the default zone.
        cdate.setTimeInMillis(ncurrenttime);

        SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
        return formatter.format(cdate.getTime());
    }
    /**
     * 获取错过的计划调度，以计划时间为起点
     */
    private String getMissedSchedule(TaskMainSchema task, long degreetime, long currenttime) {
        // Lists every slot from degreetime up to now, joined by "---", then keeps only the first
        // and last so that the log shows the missed span.
        long ncurrenttime = 0;
        int multiple = 1;
        long offsettime=0;
        Calendar cdate = new GregorianCalendar();
        String strmisstime="";
        switch(task.getscheduletype()){
        case 0: return "";
        // A one-shot task reports its single scheduled time as stored.
        case 1: return task.getnexttime();
        case 2:
            multiple = task.getmultiple();
            if (multiple == 0) {
                multiple = 1;
            }
            if (task.getperiods() == 1) { //minute
                offsettime = 1000 * 60*multiple; 
            }
            else if (task.getperiods() == 2) { //hour
                offsettime = 1000 * 60 * 60 *multiple; 
            }
            else if (task.getperiods() == 3) { //day
                offsettime = 1000 * 60 * 60 * 24*multiple; 
            }
            else if (task.getperiods() == 4) { //week
                offsettime = 1000L * 60 * 60*24*7*multiple; // 周期的时间应该放配置信息去从配置中获取！
            }
            else if (task.getperiods() == 5) { //month
                //TODO 月需根据月的偏移量
                offsettime = task.getoffset(); 
                offsettime=1000L*60*60*24*30*multiple;
                
            }
            //列出错过的执行时间
            long factor = Math.abs(currenttime - degreetime) / offsettime+1;
            for(int i=0;i<factor;i++){
                ncurrenttime = degreetime + i*offsettime;
                cdate.setTimeInMillis(ncurrenttime);
                SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
                strmisstime +=formatter.format(cdate.getTime())+"---";
            }
            break;
        case 3:
            multiple = task.getmultiple();
            if (multiple == 0) {
                multiple = 1;
            }
            cdate.setTimeInMillis(degreetime);
            // Formats before stepping, so the listed slots are degreetime and every later slot
            // strictly before now.
            while ((currenttime - ncurrenttime) > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
                strmisstime +=formatter.format(cdate.getTime())+"---";
            	cdate.add(Calendar.DATE, multiple);
            	ncurrenttime = cdate.getTimeInMillis();
            	cdate.setTimeInMillis(ncurrenttime);
            }
            break;
        case 4:
            multiple = task.getmultiple();
            if (multiple == 0) {
                multiple = 1;
            }
            int offset = task.getoffset();
            cdate.setTimeInMillis(degreetime);
            while ((currenttime - ncurrenttime) > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
                strmisstime +=formatter.format(cdate.getTime())+"---";
            	cdate.add(Calendar.WEEK_OF_YEAR, multiple);
            	ncurrenttime = cdate.getTimeInMillis();
            	cdate.setTimeInMillis(ncurrenttime);
            }
            
            break;
        case 5:
            multiple = task.getmultiple();
            if (multiple == 0) {
                multiple = 1;
            }
            int offset1 = task.getoffset();
            cdate.setTimeInMillis(degreetime);
            while ((currenttime - ncurrenttime) > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
                strmisstime +=formatter.format(cdate.getTime())+"---";
            	cdate.add(Calendar.MONTH, multiple);
            	ncurrenttime = cdate.getTimeInMillis();
            	cdate.setTimeInMillis(ncurrenttime);
            }
            
            break;
        }
        // Drops the trailing separator left by the loops.
        if(strmisstime.endsWith("---")){
            strmisstime=strmisstime.substring(0,strmisstime.length()-3);
        }
        // Keeps the first and last entries: "10:00---10:05---10:10" becomes "10:00---10:10"; a
        // single slot has no separator and is returned as is.
        int index=strmisstime.indexOf("---");
        if(index>-1){
            String s1=strmisstime.substring(0,index);
            String s2=strmisstime.substring(strmisstime.lastIndexOf("---")+3);
            strmisstime=s1+"---"+s2;
        }
        return strmisstime;
    }
    
    private int getoffset(TaskMainSchema task){
        // Default window of 3 minutes, which also applies to scheduletype 2 with periods other
        // than 1 or 2 and to scheduletypes not listed below.
        int offsettime=1000*60*3;
        if(task.gettasktype() == 555) {
            return offsettime; //固定三分钟
        }
        switch(task.getscheduletype()){
        // A one-shot task gets a 30 s window.
        case 1: offsettime=1000*30;break;
        case 2:
        if(task.getperiods()==1){ //minute
            offsettime=1000*30;
            if(task.getmultiple()*60>1000*60*3){
                offsettime=1000*60*3;
            }
            
        }
        else if(task.getperiods()==2){ //hour
            if(task.getmultiple()*60*60>1000*60*3){
                offsettime=1000*60*3;
            }else{
                offsettime=1000*30;
            }
        }
        break;
        case 3:
            if(task.getmultiple()*24*60*60>1000*60*3){
                offsettime=1000*60*3;
            }else{
                offsettime=1000*30;
            }
            break; 
        case 4: 
            // Weekly and monthly types get a 5 minute window.
            offsettime=1000*60*5;
            break; 
        case 5:
            offsettime=1000*60*5;
            break;
        }
        
        return offsettime;
    }

    /**************************************************
     * 根据计划任务表，检查需要运行的任务
     */
    public void gettargettask() {
        // Reads m_tmset left by the last run(), so calling this before any run() throws
        // NullPointerException.
        for (int i = 0; i < m_tmset.size(); i++) {
            TaskMainSchema task = m_tmset.get(i + 1);
            String strdegtime = task.getnexttime();
            SimpleDateFormat sdf = new SimpleDateFormat();
            ParsePosition pp = new ParsePosition(0);
            Date degtime = sdf.parse(strdegtime, pp);
            long currenttime = System.currentTimeMillis();
            long degreetime = degtime.getTime();
            int offsettime=getoffset(task);
            try {
                if (degreetime <= currenttime && (currenttime - degreetime) >= offsettime) {
                    String nexttime = getnexttime(task, degreetime, currenttime);
                }
            } catch (Exception ex) {}
        }
    }

    /***************************************************
     * 根据id号获取Task的内容
     * @param id
     * @return
     */
    
    public TaskInformation getTaskInfo(String id) {
        try {
        	// 任务号只允许为整数，避免拼接进SQL
        	if (id == null || !id.trim().matches("-?\\d+")) {
        		return null;
        	}
        	con=DBConnPool.getConnection();
        	
            String sql = "select * from TaskMain where taskid = "+id.trim();
            
            TaskMainDB tmdb=new TaskMainDB(con);
            TaskMainSet set=tmdb.executeQuery(sql);
        	
            if (set != null && set.size()>0) {
                // Only the first matching row is used; status 3 and lasttime = now are written
                // back, while the returned event carries the lasttime read before the overwrite.
                TaskMainSchema sources = set.get(1);
                //获取上次执行时间，替换本次的。
                String split = sources.getlasttime();
                sources.setstatus(3);
                sources.setlasttime(getcurrenttime());
                
                tmdb.setSchema(sources);
                tmdb.update();
                
                con.close();
                
                return SchemaToTaskInfo(sources, split);
            }
            con.close();
        } catch (Exception err) {
            if(con!=null){
            	try{
                	con.close();
                }catch(Exception ex){}    		
            }
        }
        
        // Reached for a row-less result or after any exception, both of which give null.
        return null;
    }
    /**
     * 刷新不同步中的任务至一个互斥时间段时间，及等待另外一台服务器的不同步处理。
     */
    public void refreshReplicateTaskWaitTime(String localip,String remoteid,int commtype,byte[] content){
        // Decoded with the platform default charset and split on ";": args[0] is a numeric code,
        // args[1] a server ID, and for code 1 args[2] a status word. A non-numeric args[0] throws
        // NumberFormatException to the caller.
        String strWaitStatus=new String(content);
        String[] args=strWaitStatus.split(";");
        switch(Integer.valueOf(args[0])){
        case 0:   //只回复我在等待的请求
            // Acts only when a replicate task is in progress whose remote ID equals localip and
            // whose server ID equals args[1]; code 0 then extends its mutual-exclusion wait.
            if (TaskStatusMgr.replicatetaskisidle() == false && args != null && args.length > 0 && TaskStatusMgr.getReplicateTask().getRemoteID().equalsIgnoreCase(localip) && TaskStatusMgr.getReplicateTask().getServerID().equalsIgnoreCase(args[1])) {
                TaskStatusMgr.refreshReplicateTaskWaitTime(); //刷新互斥时间
            }
            break;
        case 1:
                // Code 1 with "MASTERBUSY" logs a replication failure naming both servers and the
                // remote IP, then clears TaskStatusMgr.m_rptask; codes other than 0 and 1 do
                // nothing.
                if (TaskStatusMgr.replicatetaskisidle() == false && args != null && args.length > 0 && TaskStatusMgr.getReplicateTask().getRemoteID().equalsIgnoreCase(localip) && TaskStatusMgr.getReplicateTask().getServerID().equalsIgnoreCase(args[1])) {
                    if(args[2].equals("MASTERBUSY")){
                        //未能正常交换到数据
                        try {
                            LogInfo loginfo = new LogInfo();
                            loginfo.addParameters(listener.t2cGetCCServerInfo(TaskStatusMgr.m_rptask.getServerID()).getServerName(),0);
                            loginfo.addParameters(listener.t2cGetCCServerInfo(TaskStatusMgr.m_rptask.getRemoteID()).getServerName(),0);
                            loginfo.addParameters(TaskStatusMgr.m_rptask.getRemoteIP(),0);
                            loginfo.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,loginfo.mParameters);
                            TaskStatusMgr.m_rptask=null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                
            break;
        }
        
    }

    /***************************************************
     * 把计划任务实例转成任务事件传递到工作队列中。
     * @param task 计划任务实例
     * @param lasttime 任务上次执行时间
     */
    public TaskInformation SchemaToTaskInfo(TaskMainSchema task, String lasttime) {
        TaskInformation taskinfo = new TaskInformation();
        // Cuts lasttime to 19 characters, the length of strFormatter output, so "…10:00:00.0"
        // becomes "…10:00:00".
        if (lasttime != null && lasttime.length()>19) {
                lasttime = lasttime.substring(0, 19);
            }
        taskinfo.lasttime = lasttime;
        switch (task.gettasktype()) {
            case 0:
                // tasktype 0 pairs the master as S (ID, IP, https port) with the local server as R
                // (IP, https port).
                ExchangeServerInfo ligleinfo=listener.getLocalServerInfo();
                ExchangeServerInfo ligmaserservinfo=listener.getMasterServerInfo();
                taskinfo.setRTT(0);
                taskinfo.setRIP(ligleinfo.m_IP);
                taskinfo.setSID(ligmaserservinfo.m_ID);
                taskinfo.setSIP(ligmaserservinfo.m_IP);
                taskinfo.setSPT(ligmaserservinfo.m_httpsport);
                taskinfo.setRPT(ligleinfo.m_httpsport);
                taskinfo.setSchema(task);
                break;
            // tasktype 100 also carries param4 as FFNM; types 200 to 700 and the default all set
            // RTT to the tasktype itself, so they differ only by label.
            case 100:
                taskinfo.setRTT(100);
                taskinfo.setFFNM(task.getparam4());
                taskinfo.setSchema(task);
                break;
            case 200:
                taskinfo.setRTT(200);
                taskinfo.setSchema(task);
                break;
            case 300:
                taskinfo.setRTT(300);
                taskinfo.setSchema(task);
                break;
            case 400:
                taskinfo.setRTT(400);
                taskinfo.setSchema(task);
                break;
            case 500:
                taskinfo.setRTT(500);
                taskinfo.setSchema(task);
                break;
            case 600:
                taskinfo.setRTT(600);
                taskinfo.setSchema(task);
                break;
            case 700:
                taskinfo.setRTT(700);
                taskinfo.setSchema(task);
                break;
            default:
            	taskinfo.setRTT(task.gettasktype());
                taskinfo.setSchema(task);
        }
        return taskinfo;
    }

    public static void main(String[] args) {
    }
    /**
     * Formats now in the default zone; getTaskInfo writes it as lasttime.
     */
    private String getcurrenttime(){
        Calendar cdate = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(cdate.getTime());
    }
    
    /**
     * Formats an epoch-millisecond value with strFormatter in the default zone; run() uses it for
     * the lasttime of 555 rows that were missed beyond the window.
     */
    private String getStrTime(long ltime){
        Calendar cdate = new GregorianCalendar();
        cdate.setTimeInMillis(ltime);
        SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
        return formatter.format(cdate.getTime());
    }
}
