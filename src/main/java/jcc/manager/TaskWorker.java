/*
 * Runs a background loop that takes TaskInformation messages from the TaskManager queue and acts
 * on each according to its RTT code. Codes 0 to 3 drive a database replication exchange between
 * two servers, codes 4 to 6 exchange firmware packages, and codes 100 to 700 register a
 * Task_Status and hand the work to a dedicated task object. Replication progress lives in
 * TaskStatusMgr's single replicate task: an upload by case 0 leaves it in status 3 and an upload
 * by case 1 leaves it in status 4, and the peer's reply is acted on only while that status holds.
 * WaitDateTimer and RefreshRemoteServerTimer are started and stopped around these steps. Data
 * moves as zip archives staged under the temp and firmwaretemp folders of the working directory:
 * the export methods build them, UploadFiles posts them, and the import methods unpack and merge
 * them. Each outcome is written as LogInfo events and DebugCenter messages, and an Exception
 * thrown while handling one message is caught so the loop goes on.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jcc.auth.AD4Manager;
import jcc.config.api.CC1KConfigApi;
import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

/**
 * Worker whose run method never returns and handles one queued message per pass. Its fields hold
 * the fixed staging paths used by replication and firmware exchange. They also hold state reused
 * from one message to the next: the local server ID, the task user's login ID and the last pooled
 * database connection. Every staging path is built from the user.dir property. Relative names such
 * as "temp" passed to delAllFile resolve against that same property under java.io.File rules, so
 * both forms name the same folder.
 */
public class TaskWorker extends Thread {

    private static String userDir = System.getProperty("user.dir");
    /**
     * Copy buffer size in bytes, 1,024,000. Uncompress uses it for its read array, its read length
     * and its BufferedOutputStream, and zipAllFiles for its read array. A new array of this size
     * is allocated for each extracted entry and for each zipped file.
     */
    final static int BUFFER = 1024000;
    /**
     * Debug file path inside a logs folder of the working directory, for example
     * <user.dir>/logs/CC2KTaskDbg.txt, built once when the class loads.
     */
    private static final String sLogDbgFN = userDir + File.separator
            + "logs" + File.separator + "CC2KTaskDbg.txt";
    private MainEventListener listener = null;
    private static FileOutputStream fDbg = null;
    /**
     * Local server ID, read again from the listener at the start of every message. Task_Status
     * records, upload query strings and server-name lookups therefore all use the value current at
     * that moment.
     */
    private String mySVID = null;
    /**
     * Connection taken from DBConnPool in case 0. It is a field rather than a local so that run's
     * exception handler can close it when an error strikes between getConnection and the normal
     * close.
     */
    private DBConn con = null;
    private TaskMainDB tmdb = null;
    /**
     * Login ID of the TaskUser account, -1 until the listener returns a non-negative value. While
     * it stays negative the login is retried on each new message. The value is passed to every
     * task object created for codes 100 to 700.
     */
    private int USERID = -1;
    TaskManager m_taskManager = null;
    AD4Manager ad4m = null;
    /**
     * LogInfo used by the export and import helpers to package and merge the log, task, device
     * log, session history and appf tables. run writes its own events through fresh LogInfo
     * objects instead.
     */
    LogInfo li = null;
    /**
     * Base directory for the staging paths below. The temp paths serve the database exports and
     * imports, and the firmwaretemp paths serve the firmware exchange. Each name is fixed, so
     * every new export reuses the same file and clears or overwrites what an earlier run left
     * behind.
     */
    private String FILEPATH = System.getProperty("user.dir");
    String derby4m_fullname = FILEPATH + File.separator + "temp"
            + File.separator + "4MDB" + ".zip";
    String derby_fullname = FILEPATH + File.separator + "temp"
            + File.separator + "exportlog" + ".csv";
    String devlog_fullname = FILEPATH + File.separator + "temp"
            + File.separator + "exportdevlog" + ".csv";
    String sesshis_fullname = FILEPATH + File.separator + "temp"
            + File.separator + "exportsesshistory" + ".csv";
    String task_fullname = FILEPATH + File.separator + "temp" + File.separator
            + "exporttask" + ".csv";
    String appf_fullname = FILEPATH + File.separator + "temp" + File.separator
            + "exportappf" + ".csv";
    String firmware_fullname = FILEPATH + File.separator + "temp"
            + File.separator + "firmware.zip";
    String ldap_fullname = FILEPATH + File.separator + "temp"
            + File.separator + "ldapdb.ldif";
    String zip_fullname = FILEPATH + File.separator + "temp" + File.separator
            + "db.zip";
    String reg_fullname = FILEPATH + File.separator + "temp" + File.separator
            + "register.zip";
    String suc_fullname = FILEPATH + File.separator + "temp" + File.separator
            + "syncsucc.txt";
    String err_fullname = FILEPATH + File.separator + "temp" + File.separator
            + "syncerror.txt";
    /**
     * Register request file read from the working directory itself rather than from temp. Case 0
     * posts it unchanged when the message's RES is not above zero. The import methods recognise it
     * on the receiving side by the name register.txt and return 2.
     */
    String reg_fakename = System.getProperty("user.dir") + File.separator
            + "register.txt";
    /**
     * Firmware staging paths. fwfull.zip (form 1) and registerfw.zip (form 0) are the outer
     * packages built by exportFirmwareFile. exportfirmware.zip and exportappf.csv are the image
     * archive and appf table that both packages wrap, and importfirmware expects to find them in
     * firmwaretemp after unpacking.
     */
    String fw_fullname = FILEPATH + File.separator + "firmwaretemp"
            + File.separator + "fwfull.zip";
    String fw_regname = FILEPATH + File.separator + "firmwaretemp"
            + File.separator + "registerfw.zip";
    String fw_zipname = FILEPATH + File.separator + "firmwaretemp"
            + File.separator + "exportfirmware.zip";
    String fw_dbname = FILEPATH + File.separator + "firmwaretemp"
            + File.separator + "exportappf.csv";

    /**
     * Stores the manager and listener and takes the shared AD4Manager instance. It then starts
     * processing at once by running this object inside a new Thread. The TaskWorker thread object
     * itself is not started, so run executes on that wrapper thread, and a caller gets a live
     * worker from the constructor alone.
     */
    TaskWorker(TaskManager m_taskManager, MainEventListener listener) {
        this.listener = listener;
        this.m_taskManager = m_taskManager;
        this.ad4m = AD4Manager.getInstance();
        this.li = new LogInfo();
        new Thread(this).start();
    }

