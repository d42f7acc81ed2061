/*
 * Runs one log-export task on its own worker thread. The task is marked as running, the log
 * records selected by its parameters are written to a temporary file, that file is optionally
 * zipped or encrypted, and the result is delivered to a local directory, an FTP server or an SMB
 * share. run drives exportlog, which writes the header and calls exportlogToclient to query the
 * log table; exportlogToclient calls geteveryline to render each record. The returned path, which
 * is empty on failure, decides the task's last status and which event is logged. Settings come
 * from TaskMainSchema fields: in exportlog, param1 is the file format, param2 the delivery type,
 * param4 the column codes, param5/param6 the range, param7 the header, param8 the language, param9
 * the output zone, param10 the FTP settings, param3 the share login and remark the local
 * directory. Two further helpers derive a schedule's period length and its next run time from the
 * schedule type, multiple and period unit.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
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
import jcc.loglib.pubfun.FDate;
import jcc.loglib.pubfun.PubFun;
import jcc.loglib.pubfun.UtilProperties;
import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Extends Thread, but the constructor never starts this instance. It passes this object as a
 * Runnable to a fresh Thread, and that thread's start invokes run here, so instance state is used
 * by that single worker.
 */
public class TaskExportLog extends Thread{

	private MainEventListener listener;
	/**
	 * Connection used by run for the task row. run closes it on both its success path and its
	 * exception path; exportlogToclient takes its own separate connection.
	 */
	private DBConn con=null;
	/**
	 * Task row wrapper bound to con. run sets the status and last status on it and writes both
	 * with update.
	 */
	private TaskMainDB tmdb=null;			
	private int USERID=-1;
	private TaskManager m_taskManager;
	private AD4Manager ad4m=null;
    private LogInfo li=null;
	private TaskInformation m_taskinfo;
	private long l_current;
	
	private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");
	/**
	 * Single byte 31 turned into a one-character string. exportlog splits the FTP settings
	 * (param10) and the share login (param3) on it.
	 */
	private static byte[] by_split={31};
	public static String str_split=new String(by_split);
	/**
	 * Directory path inside the installation directory, ending with a separator and resolved once
	 * when the class loads.
	 */
	private static final String BACKUPFILEPATH = CC1KConfigApi.GetInstallDir()+File.separator+"LogBackup"+File.separator;
	private LogRecordsTableSchema m_ls=new LogRecordsTableSchema();
	private static String userDir = System.getProperty("user.dir");
	/**
	 * Overwritten as a side effect by each getLocale call that returns. geteveryline calls
	 * getLocale for several fields, so this holds the locale of the most recent lookup.
	 */
	private Locale m_locale ;
	/**
	 * geteveryline writes this between the fields of a line; the last field ends with CRLF
	 * instead.
	 */
	private static byte[] delimit = { 0x09 };
	private static String str_delimit = new String(delimit);  //制表符
	
/**
 * Captures the listener, task, time value and user id, then starts the worker, so the caller
 * returns before the export runs.
 */
public TaskExportLog(MainEventListener listener,TaskInformation taskinfo,long l_current,int userid)
{
	this.listener=listener;
	this.m_taskinfo=taskinfo;
	this.ad4m=AD4Manager.getInstance();
	this.l_current= l_current;
	this.USERID=userid;
	// Starting the thread last ensures run sees every field assigned above; starting it earlier
	// would let run read unset fields.
	new Thread(this).start();
}

/**
 * Order of steps: set status 2, export, set last status 1 or -1, log a success or failure event,
 * persist with update, then close the connection. An exception logs the failure events and closes
 * the connection without calling update, so the last status is not written in that case.
 */
public void run()
{
	// 任务信息
	TaskInformation taskinfo = m_taskinfo;
	try
	{
		//建立连接、更改状态
		//Get DB
		
		this.con = DBConnPool.getConnection();
		this.tmdb=new TaskMainDB(this.con);
		this.tmdb.setSchema(taskinfo);
		// Status 2 is held in the schema during the export and is written to the database only by
		// the update below.
		this.tmdb.setstatus(2);
		
		String path=exportlog(taskinfo);
		// exportlog returns an empty string on failure; null is handled the same way.
		if(path == null || path.equals(""))
		{
			tmdb.setlaststatus(-1);
			LogInfo li=new LogInfo();
			li.addParameters(tmdb.gettaskname(), 0);
			
			// Two failure events are logged, a numeric code and EVENT_SYSTASK_EXPLOGFAIL, each
			// with the task name as parameter 0.
			li.putlog("0520031","","", li.mParameters);

			li=new LogInfo();
			li.addParameters(taskinfo.gettaskname(), 0);
			li.putlog(LogInfo.EVENT_SYSTASK_EXPLOGFAIL,li.mParameters);
		}
		else
		{
			tmdb.setlaststatus(1);
			LogInfo li=new LogInfo();
			li.addParameters(tmdb.gettaskname(), 0);
			li.putlog("0530030","","", li.mParameters);
		}
		

		// One write persists both the status and the last status set above. This is reached only
		// when no exception occurred.
		this.tmdb.update();
		this.con.close();

	}
	catch(Exception ex)
	{
		ex.printStackTrace();
		LogInfo li=new LogInfo();
		li.addParameters(taskinfo.gettaskname(), 0);
		li.putlog("0520031","","", li.mParameters);
		
		li=new LogInfo();
		li.addParameters(taskinfo.gettaskname(), 0);
		li.putlog(LogInfo.EVENT_SYSTASK_EXPLOGFAIL,li.mParameters);
		
		
		// Close errors are ignored so that the task removal below still runs.
		if(this.con!=null)
			try{this.con.close();}catch(Exception e){};
	}
	// Sits outside the try block, so it runs after both success and failure and releases the task
	// entry keyed by the id string.
	TaskStatusMgr.RemoveTaskObject(taskinfo.gettaskid() + "");

}

