/*
 * Runs a session-history export task on its own thread. It marks the task as running, reads the
 * matching sessionhistory rows for each device and port into a temporary UTF-16 text file, and
 * transforms that file into CSV, zip, DES or AES form. It then delivers the result to a local
 * directory, an FTP server or an SMB share. run drives the job and records the outcome through
 * TaskMainDB and LogInfo. export does all the file work, returning the backup file name on success
 * or an empty string otherwise, with getquerysql building each query and FileEncrpt writing DES
 * output. Task settings come from the TaskMainSchema fields param1 to param10, remark and
 * behavior, and multi-valued fields are split on a single-byte delimiter.
 */
package jcc.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jcc.auth.AD4Manager;
import jcc.config.api.CC1KConfigApi;
import jcc.loglib.LogInfo;
import jcc.loglib.db.LogRecordsTableDB;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.encrypt.DES_Common;
import jcc.loglib.encrypt.KeySize;
import jcc.loglib.encrypt.Mode;
import jcc.loglib.encrypt.Padding;
import jcc.loglib.encrypt.WatneAES_Implementer;
import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.loglib.vdb.LogRecordsTableDBSet;
import jcc.loglib.vschema.LogRecordsTableSet;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Extends Thread, but the constructor starts it through a separate Thread wrapper, so run executes
 * once on that wrapper; calling start on the instance itself would run the export a second time.
 */