    @Override
    public void run() {

        TaskInformation msg1 = null;
        while (true) {
            try {
                // The queue result is cast to TaskInformation. A null result just starts the next
                // pass, so no branch below ever sees a null message.
                msg1 = (TaskInformation) m_taskManager.getFromQ();
                if (msg1 == null) {
                    continue;
                }
                if (msg1 != null) {
                    // A start event is logged only for a named task; an empty name or the literal
                    // text "null" is skipped.
                    if (msg1.gettaskname() != null
                            && !msg1.gettaskname().equals("")
                            && !msg1.gettaskname().equals("null")) {
                        LogInfo li1 = new LogInfo();
                        li1.addParameters(msg1.gettaskname(), 0);
                        li1.putlog(LogInfo.EVENT_SYSTASK_STARTTASK,
                                li1.mParameters);
                    }
                }
                // The ID is read again for every message, so a change on the listener side takes
                // effect from the next message on.
                this.mySVID = getLocalServerID();
                // The login is attempted only while no valid ID is held, so a successful login
                // happens once for the life of the worker.
                if (this.USERID < 0) {
                    this.USERID = this.listener
                            .t2cUserLogin("TaskUser", "password");
                }
                // RTT selects the action. Values 0 to 3 are the steps of a database replication, 4
                // to 6 the firmware exchange, and 100 to 700 scheduled tasks. Any other value does
                // nothing beyond the start log written above.
                switch (msg1.getRTT()) {
                // Starts a replication toward the server named by SID and SIP. When RES is above
                // zero, the local data is exported and posted with RRT 1; otherwise only the
                // register.txt request is posted with RRT 1. A successful post leaves the
                // replicate task in status 3, which is the status case 2 requires before it acts
                // on the peer's reply.
                case 0: {
                    boolean isSendregister = false;
                    boolean needclean = false;
                    // The replicate slot is claimed only when TaskStatusMgr reports it idle.
                    // isSendregister ends up false only when the claim succeeds. In the RES branch
                    // that false value is what allows the export, so a busy slot or a failed claim
                    // leads to the failure branch. The register-only branch does not look at the
                    // flag.
                    needclean = TaskStatusMgr.replicatetaskisidle();
                    if (needclean) {
                        // Replicate task IDs are RPDB followed by the current millisecond clock,
                        // for example RPDB12345 at clock value 12345.
                        String taskID = "RPDB"
                                + System.currentTimeMillis();
                        // The last argument is 300,000 ms, the same value the scheduled cases
                        // write as 5 * 60 * 1000L. The remote fields come from the message and the
                        // local fields from this server.
                        Task_Status wStatus = new Task_Status(taskID,
                                "ReplicateDatabase", 0, 1,
                                msg1.getscheduletype(), 300000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setRemoteID(msg1.getSID());
                        wStatus.setRemoteIP(msg1.getSIP());
                        wStatus.setServerID(mySVID);
                        wStatus.setServerIP(getLocalIP(msg1.getSIP()));
                        // RES above zero marks a data replication (flag 1) and any other value a
                        // register-only run (flag -1). importdata later passes the current
                        // replicate task's flag to MergeDatabase.
                        if (msg1.getRES() > 0) {
                            wStatus.setRegistreFlag(1);
                        } else {
                            wStatus.setRegistreFlag(-1);
                        }
                        if (TaskStatusMgr.setReplicateTask(wStatus)) {
                            isSendregister = false;
                        } else {
                            isSendregister = true;
                        }
                    } else {
                        isSendregister = true;
                    }
                    DebugCenter.putDebug(
                            "Case 0: RTT=" + msg1.getRTT() + " TID="
                                    + msg1.getTID(), 2);
                    // Data is exported only when the slot was claimed, SID is non-empty and the
                    // listener's status check for that server returns non-zero. Any other
                    // combination goes to the failure branch further down, which still writes the
                    // task row.
                    if (msg1.getRES() > 0) {
                        if (!isSendregister && msg1.getSID() != null
                                && !msg1.getSID().equals("")
                                && this.listener.t2cCheckRemoteCCServerStatus(msg1.getSID()) != 0) {
                            // A TaskCleanDeleted is built and its reference dropped at once, so
                            // whatever its constructor does is the only effect. The same pattern
                            // follows every success and failure path below.
                            TaskCleanDeleted clean = new TaskCleanDeleted();
                            clean = null;
                            // The clock is read before exporting, so the sync time recorded on
                            // success marks when the snapshot began rather than when the post
                            // finished.
                            long lexporttime = System.currentTimeMillis();
                            // RES is passed as exportdata's form, so a RES above zero always
                            // selects db.zip here. That zip is posted with RRT 1, the message's
                            // RPT and TID, and this server's ID.
                            if (exportdata(msg1.getRES(), mySVID, msg1.getSID()) > 0) {
                                isSendregister = UploadFiles(msg1.getSIP(),
                                        msg1.getSPT(), zip_fullname, 1,
                                        msg1.getRPT(), msg1.getTID(), mySVID);
                                if (isSendregister) {
                                    DebugCenter
                                            .putDebug("upload local data successfully",
                                                    2);
                                    // After a successful post the temp folder is emptied and the
                                    // task moves to status 3 with a fresh wait time. WaitDateTimer
                                    // is then started, TaskReplicateFirmware is built with mode 1,
                                    // and the sync time is set to the export start.
                                    delAllFile("temp");
                                    TaskStatusMgr.setReplicateTaskStatus(3);
                                    TaskStatusMgr.refreshReplicateTaskWaitTime();
                                    WaitDateTimer.getInstance(this.listener).start();
                                    TaskReplicateFirmware reg = new TaskReplicateFirmware(
                                            this.listener, msg1, 1);
                                    reg = null;
                                    LogInfo.setSyncDatabaseTime(lexporttime);
                                } else {
                                    // On a failed post the replicate slot is released so that a
                                    // later message can claim it. Two events are logged for a
                                    // named task: a generic task failure, and a replication
                                    // failure listing the local server name, the remote server
                                    // name and the remote IP.
                                    DebugCenter.putDebug("upload local data failed", 2);
                                    delAllFile("temp");
                                    TaskStatusMgr.cleanReplicateTask();
                                    if (msg1 != null && msg1.gettaskname() != null
                                            && !msg1.gettaskname().equals("")) {
                                        LogInfo err = new LogInfo();
                                        err.addParameters(msg1.gettaskname(), 0);
                                        err.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                                err.mParameters);
                                        LogInfo pp = new LogInfo();
                                        pp.addParameters(this.listener
                                                .t2cGetCCServerInfo(this.mySVID).getServerName(), 0);
                                        pp.addParameters(this.listener
                                                .t2cGetCCServerInfo(msg1.getSID()).getServerName(), 0);
                                        pp.addParameters(msg1.getSIP(), 0);
                                        pp.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                                pp.mParameters);
                                        clean = new TaskCleanDeleted();
                                        clean = null;
                                    }
                                }
                            } else {
                                // Export failed, so nothing was posted. The slot is released and
                                // the same pair of failure events is logged as for a failed post.
                                TaskStatusMgr.cleanReplicateTask();
                                if (msg1 != null && msg1.gettaskname() != null
                                        && !msg1.gettaskname().equals("")) {
                                    LogInfo err = new LogInfo();
                                    err.addParameters(msg1.gettaskname(), 0);
                                    err.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                            err.mParameters);
                                    LogInfo pp = new LogInfo();
                                    pp.addParameters(this.listener
                                            .t2cGetCCServerInfo(this.mySVID).getServerName(), 0);
                                    pp.addParameters(this.listener
                                            .t2cGetCCServerInfo(msg1.getSID()).getServerName(), 0);
                                    pp.addParameters(msg1.getSIP(), 0);
                                    pp.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                            pp.mParameters);
                                    clean = new TaskCleanDeleted();
                                    clean = null;
                                }
                            }
                            // Whatever the export or post outcome, the task's row is written back
                            // with status 2 through a pooled connection. If update throws, the
                            // connection stays open until run's exception handler closes the con
                            // field.
                            con = DBConnPool.getConnection();
                            tmdb = new TaskMainDB(con);
                            tmdb.setSchema(msg1);
                            tmdb.setstatus(2);
                            tmdb.update();
                            con.close();
                        } else {
                            con = DBConnPool.getConnection();
                            tmdb = new TaskMainDB(con);
                            tmdb.setSchema(msg1);
                            tmdb.setstatus(2);
                            tmdb.update();
                            con.close();
                            LogInfo err = new LogInfo();
                            err.addParameters(msg1.gettaskname(), 0);
                            err.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                    err.mParameters);
                            LogInfo pp = new LogInfo();
                            pp.addParameters(this.listener
                                    .t2cGetCCServerInfo(this.mySVID).getServerName(), 0);
                            pp.addParameters(this.listener
                                    .t2cGetCCServerInfo(msg1.getSID()).getServerName(), 0);
                            pp.addParameters(msg1.getSIP(), 0);
                            pp.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                    pp.mParameters);
                            TaskCleanDeleted clean = new TaskCleanDeleted();
                            clean = null;
                            TaskStatusMgr.cleanReplicateTask();
                        }
                    } else {
                        // Register-only path: register.txt from the working directory is posted as
                        // is with RRT 1, without any export. Success mirrors the data path (status
                        // 3 and the wait timer), but TaskReplicateFirmware is built with mode 0
                        // and no sync time is stamped. This path does not write the task row.
                        if (UploadFiles(msg1.getSIP(), msg1.getSPT(),
                                reg_fakename, 1, msg1.getRPT(),
                                msg1.getTID(), mySVID)) {
                            DebugCenter.putDebug(
                                    "send register request successfully", 2);
                            delAllFile("temp");
                            TaskStatusMgr.setReplicateTaskStatus(3);
                            TaskStatusMgr.refreshReplicateTaskWaitTime();
                            WaitDateTimer.getInstance(this.listener).start();
                            TaskReplicateFirmware reg = new TaskReplicateFirmware(
                                    this.listener, msg1, 0);
                            reg = null;
                        } else {
                            DebugCenter.putDebug(
                                    "send register request failed", 2);
                            delAllFile("temp");
                            LogInfo err = new LogInfo();
                            err.addParameters(msg1.gettaskname(), 0);
                            err.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                    err.mParameters);
                            LogInfo pp = new LogInfo();
                            pp.addParameters(this.listener
                                    .t2cGetCCServerInfo(this.mySVID).getServerName(), 0);
                            pp.addParameters(this.listener
                                    .t2cGetCCServerInfo(msg1.getSID()).getServerName(), 0);
                            pp.addParameters(msg1.getSIP(), 0);
                            pp.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                    pp.mParameters);
                            TaskStatusMgr.cleanReplicateTask();
                            TaskCleanDeleted clean = new TaskCleanDeleted();
                            clean = null;
                        }
                    }
                    break;
                }
                // Receiving side of the exchange that case 0 starts. The uploaded file named in
                // FFNM is imported, then this server's own data is exported and posted back with
                // RRT 2. On success the replicate task moves to status 4, which case 3 waits for.
                // When the slot is busy, a MASTERBUSY status goes to the listener instead.
                case 1: {
                    boolean isSendregister = false;
                    boolean needclean1 = false;
                    needclean1 = TaskStatusMgr.replicatetaskisidle();
                    if (needclean1) {
                        String taskID = "RPDB"
                                + System.currentTimeMillis();
                        Task_Status wStatus = new Task_Status(taskID,
                                "ReplicateDatabase", 0, 1,
                                msg1.getscheduletype(), 300000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setRemoteID(msg1.getSID());
                        wStatus.setRemoteIP(msg1.getSIP());
                        wStatus.setServerID(mySVID);
                        wStatus.setServerIP(getLocalIP(msg1.getSIP()));
                        // An uploaded register.txt marks a register-only exchange (flag -1) and
                        // any other file a data replication (flag 1). Case 0 makes the same choice
                        // from RES instead of the file name.
                        if (msg1.getFFNM() != null
                                && msg1.getFFNM().indexOf("register.txt") > -1) {
                            wStatus.setRegistreFlag(-1);
                        } else {
                            wStatus.setRegistreFlag(1);
                        }
                        if (TaskStatusMgr.setReplicateTask(wStatus)) {
                            needclean1 = false;
                            String file_Fullname = msg1.getFFNM();
                            // For a register request the refresh timer is obtained with the remote
                            // IP, ID and port plus this server's IPv4 address, ID and HTTPS port.
                            // Otherwise the single-argument getInstance is used. Later branches
                            // stop the timer returned by getInstance(listener).
                            if (file_Fullname != null
                                    && file_Fullname.indexOf("register.txt") > -1) {
                                RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                        .getInstance(
                                                this.listener,
                                                3,
                                                msg1.getSIP(),
                                                msg1.getSID(),
                                                String.valueOf(msg1.getSPT()),
                                                this.listener.getLocalServerInfo().m_IPv4,
                                                this.mySVID,
                                                String.valueOf(this.listener.getLocalServerInfo().m_httpsport));
                                timeref.start();
                                timeref = null;
                            } else {
                                RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                        .getInstance(this.listener);
                                timeref.start();
                                timeref = null;
                            }
                        } else {
                            needclean1 = true;
                        }
                    } else {
                        // Status text has the form "1;<SID>;MASTERBUSY", for example
                        // "1;S2;MASTERBUSY" for SID S2, and is sent with its byte length. Setting
                        // needclean1 then skips the import.
                        String plainmsg = "1;" + msg1.getSID() + ";"
                                + "MASTERBUSY";
                        this.listener.t2cTaskStatusUpdate(plainmsg.getBytes().length, plainmsg.getBytes());
                        needclean1 = true;
                    }
                    DebugCenter.putDebug(
                            "Case 1: RTT=" + msg1.getRTT() + " TID="
                                    + msg1.getTID(), 2);
                    // The import runs only when the slot was claimed, SID is a real value, and
                    // either the remote status check is non-zero or the file is a register
                    // request. The register test is evaluated only when the status check returns
                    // 0.
                    if (!needclean1 && (msg1.getSID() != null)
                            && !msg1.getSID().equals("")
                            && !msg1.getSID().equals("null")
                            && ((this.listener.t2cCheckRemoteCCServerStatus(msg1
                                    .getSID()) != 0)
                                    || (msg1.getFFNM().indexOf("register.txt") != -1))) {
                        // A data reply (form 1, db.zip) is the default. importdata returning 2,
                        // which it does for a register.txt request, switches both values to 0 and
                        // register.zip, so a register request is answered with a registration
                        // export.
                        int exportform = 1;
                        int replyres = 0;
                        String zipfile = zip_fullname;
                        String myname = this.listener.t2cGetCCServerInfo(
                                this.mySVID).getServerName();
                        if (myname == null) {
                            myname = "N/A";
                        }
                        String remotename = this.listener
                                .t2cGetCCServerInfo(msg1.getSID())
                                .getServerName();
                        if (remotename == null) {
                            remotename = "N/A";
                        }
                        // remoteip holds the local address chosen toward SIP. The error reports
                        // below send it as REMOTESERVIP.
                        String remoteip = getLocalIP(msg1.getSIP());
                        if (remoteip == null) {
                            remoteip = "N/A";
                        }
                        TaskCleanDeleted clean = new TaskCleanDeleted();
                        clean = null;
                        if (msg1.getFFNM() != null) {
                            // Form 0 means importdata skips the auth-key and synch-finish listener
                            // calls that it makes for form 1 right after the LDAP step.
                            replyres = importdata(msg1.getFFNM(),
                                    0, mySVID, msg1.getSID());
                            if (replyres > 0) {
                                if (replyres == 2) {
                                    exportform = 0;
                                    zipfile = reg_fullname;
                                }
                                long lexporttime = System
                                        .currentTimeMillis();
                                replyres = exportdata(exportform, mySVID,
                                        msg1.getSID());
                                if (replyres > 0) {
                                    // The outgoing zip is renamed with a millisecond prefix and
                                    // the STSTST marker, for example db.zip becomes
                                    // 12345STSTSTdb.zip at clock value 12345. Case 2 on the other
                                    // server strips the prefix with getTime and uses the number as
                                    // this server's export time. If the rename fails, the plain
                                    // name is posted and case 2 logs N/A for that time.
                                    String cfile = changeFileName(zipfile);
                                    if (cfile == null || cfile.equals("")) {
                                        cfile = zipfile;
                                    }
                                    isSendregister = UploadFiles(msg1
                                            .getSIP(), msg1.getSPT(), cfile,
                                            2, msg1.getRPT(),
                                            msg1.getTID(), mySVID);
                                    if (isSendregister) {
                                        DebugCenter
                                                .putDebug(
                                                        "upload local data successfully",
                                                        2);
                                        // Success stops the refresh timer and moves the task to
                                        // status 4 with a fresh wait time. WaitDateTimer is then
                                        // started, and the slot stays claimed until case 3
                                        // receives the peer's outcome file.
                                        delAllFile("temp");
                                        RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                                .getInstance(this.listener);
                                        timeref.stop();
                                        timeref = null;
                                        TaskStatusMgr
                                                .setReplicateTaskStatus(4);
                                        TaskStatusMgr
                                                .refreshReplicateTaskWaitTime();
                                        WaitDateTimer
                                                .getInstance(this.listener)
                                                .start();
                                        LogInfo.setSyncDatabaseTime(lexporttime);
                                    } else {
                                        DebugCenter
                                                .putDebug(
                                                        "upload local data failed",
                                                        2);
                                        // Post failed: the timer is stopped, the slot released and
                                        // both failure events logged. Then a report naming this
                                        // server and its local IP toward the peer is written to
                                        // syncerror.txt, replacing any earlier copy, and posted to
                                        // the peer with RRT 2.
                                        delAllFile("temp");
                                        RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                                .getInstance(this.listener);
                                        timeref.stop();
                                        timeref = null;
                                        TaskStatusMgr
                                                .cleanReplicateTask();
                                        if (msg1 != null) {
                                            LogInfo err = new LogInfo();
                                            err
                                                    .addParameters(
                                                            "Replicate Database task",
                                                            0);
                                            err
                                                    .putlog(
                                                            LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                                            err.mParameters);
                                            LogInfo pp = new LogInfo();
                                            pp
                                                    .addParameters(
                                                            this.listener
                                                                    .t2cGetCCServerInfo(this.mySVID)
                                                                    .getServerName(),
                                                            0);
                                            pp
                                                    .addParameters(
                                                            remotename,
                                                            0);
                                            pp
                                                    .addParameters(
                                                            msg1.getSIP(),
                                                            0);
                                            pp
                                                    .putlog(
                                                            LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                                            pp.mParameters);
                                            clean = new TaskCleanDeleted();
                                            clean = null;
                                            String reginfo = "REMOTESERVNAME="
                                                    + myname
                                                    + ",REMOTESERVIP="
                                                    + remoteip;
                                            FileOutputStream fout1 = null;
                                            delFolder(err_fullname);
                                            fout1 = new FileOutputStream(
                                                    err_fullname);
                                            fout1.write(reginfo.getBytes());
                                            fout1.close();
                                            UploadFiles(msg1.getSIP(), msg1
                                                    .getSPT(),
                                                    err_fullname, 2,
                                                    msg1.getRPT(),
                                                    msg1.getTID(), mySVID);
                                            fout1 = null;
                                        }
                                    }
                                } else {
                                    // Export failed after a good import. The same cleanup, failure
                                    // events and syncerror.txt report apply as for a failed post.
                                    RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                            .getInstance(this.listener);
                                    timeref.stop();
                                    timeref = null;
                                    TaskStatusMgr.cleanReplicateTask();
                                    if (msg1 != null) {
                                        LogInfo err = new LogInfo();
                                        err.addParameters(
                                                "Replicate Database task",
                                                0);
                                        err
                                                .putlog(
                                                        LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                                        err.mParameters);
                                        LogInfo pp = new LogInfo();
                                        pp
                                                .addParameters(
                                                        this.listener
                                                                .t2cGetCCServerInfo(this.mySVID)
                                                                .getServerName(),
                                                        0);
                                        pp
                                                .addParameters(
                                                        remotename,
                                                        0);
                                        pp
                                                .addParameters(
                                                        msg1.getSIP(),
                                                        0);
                                        pp
                                                .putlog(
                                                        LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                                        pp.mParameters);
                                        clean = new TaskCleanDeleted();
                                        clean = null;
                                        String reginfo = "REMOTESERVNAME="
                                                + myname + ",REMOTESERVIP="
                                                + remoteip;
                                        FileOutputStream fout1 = null;
                                        delFolder(err_fullname);
                                        fout1 = new FileOutputStream(
                                                err_fullname);
                                        fout1.write(reginfo.getBytes());
                                        fout1.close();
                                        UploadFiles(msg1.getSIP(),
                                                msg1.getSPT(), err_fullname,
                                                2,
                                                msg1.getRPT(),
                                                msg1.getTID(), mySVID);
                                        fout1 = null;
                                    }
                                }
                            } else {
                                // Import failed or returned a non-positive code. The same cleanup,
                                // events and error report follow, so the peer also receives a
                                // syncerror.txt.
                                RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                        .getInstance(this.listener);
                                timeref.stop();
                                timeref = null;
                                TaskStatusMgr.cleanReplicateTask();
                                if (msg1 != null) {
                                    LogInfo err = new LogInfo();
                                    err.addParameters(
                                            "Replicate Database task", 0);
                                    err
                                            .putlog(
                                                    LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                                    err.mParameters);
                                    LogInfo pp = new LogInfo();
                                    pp
                                            .addParameters(
                                                    this.listener
                                                            .t2cGetCCServerInfo(this.mySVID)
                                                            .getServerName(),
                                                    0);
                                    pp
                                            .addParameters(
                                                    remotename,
                                                    0);
                                    pp
                                            .addParameters(msg1.getSIP(),
                                                    0);
                                    pp.putlog(
                                            LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                            pp.mParameters);
                                    clean = new TaskCleanDeleted();
                                    clean = null;
                                    String reginfo = "REMOTESERVNAME="
                                            + myname + ",REMOTESERVIP="
                                            + remoteip;
                                    FileOutputStream fout1 = null;
                                    delFolder(err_fullname);
                                    fout1 = new FileOutputStream(
                                            err_fullname);
                                    fout1.write(reginfo.getBytes());
                                    fout1.close();
                                    UploadFiles(msg1.getSIP(), msg1
                                            .getSPT(), err_fullname,
                                            2,
                                            msg1.getRPT(), msg1.getTID(),
                                            mySVID);
                                    fout1 = null;
                                }
                            }
                        }
                    } else {
                        // Reached when the slot was busy, SID was missing, or the remote status
                        // check failed without a register file. Only the failure events are
                        // written and nothing is sent to the peer.
                        LogInfo err = new LogInfo();
                        err.addParameters("Replicate Database task", 0);
                        err.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                err.mParameters);
                        LogInfo pp = new LogInfo();
                        pp.addParameters(this.listener
                                .t2cGetCCServerInfo(this.mySVID).getServerName(), 0);
                        pp.addParameters(this.listener
                                .t2cGetCCServerInfo(msg1.getSID()).getServerName(), 0);
                        pp.addParameters(msg1.getSIP(), 0);
                        pp.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                pp.mParameters);
                        TaskCleanDeleted clean = new TaskCleanDeleted();
                        clean = null;
                    }
                    break;
                }
                // Handles the peer's reply to a case 0 post and acts only while the replicate task
                // is in status 3; in any other status the message is ignored. The reply is
                // imported with form 1, and a syncsucc.txt report with this server's name, address
                // and GMT time is posted back with RRT 3. The task is stopped and cleared whatever
                // the outcome.
                case 2: {
                    if (TaskStatusMgr.getReplicateTask().getTaskStatus() == 3) {
                        WaitDateTimer.getInstance(this.listener).stop();
                        TaskStatusMgr.setReplicateTaskStatus(1);
                        // A reply named register.zip restarts the refresh timer with full peer and
                        // local parameters; any other reply uses the single-argument form.
                        if (msg1.getFFNM() != null
                                && msg1.getFFNM().indexOf("register.zip") > -1) {
                            RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                    .getInstance(this.listener, 3,
                                            msg1.getSIP(), msg1.getSID(),
                                            String.valueOf(msg1.getSPT()),
                                            this.listener.getLocalServerInfo().m_IPv4,
                                            this.mySVID,
                                            String.valueOf(this.listener.getLocalServerInfo().m_httpsport));
                            timeref.start();
                            timeref = null;
                        } else {
                            RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                    .getInstance(this.listener);
                            timeref.start();
                            timeref = null;
                        }
                        DebugCenter.putDebug(
                                "Case 2: RTT=" + msg1.getRTT() + " TID="
                                        + msg1.getTID(), 2);
                        String serv = this.listener.t2cGetCCServerInfo(
                                msg1.getSID()).getServerName();
                        if (serv == null) {
                            serv = "N/A";
                        }
                        if (msg1.getFFNM() != null) {
                            long diftime = 0;
                            int importform = 1;
                            long lenterach = System.currentTimeMillis();
                            String rfilename = msg1.getFFNM();
                            // getTime strips the millisecond prefix that changeFileName added on
                            // the peer, renames the file, and returns "<millis>\n<new path>". For
                            // example, /x/12345STSTSTdb.zip yields "12345\n/x/db.zip". Without a
                            // prefix it returns "", and the original name is imported with diftime
                            // left at 0. A prefix that is not a number makes Long.valueOf throw
                            // into run's exception handler.
                            String timestr = getTime(msg1.getFFNM());
                            if (timestr != null && !timestr.equals("")) {
                                String[] array = timestr.split("\n");
                                rfilename = array[1];
                                diftime = Long.valueOf(array[0]);
                            }
                            // With form 1, importdata calls t2cUpgradeAuthKeyInfo for this server
                            // and t2cSynchTaskFinish for the peer right after the LDAP import,
                            // before the Derby merge starts.
                            if (importdata(rfilename, importform, mySVID, msg1
                                    .getSID()) > 0) {
                                delAllFile("temp");
                                DebugCenter
                                        .putDebug(
                                                "Slave server Synchronize Derby database successfully",
                                                2);
                                // In spite of its name, this variable holds this server's own
                                // name. It is sent as REMOTESERVNAME because, seen from the peer,
                                // this is the remote server.
                                String remotename = this.listener
                                        .t2cGetCCServerInfo(this.mySVID)
                                        .getServerName();
                                if (remotename == null) {
                                    remotename = "N/A";
                                }
                                String remoteip = getLocalIP(msg1.getSIP());
                                if (remoteip == null) {
                                    remoteip = "N/A";
                                }
                                // The report time is this server's clock formatted in GMT by
                                // getGMTTIME.
                                String remotetime = getGMTTIME(System
                                        .currentTimeMillis());
                                if (remotetime == null) {
                                    remotetime = "N/A";
                                }
                                String reginfo = "REMOTESERVNAME=" + remotename
                                        + ",REMOTESERVIP=" + remoteip
                                        + ",REMOTESERVTIME=" + remotetime;
                                FileOutputStream fout1 = null;
                                delFolder(suc_fullname);
                                fout1 = new FileOutputStream(suc_fullname);
                                fout1.write(reginfo.getBytes());
                                fout1.close();
                                fout1 = null;
                                // The success report is posted with RRT 3. Only when that post
                                // succeeds is the replication finished here and logged as a
                                // success.
                                boolean isSendregister = UploadFiles(msg1.getSIP(), msg1
                                        .getSPT(), suc_fullname, 3,
                                        msg1.getRPT(), msg1.getTID(), mySVID);
                                if (isSendregister) {
                                    // AD4Manager closes the replication for the peer before the
                                    // timer is stopped and the slot released.
                                    ad4m.finishRepli(msg1.getSID());
                                    RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                            .getInstance(this.listener);
                                    timeref.stop();
                                    timeref = null;
                                    TaskStatusMgr.cleanReplicateTask();
                                    if (msg1 != null) {
                                        LogInfo err = new LogInfo();
                                        err.addParameters(
                                                "Replicate Database task", 0);
                                        err.putlog(
                                                LogInfo.EVENT_SYSTASK_COMTASK,
                                                err.mParameters);
                                        LogInfo pp = new LogInfo();
                                        pp
                                                .addParameters(
                                                        this.listener
                                                                .t2cGetCCServerInfo(this.mySVID)
                                                                .getServerName(),
                                                        0);
                                        pp
                                                .addParameters(
                                                        getGMTTIME(System
                                                                .currentTimeMillis()),
                                                        0);
                                        pp.addParameters(this.listener
                                                .t2cGetCCServerInfo(msg1.getSID()).getServerName(), 0);
                                        pp.addParameters(msg1.getSIP(), 0);

                                        // diftime is the peer's export clock taken from the file
                                        // prefix. Adding the time spent here since lenterach
                                        // estimates the peer's current clock. For example, diftime
                                        // 1,000,000, lenterach 5,000 and a current clock of 8,000
                                        // give 1,003,000 ms, which getGMTTIME formats as 16
                                        // minutes 43 seconds past the epoch. Without a prefix, N/A
                                        // is logged instead.
                                        if (diftime > 0) {
                                            pp
                                                    .addParameters(
                                                            getGMTTIME(diftime
                                                                    + System
                                                                    .currentTimeMillis()
                                                                    - lenterach),
                                                            0);
                                        } else {
                                            pp.addParameters("N/A",
                                                    0);
                                        }
                                        pp
                                                .putlog(
                                                        LogInfo.EVENT_SYSTASK_REPLIDATASUCC,
                                                        pp.mParameters);
                                        TaskCleanDeleted clean = new TaskCleanDeleted();
                                        clean = null;
                                    }
                                } else {
                                    // The success report could not be posted. The replication is
                                    // treated as failed: the timer is stopped, the slot cleared,
                                    // failure events logged, and a syncerror.txt report posted
                                    // with RRT 3.
                                    RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                            .getInstance(this.listener);
                                    timeref.stop();
                                    timeref = null;
                                    TaskStatusMgr.cleanReplicateTask();
                                    if (msg1 != null) {
                                        LogInfo err = new LogInfo();
                                        err.addParameters(
                                                "Replicate Database task", 0);
                                        err
                                                .putlog(
                                                        LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                                        err.mParameters);
                                        String locname = this.listener
                                                .t2cGetCCServerInfo(this.mySVID)
                                                .getServerName();
                                        if (locname == null) {
                                            locname = "N/A";
                                        }
                                        String remotename1 = this.listener
                                                .t2cGetCCServerInfo(msg1.getSID())
                                                .getServerName();
                                        if (remotename1 == null) {
                                            remotename1 = "N/A";
                                        }
                                        String locIP = getLocalIP(msg1.getSIP());
                                        if (locIP == null) {
                                            locIP = "N/A";
                                        }
                                        LogInfo pp = new LogInfo();
                                        pp.addParameters(locname, 0);
                                        pp.addParameters(remotename1, 0);
                                        pp.addParameters(msg1.getSIP(), 0);
                                        pp
                                                .putlog(
                                                        LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                                        pp.mParameters);
                                        TaskCleanDeleted clean = new TaskCleanDeleted();
                                        clean = null;
                                        // Error report sent to the peer, with this server's name
                                        // and its local IP toward the peer, or N/A for either.
                                        String reginfo1 = "REMOTESERVNAME="
                                                + locname + ",REMOTESERVIP="
                                                + locIP;
                                        FileOutputStream fout2 = null;
                                        delFolder(err_fullname);
                                        fout2 = new FileOutputStream(
                                                err_fullname);
                                        fout2.write(reginfo1.getBytes());
                                        fout2.close();
                                        UploadFiles(msg1.getSIP(), msg1
                                                .getSPT(), err_fullname,
                                                3,
                                                msg1.getRPT(), msg1.getTID(),
                                                mySVID);
                                        fout2 = null;
                                    }
                                }
                            } else {
                                // Import of the reply failed. The same failure handling applies as
                                // when the success report could not be posted.
                                RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                        .getInstance(this.listener);
                                timeref.stop();
                                timeref = null;
                                TaskStatusMgr.cleanReplicateTask();
                                if (msg1 != null) {
                                    LogInfo err = new LogInfo();
                                    err.addParameters("Replicate Database task",
                                            0);
                                    err
                                            .putlog(
                                                    LogInfo.EVENT_SYSTASK_COMTASKFAIL,
                                                    err.mParameters);
                                    String locname = this.listener
                                            .t2cGetCCServerInfo(this.mySVID)
                                            .getServerName();
                                    if (locname == null) {
                                        locname = "N/A";
                                    }
                                    String remotename = this.listener
                                            .t2cGetCCServerInfo(msg1.getSID())
                                            .getServerName();
                                    if (remotename == null) {
                                        remotename = "N/A";
                                    }
                                    String locIP = getLocalIP(msg1.getSIP());
                                    if (locIP == null) {
                                        locIP = "N/A";
                                    }
                                    LogInfo pp = new LogInfo();
                                    pp.addParameters(locname, 0);
                                    pp.addParameters(remotename, 0);
                                    pp.addParameters(msg1.getSIP(), 0);
                                    pp.putlog(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                            pp.mParameters);
                                    TaskCleanDeleted clean = new TaskCleanDeleted();
                                    clean = null;
                                    String reginfo = "REMOTESERVNAME="
                                            + locname + ",REMOTESERVIP="
                                            + locIP;
                                    FileOutputStream fout1 = null;
                                    delFolder(err_fullname);
                                    fout1 = new FileOutputStream(err_fullname);
                                    fout1.write(reginfo.getBytes());
                                    fout1.close();
                                    UploadFiles(msg1.getSIP(), msg1.getSPT(),
                                            err_fullname,
                                            3, msg1
                                                    .getRPT(), msg1.getTID(),
                                            mySVID);
                                    fout1 = null;
                                }
                            }
                        }
                        // Runs on every path while the status was 3, including a message without a
                        // file name. The refresh timer is therefore stopped and the slot released
                        // even where the branches above already did so.
                        RefreshRemoteServerTimer timeref = RefreshRemoteServerTimer
                                .getInstance(this.listener);
                        timeref.stop();
                        timeref = null;
                        TaskStatusMgr.cleanReplicateTask();
                    }
                    break;
                }
                // Receives the outcome report that case 2 on the peer posts back, and acts only
                // while the replicate task is in status 4, set by case 1. The slot is released
                // first. The file name then decides between logging a failure (syncerror.txt) and
                // finishing the replication (syncsucc.txt), and a message with no file name is
                // treated as a success.
                case 3: {
                    // A missing replicate task ends the message here, before its status is read.
                    if (TaskStatusMgr.getReplicateTask() == null) {
                        break;
                    }
                    if (TaskStatusMgr.getReplicateTask().getTaskStatus() == 4) {
                        // The wait timer is stopped and the slot cleared before the report is
                        // read, so the slot is free however the reading goes.
                        WaitDateTimer.getInstance(this.listener).stop();
                        TaskStatusMgr.setReplicateTaskStatus(1);
                        WaitDateTimer.getInstance(this.listener).stop();
                        TaskStatusMgr.cleanReplicateTask();
                        if (msg1.getFFNM() != null) {

                            String file_Fullname = msg1.getFFNM();
                            Hashtable rmsg = new Hashtable();
                            // The whole report is read in one call sized by available(), trimmed,
                            // and split into key/value pairs. The file is then deleted. An empty
                            // report leaves rmsg empty, and no failure event is written.
                            if (file_Fullname.indexOf("syncerror.txt") > -1) {
                                FileInputStream fos = new FileInputStream(
                                        file_Fullname);
                                int len = fos.available();
                                byte[] recvByte = new byte[len];
                                fos.read(recvByte, 0, len);
                                String recvString = new String(recvByte);
                                recvString = recvString.trim();
                                if (recvString != null && recvString.length() > 0) {
                                    rmsg = this.getProHash(",", recvString);
                                }
                                recvByte = null;
                                recvString = null;
                                fos.close();
                                fos = null;
                                delFolder(file_Fullname);
                                // The failure event lists this server's name, then REMOTESERVNAME
                                // and REMOTESERVIP from the report; a missing key becomes N/A.
                                // Errors while logging are printed and do not reach run's handler.
                                if (rmsg != null && !rmsg.isEmpty()) {
                                    try {
                                        String remotename = (String) rmsg
                                                .get("REMOTESERVNAME");
                                        if (remotename == null) {
                                            remotename = "N/A";
                                        }
                                        String localip = (String) rmsg
                                                .get("REMOTESERVIP");
                                        if (localip == null) {
                                            localip = "N/A";
                                        }
                                        LogInfo pp = new LogInfo();
                                        pp.addParameters(this.listener
                                                .t2cGetCCServerInfo(this.mySVID)
                                                .getServerName(), 0);
                                        pp.addParameters(remotename, 0);
                                        pp.addParameters(localip, 0);
                                        pp.putlog(
                                                LogInfo.EVENT_SYSTASK_REPLIDATAFAIL,
                                                pp.mParameters);
                                        TaskCleanDeleted clean1 = new TaskCleanDeleted();
                                        clean1 = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (file_Fullname.indexOf("syncsucc.txt") > -1) {
                                DebugCenter.putDebug(
                                        "Case 3: RTT=" + msg1.getRTT()
                                                + " TID=" + msg1.getTID(), 2);
                                DebugCenter
                                        .putDebug(
                                                "Master server Synchronize Derby database successfully",
                                                2);
                                // Marks the replication done: AD4Manager finishes it for the peer,
                                // the listener is told the synch task ended (type 0), and auth key
                                // info is upgraded for this server with mode 0. importdata with
                                // form 1 makes the same two listener calls with argument 1.
                                ad4m.finishRepli(msg1.getSID());
                                this.listener.t2cSynchTaskFinish(
                                        0, msg1.getSID());
                                this.listener
                                        .t2cUpgradeAuthKeyInfo(
                                                0,
                                                mySVID, 0);
                                // replication finished success
                                FileInputStream fos = new FileInputStream(
                                        file_Fullname);
                                int len = fos.available();
                                byte[] recvByte = new byte[len];
                                fos.read(recvByte, 0, len);
                                String recvString = new String(recvByte);
                                recvString = recvString.trim();
                                if (recvString != null && recvString.length() > 0) {
                                    rmsg = this.getProHash(",", recvString);
                                }
                                recvByte = null;
                                recvString = null;
                                fos.close();
                                fos = null;
                                delFolder(file_Fullname);
                                if (rmsg != null && !rmsg.isEmpty()) {
                                    try {
                                        // The success event carries this server's name and the
                                        // current GMT time, then the report's REMOTESERVNAME,
                                        // REMOTESERVIP and REMOTESERVTIME values in that order,
                                        // whatever the local variable names say.
                                        String locname = (String) rmsg
                                                .get("REMOTESERVNAME");
                                        if (locname == null) {
                                            locname = "N/A";
                                        }
                                        String remotename = (String) rmsg
                                                .get("REMOTESERVIP");
                                        if (remotename == null) {
                                            remotename = "N/A";
                                        }
                                        String localip = (String) rmsg
                                                .get("REMOTESERVTIME");
                                        if (localip == null) {
                                            localip = "N/A";
                                        }
                                        LogInfo pp = new LogInfo();
                                        pp
                                                .addParameters(
                                                        this.listener
                                                                .t2cGetCCServerInfo(this.mySVID)
                                                                .getServerName(),
                                                        0);
                                        pp
                                                .addParameters(
                                                        getGMTTIME(System
                                                                .currentTimeMillis()),
                                                        0);

                                        pp.addParameters(locname, 0);
                                        pp.addParameters(remotename, 0);
                                        pp.addParameters(localip, 0);
                                        pp.putlog(
                                                LogInfo.EVENT_SYSTASK_REPLIDATASUCC,
                                                pp.mParameters);
                                        TaskCleanDeleted clean1 = new TaskCleanDeleted();
                                        clean1 = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // With no report file, the replication is still finished with the same
                            // three calls, but no success event is logged.
                            DebugCenter.putDebug(
                                    "Case 3: RTT=" + msg1.getRTT() + " TID="
                                            + msg1.getTID(), 2);
                            DebugCenter
                                    .putDebug(
                                            "Master server Synchronize Derby database successfully",
                                            2);
                            ad4m.finishRepli(msg1.getSID());
                            this.listener.t2cSynchTaskFinish(
                                    0, msg1.getSID());
                            this.listener
                                    .t2cUpgradeAuthKeyInfo(
                                            0, mySVID, 0);
                        }
                    }

                    break;
                }

                // Sends this server's firmware registration package. exportFirmwareFile with form
                // 0 builds registerfw.zip from the local appf table and image list without asking
                // the peer for its file list, and the package is posted with RRT 6. An empty
                // export result skips the post. After a post, firmwaretemp is emptied whether or
                // not it succeeded.
                case 4: {
                    DebugCenter.putDebug(
                            "Case 4: RTT= 4 TID=" + msg1.getTID(), 2);
                    String filename = exportFirmwareFile(0,
                            msg1.getSIP(), msg1.getSPT());
                    if (filename != null && filename.length() > 0) {
                        boolean isSendregister = UploadFiles(msg1.getSIP(),
                                msg1.getSPT(), filename, 6,
                                msg1.getRPT(), msg1.getTID(), mySVID);
                        if (isSendregister) {
                            DebugCenter
                                    .putDebug(
                                            "upload firmware registe data successfully",
                                            2);
                            delAllFile("firmwaretemp");
                        } else {
                            DebugCenter
                                    .putDebug(
                                            "upload firmware registe data failed",
                                            2);
                            delAllFile("firmwaretemp");
                        }
                    }

                    break;
                }

                // Imports the firmware package the peer sent, then answers with a full package
                // (form 1) built with the file list fetched from the peer, posted with RRT 6.
                // LogInfo.deleteFWFile runs only when that reply package was built. The FIRMWARERP
                // task entry is removed at the end in every case, even for a message without a
                // file.
                case 5: {
                    if (msg1.getFFNM() != null) {
                        DebugCenter.putDebug(
                                "Case 5: RTT= 5 TID=" + msg1.getTID(), 2);
                        boolean isSendregister = false;
                        int reimport = importfirmware(msg1.getFFNM());
                        if (reimport > 0) {
                            String filename = exportFirmwareFile(
                                    1,
                                    msg1.getSIP(), msg1.getSPT());
                            if (filename != null && filename.length() > 0) {
                                isSendregister = UploadFiles(msg1.getSIP(),
                                        msg1.getSPT(), filename, 6,
                                        msg1.getRPT(), msg1.getTID(), mySVID);
                                if (isSendregister) {
                                    DebugCenter
                                            .putDebug(
                                                    "upload firmware data successfully",
                                                    2);
                                    delAllFile("firmwaretemp");
                                } else {
                                    DebugCenter.putDebug(
                                            "upload firmware data failed", 2);
                                    delAllFile("firmwaretemp");
                                }
                                LogInfo.deleteFWFile();
                            }
                        }
                    }
                    TaskStatusMgr.RemoveTaskObject("FIRMWARERP");
                    break;
                }

                // Final firmware step: imports the package the peer returned and empties
                // firmwaretemp whether the import worked or not. deleteFWFile then runs, and the
                // FIRMWARERP entry is removed even when the message has no file.
                case 6: {
                    if (msg1.getFFNM() != null) {
                        DebugCenter.putDebug(
                                "Case 6: RTT=" + msg1.getRTT() + " TID="
                                        + msg1.getTID(), 2);
                        int importform = -1;
                        importform = importfirmware(msg1.getFFNM());
                        if (importform > 0) {
                            delAllFile("firmwaretemp");
                            DebugCenter
                                    .putDebug(
                                            "Slave server Synchronize firmware successfully",
                                            2);
                        } else {
                            delAllFile("firmwaretemp");
                            DebugCenter.putDebug(
                                    "Slave server Synchronize firmware failed",
                                    2);
                        }
                        LogInfo.deleteFWFile();
                    }
                    TaskStatusMgr.RemoveTaskObject("FIRMWARERP");
                    break;
                }

                // Each scheduled code follows one pattern. A Task_Status keyed by the task ID is
                // registered when none exists or the existing one has status 0, using this
                // server's ID and the value 5 * 60 * 1000 = 300,000 ms. If putTaskObject returns a
                // negative result the message is dropped; otherwise the matching task object is
                // built with the listener, message, start time and USERID. A task ID whose entry
                // has any other status is not started again.
                case 100:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()), msg1.gettaskname(),
                                100,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            // continue skips the break and goes straight to the next queue read;
                            // nothing is logged for the dropped task.
                            continue;
                        }
                        new TaskBackupDatabase(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;

                // Same registration pattern as code 100; starts TaskExportLog.
                case 200:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()), msg1.gettaskname(),
                                200,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            continue;
                        }
                        new TaskExportLog(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;
                // Same registration pattern; starts TaskPowerControl.
                case 300:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()),
                                msg1.gettaskname(),
                                300,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            continue;
                        }
                        new TaskPowerControl(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;
                // Same registration pattern; starts TaskFirmwareUpgrade.
                case 400:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()), msg1.gettaskname(),
                                400,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            continue;
                        }
                        new TaskFirmwareUpgrade(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;
                // Same registration pattern; starts TaskBackupConfiguration.
                case 500:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()), msg1.gettaskname(),
                                500,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            continue;
                        }
                        new TaskBackupConfiguration(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;
                // Same registration pattern; starts TaskExportDeviceLog.
                case 600:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()), msg1.gettaskname(),
                                600,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            continue;
                        }
                        new TaskExportDeviceLog(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;
                // Same registration pattern; starts TaskExportSessionHistory.
                case 700:
                    if (TaskStatusMgr.getTaskStatus(String.valueOf(msg1
                            .gettaskid())) == null
                            || (TaskStatusMgr.getTaskStatus(String
                                    .valueOf(msg1.gettaskid())).getTaskStatus() == 0)) {
                        Task_Status wStatus = new Task_Status(String
                                .valueOf(msg1.gettaskid()), msg1.gettaskname(),
                                700,
                                1, msg1
                                        .getscheduletype(), 5 * 60 * 1000L);
                        wStatus.setLastaccesstick(System.currentTimeMillis());
                        wStatus.setLastaccesstime(System.currentTimeMillis());
                        wStatus.setServerID(mySVID);
                        if (TaskStatusMgr.putTaskObject(wStatus) < 0) {
                            continue;
                        }
                        new TaskExportSessionHistory(this.listener, msg1,
                                System.currentTimeMillis(), this.USERID);
                    }
                    break;
                }
            } catch (Exception e) {
                // Catches an Exception from any branch. For replication and firmware codes (RTT
                // below 100) the replicate slot is released so that later replication messages can
                // claim it. An event with code 0520031 then names the task, or "Replicate database
                // task" when the task has no name. The shared connection field is closed when set,
                // and the loop moves on to the next message.
                e.printStackTrace();
                if (msg1 != null) {
                    String taskname;

                    if (msg1.getRTT() < 100) {
                        TaskStatusMgr.cleanReplicateTask();
                    }
                    LogInfo err = new LogInfo();
                    taskname = msg1.gettaskname();
                    if (taskname != null && !taskname.equals("")) {
                        err.addParameters(taskname, 0);
                    } else {
                        err.addParameters("Replicate database task", 0);
                    }
                    err.putlog("0520031", "", "",
                            err.mParameters);
                }
                DebugCenter.putDebug("Throw exception !!!!", 0);
                if (con != null) {
                    try {
                        con.close();
                    } catch (Exception ex) {
                    }
                }
                if (fDbg != null) {
                    try {
                        fDbg.close();
                    } catch (Exception ex) {

                    }
                }

            }
        }
    }

    /**
     * Posts one file to the peer at RIP:RPT through UtilFile. RRT, RPT1, TID and mySID go into the
     * query string. For example, RRT 1, RPT1 5, TID 42 and SID S1 give
     * /ccadmin/mgrsvr.srv?type=6&RRT=1&RPT=5&TID=42&SID=S1. RPT is the port connected to, while
     * RPT1 is only passed on in the URL.
     */
    public boolean UploadFiles(String RIP, int RPT, String filename, int RRT,
            int RPT1, int TID, String mySID) {

        String requrl = "/ccadmin/mgrsvr.srv?type=6&RRT=" + RRT + "&RPT="
                + RPT1 + "&TID=" + TID + "&SID=" + mySID;
        UtilFile utl = new UtilFile(requrl, filename, RIP, RPT);
        boolean result = true;
        String imgStatus = utl.PostFileMethod();
        // An empty status string from PostFileMethod is the only failure signal; any other reply,
        // whatever it says, counts as success.
        if (imgStatus.equalsIgnoreCase("")) {
            DebugCenter.putDebug("invalid file can not be uploaded", 0);
            result = false;
        }

        return result;
    }

    /**
     * Removes a directory together with its contents, or a single file. A path that is neither,
     * such as one that does not exist, is left alone. Errors are logged and printed rather than
     * thrown, so callers cannot tell whether the delete worked.
     */
    private void delFolder(String folderPath) {
        try {
            String filePath = folderPath.toString();
            java.io.File myFilePath = new java.io.File(filePath);
            if (myFilePath.isDirectory()) {
                delAllFile(folderPath);
                myFilePath.delete();
            } else if (myFilePath.isFile()) {
                if (myFilePath.exists()) {
                    myFilePath.delete();
                }
            }
        } catch (Exception e) {
            DebugCenter.putDebug("Failed to delete the folder: " + folderPath, 0);
            e.printStackTrace();
        }
    }

    /**
     * Empties a directory but keeps the directory itself. A missing path is created with mkdirs
     * and the method returns, so "temp" always exists after a cleanup. A path naming a plain file
     * is left as it is. For example, with temp/a.zip and temp/sub/b.csv, both files and sub are
     * removed and temp stays.
     */
    private void delAllFile(String path) {
        File myFilePath = new File(path);
        if (!myFilePath.exists()) {
            myFilePath.mkdirs();
            return;
        }

        if (!myFilePath.isDirectory()) {
            return;
        }
        String[] tempList = myFilePath.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // A separator is added only when the path lacks a trailing one; the recursive calls
            // below always add one.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + File.separator + tempList[i]);
                delFolder(path + File.separator + tempList[i]);
            }
        }
    }

    /**
     * Returns the UPLOADFILE folder under the install directory, creating it when absent. It
     * returns "" when the path exists as a plain file or cannot be created, which the import
     * methods treat as failure.
     */
    private String getfilepath() {
        String path = CC1KConfigApi.GetInstallDir() + File.separator
                + "UPLOADFILE";

        File upfile = new File(path);
        if (upfile.exists()) {
            if (upfile.isDirectory()) {
                return path;
            } else {
                return "";
            }
        } else {
            boolean success = upfile.mkdirs();
            if (success) {
                return path;
            } else {
                return "";
            }
        }

    }

    /**
     * Zips the whole UPLOADFILE folder into zipfile, with entry names taken relative to that
     * folder. It returns the zip path on success. It returns "" when the folder cannot be found or
     * created, when it exists as a plain file, or when zipping throws.
     */
    public String eportFirmware(String zipfile) {

        String ret = "";

        String path = getfilepath();
        if (path == null || path.equals("")) {
            return "";
        }

        String resultfile = zipfile;
        String[] srcpath = new String[1];
        srcpath[0] = path;
        ZipOutputStream out = null;
        try {
            File firmware_path = new File(path);
            if (firmware_path.exists()) {
                if (!firmware_path.isDirectory()) {
                    return "";
                } else if (firmware_path.list().length < 1) {
                    FileOutputStream fosout = new FileOutputStream(resultfile);
                    fosout.close();
                    fosout = null;
                    return resultfile;
                }
            } else {
                boolean cre = firmware_path.mkdirs();
                if (!cre) {
                    return "";
                }
            }

            // The archive is written with default Deflater compression. The loop covers the one
            // source path set above.
            out = new ZipOutputStream(new FileOutputStream(resultfile));
            out.setLevel(Deflater.DEFAULT_COMPRESSION);
            for (int i = 0; i < srcpath.length; i++) {
                zipAllFiles(new File(srcpath[i]),
                        out, path);
            }
            out.close();
            out = null;
            ret = resultfile;
        } catch (Exception e) {
            ret = "";
        }
        return ret;

    }

    /**
     * Extracts a zip into unzippath and deletes the archive afterwards. It returns 1 on success or
     * when there is nothing to extract, -1 on an I/O error or an entry that would land outside the
     * target, and -2 when the path is the text "false". Callers treat any result of zero or below
     * as failure.
     */
    public static int Uncompress(String zipfilepath, String unzippath) {
        // Decompress zip file
        try {
            String zipfilename = zipfilepath;
            if (zipfilename.equals("false")) {
                return -2;
            }
            File zipfile = new File(zipfilename);
            // A missing file also reports length 0, so both a missing and an empty archive return
            // 1 without extracting or deleting anything.
            if (zipfile.length() < 1) {
                return 1;
            }

            File unzippathfile = new File(unzippath);
            // Canonical paths resolve .. parts and links, so the containment test below compares
            // real locations.
            String unzipbase = unzippathfile.getCanonicalPath();
            ZipFile zipFile =
                    new ZipFile(zipfile, ZipFile.OPEN_READ);

            Enumeration emu = zipFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) emu.nextElement();
                String zipfileentryname = entry.getName();
                System.out.println("Extracting: " + entry);
                File tmp_file = new File(unzippathfile, zipfileentryname);
                String tmp_path = tmp_file.getCanonicalPath();
                // Each entry's canonical target must equal the base or lie beneath it plus a
                // separator. For example, base /a/b with entry ../c resolves to /a/c, which fails
                // both tests, so the archive is closed and -1 returned. Files extracted before
                // that entry stay where they are.
                if (!tmp_path.equals(unzipbase)
                        && !tmp_path.startsWith(unzipbase.endsWith(File.separator)
                                ? unzipbase : unzipbase + File.separator)) {
                    zipFile.close();
                    return -1;
                }
                //If it is directory,sub-file not extract
                tmp_file.getParentFile().mkdirs();
                if (entry.isDirectory()) {
                    continue;
                }

                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;

                // Each file entry is copied in chunks of up to BUFFER bytes through a buffered
                // stream, which is flushed and closed before the next entry.
                bis = new BufferedInputStream(zipFile.getInputStream(entry));

                int bufread;
                byte buffer[] = new byte[BUFFER];
                fos = new FileOutputStream(tmp_file);
                bos = new BufferedOutputStream
                        (fos, BUFFER);
                while ((bufread = bis.read(buffer, 0, BUFFER)) !=
                        -1) {
                    bos.write(buffer, 0, bufread);
                }
                bos.flush();
                bos.close();
                bis.close();
            }
            // The archive is closed and deleted only after every entry was extracted.
            zipFile.close();

            // delete the zipfile
            zipfile.delete();

            return 1;
        } catch (IOException iox) {
            iox.printStackTrace();
            return -1;
        }
    }

    /**
     * Walks a folder tree depth first and writes each regular file as one zip entry. The entry
     * name is the file path with rootpath cut from the front and separators turned into '/'.
     */
    private static void zipAllFiles(File file,
            ZipOutputStream out, String rootpath) {
        if (file.isDirectory()) {
            String fileList[] = file.list();

            for (int i = 0; i < fileList.length; i++) {

                File tmp = new File(file, fileList[i]);

                zipAllFiles(tmp, out,
                        rootpath);
            }
        } else {
            FileInputStream fis;
            byte buffer[] = new byte[BUFFER];
            int len;
            try {
                fis = new FileInputStream(file.getPath());
                // Because rootpath has no trailing separator, names keep a leading slash. For
                // example, rootpath /opt/UPLOADFILE and file /opt/UPLOADFILE/a/b.bin give the
                // entry /a/b.bin.
                String zipentryname = file.getPath().
                        substring(rootpath.length());
                out.
                        putNextEntry(new ZipEntry(zipentryname.
                        replace(File.separatorChar,
                        '/')));
                while ((len = fis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
                fis.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the replication archive from an LDAP export and the LogDB folder. form above 0
     * targets db.zip and any other value register.zip, and temp is cleared first. It returns 1 on
     * success and -1 when any stage fails, clearing temp again on failure.
     */
    private int exportdata(int form, String svrid1, String svrid2) {
        int ret = 1;
        delAllFile("temp");
        String zipfn = null;
        if (form > 0) {
            zipfn = this.zip_fullname;
            DebugCenter.putDebug(
                    "Replication Database--->export data---->start to clean temp directory", 2);
        } else {
            zipfn = this.reg_fullname;
            DebugCenter.putDebug(
                    "Register --->export data---->start to clean temp directory", 2);
        }
        // Order matters: the LDAP data is written to ldapdb.ldif, LogDB is zipped into 4MDB.zip,
        // and only then does Compress4MDB build the final archive.
        if (ad4m.LdifExport(this.ldap_fullname) >= 0) {
            String[] srcpath = new String[1];
            String keydbpath = System.getProperty("user.dir") + File.separator
                    + "LogDB";

            srcpath[0] = keydbpath;
            if (MyZipTool.Compresskillpath(this.derby4m_fullname, srcpath)) {
                if (MyZipTool.Compress4MDB(zipfn)) {
                    try {
                        // The two intermediate files are removed once the final archive exists;
                        // errors while removing them are ignored.
                        File fdm = new File(this.derby4m_fullname);
                        if (fdm.exists()) {
                            fdm.delete();
                        }
                        fdm = new File(this.ldap_fullname);
                        if (fdm.exists()) {
                            fdm.delete();
                        }
                    } catch (Exception exx1) {
                    }
                } else {
                    ret = -1;
                    DebugCenter
                            .putDebug(
                            "Export data -->Compress data file failed", 0);
                    delAllFile("temp");
                    return ret;
                }
            } else {
                ret = -1;
                DebugCenter
                        .putDebug("Export Derby Database failed", 0);
                delAllFile("temp");
                return ret;
            }
        } else {
            ret = -1;
            DebugCenter.putDebug("Export LDAP Database failed", 0);
            delAllFile("temp");
            return ret;
        }

        return ret;
    }

    /**
     * CSV variant of the export. After the LDAP export it writes the log, task, device log and
     * session history tables as CSV files, then compresses into db.zip (form above 0) or
     * register.zip. The first failing step clears temp and returns -1. On success the seven
     * staging files are deleted where present and 1 is returned.
     */
    private int exportdata(int form) {

        int ret = 1;
        DebugCenter.putDebug(
                "Register or Replication--->export data---->start to clean temp directory", 2);
        delAllFile("temp");
        String zipfn = null;
        if (form > 0) {
            zipfn = this.zip_fullname;
        } else {
            zipfn = this.reg_fullname;
        }
        if (ad4m.LdifExport(this.ldap_fullname) >= 0) {
            if (li.packagelog(this.derby_fullname)) {
                DebugCenter.putDebug("Compress to destination file is ::::::" + zipfn,
                        2);
                if (li.packagetask(task_fullname)) {
                    if (li.packagedevicelog(this.devlog_fullname)) {
                        if (li.packagesessionhistory(this.sesshis_fullname)) {
                            if (MyZipTool.Compress(zipfn)) {
                                try {
                                    File f = new File(this.derby_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    f = new File(this.devlog_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    f = new File(this.sesshis_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    f = new File(this.ldap_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    f = new File(this.firmware_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    f = new File(this.appf_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    f = new File(this.task_fullname);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                } catch (Exception ex) {
                                }
                            } else {
                                ret = -1;
                                DebugCenter.putDebug(
                                        "Compress data file failed", 0);
                                delAllFile("temp");
                                return ret;
                            }
                        } else {
                            ret = -1;
                            DebugCenter.putDebug(
                                    "Export sessionhistory failed", 0);
                            delAllFile("temp");
                            return ret;
                        }
                    } else {
                        ret = -1;
                        DebugCenter.putDebug("Export devicelog failed", 0);
                        delAllFile("temp");
                        return ret;
                    }
                } else {
                    ret = -1;
                    DebugCenter.putDebug("Export task failed", 0);
                    delAllFile("temp");
                    return ret;
                }
            } else {
                ret = -1;
                DebugCenter.putDebug(
                        "Export Derby Database failed", 0);
                delAllFile("temp");
                return ret;
            }
        } else {
            ret = -1;
            DebugCenter.putDebug("Export LDAP Database failed", 0);
            delAllFile("temp");
            return ret;
        }

        return ret;
    }

    /**
     * Unpacks and merges a replication archive. It returns 1 on success and 2 for a register.txt
     * request. It returns -1 for a missing file, a missing upload folder or a merge failure, -2
     * for unpack problems or missing parts, -3 when the LDAP import fails, -4 when the Derby stage
     * fails, and -5 for any other exception. Callers only test for a value above zero or equal to
     * 2.
     */
    private int importdata(String zipfilename, int form, String svrid1,
            String svrid2) {

        File zipfile = new File(zipfilename);
        if (!zipfile.exists()) {
            DebugCenter.putDebug("compress file do not exist", 0);
            return -1;
        }
        String importpath = getfilepath();

        if (importpath == null || importpath.equals("")) {
            return -1;
        }
        // A register.txt upload carries no data. temp is cleared, the file deleted and 2 returned,
        // which tells case 1 to reply with a registration export.
        if (zipfile.getName().equalsIgnoreCase("register.txt")) {
            delAllFile("temp");
            delFolder(zipfilename);
            return 2;
        }

        int isregister = 1;

        // A register.zip import runs in register mode (isregister 0), and the UPLOADFILE folder is
        // emptied first. The name must match exactly here, while register.txt above is matched
        // without regard to case.
        if (zipfile.getName().compareTo("register.zip") == 0) {
            isregister = 0;
            delAllFile(importpath);
        }

        int ret = -1;

        try {
            // A stale 4MDB.zip is removed, so the existence check below only passes for a file
            // that this archive supplied.
            File keydb = new File(this.derby4m_fullname);
            if (keydb.exists()) {
                keydb.delete();
            }
            // The archive is unpacked into the working directory and then deleted. Its contents
            // must produce ldapdb.ldif and 4MDB.zip under temp, or the method returns -2.
            if (!MyZipTool.Uncompress(zipfilename, this.FILEPATH)) {
                DebugCenter.putDebug("Uncompress file failed", 0);
                delAllFile("temp");
                delFolder(zipfilename);
                ret = -2;
                return ret;
            }
            delFolder(zipfilename);

            File ldap = new File(this.ldap_fullname);
            if (!ldap.exists()) {
                ret = -2;
                return ret;
            }
            if (!new File(this.derby4m_fullname).exists()) {
                ret = -2;
                return ret;
            }
            // The LDAP import receives the register mode and the form; a negative result clears
            // temp and returns -3.
            ret = ad4m.LdifImport(isregister, ldap, form);
            if (ret < 0) {
                DebugCenter.putDebug("Import LDAP data failed", 0);
                delAllFile("temp");
                ret = -3;
                return ret;
            }

            //LDAP import success
            if (form == 1) {
                // For form 1 only (case 2), the auth key info is upgraded for this server and the
                // synch task is finished for the peer, before the Derby merge starts.
                listener.t2cUpgradeAuthKeyInfo(0, svrid1, 1);
                listener.t2cSynchTaskFinish(1, svrid2);
            }
            // Derby data is unpacked into a 4MDB folder under the working directory, which is
            // created if needed. An existing plain file of that name, or a failed mkdirs, returns
            // -2 without clearing temp.
            String keydbpath = System.getProperty("user.dir") + File.separator
                    + "4MDB";
            File dbpathfile = new File(keydbpath);
            if (dbpathfile.exists()) {
                if (!dbpathfile.isDirectory()) {
                    return -2;
                }
            } else {
                if (!dbpathfile.mkdirs()) {
                    return -2;
                }
            }
            if (!MyZipTool.Uncompress(this.derby4m_fullname, keydbpath)) {
                DebugCenter.putDebug("Import Derby data failed", 0);
                delAllFile("temp");
                ret = -4;
                return ret;
            }
            delAllFile("temp");
            int derbyret = -1;
            try {
                // The merge uses the register flag of the current replicate task. This relies on
                // run having claimed or kept that task before importing, as cases 1 and 2 do.
                MergeDatabase maker = new MergeDatabase(keydbpath,
                        TaskStatusMgr.getReplicateTask().getRegisterFlag());
                derbyret = maker.mergeDB();
                delAllFile("temp");
                // Each negative merge code from -1 to -9 names the table that failed in the debug
                // log, and all of them map to -1. Only a merge result of 1 returns success; any
                // other value also gives -1.
                switch (derbyret) {
                    case -1:
                        DebugCenter.putDebug("Import Log data failed", 0);
                        ret = -1;
                        break;
                    case -2:
                        DebugCenter.putDebug(
                                "Import DeviceLog data failed", 0);
                        ret = -1;
                        break;
                    case -3:
                        DebugCenter.putDebug(
                                "Import SessionHistory data failed", 0);
                        ret = -1;
                        break;
                    case -4:
                        DebugCenter.putDebug(
                                "Import Event data failed", 0);
                        ret = -1;
                        break;
                    case -5:
                        DebugCenter.putDebug(
                                "Import SystemConfig data failed", 0);
                        ret = -1;
                        break;
                    case -6:
                        DebugCenter.putDebug(
                                "Import Notification data failed", 0);
                        ret = -1;
                        break;
                    case -7:
                        DebugCenter.putDebug(
                                "Import DeviceConfig data failed", 0);
                        ret = -1;
                        break;
                    case -8:
                        DebugCenter.putDebug("Import Task data failed", 0);
                        ret = -1;
                        break;
                    case -9:
                        DebugCenter.putDebug(
                                "Import Firmware data failed", 0);
                        ret = -1;
                        break;
                    case 1:
                        return 1;
                    default:
                        ret = -1;
                        break;
                }
            } catch (Exception ex) {
                DebugCenter.putDebug("Import Derby data failed", 0);
                delAllFile("temp");
                ret = -4;
                return ret;
            }
        } catch (Exception ex1) {
            // Any other exception from the unpack or LDAP steps returns -5 without clearing temp.
            ret = -5;
            return ret;
        }
        return ret;
    }

    /**
     * CSV variant of the import. It accepts the same register.txt and register.zip special cases,
     * then requires the LDAP file and the log, device log, session history and task CSV files
     * after unpacking. The LDAP import and the four merges run in order; the first failure clears
     * temp and returns -3 or -4, and 1 is returned when all succeed.
     */
    private int importdata(String zipfilename, int form) {

        File zipfile = new File(zipfilename);
        if (!zipfile.exists()) {
            DebugCenter.putDebug("compress file do not exist", 0);
            return -1;
        }
        String importpath = getfilepath();

        if (importpath == null || importpath.equals("")) {
            return -1;
        }
        if (zipfile.getName().equalsIgnoreCase("register.txt")) {
            delAllFile("temp");
            delFolder(zipfilename);
            return 2;
        }

        int isregister = 1;

        if (zipfile.getName().compareTo("register.zip") == 0) {
            isregister = 0;
            delAllFile(importpath);
        }

        int ret = -1;
        // Leftover staging files are removed before unpacking, so the existence checks below see
        // only what this archive supplied. Errors while removing them are ignored.
        try {
            File f = new File(this.derby_fullname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.devlog_fullname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.sesshis_fullname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.ldap_fullname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.firmware_fullname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.appf_fullname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.task_fullname);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ex) {
        }
        if (!MyZipTool.Uncompress(zipfilename, this.FILEPATH)) {
            DebugCenter.putDebug("Uncompress file failed", 0);
            delAllFile("temp");
            delFolder(zipfilename);
            ret = -2;
            return ret;
        }
        delFolder(zipfilename);

        // Each required file is checked separately; any one missing returns -2 without clearing
        // temp.
        File ldap = new File(this.ldap_fullname);
        if (!ldap.exists()) {
            ret = -2;
            return ret;
        }

        File derby = new File(this.derby_fullname);
        if (!derby.exists()) {
            ret = -2;
            return ret;
        }

        File devlog = new File(this.devlog_fullname);
        if (!devlog.exists()) {
            ret = -2;
            return ret;
        }

        File sesshis = new File(this.sesshis_fullname);
        if (!sesshis.exists()) {
            ret = -2;
            return ret;
        }

        File task = new File(this.task_fullname);
        if (!task.exists()) {
            ret = -2;
            return ret;
        }

        // Same LDAP step as the Derby variant, with no listener calls afterwards whatever the
        // form.
        ret = ad4m.LdifImport(isregister, ldap, form);
        if (ret < 0) {
            DebugCenter.putDebug("Import LDAP data failed", 0);
            delAllFile("temp");
            ret = -3;
            return ret;
        }
        // Merges run in the order log, task, device log, session history, each in the register
        // mode found above. An earlier failure stops the later merges.
        if (!li.mergelog(this.derby_fullname, isregister)) {
            DebugCenter.putDebug("Import Derby data failed", 0);
            delAllFile("temp");
            ret = -4;
            return ret;
        }

        if (!li.mergetask(this.task_fullname, isregister)) {
            DebugCenter.putDebug("Import task failed", 0);
            delAllFile("temp");
            ret = -4;
            return ret;
        }

        if (!li.mergedevicelog(this.devlog_fullname, isregister)) {
            DebugCenter.putDebug("Import devicelog failed", 0);
            delAllFile("temp");
            ret = -4;
            return ret;
        }

        if (!li.mergesessionhistory(this.sesshis_fullname, isregister)) {
            DebugCenter.putDebug("Import sessionhistory failed", 0);
            delAllFile("temp");
            ret = -4;
        } else {
            ret = 1;
            delAllFile("temp");
        }

        return ret;
    }

    /**
     * Formats a millisecond clock as "yyyy-MM-dd HH:mm:ss" in GMT. The formatter's own zone
     * decides the output, so the default-zone Calendar has no effect on it. For example, 61,000 ms
     * gives 00:01:01 on the epoch day.
     */
    private String getGMTTIME(long mils) {
        String titemin =
                new String("yyyy-MM-dd HH:mm:ss");
        String gmttime = "";
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(mils);
        SimpleDateFormat bartDateFormat =
                new SimpleDateFormat(titemin);

        bartDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        gmttime = bartDateFormat.format(calendar.getTime());
        return gmttime;
    }

    /**
     * Reverses changeFileName. It removes the "<millis>STSTST" prefix from the file name by
     * renaming the file, and returns "<millis>\n<new path>". It returns "" when the file is
     * missing, is not a regular file, has no marker, or cannot be renamed.
     */
    private String getTime(String filename) {
        String timestr = null;
        File file = new File(filename);
        if (!file.exists()) {
            return "";
        }
        if (!file.isFile()) {
            return "";
        }

        String oldFileName = file.getName();

        // Only the name is searched for the marker; the cut keeps the marker's six characters, so
        // "12345STSTSTdb.zip" gives timestr "12345STSTST". The replace then runs over the full
        // path.
        int ind = oldFileName.indexOf("STSTST");
        if (ind < 0) {
            return "";
        }
        timestr = oldFileName.substring(0, ind + 6);
        String newFileName = filename.replace(timestr, "");
        try {
            File dest = new File(newFileName);
            if (!file.renameTo(dest)) {
                return "";
            } else {
                String t1 = timestr.substring(0, timestr.indexOf("STSTST"));
                newFileName = t1 + "\n" + newFileName;
                return newFileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Splits text into a key/value table. con is a regular expression for String.split, and each
     * piece splits at its first '='. For example, "A=1,B=x=y" gives A to 1 and B to x=y. A
     * repeated key keeps the later value. It returns null when either argument is null or empty. A
     * piece without '=' throws StringIndexOutOfBoundsException.
     */
    private Hashtable getProHash(String con, String prop) {
        Hashtable<String, String> rh = null;
        String key = "";
        String value = "";
        String tmp = "";
        if (con != null && !con.equals("") && prop != null && !prop.equals("")) {
            rh = new Hashtable<String, String>();
            String[] s = prop.split(con);
            for (int i = 0; i < s.length; i++) {
                tmp = (String) s[i];
                key = tmp.substring(0, tmp.indexOf("="));
                value = tmp.substring(tmp.indexOf("=") + 1);
                rh.put(key, value);
            }
        } else {
            return null;
        }
        return rh;
    }

    /**
     * Renames a file by putting the current millisecond clock and STSTST before its name. For
     * example, /x/db.zip at clock value 12345 becomes /x/12345STSTSTdb.zip. It returns the new
     * path, or "" when the file is missing, is not a regular file, or the rename fails.
     */
    private String changeFileName(String filename) {
        String newFileName = "";
        File file = new File(filename);
        if (!file.exists()) {
            return "";
        }
        if (!file.isFile()) {
            return "";
        }

        String oldFileName = file.getName();
        long nowtime = System.currentTimeMillis();
        newFileName = filename.replace(oldFileName,
                String.valueOf(nowtime) + "STSTST" + oldFileName);
        try {
            File dest = new File(newFileName);
            if (!file.renameTo(dest)) {
                return "";
            } else {
                return newFileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The local server ID comes from the listener's database each time it is called.
     */
    private String getLocalServerID() {
        String ret = listener.getDBLocalServerID();
        return ret;
    }

    /**
     * Builds "year-MM-dd HH:mm:ss" from the calendar's own zone. MONTH is zero-based in Calendar,
     * so 1 is added; for example, MONTH 0 prints as 01 if fillInt pads to two digits.
     */
    private String getDate(Calendar cal) {
        String ret = "";
        ret += cal.get(Calendar.YEAR) + "-"
                + MyUtils.fillInt(cal.get(Calendar.MONTH) + 1) + "-"
                + MyUtils.fillInt(cal.get(Calendar.DATE));
        ret += " " + MyUtils.fillInt(cal.get(Calendar.HOUR_OF_DAY))
                + ":" + MyUtils.fillInt(cal.get(Calendar.MINUTE))
                + ":" + MyUtils.fillInt(cal.get(Calendar.SECOND));
        return ret;
    }

    private String getSyncFile(String sID, String tID, String targetPath) {
        String ret = "";

        return null;
    }

    private String getLocalIP(String remoteIP) {
        NetworkManager nm = NetworkManager.getInstance();
        try {
            InetAddress ad = InetAddress.getByName(remoteIP);
            byte[] iparray = ad.getAddress();
            // An address that is not 4 bytes is handled as IPv6. The string list and byte list are
            // read by the same index, so their order must match.
            if (iparray.length != 4) {
                String[] mylocal_v6 = nm.getMyLocalIP_v6();
                byte[][] myIPv6 = nm.getMyIPs_v6();
                if (myIPv6 != null && myIPv6.length > 0) {
                    for (int i = 0; i < myIPv6.length; i++) {
                        if (nm.needProxyV6(myIPv6[i], iparray) == false) {
                            return mylocal_v6[i];
                        }
                    }
                    return "127.0.0.1";
                } else {
                    return "127.0.0.1";
                }
            } else {
                // IPv4 addresses come as ints, are turned into byte arrays for the test, and are
                // printed back as text with getIPString.
                int[] myIPs_v4 = nm.getMyIPs();
                if (myIPs_v4 != null && myIPs_v4.length > 0) {
                    for (int i = 0; i < myIPs_v4.length; i++) {
                        byte[] locIP = MyUtils.
                                int2bytearray(myIPs_v4[i]);
                        if (nm.needProxyV4(
                                locIP,
                                iparray) == false) {
                            return MyUtils.getIPString(locIP);

                        }
                    }
                    return "127.0.0.1";
                } else {
                    return "127.0.0.1";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "127.0.0.1";
        }
    }

    /**
     * Builds a firmware package and returns its path, or "" on failure. Form above 0 makes
     * fwfull.zip using the peer's file list fetched from rIP:rPort; other forms make
     * registerfw.zip without asking the peer. The package holds exportappf.csv and, when LogInfo
     * lists any images, an inner exportfirmware.zip.
     */
    public String exportFirmwareFile(int form, String rIP, int rPort) {
        String ret = "";
        String rfw_zipname;
        if (form > 0) {
            rfw_zipname = this.fw_fullname;
        } else {
            rfw_zipname = this.fw_regname;
        }
        try {
            delAllFile("firmwaretemp");
            String rfirmwarelist = "";
            String[] apps = null;
            if (form > 0) {
                rfirmwarelist = TaskStatusMgr.getRemoteFileList(rIP, rPort);
            }
            // A missing or empty reply, or one containing "fail", is treated as an empty list
            // before it is passed to eportfirmwarelist.
            if (rfirmwarelist == null || rfirmwarelist.length() < 1
                    || rfirmwarelist.indexOf("fail") > -1) {
                rfirmwarelist = "";
            }
            apps = LogInfo.eportfirmwarelist(rfirmwarelist);
            boolean no_remote_app = false;
            if (apps == null || apps.length < 1) {
                no_remote_app = true;
            }
            boolean ret1 = true;
            if (no_remote_app == false) {
                // With no images listed, the inner archive is skipped and ret1 stays true, so only
                // the appf table is packaged.
                ret1 = MyZipTool.testcp(this.fw_zipname, apps);

            }
            // A failed image archive or appf export ends the method with "", leaving firmwaretemp
            // as it is.
            if (!ret1 || !li.packageappf(this.fw_dbname)) {
                return "";
            }
            String[] apps1 = null;
            if (no_remote_app == false) {
                apps1 = new String[2];
                apps1[0] = this.fw_zipname;
                apps1[1] = this.fw_dbname;
            } else {
                apps1 = new String[1];
                apps1[0] = this.fw_dbname;
            }
            // The outer package wraps the table and, when present, the image archive. The two
            // inner files are deleted afterwards, so only the package remains.
            ret1 = MyZipTool.testcp(rfw_zipname, apps1);
            if (!ret1) {
                return "";
            }
            try {
                File f = new File(this.fw_dbname);
                if (f.exists()) {
                    f.delete();
                }
                f = new File(this.fw_zipname);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            ret = rfw_zipname;
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = "";
        }
        return ret;


    }

    /**
     * Unpacks a firmware package, extracts its images into UPLOADFILE and merges the appf table.
     * It returns 1 on success, 2 for register.txt, -1 for a missing file or upload folder, -2 for
     * unpack problems or a missing table, and -4 for image or merge failures. registerfw.zip
     * selects register mode and empties UPLOADFILE first.
     */
    private int importfirmware(String zipfilename) {

        File zipfile = new File(zipfilename);
        if (!zipfile.exists()) {
            DebugCenter.putDebug(
                    "firmware compress file do not exist", 0);
            return -1;
        }
        String importpath = getfilepath();

        if (importpath == null || importpath.equals("")) {
            return -1;
        }
        if (zipfile.getName().equalsIgnoreCase("register.txt")) {
            delAllFile("temp");
            delFolder(zipfilename);
            return 2;
        }

        int isregister = 1;

        // The registration package replaces the upload folder's contents, so stale images are
        // removed before the new ones arrive.
        if (zipfile.getName().compareTo("registerfw.zip") == 0) {
            delAllFile(importpath);
            isregister = 0;
        }

        int ret = -1;
        try {
            File f = new File(this.fw_dbname);
            if (f.exists()) {
                f.delete();
            }
            f = new File(this.fw_zipname);
            if (f.exists()) {
                f.delete();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Packages are unpacked into firmwaretemp and then deleted, even when unpacking fails.
        if (!MyZipTool.Uncompress(zipfilename, this.FILEPATH + File.separator + "firmwaretemp")) {
            DebugCenter.putDebug(
                    "Firmware Uncompress file failed", 0);
            delAllFile("firmwaretemp");
            delFolder(zipfilename);
            ret = -2;
            return ret;
        }
        delFolder(zipfilename);

        File sys = new File(this.fw_dbname);
        if (!sys.exists()) {
            ret = -2;
            return ret;
        }


        File img = new File(this.fw_zipname);
        boolean noimages = false;
        if (!img.exists()) {
            noimages = true;
        }
        // A missing image archive is allowed, since the package may hold only the table. When it
        // is present, the images are extracted into UPLOADFILE by Uncompress, whose containment
        // check and deletion apply. Any result of zero or below gives -4.
        if (noimages == false && Uncompress(this.fw_zipname, importpath) <= 0) {
            DebugCenter.putDebug(
                    "Import Firmware file failed", 0);
            delAllFile("firmwaretemp");
            ret = -4;
            return ret;
        }

        // The appf merge runs in the register mode chosen above. Both its success and its failure
        // end with firmwaretemp cleared.
        if (!li.mergeappf(this.fw_dbname, isregister)) {
            DebugCenter.putDebug(
                    "Import Firmware data failed", 0);
            delAllFile("firmwaretemp");
            ret = -4;
            return ret;
        }
        delAllFile("firmwaretemp");
        ret = 1;

        return ret;
    }

    /**
     * Zips the LogDB folder of the working directory into the given path. It returns that path on
     * success, or "" when testcp reports failure.
     */
    public static String export4mdb(String localfw_zip) {
        String local4mdb = "";
        local4mdb = localfw_zip;
        String keydbpath = System.getProperty("user.dir") + File.separator
                + "LogDB";
        String[] apps = new String[1];
        apps[0] = keydbpath;
        if (MyZipTool.testcp(local4mdb, apps)) {
            return local4mdb;
        } else {
            return "";
        }
    }
}
