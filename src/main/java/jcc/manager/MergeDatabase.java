/*
 * Copies the tables of the Derby database 4MDB, reached through the network client on localhost,
 * into this application's pooled database and merges them into the live tables. The constructor
 * rebuilds empty tmp-prefixed staging copies of nine local tables. It then exports each 4MDB table
 * to files in the working directory, imports those files into the staging tables, shuts 4MDB down
 * and deletes the folder given as derbyPath. mergeDB then runs the per-table merge methods in a
 * fixed order, each in its own transaction on a pooled connection, and drops the staging tables
 * afterwards. The field register_flag picks the mode for each merge, so the object must be
 * constructed before mergeDB runs, and the staging tables exist only between those two steps.
 */
package jcc.manager;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jcc.config.api.CC1KConfig;
import jcc.loglib.LogInfo;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

public class MergeDatabase {
    /**
     * Local table names touched by the merge; the SQL strings below spell these names out
     * literally, so renaming a table means changing both places.
     */
    public static final String TABFIRMWARE = "appliancefile";
    public static final String TABDEVICELOG = "devicelog";
    public static final String TABNOTIFICA = "emailtask";
    public static final String TABRELATION = "eventmailrelation";
    public static final String TABEVENT = "eventtable";
    public static final String TABLOG = "logrecordstable";
    public static final String TABSESSION = "sessionhistory";
    public static final String TABSYSCONF = "systemconfig";
    public static final String TABTASK = "taskmain";
    public static final String TABDEVCON = "deviceconfigration";

    /**
     * Connection to 4MDB over the Derby network client; the constructor uses it only for the
     * exports and for the final shutdown request.
     */
    protected Connection con4m;
    /**
     * Host and port of the Derby network server used for the export connection; host is fixed to
     * localhost and port comes from the internal configuration.
     */
    protected String host;
    protected String port;
    protected long l_lastclean;
    protected long l_lastsync;
    protected long l_lastsync_opposite;
    /**
     * Mode switch read by every merge method: below zero replaces local rows with the staged ones,
     * zero or above keeps local rows and merges by key and timetag. The constructor overwrites the
     * default of 1.
     */
    protected int register_flag = 1;