public class TaskExportSessionHistory extends Thread {
    /**
     * Banner printed above and below each device and port section header in the exported text.
     */
    private static final String STRTITLE = "##################################################";
    private MainEventListener listener=null;
    private DBConn con = null;
    private TaskMainDB tmdb = null;
    private int USERID=-1;
    private TaskManager m_taskManager=null;
    private AD4Manager ad4m=null;
    private LogInfo li;
    private TaskInformation m_taskinfo = null;
    private long l_current;
    /**
     * Pattern used by getStrTime; each call builds its own SimpleDateFormat from it because that
     * class keeps mutable state between calls.
     */
    private static String strFormatter = new String ( "yyyy-MM-dd HH:mm:ss");
    private final static String BACKUPFILEPATH = CC1KConfigApi.GetInstallDir()+File.separator+"LogBackup"+File.separator;
    private LogRecordsTableSchema m_ls = new LogRecordsTableSchema();
    private LogRecordsTableSet m_lset = null;
    private LogRecordsTableDBSet m_ldbset = null;
    private LogRecordsTableDB m_ldb = null;
    private static String userDir = java.lang.System.getProperty("user.dir");
    private static FileOutputStream fwr = null; 
    private Locale m_locale = null;
    /**
     * Single-byte separator: str_delimit splits the device and port lists in export, and the
     * public str_split splits the FTP and SMB connection settings.
     */
    private static byte[] delimit = { 31 };
    private static String str_delimit = new String( delimit );
    public static String str_split = new String( delimit );
    /**
     * Stores the task and caller data, then starts the export on a new thread, so constructing the
     * object alone launches the job.
     */
    public TaskExportSessionHistory ( MainEventListener listener,TaskInformation ti, long lcurrent,int userid ) {
        this.listener=listener;
        m_taskinfo = ti;
        ad4m = AD4Manager.getInstance();
        l_current = lcurrent;      
        
        USERID=userid;
        new Thread(this).start();
    }
    /**
     * Marks the task as running with status 2 and calls export. A non-empty file name sets
     * laststatus to 1 and logs a success code; anything else sets -1 and logs a failure code. Both
     * statuses reach the database through the single update call.
     */
    public void run(){
        TaskInformation m_taskinfo = this.m_taskinfo;
        try {
            con = DBConnPool.getConnection();
            tmdb = new TaskMainDB ( con );
            tmdb.setSchema ( m_taskinfo );
            tmdb.setstatus( 2 );
            String result = export( m_taskinfo );
            if ( result != null&&!result.equals("") ) {
                tmdb.setlaststatus( 1 );
                LogInfo lo=new LogInfo();
                lo.addParameters(tmdb.gettaskname(),0);
                lo.putlog("0530030","","",lo.mParameters);
            } else {
                tmdb.setlaststatus( -1 );
                LogInfo lo=new LogInfo();
                lo.addParameters(tmdb.gettaskname(),0);
                lo.putlog("0520031","","",lo.mParameters);
            }
            tmdb.update();
            con.close();
        }catch ( Exception e ) {
            e.printStackTrace();
            LogInfo lo=new LogInfo();
            lo.addParameters(m_taskinfo.gettaskname(),0);
            lo.putlog("0520031","","",lo.mParameters);
            if ( con != null ) {
                try { con.close(); }
                catch ( Exception em ) {}
            }
        }
        // Reached after both the normal and the exception path, so the task id is released from
        // TaskStatusMgr whatever the outcome.
        TaskStatusMgr.RemoveTaskObject(m_taskinfo.gettaskid() + "");
    }
    /**
     * Returns backupfilename (the .txt name built below) when at least one log row was written.
     * Returns an empty string for bad settings, empty device or port lists, transform or delivery
     * failure, or zero rows. Steps: create a temp file, fill it per device and port, transform it
     * by filetype, copy it to the sestype destination, then clean up.
     */
    private String export( TaskMainSchema t ) {
        // One shared 1,024,000-byte buffer used by every file copy below: zip, local, FTP and SMB.
        byte[] data = new byte[1024000];
        OutputStreamWriter osw = null;
        FileOutputStream fwrr =null; 
        OutputStream os = null;
        SmbFileOutputStream smbaos =  null;
        ZipOutputStream zipout =  null;
        MessageDigest digest = null;
        try {
            // MD5 of the task's behavior field; the 16-byte hash becomes the header of DES output
            // and is handed to the AES file encryption.
            digest = MessageDigest.getInstance ( "MD5" );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
                
        String root = "";
        String type_id = "";
        String l_datetime_from = "";
        String l_datetime_to = "";
        String destination = t.getparam5();
        String starttime = t.getparam6();
        String endtime = t.getparam7();
        String source_ids = t.getparam8();        
        String port_names = t.getparam9();
        String remark = t.getremark();
        // param1 picks the transform (0 CSV name, 1 plain text, 2 zip, 3 DES, 4 AES) and param2
        // the destination (0 local directory, 1 FTP, 2 SMB); both are parsed outside the try, so a
        // non-numeric value propagates to run's catch.
        int filetype = Integer.valueOf(t.getparam1());
        int sestype = Integer.valueOf(t.getparam2());
        String md5pwd = t.getbehavior();
        if(md5pwd==null)md5pwd="";
        byte[] md5return = digest.digest(md5pwd.getBytes());       
        String body=t.getparam10();
        String smbShare = t.getparam4();
        String smbUID="";
        String smbPWD="";
        String smbUSER="";
        String smbSN="";
        String ftppath="";
        String ftpip="";
        String ftpport="";
        String ftpuser="";
        String ftppwd="";
        String backup_sql="";
        DBConn con=null;
        Statement stmt=null;
        ResultSet rs=null;
        int logcount = 0;
        String backupfilename="";
        String smbfilename="";
        String outputfilename="";
        // remark holds the local target directory used when sestype is 0.
        String outputOption=remark+File.separator;
        switch(sestype){
            case 0:
                if(outputOption==null ||outputOption.equals("") ||outputOption.equals("null")){
                    return "";        
                }else{
                    // The target must already be a directory or be creatable with mkdirs; a plain
                    // file at that path or a failed mkdirs ends the export with an empty result.
                    File f = new File(outputOption);
                    if(f.exists()){
                        if(!f.isDirectory()){
                            return "";
                        }
                    }else{
                        boolean result = f.mkdirs();
                        if(!result){
                            return "";
                        }
                    }
                    outputfilename=outputOption+File.separator+"ExportSessionhistory-";
                }
                break;
            case 1:
                // For FTP and SMB the name starts with a separator and is later appended to the
                // FTP path or to the SMB host and share part.
                outputfilename=File.separator+"ExportSessionhistory-";
                break;
            case 2:
                outputfilename=File.separator+"ExportSessionhistory-";
                break;    
        }    
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Twelve-digit local timestamp, two digits each for year, month, day, hour, minute and
        // second, which keeps names distinct per second; the same stamp also names the zip entry.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String currentdate=sdf.format(calendar.getTime());
        backupfilename=outputfilename+currentdate+".txt";
        smbfilename="ExportSessionhistory-"+currentdate+".txt";
        outputfilename=backupfilename;
        // Both the device list and the port list must be non-empty; otherwise nothing is queried
        // and the empty result counts as failure.
        if(source_ids!=null && source_ids.length()>0){
            String []dids=source_ids.split(str_delimit);
            if(port_names!=null && port_names.length()>0){
                // portids runs in step with dids: portids[x] holds the newline-separated ports of
                // device dids[x], so fewer port entries than devices throws inside the try and
                // yields an empty result.
                String [] portids=port_names.split(str_delimit);
                String [] ports=null;
                String dg_recordobject="";
                String queuename="";
                String portid_str="";
                String portname_str="";
                String dgobstr="";
                try {
                    con=DBConnPool.getConnection();
                    stmt=con.createStatement();
                    // Temp name from the digits after the decimal point of a random double, e.g.
                    // 0.734 gives 734.tmp; the path is relative, so the file lands in the process
                    // working directory.
                    String qnamestr = Math.random()+"";
                    int f_length=qnamestr.indexOf(".");
                    qnamestr = qnamestr.substring(f_length+1);
                    qnamestr=qnamestr+".tmp";
                    fwrr = new FileOutputStream(qnamestr);
                    // UnicodeLittle is the JDK's UTF-16 little-endian charset that also writes a
                    // byte-order mark, so every format below starts from UTF-16 text.
                    osw = new OutputStreamWriter( fwrr,"UnicodeLittle");
                    String str_title="";
                    
                    for(int x=0;x<dids.length;x++){
                        String did=dids[x];
                        ports=portids[x].split("\n");
                                                
                        for(int y=0;y<ports.length;y++){                        
                            // Section header naming the device and the port; LogInfo.getDeviceName
                            // resolves both ids.
                            str_title = "\n" + STRTITLE + "\n Device Name : " + LogInfo.getDeviceName( did )
                                + "\n Port Name : " + LogInfo.getDeviceName( ports[y] ) + "\n" + STRTITLE + "\n\r";
                            
                            // The first argument (param5) selects the time filter mode in
                            // getquerysql, did becomes the rootid value and the port becomes the
                            // did value; ascending inserttime keeps each section chronological.
                            String sqlstr=getquerysql(destination,did,ports[y],starttime,endtime)+
                                " order by inserttime ASC";
                            rs=stmt.executeQuery(sqlstr);
                            if ( rs != null ) {
                                osw.write( str_title);
                                while(rs.next()){
                                    // Each logstring is Base64 text of UTF-8 bytes: it is decoded,
                                    // turned into a String and rewritten through osw as UTF-16.
                                    byte b[] = CBBase64.stringToBinary(rs.getString("logstring")) ;
                                    String s = new String(b, "UTF-8");
                                    osw.write(s);
                                    // Totals rows over all devices and ports; only this count
                                    // decides success or the empty result at the end.
                                    logcount ++;              
                                }
                                rs.close();
                            }
                        }
                    }
                    // Closes the query resources and the writer before the temp file is read back;
                    // osw must be flushed and closed here, or the buffered tail of the text would
                    // be missing from the transformed copy.
                    if(rs!=null){
                        try{
                            rs.close();
                        }catch(Exception ex){
                        } 
                    }
                    if(stmt!=null){
                        try{
                            stmt.close();
                        }catch(Exception ex){
                        }
                    }
                    if(con!=null){
                        try{
                            con.close();
                        }catch(Exception ex){
                        }
                    }  
                    if(osw != null){
                        try {
                            osw.flush();
                            osw.close();
                        } catch (Exception ex) {
                        }
                    }
                    
                    if(fwrr != null){
                        try {
                            fwrr.flush();
                            fwrr.close();
                        } catch (Exception ex) {
                        }
                    }
                    String DesfileName="";
                    String Desfilename="";
                    String label="";
                    // Each case sets DesfileName to the file to deliver, and all but case 1 swap
                    // the trailing txt of outputfilename for the new extension, e.g.
                    // ExportSessionhistory-<stamp>.txt becomes ExportSessionhistory-<stamp>.csv;
                    // an unlisted filetype leaves DesfileName empty, and opening it below throws
                    // into the catch.
                    switch(filetype){
                        case 0:
                            // CSV output is the same UTF-16 text, only delivered under a .csv
                            // name.
                            DesfileName=qnamestr;
                            label=outputfilename;
                            label=label.substring(0,label.length()-3);
                            outputfilename=label+"csv";
                            break;
                        case 1:
                            DesfileName=qnamestr;
                            break;
                        case 2:
                            FileOutputStream zipfos=null;
                            FileInputStream zipfis = null;
                            ZipOutputStream zipos=null;
                            // Zips the temp file into a single entry carrying the .txt name, e.g.
                            // 734.tmp becomes 734.zip; the temp text is deleted once it has been
                            // copied into the entry.
                            String str_zipname = qnamestr.substring(0,qnamestr.length()-3)+"zip";
                            zipfos = new FileOutputStream(str_zipname);
                            zipos = new ZipOutputStream(zipfos);
                            zipos.setLevel(Deflater.DEFAULT_COMPRESSION);
                            zipos.putNextEntry(new ZipEntry(smbfilename));
                            String filename = qnamestr;

                            zipfis  = new FileInputStream(filename);
                            int size = 0;
                            while ((size=zipfis.read(data))>0) { 
                                zipos.write(data,0,size); 
                            }
                            zipos.closeEntry();
                            zipfis.close();
                            File dfile=new File(qnamestr);
                            dfile.delete();
                            zipos.close();
                            zipfos.close();
                            DesfileName=str_zipname;
                            label=outputfilename;
                            label=label.substring(0,label.length()-3);
                            outputfilename=label+"zip";
                            break;
                        case 3:
                            // FileEncrpt returns the .des file name, or an empty string on
                            // failure, in which case the export stops with an empty result.
                            Desfilename=FileEncrpt(qnamestr,md5return);
                            if(Desfilename.length()>0){
                                File f=new File(qnamestr);
                                f.delete();
                                DesfileName=Desfilename;
                                label=outputfilename;
                                label=label.substring(0,label.length()-3);
                                outputfilename=label+"des";
                            }else{
                                return "";
                            }
                            break;
                        case 4:
                            // A freshly generated 128-bit key encrypts the file; that key is
                            // itself encrypted under the fixed key set below, and the wrapped key
                            // plus the password hash are passed to encryptFile.
                            WatneAES_Implementer jwt=new WatneAES_Implementer();
                            jwt.setKeySize(KeySize.BITS128); 
                            jwt.setMode(Mode.ECB);
                            jwt.setPadding(Padding.PKCS5PADDING);
                            String srcFileName=qnamestr;
                            // The intermediate file gets a .des extension, while the delivered
                            // name ends in .aes.
                            String tagFileName=srcFileName.substring(0,srcFileName.length()-3)+"des";
                            jwt.generateKey();
                            byte BIT_DES_KEY[] = jwt.getKey(); 
                            jwt.setPlainText(BIT_DES_KEY);
                            // Order matters: the fixed key must be in place when encrypt wraps the
                            // generated key, and the generated key must be restored before
                            // encryptFile, or the file would be encrypted with the wrong key.
                            jwt.setKey( "REPLACE_AES_KEY_".getBytes() );
                            jwt.encrypt();
                            byte[] input = jwt.getCipherBytes();
                            jwt.setKey(BIT_DES_KEY);                        
                            jwt.encryptFile(srcFileName,tagFileName,input,md5return);
                            File f=new File(qnamestr);
                            f.delete();
                            DesfileName=tagFileName;
                            label=outputfilename;
                            label=label.substring(0,label.length()-3);
                            outputfilename=label+"aes";
                            break;    
                    }

                    FileInputStream fis = null;
                    // Copies DesfileName to the chosen destination, then deletes the intermediate
                    // file.
                    switch(sestype){
                        case 0:
                        {
                            // Local copy into the directory checked at the start.
                            fwrr = new FileOutputStream(outputfilename);
                            fis = new FileInputStream(DesfileName);
                            int s = 0;
                            while ((s=fis.read(data))>0) { 
                                fwrr.write(data,0,s); 
                            }
                            fis.close();
                            File bfile = new File(DesfileName);
                            bfile.delete();
                            fwrr.close();
                            break;
                        }
                        case 1:
                            // param10 holds the FTP settings as at least six delimited fields:
                            // host, port, path, a user field, login user and password; a single
                            // space marks a blank field, and a blank host, port or user field ends
                            // the export. With fewer fields the port stays empty, its parse throws
                            // and the result is empty.
                            String[] smbstr1 = body.split(str_split); 
                            if(smbstr1!=null && smbstr1.length > 5){
                                ftpip= smbstr1[0];
                                if(ftpip.equals(" ")){
                                    return "";
                                }
                                ftpport= smbstr1[1];
                                if(ftpport.equals(" ")){
                                    return "";
                                }
                                ftppath=smbstr1[2];
                                if(ftppath.equals(" ")){
                                    ftppath="";
                                }
                                smbUSER= smbstr1[3];
                                if(smbUSER.equals(" ")){
                                    return "";
                                }
                                ftpuser= smbstr1[4];
                                if(ftpuser.equals("Anonymous")){
                                    ftpuser="Anonymous";
                                }
                                ftppwd= smbstr1[5];
                                if(ftppwd.equals("Anonymous")){
                                    ftppwd="";
                                }
                                // Anonymous in the user field overrides the login user and clears
                                // the password.
                                if(smbUSER.equals("Anonymous")){
                                    ftpuser="Anonymous";
                                    ftppwd="";
                                }
                            }
                            int reply;
                            // Remote path is the configured path followed by outputfilename, which
                            // begins with a separator, e.g. path out with separator / gives
                            // out/ExportSessionhistory-<stamp>.zip.
                            String ftppathfile=ftppath+outputfilename;

                            boolean success = false;
                            FTPClient ftp = new FTPClient();
                            try{
                                int iport=Integer.valueOf(ftpport);
                                ftp.connect(ftpip,iport);
                                reply = ftp.getReplyCode();

                                if(!FTPReply.isPositiveCompletion(reply)){
                                    ftp.disconnect();
                                }
                                success = ftp.login(ftpuser,ftppwd); 

                                if (!success) { 
                                    ftp.logout(); 
                                    return "";
                                }
                                // Binary mode keeps zipped or encrypted bytes unaltered in
                                // transit; passive mode has the client open the data connection.
                                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                                ftp.enterLocalPassiveMode();
                                os = ftp.storeFileStream(ftppathfile); 
                                fis = new FileInputStream(DesfileName);
                                int s = 0;
                                while ((s=fis.read(data))>0) { 
                                    os.write(data,0,s); 
                                }
                                fis.close();
                                File bfile = new File(DesfileName);
                                bfile.delete();
                                if(os != null) {
                                    os.flush();
                                    os.close();
                                }
                            }catch (Exception ex) { 
                                ex.printStackTrace(); 
                                if (ftp != null && ftp.isConnected()){ 
                                    try {
                                        ftp.disconnect(); 
                                        return "";
                                    }catch (IOException ioe) { 
                                        return "";
                                    }
                                }
                                return "";
                            }
                            break;
                        case 2:
                            // param4 holds the SMB target as at least four delimited fields,
                            // assigned in turn to smbUID, smbUSER, smbPWD and smbSN, with a single
                            // space meaning blank. A value of two characters or fewer, or the text
                            // null, leaves all four empty.
                            if(smbShare!=null&&smbShare.length()>2&&!(smbShare.equalsIgnoreCase("null"))){
                                String[] smbstr = smbShare.split(str_split);                
                                if(smbstr!=null && smbstr.length > 3){
                                    smbUID= smbstr[0];
                                    if(smbUID.equals(" ")){
                                        smbUID="";
                                    }
                                    smbUSER= smbstr[1];
                                    if(smbUSER.equals(" ")){
                                        smbUSER="";
                                    }
                                    smbPWD= smbstr[2];
                                    if(smbPWD.equals(" ")){
                                        smbPWD="";
                                    }
                                    smbSN= smbstr[3];
                                    if(smbSN.equals(" ")){
                                        smbSN="";
                                    }
                                }
                            }
                            try{
                                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
                                String currentdate1=sdf1.format(cal.getTime());
                                String smbfilepath="";
                                
                                smbfilename="ExportSessionhistory-"+currentdate+".txt";
                                
                                String serverfilename = "smb://"+smbUID+smbSN+outputfilename;
                        
                                SmbFile sf = null;
                                NtlmPasswordAuthentication auth=null;
                                String smbdomain="";
                                String sambauserid="";
                                // A user written as domain\name is split at the first backslash
                                // into domain and account for NTLM; otherwise the domain is empty.
                                if(smbUSER.indexOf("\\")!=-1){
                                    smbdomain = smbUSER.substring(0,smbUSER.indexOf("\\"));
                                    sambauserid = smbUSER.substring(smbUSER.indexOf("\\")+1);
                                    auth = new NtlmPasswordAuthentication(smbdomain,sambauserid,smbPWD);
                                }else{
                                    auth = new NtlmPasswordAuthentication("",smbUSER,smbPWD);
                                }
                                sf = new SmbFile(serverfilename,auth);
                                if(sf!=null){
                                    // false opens the remote file for overwrite rather than
                                    // append.
                                    smbaos=new SmbFileOutputStream(sf,false);
                                    fis = new FileInputStream(DesfileName);
                                    
                                    int s = 0;
                                    while ((s=fis.read(data))>0) { 
                                        smbaos.write(data,0,s); 
                                    }
                                    fis.close();
                                    File bfile = new File(DesfileName);
                                    bfile.delete();
                                    if(smbaos != null) {
                                        smbaos.flush();
                                        smbaos.close();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "";
                            }
                            break;
                    }
                    // Closes whatever is still open after delivery, repeating the closes done
                    // before the transform step.
                    if(rs!=null){
                       try{
                             rs.close();
                        }catch(Exception ex){
                        } 
                    }
                    if(stmt!=null){
                       try{
                             stmt.close();
                        }catch(Exception ex){
                        }
                    }
                    if(con!=null){
                       try{
                             con.close();
                        }catch(Exception ex){
                        }
                    }  
                    if(osw != null) {
                        try {
                            osw.flush();
                            osw.close();
                        } catch (Exception ex) {
                        }
                    }
                    if(fwrr != null) {
                        try {
                            fwrr.flush();
                            fwrr.close();
                        } catch (Exception ex) {
                        }
                    }
                    if(os != null) {
                        os.flush();
                        os.close();
                    }
                    if(smbaos != null) {
                        smbaos.close();
                    }
                    // Success depends on logcount, not on delivery alone: with zero rows the file
                    // has already been delivered, the local backupfilename path is deleted if
                    // present, and the empty result makes run log a failure.
                    if(logcount>0){
                        return backupfilename;
                    }else{
                        File delfile=new File(backupfilename);
                        if(delfile!=null && delfile.exists()){
                            delfile.delete();
                        }
                        return "";
                    }
                }catch (Exception ex) { 
                    ex.printStackTrace(); 
                    if(osw != null) {
                        try {
                            osw.flush();
                            osw.close();
                        } catch (Exception exx) { 

                        }
                    }
                    if(fwrr != null) {
                        try {
                            fwrr.flush();
                            fwrr.close();
                        } catch (Exception exx) { 

                        }
                    }
                    if(rs!=null){
                        try{
                            rs.close();
                        }catch(Exception exx){}
                    }
                    if(stmt!=null){
                        try{
                            stmt.close();
                        }catch(Exception exx){
                        }
                    }
                    if(con!=null){
                        try{
                            con.close();
                        }catch(Exception exx){
                        }
                    }
                    File f=new File(backupfilename);
                    if(f!=null && f.exists()){
                        f.delete();
                    }
                    return "";
                }
            }else{
                return "";
            }
        }else{
            return "";
        }
    }
    // Escapes single quotes so a value cannot terminate the SQL string literal.
    private static String sqlQuote(String value){
        // A null value stays null, and string concatenation then puts the text null into the
        // query.
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Builds the query for one rootid and did. source_ids is the mode: 0 adds no time filter, 1
     * keeps rows outside the range and 2 keeps rows inside it, while any other value adds no
     * condition. starttime may be the word first and endtime the word last to leave that end open.
     */
    private String getquerysql(String source_ids,String root,String did,String starttime,String endtime){
        String sqlstr="select * from sessionhistory where rootid = '"+sqlQuote(root)+"' and did = '"+sqlQuote(did)+"' ";
        // typeid records which ends are open: 0 both, 1 only the start, 2 only the end, 3 neither.
        int typeid=0;
        if(starttime.compareTo("first")==0){
            if(endtime.compareTo("last")==0){
                typeid=0;
            }else{
                typeid=1;
            }
        }else{
            if(endtime.compareTo("last")==0){
                typeid=2;
            }else{
                typeid=3;
            }
        }
        String subsqlstr="";
        if(source_ids.equalsIgnoreCase("0")){
            subsqlstr=" ";
        }else if(source_ids.equalsIgnoreCase("1")){
            switch(typeid){
                case 0:
                    // Excluding a fully open range leaves nothing, so 2!=2 makes the condition
                    // false and no rows return.
                    subsqlstr=" and 2!=2 ";
                    break;
                case 1:
                    // With only the start open, rows outside the range are those after endtime,
                    // e.g. first to T gives gdt > 'T'.
                    subsqlstr=" and gdt > '"+sqlQuote(endtime)+"' ";
                    break;    
                case 2:
                    subsqlstr=" and gdt < '"+sqlQuote(starttime)+"' ";
                    break;
                case 3:
                    subsqlstr=" and ( gdt < '"+sqlQuote(starttime)+"' or gdt > '"+sqlQuote(endtime)+"' ) ";
                    break;
            }    
        }else if(source_ids.equalsIgnoreCase("2")){
            switch(typeid){
                case 0:
                    subsqlstr=" ";
                    break;
                case 1:
                    subsqlstr=" and gdt < '"+sqlQuote(endtime)+"' ";
                    break;    
                case 2:
                    subsqlstr=" and gdt > '"+sqlQuote(starttime)+"' ";
                    break;
                case 3:
                    // BETWEEN includes both bounds.
                    subsqlstr=" and gdt between '"+sqlQuote(starttime)+"' and '"+sqlQuote(endtime)+"' ";
                    break;
            } 
        }
        sqlstr=sqlstr+subsqlstr;
        return sqlstr;
    }
    /**
     * Builds a date-time string field by field; Calendar months are zero-based, so January (0) is
     * written as 1.
     */
    private String getDate(Calendar c) {
        String day = "" + c.get(Calendar.YEAR) + "-" + MyUtils.fillInt(c.get(Calendar.MONTH) + 1) + '-' + MyUtils.fillInt(c.get(Calendar.DAY_OF_MONTH));
        day += " " + MyUtils.fillInt(c.get(Calendar.HOUR_OF_DAY)) + ':' + MyUtils.fillInt(c.get(Calendar.MINUTE)) + ':' + MyUtils.fillInt(c.get(Calendar.SECOND));
        return day;
    }
    
    /**
     * Formats epoch milliseconds in the default time zone; a new formatter per call keeps
     * concurrent callers from sharing SimpleDateFormat state.
     */
    private String getStrTime(long cc_time) {
        String temp_str="";
        Calendar cd = new GregorianCalendar();

        cd.setTimeInMillis(cc_time);

        SimpleDateFormat formatter = new SimpleDateFormat (strFormatter);
        temp_str = formatter.format(cd.getTime());

        return temp_str;
    }
    /**
     * Maps zh_CN and zh_TW, in any case, to language plus country, and any other value to a
     * language-only Locale; the result is also stored in m_locale, so each call overwrites it.
     */
    private Locale getLocale(String lan){
        Locale locale = null;
        if(lan.equalsIgnoreCase("zh_CN")){
             locale  =  new Locale("zh","CN");   
            m_locale = new Locale("zh","CN");
        }else
        if(lan.equalsIgnoreCase("zh_TW")){
             locale  =  new Locale("zh","TW");  
            m_locale = new Locale("zh","TW");
        }else{
             locale = new Locale(lan);
            m_locale = locale;
        }
        return locale;
    }
    /**
     * Writes an encrypted copy beside f and returns its name, or an empty string if any step
     * throws. Layout: the password hash, the ASCII text DES, the session key encrypted under the
     * fixed key, then the encrypted content.
     */
    private String FileEncrpt(String f,byte[] userpassword){
        byte[] data = new byte[1024];
        int temp=0;
        float a = 0;
        String path="";
        String strdestFilename="";
        OutputStream out = null;
        FileInputStream r = null;
        try {   
            r = new FileInputStream(f);
            
            path = f;
            // Drops the last four characters, the .tmp suffix, and adds .des, e.g. 734.tmp becomes
            // 734.des.
            strdestFilename= path.substring(0,path.length()-4)+".des";
            out = new FileOutputStream(strdestFilename);

            temp = 0;
            a = 0;

            out.write(userpassword);
            String str = "DES";
            out.write(str.getBytes());
            // A new key from DES_Common encrypts the content; only its encrypted form is stored in
            // the header.
            byte[] ky = DES_Common.getKey();
            String strkey = "REPLACE_WITH_DESEDE_KEY_";
            out.write(DES_Common.encrypt(ky,strkey.getBytes()));

            byte[] cipherByte;
            // Content is encrypted in independent chunks of up to 1024 bytes; a short read is
            // copied into an exact-length array so leftover bytes from the previous read are not
            // encrypted.
            while((temp = r.read(data))!=-1){
                if(temp < 1024){
                    byte[] buffer1 = new byte[temp];
                    for(int i = 0; i < buffer1.length; i++){
                        buffer1[i] = data[i];
                    }
                    cipherByte = DES_Common.encrypt(buffer1, ky);
                    out.write(cipherByte);
                } else{
                    cipherByte = DES_Common.encrypt(data,ky);
                    out.write(cipherByte);
                }
            }
            r.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            strdestFilename="";
        }
        return strdestFilename;
    }
}