	/**
	 * <p>Description: 导出日志功能 </p>
	 * @param taskinfo
	 * @return 备份文件的保存路径
	 */
public String exportlog(TaskMainSchema taskinfo)
	{
		// Returns the delivered path on success or an empty string on a handled failure. A
		// NumberFormatException from parsing param1 or param2 below is not caught in this method
		// and reaches run's catch.
		byte[] data = null;
		
		StringBuilder sbHTML = new StringBuilder();	
		MessageDigest temp_md5 = null;
		try {
			// The MD5 of behavior is embedded by the DES and AES format steps. A null behavior is
			// replaced with an empty string before hashing.
			temp_md5 = MessageDigest.getInstance("MD5");
		} catch (Exception Ex) {
			Ex.printStackTrace();
		}
		
		//Log backup 任务信息
		String path = taskinfo.getremark();
		int intfileformat = Integer.valueOf(taskinfo.getparam1());
		int intbackuptype = Integer.valueOf(taskinfo.getparam2());		
		String behavior = taskinfo.getbehavior();
		if (behavior == null) {
			behavior = "";
		}
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// the JVM's charset.
		byte[] temp_p = temp_md5.digest(behavior.getBytes());	// 密碼		
		String svname = taskinfo.getparam10(); 	// 备份到FTP服务器名
		String lgname = taskinfo.getparam3();	// 远程访问登录帐号，登入存放Log备份档案共享路径的帐号	
		String domain = "";		// Domain
		String username = "";	// 远程访问登录帐号名称
		String password = "";	// 远程访问登录帐号密码
		String remotefile = "";	// 远程访问路径
		String ftpremotefile="";
		String ftpsvname = "";  //ftp服务器
		String ftpPort = "";
		String ftpusername = "";
		String ftppassword = "";
		String ftpanonymous="";
		// The local and SMB target name starts with the platform separator so it can be appended
		// to a directory. filename_ftp has no separator and also names the zip entry.
		String filename=File.separator+"Exportlog-";   //历史日志备份后的文件名称

        Calendar cal = Calendar.getInstance(TimeZone.getDefault()); //获取本地时间
        // Twelve digits with a two-digit year. A type 3 task, for example, produces "Exportlog-D-"
        // plus those digits plus ".csv".
        SimpleDateFormat s = new SimpleDateFormat("yyMMddHHmmss"); //获取当前年月日时分秒
        String formattime= s.format(cal.getTime());
        String filename_ftp="Exportlog-";
        
	    // Letter by schedule type: 0 and 1 give I, 2 gives U, 3 gives D, 4 gives W and 5 gives M;
	    // other types get no letter. The ".csv" extension may be replaced later by the format
	    // step.
	    switch (taskinfo.getscheduletype()) {
	    case 0:

	    	filename = filename +"I-"+ formattime + ".csv";   	 
	    	filename_ftp = filename_ftp + "I-"+formattime + ".csv";   	
			break;
	    case 1:
	    	
	    	filename = filename + "I-"+formattime + ".csv";   	  
	    	filename_ftp = filename_ftp +"I-"+ formattime + ".csv";   		
			break;
	    case 2:

	    	filename = filename + "U-"+formattime + ".csv";   	   
	    	filename_ftp = filename_ftp + "U-"+formattime + ".csv";   	
			break;
	    case 3:
	    	
	    	filename = filename + "D-"+formattime + ".csv";   	 
	    	filename_ftp = filename_ftp + "D-"+formattime + ".csv";   	
			break;
	    case 4:

	    	filename = filename + "W-"+formattime + ".csv";   	     	
	    	filename_ftp = filename_ftp + "W-"+formattime + ".csv";   	
			break;
	    case 5:

	    	filename = filename + "M-"+formattime + ".csv";   	        	

	    	filename_ftp = filename_ftp + "M-"+formattime + ".csv";   	
			break;

		default:
			filename = filename + formattime + ".csv";
			filename_ftp = filename_ftp + formattime + ".csv";
			break;
		}
	    
	    
	    // Zone that record times are converted into. TimeZone.getTimeZone returns GMT for an
	    // unknown ID.
	    TimeZone m_tz = TimeZone.getTimeZone(taskinfo.getparam9());
		// Comma-separated column codes. geteveryline parses each one as an int between 1 and 14.
		String[] params_server=taskinfo.getparam4().split(",");   //导出文件的各个字段名称
		String header=taskinfo.getparam7();   //获取头
		// A missing header stops the export before any file is created.
		if(header==null||header.length()<1){		
			return "";  // 如果头没有，则失败。
		}
		sbHTML.append(header);
		// CRLF is added only when the header contains none anywhere. A header that has CRLF in its
		// middle but not at its end therefore runs straight into the first record.
		if(header.indexOf("\r\n")==-1){
			sbHTML.append("\r\n");
		}
		
		// param5 is the range start, param6 the range end and param8 the language; all three are
		// passed to exportlogToclient.
		String param5=taskinfo.getparam5();
		String param6=taskinfo.getparam6();
		String param8=taskinfo.getparam8();
 
		FileOutputStream out_out=null;
		java.io.OutputStreamWriter writer=null;

		String filename_result="";
		String tmpfile="";	// 待传送的临时文件
		try
		{
			// Temporary name made of the digits of Math.random after "0.", plus ".tmp", relative
			// to the working directory. For example, 0.123456 becomes "123456.tmp".
			String rand=String.valueOf(Math.random()).substring(2)+".tmp";
			out_out =new FileOutputStream(rand);
			// "UnicodeLittle" writes little-endian UTF-16 preceded by a byte-order mark. The later
			// format steps copy or transform these bytes, never re-encode the text.
			writer=new OutputStreamWriter(out_out, "UnicodeLittle");
			
			writer.write(sbHTML.toString());	
					      		
			// Records are streamed into writer. A query failure surfaces as a RuntimeException,
			// which the catch below turns into an empty result.
			exportlogToclient(taskinfo,params_server,param5,param6,param8,m_tz,writer );       		
			
			if(writer!=null){
				writer.flush();
				writer.close();
			}	
			// Both streams are closed before the format step reopens the temporary file.
			out_out.close();
			
			// The format sets tmpfile and replaces the last three characters of filename ("csv")
			// with the new extension. Any other format value leaves tmpfile empty, so opening it
			// during delivery throws and the method returns empty.
			switch(intfileformat){			
				case 0://CSV
					tmpfile=rand;
					break;
					
				
				case 1:	//TXT
					tmpfile=rand;
					// For example, "Exportlog-D-<digits>.csv" becomes "…txt"; the file bytes are
					// the same as in the CSV case.
					filename = filename.substring(0,filename.length()-3)+"txt";
					break;
					
				
				
				case 2:	//壓縮檔
			        ZipOutputStream out_zip = null;
				    FileOutputStream out_f = null;
					FileInputStream in_f = null;
					// "123456.tmp" becomes "123456.zip". Cutting only three characters keeps the
					// dot.
					String out_z=rand.substring(0,rand.length()-3)+"zip";
					out_f = new FileOutputStream(out_z);
					out_zip = new ZipOutputStream(out_f);
					// -1 is Deflater.DEFAULT_COMPRESSION.
					out_zip.setLevel(-1);
					// The archive holds one entry, named without a leading separator, containing
					// the UTF-16 text.
					out_zip.putNextEntry(new ZipEntry(filename_ftp));
					in_f = new FileInputStream(rand);
					int a1 = 0;
					data = new byte[1024000];
					while ((a1 = in_f.read(data)) > 0)
						out_zip.write(data, 0, a1);
					out_zip.closeEntry();

					in_f.close();
					
					// The raw temporary file is deleted once it is copied into the archive, and
					// tmpfile then points at the zip.
					File f_zip=new File(rand);
					f_zip.delete();
					out_zip.close();
					out_f.close();
					tmpfile=out_z;
					filename = filename.substring(0,filename.length()-3)+"zip";
					break;

                case 3: //DES
				
					// FileEncrpt writes a sibling ".des" file and returns its name, or an empty
					// string on failure. On failure the raw temporary file is kept and the export
					// fails.
					String out_d=FileEncrpt(rand,temp_p);//新增加密后的码
					if(out_d.length()>0)
					{
						File f=new File(rand);
						f.delete();									
					}
					else
					{
						return "";
					}
					tmpfile=out_d;
					filename = filename.substring(0,filename.length()-3)+"des";
					
					break;
				case 4: //AES
					// Generates a random 128-bit file key and uses ECB with PKCS5 padding. The
					// file key is first encrypted under fixed key bytes, and that wrapped key and
					// the MD5 are passed to encryptFile together with the data.
					WatneAES_Implementer aes = new WatneAES_Implementer(); 
			        aes.setKeySize(KeySize.BITS128);
			        aes.setMode(Mode.ECB);
			        aes.setPadding(Padding.PKCS5PADDING);
			        
					// The AES temporary output reuses the ".des" suffix; only the delivered name
					// gets ".aes".
					String out_e = rand.substring(0,rand.length()-3)+"des";
					
			        
			        aes.generateKey();							        
			        byte[] generateKey = aes.getKey();	
			        
			        aes.setPlainText(generateKey);
			        aes.setKey("CHANGE_ME_AESKEY".getBytes());
			        aes.encrypt();
			        byte[] cipherData128 = aes.getCipherBytes();		
			        
			        // The key is swapped from the fixed wrapping key to the generated one.
			        // Wrapping has to happen first, because setKey replaces the key used by
			        // encrypt.
			        aes.setKey(generateKey);	
												aes.encryptFile(rand, out_e,cipherData128, temp_p);//新增加密后的码																					
			        File f=new File(rand);
					f.delete();									
					
					tmpfile=out_e;
					filename = filename.substring(0,filename.length()-3)+"aes";
					break;
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return "";
		}

		
		// Delivery types: 0 is a local copy, 1 an FTP upload and 2 an SMB share; other values
		// return empty. Each successful path deletes the temporary file after copying it.
		switch(intbackuptype){
			
		case 0://Local

			// Concatenation turns a null remark into the text "null", which the check below
			// rejects.
			path = path+"";
			filename_result=filename;
				filename=path+filename;
				// A missing directory is created along with its parents. An existing path that is
				// not a directory fails the export.
				if (path != null && !path.equals("") && !path.equals("null")) {
					File f_path=new File(path);
					if(!f_path.exists()){
						if(!f_path.mkdirs()){//建立存放目录
							return "";
						}
					}
					else{
						if(!f_path.isDirectory()){
							return "";
						}
					}
				}
				else{
					return "";
				}
				
				try { 
					// Any existing file with the same name is overwritten.
					out_out =new FileOutputStream(filename);		
					FileInputStream in_f = new FileInputStream(tmpfile);
					int a1 = 0;
					data = new byte[1024000];
					while ((a1 = in_f.read(data)) > 0){
						out_out.write(data, 0, a1);
					}
					in_f.close();
					File f=new File(tmpfile);
					f.delete();									
					out_out.close();//关闭输出文件流
					
				}
				catch(Exception ex){
					ex.printStackTrace();
					try{
						if(writer!=null){
							writer.flush();
							writer.close();
						}
						if(out_out!=null){
							out_out.close();
						}
					}catch(Exception e){}
					
					return "";
				}
				// Equal to the target just written: the directory followed by the separator-led
				// name.
				return path+filename_result;
			
			case 1://FTP	
	            // Fields separated by the byte-31 character: host, port, remote directory,
	            // anonymous flag, user and password, where a single space marks a blank. With
	            // fewer than six fields, host and port stay empty, Integer.valueOf("") throws, and
	            // the catch below returns empty.
	            String[] FTPt = svname.split(str_split);

	            if(FTPt !=null &&FTPt.length>5)
	            {
	            	ftpsvname = FTPt[0];
	            	if( ftpsvname.equals(" "))
	            	{
	            		return "";
	            	}
	            	ftpPort = FTPt[1];
	            	if( ftpPort.equals(" "))
	            	{
	            		return "";
	            	}
	            	ftpremotefile = FTPt[2];
	            	if( ftpremotefile.equals(" "))
	            	{
	            		ftpremotefile = "";
	            	}
	            	ftpanonymous = FTPt[3];
	            	if( ftpanonymous.equals(" "))
	            	{
	            		return "";
	            	}
	            	ftpusername = FTPt[4];
	            	if( ftpusername.equals("Anonymous"))
	            	{
	            		ftpusername = "Anonymous";
	            	}
	            	ftppassword = FTPt[5];
	            	if( ftppassword.equals("Anonymous")||ftppassword.equals(" "))
	            	{
	            		ftppassword = "";
	            	}
	            	
	            	// An "Anonymous" flag overrides the parsed credentials with user Anonymous and
	            	// an empty password.
	            	if(ftpanonymous.equals("Anonymous"))
	            	{
	            		ftpusername = "Anonymous";
	            		ftppassword = "";
	            	}

	            }
				// The remote path is the directory text followed by filename, which starts with
				// the local File.separator. Where that separator is "/", directory "/logs" gives
				// "/logs/Exportlog-…".
				ftpremotefile=ftpremotefile+filename;
				FTPClient ftpClient = new FTPClient();				    
			    
			   try {
					//init ftpclient
					  ftpClient.connect(ftpsvname, Integer.valueOf(ftpPort));									
					    int reply = ftpClient.getReplyCode();
					   
					    if (!FTPReply.isPositiveCompletion(reply))
					    {
					    	ftpClient.disconnect();								    							    
					    }
					    
					    //login
					    if(!ftpClient.login(ftpusername,ftppassword))
					    {
					    	ftpClient.logout();								    
		    			return "";
					    }
					    
					    // Binary mode keeps UTF-16, zip and cipher bytes from ASCII line
					    // conversion. Passive mode makes the client open the data connection.
					    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					    ftpClient.enterLocalPassiveMode();
					    // Opens the upload data stream; closing it after the copy ends the
					    // transfer.
					    OutputStream outstr_ftp=ftpClient.storeFileStream(ftpremotefile); 
					    FileInputStream    in_f_1 = new FileInputStream(tmpfile);		
						int a1  = 0;
						data = new byte[1024000];
						while ((a1 = in_f_1.read(data)) > 0)
							outstr_ftp.write(data, 0, a1);
						in_f_1.close();
						File f_1=new File(tmpfile);
						f_1.delete();									
						if(outstr_ftp != null){
							outstr_ftp.flush();
							outstr_ftp.close();
						}
					    ftpClient.logout();		
					   
				    }catch(Exception ex)
					{
				    	ex.printStackTrace();
					    if(ftpClient.isConnected())
					    {
	    					try {
	    						ftpClient.disconnect();
	    					} catch (IOException ioe) {
	    					}
    					}
						return "";
					}
					finally{
    					// Runs after both success and failure and disconnects only if still
    					// connected.
    					if(ftpClient.isConnected())
    					{
        					try {
        						ftpClient.disconnect();
        					} catch (IOException ioe) {
        					}
    					}			    
			    }
			   // Returns the remote path on the server, not a local path.
			   return ftpremotefile;

			case 2: //NetWork
				// A login shorter than three characters, or the text "null", means no credentials
				// and an empty remote path.
				if (lgname == null || lgname.length() <= 2 || lgname.equalsIgnoreCase("null")) {
					domain = "";
					username = "";
					password = "";
					remotefile = "";
                    
				} else {
					
					
					// Fields: domain, username, password and remote path, where a single space
					// marks a blank. Fewer than four fields blanks all of them.
					String[] t = lgname.split(str_split);
					if(t !=null &&t.length>3)
					{
						domain = t[0];
						if( domain.equals(" "))
						{
							domain = "";
						}
						username = t[1];
						if( username.equals(" "))
						{
							username = "";
						}
						password = t[2];
						if( password.equals(" "))
						{
							password = "";
						}
						remotefile = t[3];
						if( remotefile.equals(" "))
						{
							remotefile = "";
						}
					}
					else
					{
						domain = "";
						username = "";
						password = "";
						remotefile = "";
							
					}
				}
				
				try{
					
					// 去掉文件名开头的分隔符
					if(filename.indexOf(File.separator)>-1){
						filename = filename.substring(1);
					}
					
					String filename_1="smb://"+domain+remotefile+filename;
					String filename_fk="";
					String filename_mk="";
					
					
			    	NtlmPasswordAuthentication auth=null;
			    	if(username.indexOf("\\")!=-1){
				    	filename_fk=username.substring(0, username.indexOf("\\"));
				    	filename_mk=username.substring(username.indexOf("\\")+1);
				    	auth=new NtlmPasswordAuthentication(filename_fk,filename_mk,password);	
			    	}else{
				    	auth=new NtlmPasswordAuthentication("",username,password);
			    	}
			    	
			    	SmbFile smbfile=new SmbFile(filename_1,auth);
			    	if(smbfile==null){
			    		return "";
			    	}
			    	// false opens the file for overwriting rather than appending.
			    	SmbFileOutputStream smbout=new SmbFileOutputStream(smbfile,false);
			    	FileInputStream    in_f_1 = new FileInputStream(tmpfile);
					int a1 = 0;
					data = new byte[1024000];
					while ((a1 = in_f_1.read(data)) > 0){
						smbout.write(data, 0, a1);
					}
					in_f_1.close();
					File f_1=new File(tmpfile);
					f_1.delete();									
					if(smbout!=null){
						smbout.flush();
						smbout.close();
					}				
					// Returns the name without its leading separator, not the full URL.
					return filename;
				}
				catch(Exception ex){
					ex.printStackTrace();
					return "";
				}

				
			default:
				return "";
			}
		
	}
	
	
	/**
	 * Builds the query for the requested range, reads the records through a pooled connection and
	 * writes one line per record. A null result set leaves only the header in the file. Exceptions
	 * close the connection and are rethrown as RuntimeException.
	 */
	private void exportlogToclient(TaskMainSchema taskinfo,String[] params_server,String st_export,String ed_export,String dbtype,TimeZone m_tz,
			OutputStreamWriter writer){
		DBConn conn = null;
		LogRecordsTableDB tableList = null;
		String m_createSQL;
		String[] m_params = {};
		
		// Range keywords: a start of "all" ignores the end; "lastperiod" uses the task's last run;
		// "first" means no lower bound; an end of "last" means no upper bound. Any other value is
		// passed as a GDT bind parameter. Rows come newest first.
		if(st_export.compareTo("all")==0){
			m_createSQL = "select * from logrecordstable order by GDT DESC";//获取所有
		}else if(st_export.compareTo("lastperiod")==0){
			// Reads the m_taskinfo field rather than the taskinfo argument; run passes that same
			// object.
			String lasttime=m_taskinfo.lasttime;
			long date_lasttime=0;
			
			if(lasttime != null && lasttime.length() != 0)
			{
				FDate d = new FDate();
				Date date=d.getDate(lasttime);
				// One hour, 3,600,000 ms, before the last run.
				date_lasttime  = date.getTime()-(long)(60*60*1000);
			}
						
			// Appending "0000" as text multiplies the millisecond value by 10,000 in the SQL, so
			// 1,000,000 becomes 10000000000. With no last run time the filter is tt > 00000.
			m_createSQL = "select * from logrecordstable "+" where tt > "+date_lasttime+"0000"+" order by GDT DESC";//上次执行时间前一小时之后
		}else if(st_export.compareTo("first")==0){
			if(ed_export.compareTo("last")==0){
				m_createSQL = "select * from logrecordstable  order by GDT DESC";
			}else{
				m_createSQL ="select * from logrecordstable where "+ "GDT < ? "	+ " order by GDT DESC";
				m_params = new String[] { ed_export };
			}
		}else{
			if(ed_export.compareTo("last")==0){
				m_createSQL ="select * from logrecordstable where "+ "GDT > ? "   + " order by GDT DESC";
				m_params = new String[] { st_export };
			}else{
				// SQL BETWEEN includes both bounds.
				m_createSQL ="select * from logrecordstable where "+ "GDT between ? "+ "and ? "	+ " order by GDT DESC";
				m_params = new String[] { st_export, ed_export };
			}
		}
	
		 try {
			conn = DBConnPool.getConnection();
		     tableList = new LogRecordsTableDB(conn);
		
		     ResultSet resultSet=tableList.executeQuery_Allstart(m_createSQL, m_params);
		     if(resultSet==null){
		    	 conn.close();
		     	return;
		     }
		     LogRecordsTableSchema Schema=null;
		     String str_line="";
		     // Records are pulled one at a time until null; executeQuery_Allstop then releases the
		     // result set.
		     LogRecordsTableSchema mLogInfoSchema=tableList.executeQuery_Allgetonerecord(resultSet);
		     while (mLogInfoSchema != null) {
		    	 Schema = mLogInfoSchema;
		    	 str_line=geteveryline(params_server,Schema,dbtype,m_tz);
		    	 writer.write(str_line);
		         mLogInfoSchema = tableList.executeQuery_Allgetonerecord(resultSet);
		     } 
		     tableList.executeQuery_Allstop(resultSet);
		     
		     if(conn!=null){
		    	conn.close();
		     }
		 } catch (Exception ex) {
			    if(conn!=null)
					try{conn.close();}catch(Exception e){};
			    // Wrapped so that exportlog's catch returns an empty string.
			    throw new RuntimeException(ex);
		 }
	}

	/**
	 * Each code in params_server selects one field, which is wrapped in double quotes and followed
	 * by a tab, or by CRLF in the last position. A non-numeric code throws NumberFormatException.
	 * Values are joined with string concatenation, so a null getter result is written as "null".
	 */
	private String geteveryline(String[] params_server,LogRecordsTableSchema Schema,String dbtype,TimeZone m_tz){
		String str_line="";
		for(int i=0;i<params_server.length;i++){
			String str_everyword="";
			//如果" \n "里面有包含逗号",",导出csv文件时，只用将每个字段内容改成以双引号收尾即可.
			
		    switch (Integer.valueOf(params_server[i]))
		    {
		      case 1:  // eventID

		        if(i<params_server.length-1){
		        	str_everyword="\""+Schema.getLogID()+"\""+str_delimit;
		        }else{
		        	str_everyword="\""+Schema.getLogID()+"\""+"\r\n";
		        }
		        
		        str_line=str_line+str_everyword;
		        break;
		      case 2:  // 时间  Record
		    	// The GDT text is trimmed and cut at its last ".0", so "12:30:45.0" keeps
		    	// "12:30:45". The result is then converted from GMT to the task's zone.
		    	int last=Schema.getGDT().trim().lastIndexOf(".0");
		        if(i<params_server.length-1){
		        	str_everyword="\""+PubFun.getDateString(Schema.getGDT().trim().substring(0, last),TimeZone.getTimeZone("GMT"),m_tz)+"\""+str_delimit;
		        }else{
		        	str_everyword="\""+PubFun.getDateString(Schema.getGDT().trim().substring(0, last),TimeZone.getTimeZone("GMT"),m_tz)+"\""+"\r\n";
		        }
		        str_line=str_line+str_everyword;
		        
		        break;
		        
		        
		      case 3:  // content
		
		    	if(i < params_server.length-1){
		    		// Short description under key "Event.info.short." plus the LogID, in the
		    		// language from param8.
		    		str_everyword="\""+UtilProperties.getResourceStr(getLocale(dbtype),"Event.info.short."+Schema.getLogID(),"jcc.loglib.logdescription")+"\""+str_delimit;
		    	}else{
		    		str_everyword="\""+UtilProperties.getResourceStr(getLocale(dbtype),"Event.info.short."+Schema.getLogID(),"jcc.loglib.logdescription")+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		        
		      case 4:  // content1
		    	  
		    	if(i < params_server.length-1){
		    		// When the parameter list is non-empty and not "null", the template keyed by
		    		// LogID is filled with the record's parameters. The three task add, delete and
		    		// modify events localize their parameters first. Without parameters, the
		    		// template text itself is written.
		    		if(Schema.getParametersList()!=null && Schema.getParametersList().compareTo("")!=0
							&& Schema.getParametersList().compareTo("null")!=0){
						String source = UtilProperties.getResourceStr(getLocale(dbtype), Schema.getLogID(),
								"jcc.loglib.logdescription");
						
						
						if (source == null || source.length() == 0) {
							String empty = "";
						}
						
						if(Schema.getLogID().equals(LogInfo.EVENT_SYSTASK_ADDTASK_NEW) ||
							Schema.getLogID().equals(LogInfo.EVENT_SYSTASK_DELTASK_NEW)||
							Schema.getLogID().equals(LogInfo.EVENT_SYSTASK_MODTASK_NEW)){
							str_everyword="\""+UtilProperties.getCombinedString(Schema.getParameterArray(this.getLocale(dbtype)), source)+"\""+str_delimit;
						}else{
							str_everyword="\""+UtilProperties.getCombinedString(Schema.getParameterArray(), source)+"\""+str_delimit;
						}
		    		}else{
		    			str_everyword="\""+UtilProperties.getResourceStr(getLocale(dbtype), Schema.getLogID(),"jcc.loglib.logdescription")+"\""+str_delimit;
		    		}
		    	}else{
		    		
		    		if(Schema.getParametersList()!=null && Schema.getParametersList().compareTo("")!=0
							&& Schema.getParametersList().compareTo("null")!=0){
						String source = UtilProperties.getResourceStr(getLocale(dbtype), Schema.getLogID(),
								"jcc.loglib.logdescription");
						
						
						if (source == null || source.length() == 0) {
							String empty = "";
						}
						
						if(Schema.getLogID().equals(LogInfo.EVENT_SYSTASK_ADDTASK_NEW) ||
							Schema.getLogID().equals(LogInfo.EVENT_SYSTASK_DELTASK_NEW)||
							Schema.getLogID().equals(LogInfo.EVENT_SYSTASK_MODTASK_NEW)){
							str_everyword="\""+UtilProperties.getCombinedString(Schema.getParameterArray(this.getLocale(dbtype)), source)+"\""+"\r\n";
						}else{
							str_everyword="\""+UtilProperties.getCombinedString(Schema.getParameterArray(), source)+"\""+"\r\n";
						}
		    		}else{
		    			str_everyword="\""+UtilProperties.getResourceStr(getLocale(dbtype), Schema.getLogID(),"jcc.loglib.logdescription")+"\""+"\r\n";
		    		}
		    	}
		    	str_line=str_line+str_everyword;
		    	
		    	break;
		    	
		      case 5:  // category
		    	if(i < params_server.length-1){
		    		// Category and severity codes become localized titles. getString turns lookup
		    		// exceptions into empty text.
		    		str_everyword="\""+this.getString("PLOG.Title.category."+Schema.getCategory(),this.getLocale(dbtype))+"\""+str_delimit;
		    	}else{
		    		str_everyword="\""+this.getString("PLOG.Title.category."+Schema.getCategory(),this.getLocale(dbtype))+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	break;
		    	
		      case 6:  // severity
		    	if(i < params_server.length-1){
		    		str_everyword="\""+this.getString("PLOG.Title.severity."+Schema.getServerity(),this.getLocale(dbtype))+"\""+str_delimit;
		    	}else{
		    		str_everyword="\""+this.getString("PLOG.Title.severity."+Schema.getServerity(),this.getLocale(dbtype))+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		        
		      // Codes 7 through 14 write the schema's stored values unchanged, only quoted.
		      case 7:  // event Username
		    	if(i < params_server.length-1){
		    		str_everyword="\""+Schema.getResveredStr02()+"\""+str_delimit;
		    	}
		    	else{
		    		str_everyword="\""+Schema.getResveredStr02()+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		      case 8:  // computer IP
		    	if(i < params_server.length-1){
		    		str_everyword="\""+Schema.getSvrMAC()+"\""+str_delimit;
		    	}
		    	else{
		    		str_everyword="\""+Schema.getSvrMAC()+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		        
		      case 9:  // Department
		    	if(i < params_server.length-1){
		    		str_everyword="\""+Schema.getDepartment()+"\""+str_delimit;
		    	}
		    	else{
		    		str_everyword="\""+Schema.getDepartment()+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		      case 10:  // Location
		    	if(i < params_server.length-1){
		    		str_everyword="\""+Schema.getLocation()+"\""+str_delimit;
		    	}
		    	else{
		    		str_everyword="\""+Schema.getLocation()+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		      case 11:  // event cc ip or MAC
		    	if(i < params_server.length-1){
		    		str_everyword="\""+Schema.getResveredStr03()+"\""+str_delimit;
		    	}
		    	else{
		    		str_everyword="\""+Schema.getResveredStr03()+"\""+"\r\n";
		    	}
		    	str_line=str_line+str_everyword;
		    	
		        break;
		        
		      case 12:  //  提交IP地址
		    	if(i < params_server.length-1){
		    		str_everyword="\""+Schema.getResveredStr01()+"\""+str_delimit;
		    	}
		    	else{
		    		str_everyword="\""+Schema.getResveredStr01()+"\""+"\r\n";
		    	}
		    	
		    	str_line=str_line+str_everyword;
		    	
		        break;
		        
		        /*
		         * 设备ID
		         * */
			case 13:
				  
				if(i<params_server.length-1){
					str_everyword="\""+Schema.getDevIDStr()+"\""+str_delimit;
				}
				else{
					str_everyword="\""+Schema.getDevIDStr()+"\""+"\r\n";
				}
				
		      
				str_line=str_line+str_everyword;
				
				break;
				
		      case 14:  //  上下文信息
				   	if(i < params_server.length-1){
				   		str_everyword="\""+Schema.getResveredStr04()+"\""+str_delimit;
				   	}
				   	else{
				   		str_everyword="\""+Schema.getResveredStr04()+"\""+"\r\n";
				   	}
				   	
				   	str_line=str_line+str_everyword;
				   	
				        break;
		      
		    }
		}
		return str_line;
	}
	

	/**
	 * Looks the key up in jcc.loglib.logdescription for the given locale; on an exception it
	 * prints the stack trace and returns empty.
	 */
	public String getString(String key, Locale l) {
		try {
			String source = "";
			return UtilProperties.getResourceStr(l, key,
				"jcc.loglib.logdescription");
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Maps param8: "zh_CN" and "zh_TW" match in any case; "lang\ncountry" splits at the newline,
	 * so "en\nUS" gives Locale("en","US"); any other text becomes the language alone.
	 */
	private Locale getLocale(String dbtype)
	{
		if(dbtype.equalsIgnoreCase("zh_CN"))
		{
			m_locale = new Locale("zh", "CN");
			
			return new Locale("zh", "CN");
		}
		else if(dbtype.equalsIgnoreCase("zh_TW"))
		{
			m_locale = new Locale("zh", "TW");
			
			return new Locale("zh", "TW");
		}
		
		// 语言与国家以换行分隔
		if (dbtype.indexOf("\n") != -1) {

			String[] dytemp = dbtype.split("\n");
			if (dytemp != null && dytemp.length > 0) {
				m_locale = new Locale(dytemp[0], dytemp[1]);
				return new Locale(dytemp[0], dytemp[1]);
			}
		}

		Locale l = new Locale(dbtype);
		if (l == null) {
			l = Locale.getDefault();
		}
		m_locale = l;	
		return l;
	}
	
	/**
	 * Output layout: the 16-byte MD5, the 3 bytes "DES", the session key encrypted under fixed key
	 * bytes, then the body. Each read of up to 1024 bytes is encrypted by its own
	 * DES_Common.encrypt call. Returns the output name, or an empty string on an exception.
	 */
	private String FileEncrpt(String file,byte[] md5)
	{
		 FileInputStream in=null;
		 FileOutputStream out;
		 String fileNameOut ="";
		 int filelength=0;
		 float percent=0;
		 byte[] data=new byte[1024];
		 try
		 {
			 in=new FileInputStream(file);
			
			 // Drops the four-character ".tmp", so "123456.tmp" becomes "123456.des".
			 fileNameOut=file.substring(0,file.length()-4)+".des";
			 
			 out=new FileOutputStream(fileNameOut);
			 int i=0;
			 
			 //加入签名		 
			 out.write(md5);
						 
			 //加入签名标记,供还原使用
			 out.write("DES".getBytes());			 
			 
			 
			 byte[] Enc_k=null;
			 
			 // A new session key is generated for each file; only its encrypted form is stored.
			 byte[] Key=DES_Common.getKey();			 
			 Enc_k=DES_Common.encrypt(Key,"CHANGE_ME_DESEDE_KEY_168".getBytes());
			 
			 //将加密后的密钥存档.
			 out.write(Enc_k);			
			 
		     //加密文件体
		     byte[] e_data=null;
		     byte[] a_data=null;
		     
		     while((i=in.read(data))!=-1)
		     {
		    	 // A short read is copied into an array of exact length so that leftover bytes
		    	 // from the previous chunk are not encrypted.
		    	 if(i<1024)
		    	 {
		    		 a_data=new byte[i];
		    		 for(int j=0;j<a_data.length;j++)
		    		 {
		    			 a_data[j]=data[j];
		    		 }
		    	 
		    		 e_data=DES_Common.encrypt(a_data,Key);
		    	 
		    	 }
		    	 else
		    	 {
		    		 e_data=DES_Common.encrypt(data,Key);
		    	 }
	    		 
		    	 out.write(e_data);
		    	 
		     }
		     
		     in.close();
		     out.close();		     	     
		 }
		 catch(Exception ex)
		 {
			 ex.printStackTrace();
			 return "";
		 }
	
		 return fileNameOut;
	}
	
	/**
	 * 获得任务周期的时间长度（毫秒）
	 */
	private long getlastperiod(TaskMainSchema taskinfo)
	{
		// Period length in ms. Types 0, 1 and unknown types give 0. Types 3, 4 and 5 use the
		// multiple in days, weeks or 31-day months, and type 2 uses the unit in periods. A
		// multiple of 0 counts as 1, and any exception returns 0. Daily with multiple 2 gives 2 ×
		// 86,400,000 = 172,800,000.
		long nxttime=0;
		long en = 0;
		int m=0;
			 try{
				 
			   	 switch (taskinfo.getscheduletype())
				  {	
				      case 0:  // 运行一次
				    	  
				    	  //不考虑
				    	nxttime=0;
				    	
				    	break;
				    	
				      case 1:  // 立即运行
				    	  
				    	nxttime=0;
				    	
					    break;
					    
			
					 case 2:  // 时间段
					   
						 int tmp=taskinfo.getmultiple();
						   if(tmp==0)
						   {
							   tmp=1;
						   }
						   
						   // Units: 1 minute, 2 hour, 3 day, 4 week, 5 a 31-day month; other unit
						   // values leave m at 0. A multiple of 3 with unit 2 gives 3 × 3,600,000
						   // = 10,800,000.
						   if(taskinfo.getperiods()==1) //分钟
						   {
							   m=tmp*60*1000;
						   }
						   else  if(taskinfo.getperiods()==2) //小时
						   {
							   m=tmp*60*60*1000;
						   }
						   else  if(taskinfo.getperiods()==3) //日
						   {
							   m=tmp*24*60*60*1000;
						   }
						   else  if(taskinfo.getperiods()==4) //星期
						   {
							   m=tmp*7*24*60*60*1000;
						   }
						   else  if(taskinfo.getperiods()==5) //月
						   {
						 int date=taskinfo.getoffset();
						   m=tmp*31*24*60*60*1000;
						   }
						   
						   nxttime = m;

					    break;
					    
					 case 3:   // 每天				    
					   
					   int time=taskinfo.getmultiple();
					   
					   if(time==0)
					   {
						   time=1;
					   }
					   
					   m=time*24*60*60*1000;
					  
					 nxttime = m;
					 
					 break;
					 
					 case 4:   // 每周				    
						   
					   int week=taskinfo.getmultiple();	 
					 
					 
					   if(week==0)
					   {
						   week=1;
					   }
					   
					  m=week*7*24*60*60*1000;
					  
					    nxttime = m;
					 
					 break;

					 case 5:   // 每月				    
						   
						   int mon=taskinfo.getmultiple();
						     
						   if(mon==0)
						   {
							   mon=1;
						   }
						    
						   m=mon*31*24*60*60*1000;
						     
						   nxttime = m;
						 
						 break;
					 
				    default:
				    	break;
				  }		
					 
				  return nxttime;  
			 
			 }
			
			 catch(Exception ex)
			 {
				 return 0;
			 }
	}
	
	
	/**
	 * Finds the first run time counted from earlytime that is not before currentTime, formatted as
	 * yyyy-MM-dd HH:mm:ss in the JVM default zone. Types 0 and 1 return an empty string; unknown
	 * types format time 0.
	 */
	private String getnexttime(TaskMainSchema taskinfo,long earlytime,long currentTime)
	{
		 long nxttime=0;
		 long en = 0;
		 int m=0;
		 Calendar calTmp = new GregorianCalendar();

		 //自起始时间按设置的时间段向后计算下一次任务时间

			 	 switch (taskinfo.getscheduletype())
				  {	
				      case 0:  // 运行一次
				    	  
				    	  //不考虑
				    	return("");
				    	
				    	
				      case 1:  // 立即运行
				    	  
				    	return("");
					    
			
					 case 2:  // 时间段
					   
						 int tmp=taskinfo.getmultiple();
						   
						   if(tmp==0)
						   {
							   tmp=1;
						   }
						   
						   if(taskinfo.getperiods()==1) //分钟
						   {
							   m=tmp*60*1000;
							   
						   }
						   else  if(taskinfo.getperiods()==2) //小时
						   {
							   m=tmp*60*60*1000;
						   }
						   else  if(taskinfo.getperiods()==3) //日
						   {
							   m=tmp*24*60*60*1000;
						   }
						   else  if(taskinfo.getperiods()==4) //星期
						   {
							   m=tmp*7*24*60*60*1000;
						   }
						   else  if(taskinfo.getperiods()==5) //月
						   {
						   int date=taskinfo.getoffset();
						   // Months here count as 30 days, whereas getlastperiod uses 31.
						   m=tmp*30*24*60*60*1000;
						   }
						 
						   // With earlytime 0, m 3,600,000 and currentTime 5,000,000: 5,000,000 /
						   // 3,600,000 = 1, and (1 + 1) × 3,600,000 = 7,200,000. The unit must be
						   // 1–5; otherwise m stays 0 and the division throws ArithmeticException.
						   // The absolute difference keeps the result after earlytime even when
						   // currentTime is earlier.
						   nxttime = (Math.abs(currentTime - earlytime) / m + 1) * m + earlytime;
					    break;
					    
					    
					 case 3:   // 每天				    
					   
					   int time = taskinfo.getmultiple();
					   
					   if(time==0)
					   {
						   time=1;
					   }
					  
					   // Calendar stepping keeps the local clock time across daylight-saving
					   // changes. nxttime starts at 0, and the loop stops at the first step not
					   // before currentTime, so a step equal to currentTime is returned.
					   calTmp.setTimeInMillis(earlytime);
					 
					   while(currentTime - nxttime > 0)
					   {
						   calTmp.add(Calendar.DATE, time);
						   nxttime = calTmp.getTimeInMillis();
					   }
					   
					   en= nxttime -  earlytime;
					   
					 
					 break;
					 
					 case 4:   // 每周				    
					 
					
					   int week = taskinfo.getmultiple();
					 
					   
					   if(week==0)
					   {
						   week=1;
					   }
					   
					  int date = taskinfo.getoffset();
					  
					  calTmp.setTimeInMillis(earlytime);

					  // Same loop as the daily case, stepping whole weeks.
					  while(currentTime - nxttime > 0)
					  {
						   calTmp.add(Calendar.WEEK_OF_YEAR, week);
						   nxttime = calTmp.getTimeInMillis();
					  }
					  
					   en= nxttime - earlytime;
					   
					
					 break;

					 case 5:   // 每月				    
					   
					   int mon=taskinfo.getmultiple();
						     
						   if(mon==0)
						   {
							   mon=1;
						   }
						    
						   int date1=taskinfo.getoffset();
						   calTmp.setTimeInMillis(earlytime);
						   while(currentTime - nxttime > 0)
						   {
							   // Calendar.add clamps the day to the month's length, so day 31 plus
							   // one month lands on the last day of a 30-day month, and later
							   // steps continue from the clamped day.
							   calTmp.add(Calendar.MONTH, mon);
							   nxttime = calTmp.getTimeInMillis();
						   }
						   
						   en= nxttime - earlytime;
						 
						 break;

				      case 555: //循环执行
				    	// Type 555 reads a millisecond interval from param10; non-numeric text
				    	// throws NumberFormatException. The interval must be positive for the loop
				    	// to end when currentTime is after earlytime.
				    	String step = taskinfo.getparam10();
				    	long interval = Long.valueOf(step);
				    	 calTmp.setTimeInMillis(earlytime);
				    	 while(currentTime - nxttime > 0)
						 {
				    		 calTmp.setTimeInMillis(calTmp.getTimeInMillis() + interval);
				    		 nxttime = calTmp.getTimeInMillis();
						 }
				    	 en= nxttime - earlytime;
				    	
				    	break;
				      default:
				    	break;
				  }
				  
				  calTmp.setTimeInMillis(nxttime);
				  // SimpleDateFormat formats in the JVM default time zone.
				  SimpleDateFormat simpleDate = new SimpleDateFormat(strFormatter);
				  String pdate = simpleDate.format(calTmp.getTime());
			 
				  return pdate;
			 
             
	}
 

}