    /**
     * Recreates the nine staging tables as empty copies of the live tables' column layout and
     * reports whether every create succeeded. It takes its own pooled connection and closes it on
     * both paths; the constructor refuses to continue when this returns false.
     */
    private boolean preparetable() {
        DBConn dbConn = DBConnPool.getConnection();
        Statement statement = null;
        try {
            statement = dbConn.createStatement();

            // The drops run first so the creates below never meet an existing table; on a first
            // run the tables do not exist yet, and the drops fail.
            statement.addBatch("drop table tmpdevicelog");
            statement.addBatch("drop table tmpemailtask");
            statement.addBatch("drop table tmpeventmailrelation");
            statement.addBatch("drop table tmpeventtable");
            statement.addBatch("drop table tmplogrecordstable");
            statement.addBatch("drop table tmpsessionhistory");
            statement.addBatch("drop table tmpsystemconfig");
            statement.addBatch("drop table tmptaskmain");
            statement.addBatch("drop table tmpdeviceconfigration");

            // A failed drop throws; the exception is swallowed and the batch cleared, because a
            // missing staging table is the expected case rather than an error.
            try {
                statement.executeBatch();
            } catch (Exception e1) {
                statement.clearBatch();
            }

            // Cleared again on the success path, so both paths leave an empty batch before the
            // creates are queued.
            statement.clearBatch();

            // WITH NO DATA copies only the column definitions, so each staging table starts empty
            // but has the same columns as its live table, which the import and the merge
            // statements rely on.
            statement.addBatch("CREATE TABLE tmpdevicelog AS SELECT * FROM devicelog WITH NO DATA");
            statement.addBatch("CREATE TABLE tmpemailtask AS SELECT * FROM emailtask WITH NO DATA");
            statement.addBatch("CREATE TABLE tmpeventmailrelation AS SELECT * FROM eventmailrelation WITH NO DATA");
            statement.addBatch("CREATE TABLE tmpeventtable AS SELECT * FROM eventtable WITH NO DATA");
            statement.addBatch("CREATE TABLE tmplogrecordstable AS SELECT * FROM logrecordstable WITH NO DATA");
            statement.addBatch("CREATE TABLE tmpsessionhistory AS SELECT * FROM sessionhistory WITH NO DATA");
            statement.addBatch("CREATE TABLE tmpsystemconfig AS SELECT * FROM systemconfig WITH NO DATA");
            statement.addBatch("CREATE TABLE tmptaskmain AS SELECT * FROM taskmain WITH NO DATA");
            statement.addBatch("CREATE TABLE tmpdeviceconfigration AS SELECT * FROM deviceconfigration WITH NO DATA");

            // Statement and connection are closed before the counts are checked, so the early
            // return below leaves nothing open.
            int[] ii = statement.executeBatch();
            statement.close();
            dbConn.close();

            // Any negative update count is treated as a failed create; for example counts {0, 0,
            // -3, 0, ...} return false even though the later creates ran.
            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ex) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.close();
                } catch (Exception ex) {
                }
            }

            return false;
        }
    }

    /**
     * Stages the other database's rows for merging: prepares empty staging tables, exports each
     * table of 4MDB to files, imports them into the staging tables, removes the files, shuts 4MDB
     * down and deletes the folder at derbyPath. A staging failure throws IOException directly;
     * failures inside the try, including a missing folder, reach the caller wrapped in
     * SQLException.
     */
    public MergeDatabase(String derbyPath, int register_flag) throws SQLException, IOException {
        this.register_flag = register_flag;

        // The staging tables must exist before the imports, which write into them by name.
        if (!preparetable()) {
            // Thrown before the try below, so this IOException reaches the caller unwrapped.
            throw new IOException("Database error");
        }

        // This pooled connection writes into the staging tables; the export side uses con4m
        // instead.
        DBConn dbConn = DBConnPool.getConnection();

        try {
            File fd = new File(derbyPath);

            // derbyPath must name an existing directory; a missing path and a plain file both fail
            // with the same message.
            if (!fd.exists()) {
                throw new IOException("Database is not exist.");
            }

            if (!fd.isDirectory()) {
                throw new IOException("Database is not exist.");
            }

            Class.forName("org.apache.derby.jdbc.ClientDriver");

            this.host = "localhost";
            // The value 1527 passed to getCfg is Derby's standard network server port.
            this.port = new CC1KConfig("InternalConfig", "Internal Derby Port").getCfg("1527");

            // Opens database 4MDB on the network server with fixed credentials; the same URL with
            // shutdown=true is used at the end.
            con4m = DriverManager.getConnection("jdbc:derby://" + host + ":" + port + "/4MDB;", "dbadmin", "<DB_PASSWORD>");

            // export every table of the other database to files, then import them into the local tmp tables
            String devlogfile = System.getProperty("user.dir") + File.separator + "DEVICELOG" + System.currentTimeMillis() + ".csv";
            // SYSCS_EXPORT_TABLE takes schema, table, file, column delimiter, character delimiter
            // and codeset; a null schema means the connection's current schema and a null
            // character delimiter means Derby's default double quote.
            PreparedStatement s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "DEVICELOG");
            // The export file goes into the process working directory, and the import further down
            // reads from the same path.
            s.setString(3, devlogfile);
            s.setString(4, ",");
            s.setString(5, null);
            // The UnicodeLittle codeset is repeated in every import below, so the files are read
            // back with the encoding they were written in.
            s.setString(6, "UnicodeLittle");
            // execute runs the export at once; the file is complete when the call returns, before
            // the next table is exported.
            s.execute();
            s.close();

            // Each file name carries its own currentTimeMillis reading, so names from one run may
            // differ in their number part; each name is kept in a local for the import and delete
            // steps.
            String sessionfile = System.getProperty("user.dir") + File.separator + "SESSIONHIS" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "SESSIONHISTORY");
            s.setString(3, sessionfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            // TASKMAIN is exported whole; rows of excluded task types are filtered later in
            // mergeTask, not here.
            String taskfile = System.getProperty("user.dir") + File.separator + "TASK" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "TASKMAIN");
            s.setString(3, taskfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            // All SYSTEMCONFIG rows are exported; mergeSystemConfig later reads only the settings
            // it names.
            String sysconffile = System.getProperty("user.dir") + File.separator + "SYSCONF" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "SYSTEMCONFIG");
            s.setString(3, sysconffile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            // Rows from this file feed mergeLog, which matches rows on the TT column.
            String logfile = System.getProperty("user.dir") + File.separator + "LOG" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "LOGRECORDSTABLE");
            s.setString(3, logfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            // Rows from this file feed mergeEvent, which keys events by eventid.
            String eventfile = System.getProperty("user.dir") + File.separator + "EVENT" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "EVENTTABLE");
            s.setString(3, eventfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            // EMAILTASK and EVENTMAILRELATION are exported separately but merged together in
            // mergeEmailTable, which links them by task_id.
            String emailfile = System.getProperty("user.dir") + File.separator + "NOTIFI" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "EMAILTASK");
            s.setString(3, emailfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            String relationfile = System.getProperty("user.dir") + File.separator + "RELATION" + System.currentTimeMillis() + ".csv";
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "EVENTMAILRELATION");
            s.setString(3, relationfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.execute();
            s.close();

            // DEVICECONFIGRATION is exported with the LOB variant: row data goes to the .csv file
            // and large-object values go to the separate .dat file.
            String devconfigfile = System.getProperty("user.dir") + File.separator + "DEVCONFIG" + System.currentTimeMillis() + ".csv";
            String devconfiglobfile = System.getProperty("user.dir") + File.separator + "DEVCONFIGLOB" + System.currentTimeMillis() + ".dat";
            // The seventh argument names the LOB file; the main file holds references into it, so
            // the .dat file has to stay in place until the import below has run.
            s = con4m.prepareStatement("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE_LOBS_TO_EXTFILE(?,?,?,?,?,?,?)");
            s.setString(1, null);
            s.setString(2, "DEVICECONFIGRATION");
            s.setString(3, devconfigfile);
            s.setString(4, ",");
            s.setString(5, null);
            s.setString(6, "UnicodeLittle");
            s.setString(7, devconfiglobfile);
            s.execute();
            s.close();

            // Imports run on the pooled connection, and each needs the exported columns to line up
            // with its staging table, which has the local live table's layout. Upper-case names
            // match the stored form of the unquoted names created in preparetable.
            CallableStatement proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE_LOBS_FROM_EXTFILE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPDEVICECONFIGRATION");
            proc.setString(3, devconfigfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            // A nonzero replace flag makes Derby empty the target table before loading it.
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            // The remaining tables use the plain import with the same argument pattern; only the
            // target table and the source file change.
            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            // Targets are always staging tables, so a failed import throws before any live table
            // has been changed.
            proc.setString(2, "TMPDEVICELOG");
            proc.setString(3, devlogfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPSESSIONHISTORY");
            proc.setString(3, sessionfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPTASKMAIN");
            proc.setString(3, taskfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPSYSTEMCONFIG");
            proc.setString(3, sysconffile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPLOGRECORDSTABLE");
            proc.setString(3, logfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPEVENTTABLE");
            proc.setString(3, eventfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();


            // Email tasks and their relations are imported as independent tables; keeping them
            // consistent is left to mergeEmailTable.
            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPEMAILTASK");
            proc.setString(3, emailfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();

            proc = dbConn.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE  (?,?,?,?,?,?,?)");
            proc.setString(1, null);
            proc.setString(2, "TMPEVENTMAILRELATION");
            proc.setString(3, relationfile);
            proc.setString(4, ",");
            proc.setString(5, null);
            proc.setString(6, "UnicodeLittle");
            proc.setString(7, "1");
            proc.execute();
            proc.close();


            // Both connections are closed before the files are deleted and before the shutdown
            // request.
            dbConn.close();
            con4m.close();

            // File.delete returns false instead of throwing, so a file that cannot be removed is
            // left behind without notice.
            File tmp = null;

            tmp = new File(devlogfile);
            tmp.delete();

            tmp = new File(sessionfile);
            tmp.delete();

            tmp = new File(taskfile);
            tmp.delete();

            tmp = new File(sysconffile);
            tmp.delete();

            tmp = new File(logfile);
            tmp.delete();

            tmp = new File(eventfile);
            tmp.delete();

            tmp = new File(emailfile);
            tmp.delete();

            tmp = new File(relationfile);
            tmp.delete();

            // Both the .csv file and the .dat file of the LOB export are removed.
            tmp = new File(devconfigfile);
            tmp.delete();

            tmp = new File(devconfiglobfile);
            tmp.delete();

            // Derby reports a successful shutdown by throwing SQLException, so an exception here
            // is expected and ignored.
            try {
                con4m = DriverManager.getConnection("jdbc:derby://" + host + ":" + port + "/4MDB;shutdown=true", "dbadmin", "<DB_PASSWORD>");
            } catch (Exception se) {
            }

            // The folder is deleted only after the shutdown request.
            delFolder(derbyPath);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Adds staged log records whose TT value has no match in LOGRECORDSTABLE; in replace mode the
     * table is emptied first, so every staged row goes in. Runs as one transaction and returns 1,
     * or -1 after rollback on any exception.
     */
    public int mergeLog() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            // Autocommit off keeps the delete and the insert in one transaction, so if the insert
            // fails, the rollback restores the rows the delete removed.
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            if (register_flag < 0) {
                stat.execute("delete from LOGRECORDSTABLE");
            }

            // Example: local TT values {10, 20} and staged {20, 30} insert only the row with TT
            // 30; the local row with TT 20 keeps its own column values.
            stat.execute("insert into LOGRECORDSTABLE (select * from TMPLOGRECORDSTABLE where not exists (select * from LOGRECORDSTABLE where LOGRECORDSTABLE.TT = TMPLOGRECORDSTABLE.TT))");
            stat.close();
            dbConn.commit();
            dbConn.close();
            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        // Only reached after an exception; -1 also identifies this step in mergeDB's result.
        return -1;
    }

    /**
     * Same scheme as mergeLog for DEVICELOG, matching rows on INSERTTIME and returning -2 on
     * failure.
     */
    public int mergeDevLog() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            // Replace mode empties DEVICELOG, after which the NOT EXISTS test passes for every
            // staged row.
            if (register_flag < 0) {
                stat.execute("delete from DEVICELOG");
            }

            // A row is added only when no local row has the same INSERTTIME; a local row with an
            // equal time is kept even if its other columns differ.
            stat.execute("insert into DEVICELOG (select * from TMPDEVICELOG where not exists (select * from DEVICELOG where DEVICELOG.INSERTTIME = TMPDEVICELOG.INSERTTIME))");
            stat.close();
            dbConn.commit();
            dbConn.close();
            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -2;
    }

    /**
     * Same scheme for SESSIONHISTORY, keyed on INSERTTIME, with failure code -3.
     */
    public int mergeSessionHistory() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            if (register_flag < 0) {
                stat.execute("delete from SESSIONHISTORY");
            }

            // Example: local INSERTTIME values {1000} and staged {1000, 2000} add only the 2000
            // row.
            stat.execute("insert into SESSIONHISTORY (select * from TMPSESSIONHISTORY where not exists (select * from SESSIONHISTORY where SESSIONHISTORY.INSERTTIME = TMPSESSIONHISTORY.INSERTTIME))");
            stat.close();
            dbConn.commit();
            dbConn.close();
            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -3;
    }

    /**
     * Merges event rows keyed by eventid, letting the row with the larger timetag win; replace
     * mode copies the staged set over the local one. Returns 1, or -4 on an exception or a
     * negative batch count.
     */
    public int mergeEvent() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            if (register_flag < 0) {
                // Replace mode deletes every local event, including ones that are missing from the
                // staged copy.
                stat.addBatch("delete from eventtable");
                stat.addBatch("insert into eventtable select * from tmpeventtable");
            } else {
                // Merge mode needs this order: stale local rows go first, then each staged event
                // whose id is now absent is inserted. Example: local id 7 with timetag 100 and
                // staged id 7 with timetag 200 deletes the local row, and the insert adds the
                // staged one; with a local timetag of 300, neither step touches id 7; a
                // staged-only id 9 is inserted. Equal timetags keep the local row.
                stat.addBatch("delete from eventtable where eventid IN ( select eventtable.eventid from eventtable,tmpeventtable where eventtable.EVENTID = tmpeventtable.eventid and eventtable.TIMETAG < tmpeventtable.timetag )");
                // The NOT IN subquery sees the table as it is after the delete, because the
                // statements of a batch run in order within the same transaction.
                stat.addBatch("insert into eventtable select * from tmpeventtable where eventid not in (select eventtable.eventid from eventtable)");
            }

            // The update counts come back in the order the statements were added.
            int[] ii = stat.executeBatch();
            stat.close();
            // The counts are checked after the commit, so by then the batch's changes are stored,
            // and a negative count changes only the return value to -4.
            dbConn.commit();
            dbConn.close();

            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return -4;
                }
            }

            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -4;
    }

    /**
     * Copies seventeen settings, each identified by the triple vname, vtype and model, from
     * tmpsystemconfig into systemconfig, three columns per setting: value1, value2 and timetag.
     * Rows are only updated, never inserted or deleted, so a setting missing locally stays
     * missing. Returns 1, or -5 on an exception or a negative count.
     */
    public int mergeSystemConfig() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            // Replace mode copies staged values unconditionally. Each right-hand side is a scalar
            // subquery: if the staged table lacks the setting, it yields NULL and the column
            // becomes NULL; if the staged table holds the setting twice, the subquery fails, the
            // batch throws and the transaction rolls back.
            if (register_flag < 0) {
                //limittype
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'log') where  vname='limittype' and vtype = 'String' and model = 'log'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'log') where  vname='limittype' and vtype = 'String' and model = 'log'");
                // timetag is copied as well, so later merges compare against the imported time.
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'log') where  vname='limittype' and vtype = 'String' and model = 'log'");

                // The same three columns for the devicelog model; each model is a separate row
                // with its own values.
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'devicelog') where  vname='limittype' and vtype = 'String' and model = 'devicelog'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'devicelog') where  vname='limittype' and vtype = 'String' and model = 'devicelog'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'devicelog') where  vname='limittype' and vtype = 'String' and model = 'devicelog'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'sessionhistory') where  vname='limittype' and vtype = 'String' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'sessionhistory') where  vname='limittype' and vtype = 'String' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'sessionhistory') where  vname='limittype' and vtype = 'String' and model = 'sessionhistory'");

                //syslogflag
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='syslogflag' and vtype = 'boolean' and model = 'devicelog') where  vname='syslogflag' and vtype = 'boolean' and model = 'devicelog'");
                // In this list, syslogflag exists only for the devicelog model, with vtype
                // boolean.
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='syslogflag' and vtype = 'boolean' and model = 'devicelog') where  vname='syslogflag' and vtype = 'boolean' and model = 'devicelog'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='syslogflag' and vtype = 'boolean' and model = 'devicelog') where  vname='syslogflag' and vtype = 'boolean' and model = 'devicelog'");

                //daylimit
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'log') where  vname='daylimit' and vtype = 'int' and model = 'log'");
                // daylimit, recordslimit, perpage and storemode follow the same per-model pattern
                // for log, devicelog and sessionhistory.
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'log') where  vname='daylimit' and vtype = 'int' and model = 'log'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'log') where  vname='daylimit' and vtype = 'int' and model = 'log'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'devicelog') where  vname='daylimit' and vtype = 'int' and model = 'devicelog'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'devicelog') where  vname='daylimit' and vtype = 'int' and model = 'devicelog'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'devicelog') where  vname='daylimit' and vtype = 'int' and model = 'devicelog'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'sessionhistory') where  vname='daylimit' and vtype = 'int' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'sessionhistory') where  vname='daylimit' and vtype = 'int' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'sessionhistory') where  vname='daylimit' and vtype = 'int' and model = 'sessionhistory'");

                //recordslimit
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'log') where  vname='recordslimit' and vtype = 'int' and model = 'log'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'log') where  vname='recordslimit' and vtype = 'int' and model = 'log'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'log') where  vname='recordslimit' and vtype = 'int' and model = 'log'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'devicelog') where  vname='recordslimit' and vtype = 'int' and model = 'devicelog'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'devicelog') where  vname='recordslimit' and vtype = 'int' and model = 'devicelog'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'devicelog') where  vname='recordslimit' and vtype = 'int' and model = 'devicelog'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'sessionhistory') where  vname='recordslimit' and vtype = 'int' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'sessionhistory') where  vname='recordslimit' and vtype = 'int' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'sessionhistory') where  vname='recordslimit' and vtype = 'int' and model = 'sessionhistory'");

                //perpage
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'log') where  vname='perpage' and vtype = 'int' and model = 'log'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'log') where  vname='perpage' and vtype = 'int' and model = 'log'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'log') where  vname='perpage' and vtype = 'int' and model = 'log'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'devicelog') where  vname='perpage' and vtype = 'int' and model = 'devicelog'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'devicelog') where  vname='perpage' and vtype = 'int' and model = 'devicelog'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'devicelog') where  vname='perpage' and vtype = 'int' and model = 'devicelog'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'sessionhistory') where  vname='perpage' and vtype = 'int' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'sessionhistory') where  vname='perpage' and vtype = 'int' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'sessionhistory') where  vname='perpage' and vtype = 'int' and model = 'sessionhistory'");

                //storemode
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'log') where  vname='storemode' and vtype = 'String' and model = 'log'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'log') where  vname='storemode' and vtype = 'String' and model = 'log'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'log') where  vname='storemode' and vtype = 'String' and model = 'log'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'devicelog') where  vname='storemode' and vtype = 'String' and model = 'devicelog'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'devicelog') where  vname='storemode' and vtype = 'String' and model = 'devicelog'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'devicelog') where  vname='storemode' and vtype = 'String' and model = 'devicelog'");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'sessionhistory') where  vname='storemode' and vtype = 'String' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'sessionhistory') where  vname='storemode' and vtype = 'String' and model = 'sessionhistory'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'sessionhistory') where  vname='storemode' and vtype = 'String' and model = 'sessionhistory'");

                // db version
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='CURVER' and vtype = 'String' and model = 'Derby') where vname='CURVER' and vtype = 'String' and model = 'Derby'");
                // CURVER under model Derby is copied like any other setting in this branch.
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='CURVER' and vtype = 'String' and model = 'Derby') where vname='CURVER' and vtype = 'String' and model = 'Derby'");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='CURVER' and vtype = 'String' and model = 'Derby') where vname='CURVER' and vtype = 'String' and model = 'Derby'");
            } else {
                //limittype
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'log') where  vname='limittype' and vtype = 'String' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                // Merge mode: each update fires only when the staged row for the same triple has a
                // larger timetag than the local row, which the EXISTS join checks.
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'log') where  vname='limittype' and vtype = 'String' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                // timetag is updated last on purpose: once it equals the staged value, the EXISTS
                // guard turns false, so copying it first would skip the value1 and value2 updates
                // for that setting. Example: local timetag 100, staged 200: value1 and value2
                // update while the guard still sees 100 < 200, and then timetag becomes 200.
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'log') where  vname='limittype' and vtype = 'String' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'devicelog') where  vname='limittype' and vtype = 'String' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'devicelog') where  vname='limittype' and vtype = 'String' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'devicelog') where  vname='limittype' and vtype = 'String' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'sessionhistory') where  vname='limittype' and vtype = 'String' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'sessionhistory') where  vname='limittype' and vtype = 'String' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='limittype' and vtype = 'String' and model = 'sessionhistory') where  vname='limittype' and vtype = 'String' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='limittype' and aa.vtype = 'String' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                //syslogflag
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='syslogflag' and vtype = 'boolean' and model = 'devicelog') where  vname='syslogflag' and vtype = 'boolean' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='syslogflag' and aa.vtype = 'boolean' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                // A staged timetag that is equal to or older than the local one leaves all three
                // columns unchanged.
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='syslogflag' and vtype = 'boolean' and model = 'devicelog') where  vname='syslogflag' and vtype = 'boolean' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='syslogflag' and aa.vtype = 'boolean' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='syslogflag' and vtype = 'boolean' and model = 'devicelog') where  vname='syslogflag' and vtype = 'boolean' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='syslogflag' and aa.vtype = 'boolean' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                //daylimit
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'log') where  vname='daylimit' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'log') where  vname='daylimit' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'log') where  vname='daylimit' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'devicelog') where  vname='daylimit' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'devicelog') where  vname='daylimit' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'devicelog') where  vname='daylimit' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'sessionhistory') where  vname='daylimit' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'sessionhistory') where  vname='daylimit' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='daylimit' and vtype = 'int' and model = 'sessionhistory') where  vname='daylimit' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='daylimit' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                //recordslimit
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'log') where  vname='recordslimit' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'log') where  vname='recordslimit' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'log') where  vname='recordslimit' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'devicelog') where  vname='recordslimit' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'devicelog') where  vname='recordslimit' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'devicelog') where  vname='recordslimit' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'sessionhistory') where  vname='recordslimit' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'sessionhistory') where  vname='recordslimit' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='recordslimit' and vtype = 'int' and model = 'sessionhistory') where  vname='recordslimit' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='recordslimit' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                //perpage
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'log') where  vname='perpage' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'log') where  vname='perpage' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'log') where  vname='perpage' and vtype = 'int' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'devicelog') where  vname='perpage' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'devicelog') where  vname='perpage' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'devicelog') where  vname='perpage' and vtype = 'int' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'sessionhistory') where  vname='perpage' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'sessionhistory') where  vname='perpage' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='perpage' and vtype = 'int' and model = 'sessionhistory') where  vname='perpage' and vtype = 'int' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='perpage' and aa.vtype = 'int' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                //storemode
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'log') where  vname='storemode' and vtype = 'String' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'log') where  vname='storemode' and vtype = 'String' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'log') where  vname='storemode' and vtype = 'String' and model = 'log' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'log' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'devicelog') where  vname='storemode' and vtype = 'String' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'devicelog') where  vname='storemode' and vtype = 'String' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'devicelog') where  vname='storemode' and vtype = 'String' and model = 'devicelog' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'devicelog' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'sessionhistory') where  vname='storemode' and vtype = 'String' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'sessionhistory') where  vname='storemode' and vtype = 'String' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='storemode' and vtype = 'String' and model = 'sessionhistory') where  vname='storemode' and vtype = 'String' and model = 'sessionhistory' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='storemode' and aa.vtype = 'String' and aa.model = 'sessionhistory' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");

                // db version
                stat.addBatch("update systemconfig set value1 = (select value1 from tmpsystemconfig where vname='CURVER' and vtype = 'String' and model = 'Derby') where vname='CURVER' and vtype = 'String' and model = 'Derby' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='CURVER' and aa.vtype = 'String' and aa.model = 'Derby' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                // CURVER is under the same guard, so a staged version with an older timetag does
                // not overwrite the local one.
                stat.addBatch("update systemconfig set value2 = (select value2 from tmpsystemconfig where vname='CURVER' and vtype = 'String' and model = 'Derby') where vname='CURVER' and vtype = 'String' and model = 'Derby' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='CURVER' and aa.vtype = 'String' and aa.model = 'Derby' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
                stat.addBatch("update systemconfig set timetag = (select timetag from tmpsystemconfig where vname='CURVER' and vtype = 'String' and model = 'Derby') where vname='CURVER' and vtype = 'String' and model = 'Derby' and exists ( select aa.* from systemconfig as aa,tmpsystemconfig as bb where aa.vname='CURVER' and aa.vtype = 'String' and aa.model = 'Derby' and aa.vname = bb.vname and aa.vtype = bb.vtype and aa.model = bb.model and aa.timetag < bb.timetag )");
            }

            // All 51 updates of the chosen branch run as one batch; an update that matches no row
            // reports 0, which is not treated as a failure.
            int[] ii = stat.executeBatch();
            stat.close();
            dbConn.commit();
            dbConn.close();

            // Only negative counts lead to -5; the other updates have already been committed
            // above.
            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return -5;
                }
            }

            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -5;
    }

    /**
     * Merges email tasks together with their event relation rows, keyed by task_id, with the
     * decision made on emailtask's timetag. Returns 1, or -6 on an exception or a negative count.
     */
    public int mergeEmailTable() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            // Replace mode removes relations before tasks and inserts tasks before relations, all
            // inside one transaction.
            if (register_flag < 0) {
                stat.addBatch("delete from eventmailrelation");
                stat.addBatch("delete from emailtask");
                stat.addBatch("insert into emailtask select * from tmpemailtask");
                stat.addBatch("insert into eventmailrelation select * from tmpeventmailrelation");
            } else {
                // Merge mode first drops local tasks for which the staged copy has a newer
                // timetag, together with their relation rows. The relation delete must come first
                // because its subquery finds stale tasks by joining emailtask, which the next
                // statement clears of them.
                stat.addBatch("delete from eventmailrelation where task_id IN (select aa.task_id from emailtask as aa,tmpemailtask as bb where aa.task_id = bb.task_id and aa.timetag < bb.timetag )");
                stat.addBatch("delete from emailtask where task_id IN ( select aa.task_id from emailtask as aa,tmpemailtask as bb where aa.task_id = bb.task_id and aa.timetag < bb.timetag  )");
                // Relations are inserted before tasks because the NOT IN test reads emailtask:
                // after the next insert, the staged tasks would be present and their relations
                // would be skipped. Example: locally stale task 5 was deleted above, so its staged
                // relations and task go in; locally newer task 8 keeps its own relations, and the
                // staged ones for 8 are left out.
                stat.addBatch("insert into eventmailrelation select * from tmpeventmailrelation where tmpeventmailrelation.task_id NOT IN (select emailtask.task_id from emailtask)");
                // Staged tasks still present locally, because the local copy was newer or equal,
                // are skipped.
                stat.addBatch("insert into emailtask select * from tmpemailtask where tmpemailtask.task_id NOT IN (select emailtask.task_id from emailtask)");
            }

            int[] ii = stat.executeBatch();
            stat.close();
            dbConn.commit();
            dbConn.close();

            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return -6;
                }
            }
            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -6;
    }

    /**
     * Merges device configuration rows keyed by inserttime, replacing a local row when the staged
     * row has a larger timetag and adding staged rows whose inserttime is absent. Returns 1, or -7
     * on an exception or a negative count.
     */
    public int mergeDeviceConfig() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            if (register_flag < 0) {
                // Replace mode: local device configurations absent from the staged copy are lost.
                stat.addBatch("delete from deviceconfigration");
                stat.addBatch("insert into deviceconfigration select * from tmpdeviceconfigration");
            } else {
                // The delete must come before the insert: the NOT IN test on the next line lets a
                // staged row in only once its stale local twin is gone.
                stat.addBatch("delete from deviceconfigration where inserttime IN ( select aa.inserttime from deviceconfigration as aa,tmpdeviceconfigration as bb where aa.inserttime = bb.inserttime and aa.timetag < bb.timetag  )");
                stat.addBatch("insert into deviceconfigration select * from tmpdeviceconfigration where inserttime NOT IN (select inserttime from deviceconfigration )");
            }

            int[] ii = stat.executeBatch();
            stat.close();
            dbConn.commit();
            dbConn.close();

            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return -7;
                }
            }
            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -7;
    }

    /**
     * Merges task rows keyed by taskid, while rows whose tasktype is 0, 555 or 100 take no part:
     * they are never deleted locally and never copied from the staging table. Returns 1, or -8 on
     * an exception or a negative count.
     */
    public int mergeTask() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            if (register_flag < 0) {
                // Replace mode empties only the participating task types, so local tasks of types
                // 0, 555 and 100 survive untouched.
                stat.addBatch("delete from taskmain where tasktype != 0 and tasktype != 555 and tasktype != 100");
                stat.addBatch("insert into taskmain select * from tmptaskmain where tasktype != 0 and tasktype != 555  and tasktype != 100");
            } else {
                // Merge mode deletes a local task only when a staged task with the same taskid has
                // a larger timetag; the type filter applies to the local row being deleted.
                stat.addBatch("delete from taskmain where tasktype != 0 and tasktype != 555 and tasktype != 100 and taskid  IN ( select aa.taskid from taskmain as aa,tmptaskmain as bb where aa.taskid = bb.taskid and aa.timetag < bb.timetag  )");
                // The NOT IN list holds only local taskids whose type is not 0, 555 or 100.
                // Example: a staged task 12 of type 3 with a newer timetag than local task 12 of
                // type 3 makes the delete remove the local row and this insert add the staged one.
                stat.addBatch("insert into taskmain select * from tmptaskmain where tasktype != 0 and tasktype != 555 and tasktype != 100 and taskid NOT IN (select taskid from taskmain where tasktype !=0 and tasktype != 555 and tasktype != 100)");
            }

            int[] ii = stat.executeBatch();
            stat.close();
            dbConn.commit();
            dbConn.close();

            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return -8;
                }
            }

            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -8;
    }

    /**
     * Same delete-then-insert merge for appliancefile, keyed by fileid and reading from the
     * staging table tmpappliancefile, returning -9 on failure.
     */
    public int mergeFirmware() {
        DBConn dbConn = null;
        Statement stat = null;

        try {
            dbConn = DBConnPool.getConnection();
            dbConn.setAutoCommit(false);
            stat = dbConn.createStatement();

            if (register_flag < 0) {
                // Replace mode mirrors the staged firmware rows exactly.
                stat.addBatch("delete from appliancefile");
                stat.addBatch("insert into appliancefile select * from tmpappliancefile");
            } else {
                stat.addBatch("delete from appliancefile where fileid  IN ( select aa.fileid from appliancefile as aa,tmpappliancefile as bb where aa.fileid = bb.fileid and aa.timetag < bb.timetag  )");
                stat.addBatch("insert into appliancefile select * from tmpappliancefile where fileid NOT IN (select fileid from appliancefile )");
            }

            int[] ii = stat.executeBatch();
            stat.close();
            dbConn.commit();
            dbConn.close();

            for (int i = 0; i < ii.length; i++) {
                if (ii[i] < 0) {
                    // error
                    return -9;
                }
            }

            return 1;
        } catch (Exception e) {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception se1) {
                }
            }

            if (dbConn != null) {
                try {
                    dbConn.rollback();
                    dbConn.close();
                } catch (Exception se2) {
                }
            }
        }

        return -9;
    }

    /**
     * Runs the merges in the order log, device log, session history, event, system config, email,
     * device config, task. It stops at the first negative result and returns it, so the code tells
     * which step failed (-1 to -8). Each step commits on its own, so steps before a failure stay
     * merged.
     */
    public int mergeDB() {
        try {
            int ii = mergeLog();
            if (ii < 0) {
                return ii;
            }

            // Each step opens, commits and closes its own pooled connection; only register_flag
            // carries over between steps.
            ii = mergeDevLog();
            if (ii < 0) {
                return ii;
            }

            ii = mergeSessionHistory();
            if (ii < 0) {
                return ii;
            }

            ii = mergeEvent();
            if (ii < 0) {
                return ii;
            }

            ii = mergeSystemConfig();
            if (ii < 0) {
                return ii;
            }

            ii = mergeEmailTable();
            if (ii < 0) {
                return ii;
            }

            ii = mergeDeviceConfig();
            if (ii < 0) {
                return ii;
            }

            ii = mergeTask();
            if (ii < 0) {
                return ii;
            }

            // Only a completed replace-mode run records the current time as the database sync
            // time.
            if (register_flag < 0) {
                LogInfo.setSyncDatabaseTime(System.currentTimeMillis());
            }
        } catch (Exception e) {
            return -1;
        } finally {
            DBConn dbConn = null;
            Statement stat = null;

            try {
                dbConn = DBConnPool.getConnection();
                stat = dbConn.createStatement();

                stat.addBatch("drop table tmpappliancefile");
                stat.addBatch("drop table tmpdevicelog");
                stat.addBatch("drop table tmpemailtask");
                stat.addBatch("drop table tmpeventmailrelation");
                stat.addBatch("drop table tmpeventtable");
                stat.addBatch("drop table tmplogrecordstable");
                stat.addBatch("drop table tmpsessionhistory");
                stat.addBatch("drop table tmpsystemconfig");
                stat.addBatch("drop table tmptaskmain");
                stat.addBatch("drop table tmpdeviceconfigration");

                // The drop results are not inspected; a failing drop throws and is swallowed
                // below, and the next preparetable drops the nine staging tables again before
                // recreating them.
                stat.executeBatch();
                stat.close();
                dbConn.close();
            } catch (Exception e) {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception ex) {
                    }
                }

                if (dbConn != null) {
                    try {
                        dbConn.rollback();
                        dbConn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Reached only after every merge step returned 1.
        return 1;
    }

    /**
     * Deletes a directory after emptying it through delAllFile, or deletes a plain file; a missing
     * path does nothing. Exceptions are logged and printed but not passed on, so the constructor
     * still completes when the folder cannot be removed.
     */
    private void delFolder(String folderPath) {
        try {
            String filePath = folderPath.toString();
            java.io.File myFilePath = new java.io.File(filePath);

            // A directory must be emptied first because File.delete removes only empty
            // directories.
            if (myFilePath.isDirectory()) {
                delAllFile(folderPath);

                // The boolean result of the delete is ignored, so a leftover directory goes
                // unreported.
                myFilePath.delete();
            } else if (myFilePath.isFile() && myFilePath.exists()) {
                myFilePath.delete();
            }
        } catch (Exception e) {
            DebugCenter.putDebug("Failed to delete the folder: " + folderPath, 0);
            e.printStackTrace();
        }
    }

    /**
     * Empties a directory recursively: files are deleted directly, and each subdirectory is
     * emptied by a recursive call and then removed through delFolder. A path that does not exist
     * is created instead, and a plain file is left alone.
     */
    private void delAllFile(String path) {
        File file = new File(path);
        // delFolder and the recursion below only call here for a path just seen as a directory, so
        // this creation branch is reached only if the path vanished in between.
        if (!file.exists()) {
            file.mkdirs();
            return;
        }

        if (!file.isDirectory()) {
            return;
        }

        // list returns null if the directory cannot be read; the loop then throws, and the
        // exception ends up in delFolder's catch.
        String[] tempList = file.list();
        File temp = null;

        for (int i = 0; i < tempList.length; i++) {
            // Avoids doubling the separator when the given path already ends with one.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }

            // A deleted file is no longer a directory, so at most one of the two tests acts on an
            // entry.
            if (temp.isFile()) {
                temp.delete();
            }

            if (temp.isDirectory()) {
                delAllFile(path + File.separator + tempList[i]);//open folder
                // Recursion depth follows directory depth; each level empties its children before
                // delFolder removes the now-empty folder.
                delFolder(path + File.separator + tempList[i]);//last, delete the empty folder
            }
        }
    }
}
