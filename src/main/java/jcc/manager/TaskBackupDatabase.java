/*
 * Backs up the local data directories (var and LogDB under the working directory, plus an optional
 * zip of exported firmware) into a zip archive, encrypts it into a .cbk file and delivers it to a
 * local folder, an FTP server or an SMB share, then records the outcome for the scheduled task.
 * The constructor starts run on a new thread. run reads the task parameters, picks the destination
 * from param9, then calls zipFirmware, the matching backupfile overload and delFolder, and stores
 * the last status and log events through TaskMainDB and LogInfo. There are two container formats.
 * FileEncrpt and FileDecrypt use DES keyed from space-padded strings, with an encrypted name-stamp
 * header. NewFileEncrpt and NewFileDecrypt write an MD5-digest header and an AES key wrapped with
 * the password. Uncompress reverses a FileEncrpt backup and extracts the zip.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jcc.CC_def;
import jcc.auth.AD4Manager;
import jcc.config.api.CC1KConfigApi;
import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.encrypt.SimpleAES;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class TaskBackupDatabase extends Thread
{
    /**
     * Supplies the local server id used as key material, and the server info named in failure
     * logs.
     */
    private MainEventListener listener=null;

    /**
     * Pooled connection taken at the start of run and closed on both the normal and the exception
     * path.
     */
    private DBConn con = null;

    /**
     * Task record bound to con: run marks it running, then sets the last status and persists it
     * with update.
     */
    private TaskMainDB tmdb = null;

    private int USERID = -1;

    private TaskManager m_taskManager = null;

    private AD4Manager ad4m=null;

    private LogInfo li=null;

    private TaskInformation m_taskinfo=null;

    private long l_current;

    /**
     * Pattern used only by getStrTime.
     */
    private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");

    /**
     * Staging folder for the zip and the encrypted file in the SMB and FTP paths. It ends with a
     * separator, so file names are appended directly.
     */
    private static final String BACKUPFILEPATH = CC1KConfigApi.GetInstallDir() + File.separator + "DataBaseBackup" + File.separator;

    /**
     * Firmware zip built by zipFirmware, added as a third input to backupfile when non-empty, and
     * removed afterwards with delFolder.
     */
    public static String FIRMWAREFILEPATH=System.getProperty("user.dir") + File.separator + "zipfirmwarebackup.zip";

    static final int BUFFER = 1024 * 1000;

    public static final String DES = "DES";

    private static String userDir = System.getProperty("user.dir");

    /**
     * A single 0x1F (unit separator) character. str_split splits param10 into the SMB host, user,
     * password and path fields. As a regex it matches only itself.
     */
    private static byte[] by_split={'\u001F'};
    public static String str_split=new String(by_split);

    /**
     * Creates the backup task and starts it on its own thread.
     * @param listener the parent event listener
     * @param t the task to run
     * @param l_current current time(long)
     * @param i_userid the current user id
     */
    public TaskBackupDatabase(MainEventListener listener, TaskInformation t,long l_current,int i_userid)
    {
        this.listener=listener;
        this.m_taskinfo=t;

        this.ad4m=AD4Manager.getInstance();
        this.l_current=l_current;
        // All fields that run reads are assigned before the thread is started in the next line,
        // because run may begin immediately.
        this.USERID=i_userid;
        (new Thread(this)).start();
    }

    /**
     * Runs once on the thread started by the constructor. A result string s that is non-empty
     * means the backup was delivered; anything else is logged as a failure. A non-numeric param9
     * makes Integer.valueOf throw, which falls into the outer catch.
     */
    public void run()
    {
        TaskInformation t1 = m_taskinfo;
        FTPFile file = new FTPFile();
        try
        {
            con = DBConnPool.getConnection();
            tmdb=new TaskMainDB(con);
            tmdb.setSchema(t1);
            // Status 2 is written before any work. The final status is set through setlaststatus
            // and stored by update near the end.
            tmdb.setstatus(2);
            String s = "";
            String s3 = "";
            String s4 = "";
            String s5 = "";
            String s6 = "";
            String s7 = "";
            String s8 = "";
            String s9 = "";
            // Parameter mapping: param4 is the local target folder, param5 the backup key, param2
            // the FTP directory, param3 the host, param6 the port, param7 and param8 the login,
            // and param1 the account type.
            String dbbakpath= t1.getparam4();
            String s_bakkey = t1.getparam5();
            String ftppath = t1.getparam2();
            String s_ip = t1.getparam3();
            String s_port = t1.getparam6();
            String s_login = t1.getparam7();
            String s_pwd = t1.getparam8();
            String s_ftpname = t1.getparam1();
            // The Anonymous account type overrides whatever login was stored, with an empty
            // password.
            if(s_ftpname != null && s_ftpname.equalsIgnoreCase("Anonymous"))
            {
                s_login = "Anonymous";
                s_pwd = "";
            }

            String bakip = "";
            String name = "";
            String pwd = "";
            String s13 = "";

            String config = t1.getparam10();
            String topath = "";
            // 0 is a local folder, 1 is FTP and 2 is an SMB share. Any other value leaves s empty
            // and takes the failure branch below.
            int bakto=Integer.valueOf(t1.getparam9());
            if(bakto == 0)
            {
                // zipFirmware returns the path or "". backupfile checks that value to decide
                // whether the firmware zip becomes a third input.
                topath = TaskBackupDatabase.zipFirmware(FIRMWAREFILEPATH);
                s = TaskBackupDatabase.backupfile(dbbakpath, listener.getDBLocalServerID(), s_bakkey, topath);
                // FIRMWAREFILEPATH is a file, so delAllFile returns at once and delFolder just
                // deletes the file.
                TaskBackupDatabase.delFolder(FIRMWAREFILEPATH);
            }else
            if(bakto == 1)
            {
                FTPClient ftpmanager = new FTPClient();
            try
            {
                // If the connect fails or the reply is negative, the client ends up disconnected.
                // The login below then throws an IOException that is caught, leaving s empty.
                ftpmanager.connect(s_ip, Integer.valueOf(s_port).intValue());
                int i = ftpmanager.getReplyCode();
                if(!FTPReply.isPositiveCompletion(i))
                {
                    ftpmanager.disconnect();
                }
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
                if(ftpmanager.isConnected())
                {
                    try
                    {
                        ftpmanager.disconnect();
                    }
                    catch(IOException ioexception) { }
                }
            }
            try
            {
                if(!ftpmanager.login(s_login, s_pwd))
                {
                    ftpmanager.logout();
                }else
                {
                    // Type 2 is binary transfer, which is needed so the encrypted bytes are stored
                    // unchanged. Passive mode makes the client open the data connection.
                    ftpmanager.setFileType(2);
                    ftpmanager.enterLocalPassiveMode();
                    topath = TaskBackupDatabase.zipFirmware(FIRMWAREFILEPATH);
                    // This overload disconnects the client in its own finally block, so the
                    // isConnected check in the finally here normally finds nothing to do.
                    s = TaskBackupDatabase.backupfile(ftppath, ftpmanager, listener.getDBLocalServerID(), s_bakkey, topath);
                    TaskBackupDatabase.delFolder(FIRMWAREFILEPATH);
                }
            }
            catch(FTPConnectionClosedException e)
            {
                e.printStackTrace();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }finally{
            if(ftpmanager.isConnected())
            {
                try
                {
                    ftpmanager.disconnect();
                }
                catch(IOException ioexception){}
            }
            }
            }
            else
            if(bakto == 2)
            {
                try
                {

                    if(config == null || config.length() <= 2 || config.equalsIgnoreCase("null"))
                        config = "";
                    else
                    {
                        String as[] = config.split(str_split);
                        // Fewer than four fields leave host, user, password and path empty. A
                        // field holding a single space stands for an empty value.
                        if(as != null && as.length > 3)
                        {
                            bakip = as[0];
                            if(bakip.equals(" "))
                                bakip = "";
                            name = as[1];
                            if(name.equals(" "))
                                name = "";
                            pwd = as[2];
                            if(pwd.equals(" "))
                                pwd = "";
                            s13 = as[3];
                            if(s13.equals(" "))
                                s13 = "";
                        }
                    }
                    Object obj = null;
                    String s15 = "smb://";
                    s15 = s15 + bakip;
                    s15 = s15 + s13;
                    String s19 = "";
                    String s20 = "";

                    NtlmPasswordAuthentication auth = null;
                    // a user name of the form DOMAIN\\user carries its domain
                    if(name.indexOf("\\")!=-1){
                        s19=name.substring(0,name.indexOf("\\"));
                        s20=name.substring(name.indexOf("\\")+1);
                        auth = new NtlmPasswordAuthentication(s19,s20,pwd);
                    }else{
                        s20=name;
                        s19="";
                        auth = new NtlmPasswordAuthentication(s19,s20,pwd);
                    }
                    SmbFile remotefile = new SmbFile(s15,auth);
                    if(remotefile != null)
                    {
                        topath = zipFirmware(FIRMWAREFILEPATH);
                        // remotefile serves as the parent of the uploaded .cbk, and s15 is passed
                        // as the URL string.
                        s = backupfile(s15, remotefile, listener.getDBLocalServerID(), s_bakkey, topath);
                        delFolder(FIRMWAREFILEPATH);
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }

                // Success sets last status 1 and logs one event with the task name. Failure sets
                // -1 and logs a generic task failure plus a backup failure that names the local
                // server.
                if(s != null && !s.equals(""))
                {
                    tmdb.setlaststatus(1); // true
                    LogInfo li = new LogInfo();
                    li.addParameters(tmdb.gettaskname(), 0);
                    li.putlog("0530030", "", "", li.mParameters);
                }else
                {
                    tmdb.setlaststatus(-1); // false
                    LogInfo li = new LogInfo();
                    li.addParameters(t1.gettaskname(), 0);
                    li.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL, li.mParameters);

                    li = new LogInfo();
                    li.addParameters(listener.t2cGetCCServerInfo(listener.getDBLocalServerID()).getServerName(), 0);
                    li.addParameters(tmdb.gettaskname(), 0);
                    li.putlog(LogInfo.EVENT_SYSTASK_BAKDATAFAIL, li.mParameters);

                }
                // update persists the statuses set above. The connection is closed here only on
                // the normal path.
                tmdb.update();
                con.close();
        }catch(Exception e)
        {
            e.printStackTrace();
            LogInfo log = new LogInfo();
            log.addParameters(t1.gettaskname(), 0);
            log.putlog("", "", "", log.mParameters);
            if(con!= null)
            {
                try
                {
                    con.close();
                }
                catch(Exception ex) {}
            }
        }

        // Outside the try block, so the task is removed from TaskStatusMgr whether or not the
        // backup succeeded.
        TaskStatusMgr.RemoveTaskObject(t1.gettaskid() + "");
    }

    /**
     * Asks LogInfo for the firmware list and has MyZipTool pack it into s_backfile. Returns that
     * path on success. Returns "" when the list is null or empty, when packing reports failure, or
     * when any exception occurs, in which case only var and LogDB are archived.
     */
    public static String zipFirmware(String s_backfile)
    {
        try
        {
            String s[] = LogInfo.eportfirmwarelist("");
            if(s == null || s.length < 1)
                return "";
            boolean flag = MyZipTool.testcp(s_backfile, s);
            if(!flag)
                return "";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
        return s_backfile;
    }

    /**
     * SMB delivery. The method zips the inputs into BACKUPFILEPATH, encrypts with FileEncrpt,
     * copies the .cbk beside the share location given by filepath, and deletes the local copies.
     * Returns the remote path, or "" when staging, zipping, encryption or the copy fails.
     */
    public static String backupfile(String s_bakpath, SmbFile filepath,String localserverid, String s_bkey, String filepath2)
    {
        String as[] = null;
        if(filepath2 != null && filepath2.length() > 0)
        {
            as = new String[3];
            as[0] = System.getProperty("user.dir") + File.separator + "var";
            as[1] = System.getProperty("user.dir") + File.separator + "LogDB";
            as[2] = FIRMWAREFILEPATH;
        }else
        {
            as = new String[2];
            as[0] = System.getProperty("user.dir") + File.separator + "var";
            as[1] = System.getProperty("user.dir") + File.separator + "LogDB";
        }
        // Working-directory prefix stripped from entry names, so entries are stored as var/... and
        // LogDB/....
        String s = System.getProperty("user.dir") + File.separator;
        Object obj = null;
        Object obj1 = null;
        Date date1 = null;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf;
            // The 12-digit stamp yyMMddHHmmss names both files. For example, 101210160902 gives
            // DBBackup101210160902.zip. FileEncrpt later takes the last 8 stamp digits (ddHHmmss,
            // here 10160902) as its header check.
            sdf = new SimpleDateFormat("yyMMddHHmmss");
          date1 = cal.getTime();
          String s3 = sdf.format(date1);
          String s4 = BACKUPFILEPATH + "DBBackup" + s3 + ".zip";
          String s5 = s_bakpath + "DBBackup" + s3 + ".cbk";
          String s6 = "";
          try
          {
              File file = null;
              file = new File(BACKUPFILEPATH);
           // A staging path that exists as a file, or a folder that cannot be created, ends the
           // backup with "".
           if(file.exists())
                  {
               if(!file.isDirectory())
                      return "";
           }else
            {
                if(!file.mkdirs())
                    return "";
            }
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(s4));
            // -1 selects the default compression level.
            zipOut.setLevel(-1);
            for(int i = 0; i < as.length; i++)
            {
                File file1 = new File(as[i]);
                zipAllFiles(file1, zipOut, s);
            }

            zipOut.close();
            file = null;
            file = null;
        }catch(Exception e)
        {
            return "";
        }
        String s11 = "";
        File local = null;
        File encrypt = null;
          try
          {
          SmbFile smbfile5 = null;
            smbfile5 = new SmbFile(filepath,"DBBackup" + s3 + ".cbk");
              // Writes DBBackup<stamp>.cbk next to the zip and returns its path, or "" on failure.
              String s10 = FileEncrpt(s4, localserverid, s_bkey);
              if(s10 != null && !s10.equals(""))
                {
                  FileInputStream fis = new FileInputStream(s10);
              SmbFileOutputStream out = new SmbFileOutputStream(smbfile5);
                byte data[] = new byte[1024];
              int i;
                while((i = fis.read(data)) != -1) {
                // A short final read is copied into an exact-length array, so only the bytes
                // actually read are sent.
                if(i < 1024)
                    {
                        byte bf[] = new byte[i];
                        for(int k =0;k < bf.length;k++)
                            bf[k] = data[k];

                        out.write(bf);

                    } else
                    {
                    out.write(data);
                    }
                }
                fis.close();
                    out.close();
                  // The remote path is the success value that run tests for emptiness.
                  s11 = smbfile5.getPath();
                } else
                {
                  s11 = "";
                  }
                local = new File(s4);
              local.delete();
              encrypt = new File(s10);
            encrypt.delete();
        }catch(Exception ioe){
        ioe.printStackTrace();
        return "";
        }finally {
        if(local != null)
        local.delete();
        if(encrypt != null)
        local.delete();
        }
        return s11;
    }

    /**
     * FTP delivery. The method zips and encrypts like the SMB overload, then uploads with
     * storeFile to the directory s on the server. Returns the remote path when storeFile reports
     * true, otherwise "". It always disconnects manager in its finally block, so the caller must
     * not reuse the client.
     */
    public static String backupfile(String s, FTPClient manager,String localserverid, String s_bkey, String filepath2)
    {
        String as[] = null;
        if(filepath2 != null && filepath2.length() > 0)
        {
            as = new String[3];
            as[0] = System.getProperty("user.dir") + File.separator + "var";
            as[1] = System.getProperty("user.dir") + File.separator + "LogDB";
            as[2] = FIRMWAREFILEPATH;
        } else
        {
            as = new String[2];
            as[0] = System.getProperty("user.dir") + File.separator + "var";
            as[1] = System.getProperty("user.dir") + File.separator + "LogDB";
        }
        String s3 = System.getProperty("user.dir") + File.separator;
        Object obj = null;
        Object obj1 = null;
        Date date1 = null;
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyMMddHHmmss");
          date1 = cal.getTime();
          String s4 = sdf.format(date1);
          String s5 = BACKUPFILEPATH + "DBBackup" + s4 + ".zip";
          // Remote name is the FTP directory, a local separator and DBBackup<stamp>.cbk. For
          // example, s /bak gives /bak/DBBackup101210160902.cbk on a system whose separator is /.
          String s6 = s + File.separator + "DBBackup" + s4 + ".cbk";
          String s7 = "";
          try
          {
              File file = null;
              file = new File(BACKUPFILEPATH);
           if(file.exists())
                  {
               if(!file.isDirectory())
                      return "";
           }else
            {
                if(!file.mkdirs())
                    return "";
            }
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(s5));
            zipOut.setLevel(-1);
            for(int i = 0; i < as.length; i++)
            {
                File file1 = new File(as[i]);
                zipAllFiles(file1, zipOut, s3);
            }

            zipOut.close();
        }catch(Exception e)
        {
            return "";
        }
        String s12 ="";
        try{
              String s10 = FileEncrpt(s5,localserverid, s_bkey);
              if(s10 != null && !s10.equals(""))
                {
                  InputStream fis = new FileInputStream(s10);
                  boolean flag = manager.storeFile(s6, fis);
                  fis.close();
                  fis = null;
                  if(flag)
                  {
                      s12 = s6;
                  }else
                      s12 = "";
              }else
                  s12 = "";
              // The staging zip and the encrypted file are deleted whether or not the upload
              // succeeded.
              File file = null;
              file = new File(s5);
              file.delete();
              file = new File(s10);
              file.delete();
       }catch(Exception e)
        {
        e.printStackTrace();
        return "";
        }finally{
        if(manager.isConnected())
{
            try
            {
                manager.disconnect();
            }
            catch(IOException ioexception) { }
        }
        }
        return s12;
    }

    /**
     * Local delivery. Unlike the SMB and FTP overloads, the zip is written straight into the
     * target folder s and encrypted with NewFileEncrpt. Returns the .cbk path beside it, or "" if
     * the folder is unusable, zipping fails or encryption fails.
     */
    public static String backupfile(String s, String localserverid, String s_bkey, String filepath2)
    {
        String as[] = null;
        if(filepath2 != null && filepath2.length() > 0)
        {
            as = new String[3];
            as[0] = System.getProperty("user.dir") + File.separator + "var";
            as[1] = System.getProperty("user.dir") + File.separator + "LogDB";
            as[2] = FIRMWAREFILEPATH;
        } else
        {
            as = new String[2];
            as[0] = System.getProperty("user.dir") + File.separator + "var";
            as[1] = System.getProperty("user.dir") + File.separator + "LogDB";
        }
        String s2 = System.getProperty("user.dir") + File.separator;
        Object obj = null;
        Object obj1 = null;
        Date date1 = null;
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyMMddHHmmss");
          date1 = cal.getTime();
          String s3 = sdf.format(date1);
          String s4 = s + File.separator + "DBBackup" + s3 + ".zip";
          try
          {
              File file = null;
              file = new File(s);
           if(file.exists())
                  {
               if(!file.isDirectory())
                      return "";
           }else
            {
                if(!file.mkdirs())
                    return "";
            }

            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(s4));
            zipOut.setLevel(-1);
            for(int i = 0; i < as.length; i++)
            {
                File file1 = new File(as[i]);
                zipAllFiles(file1, zipOut, s2);
            }

            zipOut.close();
        }catch(Exception e)
        {
            return "";
        }
        String s11 ="";
        try{
        // Failures here are swallowed, leaving s11 as "", which run treats as failure.
        s11 = NewFileEncrpt(s4, localserverid, s_bkey);
        }catch(Exception e)
        {
        }
        try
        {
            // Only the plain zip is removed, so the target folder keeps just the .cbk.
            File file1 = new File(s4);
            file1.delete();
            file1 = null;
            } catch(Exception e)
        {
        }
        return s11;
    }

    /**
     * Zips the paths in as into archive s, stripping prefix s1 from entry names, then encrypts it
     * with FileEncrpt using server id s2 and key s3. Returns the .cbk path, or "" on a zip error
     * or encryption failure. The archive name must have at least 12 characters, or FileEncrpt's
     * stamp extraction fails and returns "".
     */
    public static String createbackupfile(String as[], String s, String s1, String s2, String s3)
    {
        String s4 = System.getProperty("user.dir") + File.separator + "LogDB";
        String s5 = System.getProperty("user.dir") + File.separator + "var";
        String as1[] = new String[2];
        as1[0] = System.getProperty("user.dir") + File.separator + "var";
        as1[1] = System.getProperty("user.dir") + File.separator + "LogDB";
        long l = System.currentTimeMillis();
        Date date = new Date(l);
        String s6 = System.getProperty("user.dir") + File.separator + "dbback" + date.getYear() + date.getMonth() + date.getDate() + ".zip";
        String as2[] = as;
        try
        {
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(s));
            zipOut.setLevel(-1);
            for(int i = 0; i < as2.length; i++)
            {
                File file = new File(as2[i]);
                zipAllFiles(file, zipOut, s1);
            }

            zipOut.close();
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            filenotfoundexception.printStackTrace();
            return "";
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return "";
        }
        String s7 = FileEncrpt(s, s2, s3);
        return s7;
    }

    /**
     * Adds a file, or every file under a directory, to zip, with the entry name equal to the path
     * minus prefix s and with / as separator. Every path reached must start with s, or the names
     * are cut wrongly. Empty directories add no entry. A missing input file raises
     * FileNotFoundException, which is rethrown and aborts the whole archive.
     */
    private static void zipAllFiles(File file, ZipOutputStream zip, String s) throws IOException
    {
        if(file.isDirectory())
        {
            String s2[] = file.list();
            for(int i = 0; i < s2.length; i++)
                zipAllFiles(new File(file, s2[i]), zip, s);

        } else
        {
            byte data[] = new byte[1024000];
            try
            {
                FileInputStream fis = new FileInputStream(file.getPath());
                String s1 = file.getPath().substring(s.length());
                ZipEntry zipentry = new ZipEntry(s1.replace(File.separatorChar, '/'));
                zip.putNextEntry(zipentry);
                int i;
                while((i = fis.read(data)) > 0)
                    zip.write(((byte []) (data)), 0, i);
                zip.closeEntry();
                fis.close();
            }
            catch(FileNotFoundException ex)
            {
                ex.printStackTrace();
                throw ex;
            }
            catch(IOException t)
            {
                t.printStackTrace();
                throw t;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Other exceptions are wrapped so the caller only has to handle IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Decrypts backup s with FileDecrypt into folder s1, using server id s2 and key s3, then
     * extracts the zip into s1 and deletes the decrypted zip. Returns 1 on success, -2 when
     * decryption or the header check fails, and -1 on an I/O error during extraction.
     */
    public static int Uncompress(String s, String s1, String s2, String s3)
    {
        try
        {
            String s4 = s1;
            s = FileDecrypt(s, s1, s2, s3);
            if(s.equals("false"))
                return -2;
            File file = new File(s);
            File file1 = new File(s4);
            // Mode 1 is OPEN_READ.
            ZipFile zipfile = new ZipFile(file, 1);
            Enumeration enumeration = zipfile.entries();
            while(enumeration.hasMoreElements()) 
            {
                ZipEntry zipentry = (ZipEntry)enumeration.nextElement();
                String s5 = zipentry.getName();
                System.out.println("Extracting: " + zipentry);
                File file2 = new File(file1, s5);
                // Entries whose canonical path does not lie inside the destination folder, such as
                // ../x, are skipped rather than written.
                if(!file2.getCanonicalPath().startsWith(file1.getCanonicalPath() + File.separator))
                    continue;
                (file2.getParentFile()).mkdirs();
                if(!zipentry.isDirectory())
                {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(zipfile.getInputStream(zipentry));
                    int i = 0;
                    byte data[] = new byte[1024000];
                    FileOutputStream fileoutputstream = new FileOutputStream(file2);
                    BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream, 1024000);
                    while((i = bufferedInputStream.read(data, 0, 1024000)) != -1)
                        bufferedoutputstream.write(data, 0, i);
                    bufferedoutputstream.flush();
                    bufferedoutputstream.close();
                    bufferedInputStream.close();
                }
            }
            zipfile.close();
            file.delete();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }

    /**
     * Removes the contents of s and then s itself. For a plain file, delAllFile does nothing and
     * only the delete runs. Errors are printed, not thrown.
     */
    public static void delFolder(String s)
    {
        try
        {
            delAllFile(s);
            String s1 = s.toString();
            File myFilePath = new File(s1);
            myFilePath.delete();
        }
        catch(Exception e)
        {
            System.out.println("");
            e.printStackTrace();
        }
    }

    /**
     * Deletes files directly inside path and recurses into subfolders through delAllFile and
     * delFolder, which empties each folder before deleting it. Missing paths and plain files are
     * ignored.
     */
    public static void delAllFile(String path)
    {
        File file = new File(path);
        if(!file.exists())
            return;
        if(!file.isDirectory())
            return;
        String as[] = file.list();
        Object obj = null;
        for(int i = 0; i < as.length; i++)
        {
            File file1;
            // Both forms build the child path whether or not path already ends with a separator.
            if(path.endsWith(File.separator))
                file1 = new File(path + as[i]);
            else
                file1 = new File(path + File.separator + as[i]);
            if(file1.isFile())
                file1.delete();
            if(file1.isDirectory())
            {
                delAllFile(path + File.separator + as[i]);
                delFolder(path + File.separator + as[i]);
            }
        }

    }

    /**
     * Returns exactly i characters, either the start of s or s padded with spaces. For example,
     * fixString(8, "12345") gives "12345" followed by three spaces. This guarantees at least 8
     * bytes for DESKeySpec when s is ASCII. A null s throws.
     */
    private static String fixString(int i, String s)
    {
        String s1 = "";
        int j = s.length();
        if(j <= i)
        {
            for(int k = 0; k < j; k++)
                 s1 = ( s1 + s.charAt(k));
            for(int l = 0; l < i - j; l++)
                s1 = (s1 + " ");

        } else
        {
            for(int i1 = 0; i1 < i; i1++)
                s1 = (s1 + s.charAt(i1));
        }
        return s1;
    }

    /**
     * Returns true only when both arrays have the same length and bytes. A null argument is caught
     * and gives false.
     */
    public static boolean comparearray(byte first[], byte second[])
    {
        try
        {
            if(first.length != second.length)
                return false;
            for(int i = 0; i < first.length; i++)
                if(first[i] != second[i])
                    return false;

        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Reverses NewFileEncrpt. File s is decrypted into folder s1 as <name>.zip, and s3 is the
     * password. Returns the output path, or "false" when a digest check fails, the header is
     * truncated, or any exception occurs. s2 is not read.
     */
    public static String NewFileDecrypt(String s, String s1, String s2, String s3)
    {
        byte data[] = new byte[1040];
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try
        {
            int byteread = 0;
            MessageDigest d=MessageDigest.getInstance("MD5");
            fis = new FileInputStream(s);
            File file1 = new File(s);
            String s10 = file1.getName();
            String s13 = (s10.substring(s10.length() - 12, s10.length() - 4));
            String s5 = s1+File.separator+ s10.substring(0,s10.length() - 4)+".zip";
            // The password check is the MD5 of the password with "1" appended as text. It is
            // compared only when all 16 header bytes were read.
            byte bk8[] = d.digest((s3 + 1).getBytes());
            byte mge[]=(new byte[]{1});
            byte keyl[]=d.digest(mge);
            byte rkey[] = new byte[bk8.length];
            int r_byteread=0;
            r_byteread=fis.read(rkey);
            if(r_byteread != -1 && r_byteread==rkey.length)
            {
                if(TaskBackupDatabase.comparearray(rkey, bk8) == false)
                    return "false";
            }
            byte mf1[] = new byte[1];
            int j=fis.read(mf1);
            if(j==-1)
                return "false";
            // The length byte is signed. A stored value above 127 reads as negative and ends in an
            // exception, so the method returns "false".
            byte bin[] = new byte[mf1[0]];
            int elen=fis.read(bin);
            if(elen==-1)
                return "false";
            byte by_k2[]=SimpleAES.initKeyForAES(s3 + 1);
            byte ts_key[]=SimpleAES.decrypt(bin,by_k2);
            // Padding length is the absolute value of the recovered key's second byte, the same
            // rule NewFileEncrpt uses when writing.
            int offsetin= ts_key[1];
            if(offsetin<0){
               offsetin=0-offsetin;
            }
            byte be_inread[]=new byte[offsetin];
            j=fis.read(be_inread);
            if(j==-1||j!=be_inread.length)
                return "false";
            byte rbk[] = new byte[keyl.length];
            j = fis.read(rbk);
            if(j==-1||j!=rbk.length)
                return "false";
            // The second digest is the MD5 of the single byte 1. It marks the end of the padding,
            // so a wrong padding length fails here.
            if(TaskBackupDatabase.comparearray(rbk, keyl) == false)
                return "false";
            byte para[] = new byte[1];
            j = fis.read(para);
            if(j==-1)
                return "false";
            byte[] nbin=new byte[para[0]];
            j=fis.read(nbin);
            if(j==-1||j!=nbin.length)
                return "false";
            // The decrypted info string is only printed and never checked.
            byte bin1[] = SimpleAES.decrypt(nbin,ts_key);
            String inpa=new String(bin1);
            System.out.println("Version is : "+inpa);
            fos = new FileOutputStream(s5);
            byte bp[];
            // Each 1040-byte read must equal one ciphertext chunk that SimpleAES.encrypt produced
            // from 1024 input bytes. Otherwise the chunk boundaries misalign and decryption fails.
            while((byteread = fis.read(data)) != -1)
            {
                if(byteread < 1040)
                {
                    byte temp[] = new byte[byteread];
                    for(int ii = 0; ii < temp.length; ii++)
                        temp[ii] = data[ii];

                    byte pt[] = SimpleAES.decrypt(temp,ts_key);
                    bp = pt;
                } else
                {
                    byte pt[] = SimpleAES.decrypt(data,ts_key);
                    bp = pt;
                }
                fos.write(bp);
            }
            return s5;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "false";
        }finally{
            try{
            if(fis!=null)
            fis.close();
            }catch(Exception e){}
            try{
            if(fos!=null)
            fos.close();
            }catch(Exception e){}
        }
    }

    /**
     * Encrypts file s into a .cbk with the same base name, storing server id s1 in the info block
     * and keyed by password s2. The header holds the password digest, the wrapped key and its
     * length, padding, a marker digest, and the encrypted info with its length, followed by the
     * data encrypted in 1024-byte chunks. Returns the .cbk path or "".
     */
    public static String NewFileEncrpt(String s, String s1, String s2)
    {
        try
        {
            MessageDigest d=MessageDigest.getInstance("MD5");
            File file = null;
            FileInputStream in = new FileInputStream(s);
            String s5 = s.substring(0, s.length() - 4) + ".cbk";
            FileOutputStream out = new FileOutputStream(s5);
            byte mess[] = new byte[16];
            byte bk8[] = d.digest((s2 + 1).getBytes());
            byte mge[] = {1};
            mess = d.digest(mge);
            byte by_k[] =  SimpleAES.getKey();
            Key key = SimpleAES.getKey(by_k);
            byte by_k1[] = SimpleAES.initKeyForAES(s2 + 1);
            byte bd_k[] = SimpleAES.encrypt(by_k, by_k1);
            int bd_k_len = bd_k.length;
            // Padding length comes from the key's second byte, made non-negative, giving 0 to 128
            // bytes that NewFileDecrypt skips by the same rule.
            int offsetin = (int)by_k[1];
            if(offsetin < 0)
                offsetin = 0 - offsetin;
            byte[] offsetinput = new byte[offsetin];
            try
            {
                for(int ii = 0; ii < offsetin; ii++)
                {
                    // Padding bytes XOR the wrapped key with the password digest, cycling both.
                    // For example, with a 32-byte wrapped key, index 20 uses bd_k[20] and bk8[4].
                    int tt = ii % bd_k.length;
                    if(tt < bk8.length)
                    {
                        offsetinput[ii] = (byte)(bd_k[tt] ^ bk8[tt]);
                    }else
                    {
                        offsetinput[ii] = (byte)(bd_k[tt] ^ bk8[tt % bk8.length]);
                    }
                }

            }catch(Exception ea)
            {
                System.out.println("");
                ea.printStackTrace();
                System.out.println("");
            }
            byte inva[] = ("1.1.102;" + CC_def.ASVer_support[0] + ";" + "1.0.085" + ";" + s1).getBytes();
            byte bd_inva[] = SimpleAES.encrypt(inva, key);
            int bd_inva_len = bd_inva.length;
            byte bdk[] = new byte[1];
            // Lengths are stored in a single byte, so values above 127 read back as negative in
            // NewFileDecrypt.
            bdk[0] = (byte)bd_k_len;
            byte bd_ink[] = new byte[1];
            bd_ink[0] = (byte)bd_inva_len;
            // header: password digest, key length, encrypted key, padding, marker digest, info length, encrypted info
            out.write(bk8);
            out.write(bdk);
            out.write(bd_k);

            out.write(offsetinput);
            out.write(mess);
            out.write(bd_ink);
            out.write(bd_inva);
            int k;
            byte data1[] = new byte[1024];
            // Each 1024-byte read is encrypted separately, and a short last read is encrypted at
            // its real length. The decrypter relies on this chunking.
            while((k = in.read(data1)) != -1)
            {
                byte bf[];
                byte bpt[];
                if(k < 1024)
                {
                     bf = new byte[k];
                    for(int jj = 0; jj < bf.length; jj++)
                        bf[jj] = data1[jj];

                        bpt=SimpleAES.encrypt(bf, key);
                        bf = bpt;
                  } else
                {
                    bpt=SimpleAES.encrypt(data1, key);
                    bf = bpt;
                }
                out.write(bf);
            }
            in.close();
            out.close();
            return s5;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes <name minus extension>.cbk. It starts with a 16-byte header: the 8 characters before
     * the extension, DES-encrypted under the server id padded to 16 characters (DES uses only its
     * first 8 bytes). Each 1024-byte chunk follows, DES-encrypted under the key padded to 8.
     * Returns the path or "". Names shorter than 12 characters make substring throw, giving "".
     */
    public static String FileEncrpt(String s,  String localserverid, String s_bkey)
    {
        String fs = fixString( 8, s_bkey);
        String fl = fixString( 16, localserverid);
        byte[] au8_bkey = fs.getBytes();
        File file = null;
        FileOutputStream out = null;
        FileInputStream in = null;
        byte data[] = new byte[1024];
        try
        {
            in = new FileInputStream(s);
            String s5 = s.substring(0, s.length() - 4) + ".cbk";
            out = new FileOutputStream(s5);
            File file1 = new File(s);
            String s9 = file1.getName();
            String s10 = (s9.substring(s9.length() - 12, s9.length() - 4));
            byte  paramd[] = fl.getBytes();
            int r_byteread = 0;
            byte bin[] = s10.getBytes();
            // 8 bytes of stamp plus 8 bytes of padding make 16, which matches the header size
            // FileDecrypt reads.
            byte be_bin[] = encrypt(bin, paramd);
            System.out.println("Encryt length is :" + be_bin.length);
            r_byteread = 0;
            double wc = 0;
            out.write(be_bin);
            int k;
            while((k = in.read(data)) != -1)
            {
                byte bf[];
                if(k < 1024)
                {
                    bf = new byte[k];
                    for(int j = 0; j < bf.length; j++)
                        bf[j] = data[j];

                    byte de[] = encrypt(bf, au8_bkey);
                    bf = de;
                } else
                {
                    byte de[] = encrypt(data, au8_bkey);
                    bf = de;
                }
                out.write(bf);
            }
            in.close();
            out.close();
            return s5;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reverses FileEncrpt. File s becomes <name>.zip in folder s1, using server id s2 and key s3.
     * The header must decrypt to the 8 characters before the file's own extension, so a renamed
     * .cbk fails the check. A wrong server id or key makes decryption throw or mismatch, and the
     * method returns "false".
     */
    public static String FileDecrypt(String s, String s1, String s2, String s3)
    {
        String fs = fixString(8, s3);
        String fl = fixString(16, s2);
        byte b_err[] = fs.getBytes();
        // 1032 bytes is one 1024-byte plaintext chunk plus the 8 bytes of padding DES adds.
        byte data[] = new byte[1032];
        FileOutputStream out = null;
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(s);
            File file1 = new File(s);
            String s9 = file1.getName();
            String s10 = (s9.substring(s9.length() - 12, s9.length() - 4));
            byte d_err[] = new byte[16];
            byte f_lc[] = fl.getBytes();
            String s5 = s1 + File.separator + s9.substring(0, s9.length() - 4) + ".zip";
            out = new FileOutputStream(s5);
            int r_byteread = 0;
            if((r_byteread = in.read(d_err)) != -1)
            {
                byte df[] = decrypt(d_err, f_lc);
                String fe = new String(df);
                if(!fe.equals(s10))
                    return "false";
            }
            while((r_byteread = in.read(data)) != -1)
            {
                if(r_byteread < 1032)
                {
                    byte temp[] = new byte[r_byteread];
                    for(int j = 0; j < temp.length; j++)
                        temp[j] = data[j];

                    byte de[] = decrypt(temp, b_err);
                    temp = de;
                    out.write(temp);
                } else
                {
                    byte de[] = decrypt(data, b_err);
                    out.write(de);
                }
            }
            in.close();
            out.close();
            return s5;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            boolean flag = false;
            if(in != null)
                try
                {
                    in.close();
                }
                catch(Exception ex) { }
            if(out != null)
                try
                {
                    out.close();
                }
                catch(Exception ex) { }
            return "false";
        }
    }

    /**
     * Skips the 16-byte header without checking it, then decrypts every 1032-byte chunk with key
     * s1 and discards the output. Returns true when no decryption throws. A wrong key is reported
     * only when the padding check fails.
     */
    public static boolean checkpassword(String s, String s1)
    {
        String fs = fixString(8, s1);
        int r_byteread = 0;
        byte data[] = new byte[1032];
        byte d_err[] = new byte[16];
        byte b_err[] = fs.getBytes();
        boolean isbool = false;
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(s);
            if((r_byteread = in.read(d_err)) != -1)
                ;
            do
            {
                if((r_byteread = in.read(data)) == -1)
                    break;
                if(r_byteread < 1032)
                {
                    byte temp[] = new byte[r_byteread];
                    for(int j = 0; j < temp.length; j++)
                        temp[j] = data[j];

                    byte de[] = decrypt(temp, b_err);
                    temp = de;
                } else
                {
                    byte de[] = decrypt(data, b_err);
                }
            } while(true);
            in.close();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            boolean flag = false;
            if(in != null)
                try
                {
                    in.close();
                }
                catch(Exception ex) { }
            return false;
        }
    }

    /**
     * DES in the provider's default mode, where "DES" means ECB with PKCS5 padding. Output grows
     * to the next multiple of 8, always adding 1 to 8 bytes. Only the first 8 bytes of b_k form
     * the key, and fewer than 8 throws. Mode 1 is ENCRYPT_MODE.
     */
    public static byte[] encrypt(byte data[], byte b_k[])
        throws Exception
    {
        SecureRandom r;
        DESKeySpec dks;
        SecretKeyFactory keyFactory;
        SecretKey key;
        Cipher cipher;
            r = new SecureRandom();
            dks = new DESKeySpec(b_k);
            keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(dks);
            cipher = Cipher.getInstance("DES");
            cipher.init(1, key, r);
            return cipher.doFinal(data);
    }

    /**
     * Inverse of encrypt with the same key rule. Mode 2 is DECRYPT_MODE. Input whose length is not
     * a multiple of 8, or whose padding is wrong, throws.
     */
    public static byte[] decrypt(byte data[], byte b_k[])
        throws Exception
    {
        SecureRandom r;
        DESKeySpec dks;
        SecretKeyFactory keyFactory;
        SecretKey key;
        Cipher cipher;
            r = new SecureRandom();
            dks = new DESKeySpec(b_k);
            keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(dks);
            cipher = Cipher.getInstance("DES");
            cipher.init(2, key, r);
            return cipher.doFinal(data);
    }

    /**
     * Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month (hence +1), day of month,
     * hour of day, minute and second.
     */
    private String getDate(Calendar calendar)
    {
        String s = "";
        s = s + calendar.get(1) + "-" + MyUtils.fillInt(calendar.get(2) + 1) + "-" + MyUtils.fillInt(calendar.get(5));
        s = s + " " + MyUtils.fillInt(calendar.get(11)) + ":" + MyUtils.fillInt(calendar.get(12)) + ":" + MyUtils.fillInt(calendar.get(13));
        return s;
    }

    /**
     * Formats epoch milliseconds with strFormatter in the default time zone.
     */
    private String getStrTime(long l)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(l);
        SimpleDateFormat sdf = new SimpleDateFormat(strFormatter);
        Date date1 = cal.getTime();
        return sdf.format(date1);
    }

    /**
     * Same header and chunk layout as FileEncrpt, but reads source URL s and writes <name>.cbk
     * through SMB streams, using server id s1 and key s2. Returns the output URL or "".
     */
    public static String SmbFileEncrpt(SmbFile remotefile,String s, String s1, String s2)
    {
        String fs = fixString(8, s2);
        String fl = fixString(16, s1);
        byte[] au8_bkey = fs.getBytes();
        SmbFile smbfile = null;
        SmbFileOutputStream out = null;
        SmbFileInputStream in = null;
        byte data[] = new byte[1024];
        try
        {
        SmbFileInputStream sfi=new SmbFileInputStream(remotefile);
            in = new SmbFileInputStream(s);
            String s5 = s.substring(0, s.length() - 4) + ".cbk";
            out = new SmbFileOutputStream(s5);
            SmbFileOutputStream sfo=new SmbFileOutputStream("");
            smbfile = new SmbFile(s);
            String s9 = smbfile.getName();
            // As in FileEncrpt, the header text is the 8 characters before the extension.
            String s10 = (s9.substring(s9.length() - 12, s9.length() - 4));
            byte  paramd[] = fl.getBytes();
            int r_byteread = 0;
            byte bin[] = s10.getBytes();
            byte be_bin[] = encrypt(bin, paramd);
            System.out.println("Encryt length is :" + be_bin.length);
            r_byteread = 0;
            double wc = 0;
            out.write(be_bin);
            int k;
            while((k = in.read(data)) != -1)
            {
                byte bf[];
                if(k < 1024)
                {
                    bf = new byte[k];
                    for(int j = 0; j < bf.length; j++)
                        bf[j] = data[j];

                    byte de[] = encrypt(bf, au8_bkey);
                    bf = de;
                } else
                {
                    byte de[] = encrypt(data, au8_bkey);
                    bf = de;
                }
                out.write(bf);
            }
            in.close();
            out.close();
            return s5;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decrypts a sample NewFileEncrpt file into a folder with password s5. s4 fills the parameter
     * that NewFileDecrypt ignores.
     */
    public static void main(String args[])
    {
        String s1="C:\\CC2000\\DataBaseBackup\\DBBackup101210160902.cbk";
        String s3="C:\\CC2000\\DataBaseBackup";
        String s4="sssss";
        String s5="12345";
        TaskBackupDatabase.NewFileDecrypt(s1,s3,s4,s5);
    }

}
