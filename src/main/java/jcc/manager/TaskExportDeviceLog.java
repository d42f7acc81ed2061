/*
 * Runs a scheduled device-log export on its own thread. The constructor starts a thread over this
 * object, and run marks the task, calls export, records success or failure, then removes the task
 * from the status registry. export builds SQL from the task parameters with getquerysql, getsql
 * and escapeSql, and fetches the matching rows newest first. It writes them as a tab-delimited,
 * quoted, little-endian UTF-16 file under a random temporary name, then keeps, zips or encrypts
 * that file and copies it to a local folder, an FTP server or an SMB share. A non-empty returned
 * path means success and an empty string means failure.
 */
package jcc.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jcc.auth.AD4Manager;
import jcc.config.api.CC1KConfigApi;
import jcc.loglib.LogInfo;
import jcc.loglib.db.DevicelogDB;
import jcc.loglib.db.LogRecordsTableDB;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.encrypt.DES_Common;
import jcc.loglib.encrypt.KeySize;
import jcc.loglib.encrypt.Mode;
import jcc.loglib.encrypt.Padding;
import jcc.loglib.encrypt.WatneAES_Implementer;
import jcc.loglib.pubfun.FDate;
import jcc.loglib.schema.DevicelogSchema;
import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.loglib.vdb.LogRecordsTableDBSet;
import jcc.loglib.vschema.DevicelogSet;
import jcc.loglib.vschema.LogRecordsTableSet;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The constructor hands this object to a separate Thread and starts that one, so each construction
 * runs run once on the wrapping thread.
 */
public class TaskExportDeviceLog extends Thread{
	private MainEventListener listener=null;
	private DBConn con=null;
	private TaskMainDB tmdb=null;
	private int USERID=-1;
	private TaskManager m_taskManager = null;
	private AD4Manager ad4m = null;
	private LogInfo li = null;
	private TaskInformation m_taskinfo=null;
	private long l_current=0;

	/**
	 * Output pattern used by getDateString for the datetime column of every exported row.
	 */
	private static String strFormatter=new String("yyyy-MM-dd HH:mm:ss");

	private static final String BACKUPFILEPATH = CC1KConfigApi.GetInstallDir() + File.separator + "LogBackup" + File.separator;
	
	private LogRecordsTableSchema m_ls=null;
	private LogRecordsTableSet m_lset=null;
	private LogRecordsTableDBSet m_ldbset=null;
	private LogRecordsTableDB m_ldb=null;
	
	private static String userDir = System.getProperty("user.dir");
	private static FileOutputStream fwr=null;
	private Locale m_locale=null;
	/**
	 * The tab byte 0x09 separates the three columns of each exported line.
	 */
	private static byte[]     delimit    = new byte[]{0x09};
	private static String str_delimit = new String(delimit);
	/**
	 * The unit-separator byte 0x1F splits the packed FTP and SMB connection settings into fields.
	 */
	private static byte[]     by_split    = new byte[]{0x1F};
	public static String str_split = new String(by_split);

	public TaskExportDeviceLog(MainEventListener listener, TaskInformation m_taskinfo,
			long current, int userId) {
		this.m_ls = new LogRecordsTableSchema();
		this.listener = listener;
		this.m_taskinfo = m_taskinfo;
		ad4m = AD4Manager.getInstance();
		this.l_current = current;
		this.USERID = userId;
		// Starting the thread is the last step, so run only begins after every field above has
		// been assigned.
		new Thread( this ).start();
	}

	public void run() {
		TaskInformation m_taskinfo =  this.m_taskinfo;
		try{
			String m_result="";
			
			// This connection serves only the task-status record; the log query in getQueryResult
			// takes its own pooled connection.
			con = DBConnPool.getConnection();
			
			tmdb = new TaskMainDB(con);
			tmdb.setSchema(m_taskinfo);
			// running
			tmdb.setstatus(2);
			m_result = export(m_taskinfo);
			
			// export returns a path only after the copy to the target completes, so any non-empty
			// value is logged as a completed task.
			if(m_result!=null && !m_result.equals(""))
			{
				tmdb.setlaststatus(1);
				LogInfo li = new LogInfo();
				li.addParameters(tmdb.gettaskname(), 0);
				li.putlog(LogInfo.EVENT_SYSTASK_COMTASK, li.mParameters);
			}else{
				tmdb.setlaststatus(-1);
				LogInfo li = new LogInfo();
				li.addParameters(tmdb.gettaskname(), 0);
				li.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL, li.mParameters);
			}

			tmdb.update();
			con.close();
		}catch(Exception e){
			e.printStackTrace();

			LogInfo li=new LogInfo();
			li.addParameters(m_taskinfo.gettaskname(), 0);
			li.putlog("0520031","","", li.mParameters);

			if(con != null ) {
				try{con.close();}
				catch(Exception e1){}
			}
		}		
		// This sits outside the try, so the task is removed from the status registry after success
		// and after a caught failure alike.
		TaskStatusMgr.RemoveTaskObject( m_taskinfo.gettaskid() + "" );
	}
	
	/**
	 * Task parameters read below: param1 is the file type, where 0 is csv, 1 txt, 2 zip, 3 DES and
	 * 4 AES. param2 is the export type: 0 local, 1 FTP, 2 SMB. param3 and param10 hold the packed
	 * SMB and FTP settings. param4 is text to match in the log string, param5 the period mode and
	 * param6/param7 the start and end. param9 is the local folder, and behavior holds the
	 * password.
	 */
	private String export(TaskMainSchema mschema){
		byte[] buf =new byte[1024*1000];
		OutputStream out = null;
		SmbFileOutputStream smb = null;
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String filepath = "";
		// Integer.valueOf throws on a null or non-numeric parameter, and nothing here catches it,
		// so the exception reaches run's catch.
		int filetype = Integer.valueOf(mschema.getparam1()).intValue();
		int exporttype = Integer.valueOf(mschema.getparam2()).intValue();
		String password = mschema.getbehavior();
		if (password == null)
			password = "";
		// The 16-byte MD5 digest of the password, with null treated as empty, is what both
		// encryption branches receive.
		byte[] encryptpassword = md5.digest(password.getBytes());
		
		String params_ftp = mschema.getparam10();
		String params_smb = mschema.getparam3();
		
		String smb_serverip = "";
		String smb_username ="";
		String smb_password ="";
		String smb_folder="";
		String folderpath="";
		String ftp_serverip ="";
		String ftp_port ="";
		String ftp_username="";
		String ftp_password="";
		String ftp_folder="";
		String detailperiod=mschema.getparam5();
		String deviceid=mschema.getparam4();
		String starttime=mschema.getparam6();
		String endtime=mschema.getparam7();
		
		String localpath=mschema.getparam9();
		String sql=getquerysql(mschema,detailperiod,deviceid,starttime,endtime);	
		String result="";
		if( sql != null && !sql.equals("") ){	
		// Rows are ordered newest first, so the file lists the latest log entries at the top.
		DevicelogSet dset=getQueryResult(sql + " order by datetime DESC ");
		
		// No rows, including a failed query, which getQueryResult maps to null, falls to the else
		// below and returns "".
		if(dset != null && dset.size()>=1){
			String filenameheader="";
			// filenameheader is the target path prefix. Local export uses an absolute folder path,
			// FTP uses a path rooted at "/", and SMB uses a separator appended to the share folder
			// in the URL.
			switch(exporttype){
			case 0:
				// The literal text "null" counts as no folder. A missing folder is created, and an
				// existing regular file with that name aborts the export.
				if(localpath!=null && !localpath.equals("") && !localpath.equals("null")){
					File file = new File(localpath);
					if (file.exists()) {
						if (file.isDirectory()) {
							filenameheader = localpath + File.separator + "ExportDevicelog-";
						} else {
							return "";
						}
					} else {
						if (file.mkdirs()) {
							filenameheader = localpath + File.separator + "ExportDevicelog-";
						} else {
							return "";
						}
					}
				}else{
					return "";
				}
				break;
			case 1:
				filenameheader = "/ExportDevicelog-";
				break;
			case 2:
				filenameheader = File.separator + "ExportDevicelog-";
				break;
			// An unknown export type leaves the prefix empty, and none of the delivery branches
			// below runs for it.
			default:
				break;
			}
			Calendar cal=Calendar.getInstance(TimeZone.getDefault());
			// The stamp is twelve digits: two-digit year, month, day, hour, minute and second,
			// shared by the zip entry name and the target name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			String strdate=sdf.format(cal.getTime());
			// filename is always the .csv name and is only used as the zip entry name.
			// filenameinfile is the target path, whose extension is swapped later to match the
			// file type.
			String filename="ExportDevicelog-"+ strdate +".csv";
			String filenameinfile=filenameheader+ strdate + ".csv";
			
			String filepath_smb = "";
			String filepath_ftp = "";
			String filepath_local = "";
			String filepathp = "";
			String datainfo="";
			Map devicemap = new HashMap();
			String datainfo_flag = "";			
			datainfo_flag = "\"Device\""+str_delimit+ "\"Datetime\""+str_delimit+"\"Description\"\r\n";
			String devicename="";
			String logstring="";
			String strdatetime="";	
			
			FileOutputStream fwr=null;
			OutputStreamWriter wo=null;
			String filename_temp="";
			
			try {
				// The digits after "0." of a random double form a relative name in the working
				// directory; for example, 0.4821 gives "4821.tmp".
				filename_temp = String.valueOf(Math.random()).substring(2)+".tmp";
				fwr = new FileOutputStream(filename_temp);
			    // "UnicodeLittle" writes little-endian UTF-16 preceded by a byte-order mark, so
			    // every character in the file takes at least two bytes.
			    wo = new OutputStreamWriter(fwr,"UnicodeLittle"); 
				
				// datainfo is empty, so the file starts with the quoted Device, Datetime and
				// Description header line.
				wo.write(datainfo+datainfo_flag);
				for(int ii=0;ii<dset.size();ii++){
					// The set is indexed from 1, hence ii+1. A null row aborts the whole export
					// and deletes the temporary file.
					DevicelogSchema d=dset.get(ii+1);
					   if(d == null) {
						   if(wo!=null){
							   wo.flush();
							   wo.close();
						   }
						   deletefile(filename_temp);
						   return "";
					   }
					   
					   // devicemap caches names per device id, so getDeviceName is called once for
					   // each distinct id rather than once per row.
					   devicename=(String)devicemap.get(d.getDeviceid());
					   if (devicename==null){
					       devicename=LogInfo.getDeviceName(d.getDeviceid());
					       devicemap.put(d.getDeviceid(),devicename);
					   }
					   
					   // The stored datetime is expected to end in ".0"; that suffix is cut off
					   // and the rest is converted from GMT to the default zone. Without ".0",
					   // lastIndexOf returns -1, substring throws, and the catch below makes the
					   // export return "".
					   if(d.getDatetime()!=null && (d.getDatetime().compareTo("")!=0) && (d.getDatetime().compareTo("null")!=0))
					    	strdatetime = getDateString(d.getDatetime().trim().substring(0,d.getDatetime().trim().lastIndexOf(".0")),TimeZone.getTimeZone("GMT"),TimeZone.getDefault());
					    else{
					    	strdatetime="";
					    }
					    if(d.getLogstring()!=null && (d.getLogstring().compareTo("")!=0) && (d.getLogstring().compareTo("null")!=0))
					    	logstring=d.getLogstring();
					    else{
					    	logstring="";
					    }
					    // Each row is three double-quoted fields separated by tabs and ended with
					    // CRLF.
					    wo.write("\""+devicename+"\""+str_delimit + "\"" + strdatetime+"\""+ str_delimit+ "\"" + logstring+"\""+"\r\n");
					    
					}
					// Both streams are closed here, before the temporary file is read back for
					// zipping, encrypting or copying.
					if(wo!=null){
						try{
							wo.flush();
							wo.close();
						}catch(Exception e){}
					}
					if(fwr!=null){
						try{
							fwr.flush();
							fwr.close();
						}catch(Exception e){}
					}

						switch(filetype){
						case 0:
							filepathp = filename_temp;
							break;
						case 1:
							filepathp = filename_temp;
							// A txt export keeps the bytes unchanged; only the target extension
							// changes, so ".csv" becomes ".txt" by keeping all but the last three
							// characters.
							filenameinfile = filenameinfile.substring(0,filenameinfile.length()-3) + "txt";
							break;
						case 2:{
							// The archive sits beside the temporary file, so "4821.tmp" becomes
							// "4821.zip".
							String strZipName = filename_temp.substring(0,filename_temp.length()-3)+ "zip";
							FileOutputStream fop =new FileOutputStream(strZipName);
							ZipOutputStream zipOut =new ZipOutputStream(fop);
							zipOut.setLevel(Deflater.DEFAULT_COMPRESSION);
							// The single entry is named with the .csv file name whatever the
							// target name is.
							zipOut.putNextEntry(new ZipEntry(filename));
							FileInputStream in =new FileInputStream(filename_temp);
							int n1 = 0;
							while ((n1 = in.read(buf)) > 0) {
								zipOut.write(buf, 0, n1);
							}
							zipOut.closeEntry();
							in.close();
							// The temporary text file is deleted once its bytes are in the
							// archive; from here on the zip is the file to deliver.
							File fileDelete = new File(filename_temp);
							fileDelete.delete();
							zipOut.close();
							fop.close();
	 						filepathp = strZipName;
	 						filenameinfile = filenameinfile.substring(0,filenameinfile.length()-3) + "zip";
							break;
						}
						case 3:{
							String strDesName="";
							// FileEncrpt returns "" on any failure, which aborts the export.
							strDesName = FileEncrpt(filename_temp,encryptpassword);
							if(strDesName.length()>0){
								File fileDelete = new File(filename_temp);
								fileDelete.delete();
								filepathp = strDesName;
								filenameinfile = filenameinfile.substring(0,filenameinfile.length()-3) + "des";
						}else
								return "";		
						break;
						}
						case 4:{
		                          String strDesName1="";
		                          WatneAES_Implementer implementer =
		                              new WatneAES_Implementer();
		                          implementer.setKeySize(KeySize.BITS128);
		                          implementer.setMode(Mode.ECB);
		                          implementer.setPadding(Padding.
		                              PKCS5PADDING);
		                          // The local file is named ".des" while the target gets ".aes".
		                          strDesName1 =filename_temp.substring(0,filename_temp.length()-3)+"des";
		                          // the random file key is stored encrypted with the fixed key
		                          implementer.generateKey();
		                          byte key_strLaWSAES[] = implementer.getKey();
		                          implementer.setPlainText(key_strLaWSAES);
		                          String strEncryTmp = "AES128_PLACEHOLD";
		                          byte PlainText_strLaWSAES[] =strEncryTmp.getBytes();
		                          implementer.setKey(PlainText_strLaWSAES);
		                          implementer.encrypt();
		                          byte[] strLaWSAES = implementer.getCipherBytes();
		                          // Restoring the random key must follow the key encryption;
		                          // otherwise the file would be encrypted under the fixed key. The
		                          // wrapped key and the password digest go to encryptFile with the
		                          // data.
		                          implementer.setKey(key_strLaWSAES);
		                          implementer.encryptFile(filename_temp,strDesName1,strLaWSAES,encryptpassword);
		                          File file = new File(filename_temp);
		                          file.delete();
		                          filepathp=strDesName1;
		                          filenameinfile = filenameinfile.substring(0,filenameinfile.length()-3) + "aes";
		                          break;
						}
						// An unknown file type leaves filepathp empty, so opening it for the copy
						// below throws and the export returns "".
						default:
							break;
						}   
			}catch(Exception err){  	  
				err.printStackTrace();
				return "";
			} 
					   
			try {
					// check export type 
					if( exporttype == 0 ){ // local folder
						// For local export filenameinfile is the full target path. The produced
						// file is copied into it in chunks of up to the 1,000 KiB buffer and then
						// deleted.
						fwr = new FileOutputStream(filenameinfile);
						FileInputStream fip = new FileInputStream(filepathp);
						
						int n2=0;
						while ((n2 = fip.read(buf)) > 0) {
							fwr.write(buf, 0, n2);
					}					
						
						fip.close();
						File oldfile = new File(filepathp);	
						oldfile.delete();
						fwr.close();
					}
					else if( exporttype == 1 ){ // send to ftp server
						String strtemp = "";
						// The FTP settings must have at least six fields: server, port, folder, an
						// anonymous flag, user name and password. A single space marks an unset
						// server, port or flag, which aborts. With fewer fields, every value stays
						// empty and connect fails.
						String[] tmparray= params_ftp.split(str_split);
						if (tmparray != null && tmparray.length > 5) {
							ftp_serverip = tmparray[0];
							if (ftp_serverip.equals(" ")) {
								return "";
							}
							ftp_port = tmparray[1];
							if (ftp_port.equals(" ")) {
								return "";
							}
							ftp_folder = tmparray[2];
							strtemp = tmparray[3];
							if (strtemp.equals(" ")) {
								return "";
							}
							ftp_username = tmparray[4];
							if (ftp_username.equals("Anonymous")) {
								ftp_username = "Anonymous";
							}
							ftp_password = tmparray[5];
							// A password field of "Anonymous" means no password. A flag field of
							// "Anonymous" forces anonymous login whatever the user and password
							// fields hold.
							if (ftp_password.equals("Anonymous")) {
								ftp_password = "";
							}
							if (strtemp.equals("Anonymous")) {
								ftp_username = "Anonymous";
								ftp_password = "";
							}
						}
						FTPClient ftp = new FTPClient();
						try {
							ftp.connect(ftp_serverip,Integer.valueOf(ftp_port));
							int replyCode = ftp.getReplyCode();
							if (!FTPReply.isPositiveCompletion(replyCode)) {
								ftp.disconnect();
							}
							if (!ftp.login(ftp_username, ftp_password)) {
								ftp.logout();
								return "";
							}
							// Binary mode keeps the UTF-16 and encrypted bytes unchanged. Passive
							// mode makes the client open the data connection.
							ftp.setFileType(FTP.BINARY_FILE_TYPE);
							ftp.enterLocalPassiveMode();
							 // Commons Net returns null here when the server refuses the transfer.
							 // The write below then throws and the catch returns "".
							 out =  ftp.storeFileStream(filenameinfile);
							 
							 FileInputStream fip = new FileInputStream(filepathp);
							 int n3 = 0;
								while ((n3 = fip.read(buf)) > 0) {
									out.write(buf,0,n3);
								}
							fip.close();
							
							File oldfile = new File(filepathp);	
							oldfile.delete();
							if (out != null) {
								out.flush();
								out.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (ftp != null && ftp.isConnected()) {
								try {
									ftp.disconnect();
									return "";
								} catch (IOException ioe) {
									return "";
								}
							}
							return "";
						}
					}
					else if( exporttype == 2 ){ // send to smb server
						// The SMB settings are server, user name, password and folder, split on
						// the same separator. A single space in a field means empty, and settings
						// of two characters or fewer, or "null", are ignored.
						if(params_smb!=null && params_smb.length()>2 && !params_smb.equalsIgnoreCase("null")){
							String[] tmparray1= params_smb.split(str_split);
							if(tmparray1!=null && tmparray1.length>3){
								smb_serverip =tmparray1[0];
								if(smb_serverip.equals(" ")){
									smb_serverip="";
								}
							smb_username=tmparray1[1];
							if(smb_username.equals(" ")){
								smb_username="";
							}
							smb_password=tmparray1[2];
							if(smb_password.equals(" ")){
								smb_password="";
							}
							smb_folder=tmparray1[3];
							if(smb_folder.equals(" ")){
								smb_folder="";
								}
							}
						}	
							
							String urlpath="";

							try {
								Calendar l_curcalen=Calendar.getInstance(TimeZone.getDefault());
								SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmmss");
								String sysfilename=sdf1.format(l_curcalen.getTime());
								String historyfilename="ExportSessionhistory-"+strdate+".txt";
								
								urlpath ="smb://"+smb_serverip +smb_folder +filenameinfile;
								NtlmPasswordAuthentication auth;
								if(smb_username.indexOf("\\") != -1){
									String str1=smb_username.substring(0,smb_username.indexOf("\\"));
									String str2=smb_username.substring(smb_username.indexOf("\\") +1);
									auth = new NtlmPasswordAuthentication(str1,str2,smb_password);
								}else{
									auth = new NtlmPasswordAuthentication("",smb_username,smb_password);
								}
								SmbFile file = new SmbFile(urlpath, auth);
								if(file!=null){
									// Passing false opens the remote file without appending, so an
									// existing file of the same name is overwritten.
									smb = new SmbFileOutputStream(file,false);
									
									FileInputStream fip = new FileInputStream(filepathp);
						            int n2=0;
				 			        while ((n2 = fip.read(buf)) > 0) {
				 				        smb.write(buf, 0, n2);
				 			        }
				 			        
				 			        fip.close();
				 			        File sysfile=new File(filepathp);
				 			        sysfile.delete();
				 			        if(smb!=null){
				 			        	smb.flush();
				 			        	smb.close();
				 			        }
								}
							}catch(Exception err){
								err.printStackTrace();
								return "";
							}
					}
					// Streams still held by the branches are closed again here. Errors from wo and
					// fwr are swallowed, but an error from out or smb reaches the catch below.
					if(wo!=null){
						try{
							wo.flush();
							wo.close();
						}catch(Exception e){}
					}
					if(fwr!=null){
						try{
							fwr.flush();
							fwr.close();
						}catch(Exception e){}
					}
				   	if(out!=null){
				   		out.flush();
				   		out.close();
				   	}
				   	if(smb!=null){
				   		smb.close();
				   	}
					// The returned target path, whether a local path, an FTP path or the name part
					// of the SMB URL, is what run treats as success.
					result=filenameinfile;
					return result;	
			   }catch (Exception e) {
				   e.printStackTrace();	
					  try{
						if(wo!=null){
							wo.flush();
							wo.close();
						}
						if(fwr!=null){
							try{
								fwr.flush();
								fwr.close();
							}catch(Exception e1){}
			 			 }
					   	if(out!=null){
					   		out.flush();
					   		out.close();
					   	}
					   	if(smb!=null){
					   		smb.close();
					   	}
					  }catch (Exception ee) {
							ee.printStackTrace();
						  }		    	
						devicemap.clear();
						// For local export this removes a partially written target. For FTP and
						// SMB the name is resolved against the local file system instead.
						deletefile(filenameinfile);
					return "";
				  }
		} else{
			result="";
			return result;
		}
		}else{
			result="";
		}
		return result;
	}
	
	/**
	 * flag encodes which bounds are open. 0 means start "first" and end "last", 1 means only an
	 * end is given, 2 only a start, and 3 both. Period "0" takes all rows, "1" rows outside the
	 * range, "2" rows inside it, and "3" rows inserted since the last run. Any other period keeps
	 * only "where 1=1". The start and end are compared before any null check, so a null value
	 * throws.
	 */
	private String getquerysql(TaskMainSchema schema,String period,String deviceid,String starttime,String endtime){
		String strresult="";
		String finalsql = "select * from devicelog where 1=1 ";
		String tmpsql = "";
		int flag=0;
		if(starttime.compareTo("first")==0){
			if(endtime.compareTo("last")==0){
				flag=0;
			}else{
				flag=1;
			}
		}else{
			if(endtime.compareTo("last")==0){
				flag=2;
			}else{
				flag=3;
			}
		}
		// Escaping comes after the flag is computed, since the flag compares the raw "first" and
		// "last" keywords.
		starttime = escapeSql(starttime);
		endtime = escapeSql(endtime);
		tmpsql = "";
		if ( period.equalsIgnoreCase( "0" ) ){
			tmpsql += getsql(deviceid);
			tmpsql += " ";
			finalsql += tmpsql;
		}else if( period.equalsIgnoreCase( "1" ) ){
			switch(flag){
			case 0:
				tmpsql += getsql(deviceid);
				// "2!=2" is false for every row, so an open-ended "outside the range" request
				// returns nothing and the export ends as a failure.
				tmpsql += " and 2!=2 ";
				finalsql += tmpsql;
				break;
			case 1:
				tmpsql += getsql(deviceid);
				tmpsql += " and datetime > '" + endtime+ "' ";
				finalsql += tmpsql;
				break;
			case 2:
				tmpsql +=  getsql(deviceid);
				tmpsql += " and datetime < '" + starttime + "' ";
				finalsql += tmpsql;
				break;
			case 3:
				tmpsql += getsql(deviceid);
				tmpsql += " and ( datetime < '" +  starttime + "' or datetime > '" + endtime + "' ) ";
				finalsql += tmpsql;
				break;
			default:
				break;
			}
		}else if( period.equalsIgnoreCase( "2" ) ){
			switch(flag){
			case 0:
				tmpsql += getsql(deviceid);
				finalsql += tmpsql+" ";
				break;
			case 1:
				tmpsql += getsql(deviceid);
				tmpsql += " and datetime < '" + endtime+ "' ";
				finalsql +=  tmpsql;
				break;
			case 2:
				tmpsql +=  getsql(deviceid);
				// Example: period "2", start S, end "last" gives flag 2 and the clause " and
				// datetime > 'S' ".
				tmpsql += " and datetime > '" + starttime + "' ";
				finalsql += tmpsql;
				break;
			case 3:
				tmpsql += getsql(deviceid);
				tmpsql += " and datetime between '" + starttime + "' and '" + endtime + "' ";
				finalsql += tmpsql;
				break;
			}
		}else if( period.equalsIgnoreCase( "3" ) ){
			tmpsql += getsql(deviceid);
			// records inserted since one hour before the last run
			long l_cur=0;
			// With no recorded last run, l_cur stays 0 and every row with a positive inserttimne
			// qualifies. A last run at T milliseconds gives the threshold T - 3,600,000.
			String l_str=m_taskinfo.lasttime;
			if(l_str!=null && l_str.length()!=0){
				l_cur=new FDate().getDate(l_str).getTime();
				l_cur=l_cur -3600*1000;
			}
			
			tmpsql +=  " and inserttimne > " + l_cur + " ";
			finalsql += tmpsql;
		}
		
		return finalsql;
	}
	
	// doubles single quotes so a value cannot end the SQL string literal
	private String escapeSql(String value){
		if( value == null )
			return null;
		// Example: a'b becomes a''b; a null value is returned as null.
		return value.replace("'", "''");
	}
	
	/**
	 * Return codes: -2 for a null or empty path, -1 for a missing file, -3 when delete fails, and
	 * 0 when the file is deleted; the shown callers ignore the code.
	 */
	private int deletefile(String filepathinfile){
		if( filepathinfile == null||filepathinfile.equals("")){
			return -2;
		}
		File file = new File(filepathinfile);
		
		
		if( file == null || ( !file.exists() ) ){
			return -1;
		}
		if( file.delete() == false ){
			return -3;
		}else{
			return 0;
		}
	}
	
	
	/**
	 * Uses its own pooled connection, closed right after the query. Empty results and any
	 * exception both come back as null, which export treats as no rows.
	 */
	private DevicelogSet getQueryResult(String strsql){
		DBConn conn = null;
		if( strsql == null || strsql.length() <= 0 ){
			return null;
		}
		try{
			conn = DBConnPool.getConnection();
			if( conn == null ){
				return null;
			}
			DevicelogDB db=new DevicelogDB(conn);
			DevicelogSet rset = db.executeQuery(strsql);
			conn.close();
			if( rset == null || rset.size()<=0 ){
				return null;
			}
			return rset;
			
		}catch(Exception e){
			if( conn != null ){
				try{
					conn.close();
				}catch(Exception e1){
				}
			}
			return null;
		}
	}
	
	/**
	 * Despite the parameter name, this filters on the log text. A value longer than one character,
	 * other than "null", adds " and logstring like '%<value>%' ", so "ab" matches any log string
	 * containing ab; % and _ in the value still act as LIKE wildcards.
	 */
	private String getsql(String deviceid){
		StringBuffer buf =new StringBuffer();
		String tmpsql="";

		if( deviceid != null&&deviceid.compareTo("")!=0&&deviceid.length()>1 && deviceid.compareTo("null")!=0)
		tmpsql=" and logstring like '%" + escapeSql(deviceid) + "%' ";
		
		if( tmpsql != null )
			buf.append(tmpsql);
		return buf.toString();
	}
	
	 /**
	  * Accepts either fourteen compact digits, YYYYMMDDhhmmss, which are split into
	  * YYYY-MM-DD-hh-mm-ss, or six dash-separated fields. The month is shifted to Calendar's
	  * zero-based form, and clear() zeroes the milliseconds. Fewer than six fields throws
	  * NoSuchElementException.
	  */
	 private Calendar getCalendar( String sdt, TimeZone sz ) {
		 if(sdt.length()==14){
	    	 sdt = sdt.substring(0,4)+"-" + sdt.substring(4,6)+"-" + sdt.substring(6,8)+"-" + sdt.substring(8,10)+"-" + sdt.substring(10,12)+"-" + sdt.substring(12,14);
	     }
	        StringTokenizer st  = new StringTokenizer(sdt, "-");
	        int year   = Integer.parseInt( st.nextToken() );
	        int month  = Integer.parseInt( st.nextToken() );
	        int day    = Integer.parseInt( st.nextToken() );
	        int hour   = Integer.parseInt( st.nextToken() );
	        int minute = Integer.parseInt( st.nextToken() );
	        int second = Integer.parseInt( st.nextToken() );
	        Calendar cal = Calendar.getInstance( sz );
	        cal.clear();
	        cal.set( year, month - 1, day, hour, minute, second );
	        return cal;
	    }
	 
	 /**
	  * ':', ' ' and '/' all become '-', so "yyyy-MM-dd HH:mm:ss" parses as six fields. The value
	  * is read in zone sz and printed in dz; from GMT to UTC+8, 12:00:00 prints as 20:00:00. Any
	  * failure yields "", so the row gets an empty datetime.
	  */
	 private String getDateString( String dt, TimeZone sz, TimeZone dz ) {
	 	try{
	 		dt=dt.replace(':', '-').replace(' ', '-').replace('/','-');
	        Calendar c = getCalendar( dt, sz);
	        SimpleDateFormat sdf = new SimpleDateFormat( strFormatter );
	        sdf.setTimeZone(dz );
	        return sdf.format( c.getTime() ).toString();
	 	}catch(Exception err){
	 		err.printStackTrace();
	 		return "";
	 	}  
	    }
	 
	/**
	 * The output replaces the last four characters, ".tmp", with ".des". Its layout is the 16-byte
	 * password digest, then the ASCII bytes "DES", then the random key encrypted under the fixed
	 * key bytes. After that comes the file in chunks of up to 1024 bytes, each encrypted
	 * separately with the random key. Any failure returns "".
	 */
	private String FileEncrpt(String arg,byte[] password){
			String filepath="";
			byte[] buf=new byte[1024];
			try{
				FileInputStream fin=new FileInputStream(arg);
				int len;
				filepath=arg.substring(0,arg.length()-4)+".des";
				FileOutputStream fout=new FileOutputStream(filepath);
				int total=0;
				float rate=0.0f;
				//md5 password
				fout.write(password);

				//write algorithm
				fout.write("DES".getBytes());

				//write encrypted key
				byte[] key = DES_Common.getKey();
				fout.write(DES_Common.encrypt(key,"DESEDE_KEY_PLACEHOLDER_1".getBytes()));
				while ((len=fin.read(buf))!=-1) {
					byte[] ret = null;
					// A short final chunk is copied to an array of its exact length, so bytes left
					// in the buffer from the previous chunk are not encrypted.
					if(len<1024){
						byte[] tmp = new byte[len];
						for(int i=0;i<tmp.length;i++)
							tmp[i] = buf[i];
						ret = DES_Common.encrypt(tmp,key);
					}else{
						ret = DES_Common.encrypt(buf,key);;
					}
					fout.write(ret);
				}
				fin.close();
				fout.close();
				return filepath;
			}catch(Exception e){
				e.printStackTrace();
				return "";
			}	
		}
	
	// Returns the length of the last schedule period in milliseconds
	private long getlastperiod(TaskMainSchema m_tsset){
		// Schedule types 0 and 1 give 0, and type 2 scales the unit chosen by getperiods. Types 3,
		// 4 and 5 give fixed spans of days, weeks or 31-day months. A multiple of 0 counts as 1;
		// for example, type 2, periods 2 and multiple 3 give 3 × 3,600,000 = 10,800,000. Unknown
		// types and units, or an exception, give 0.
		long l_result=0;
		long l_lasttime=0;
		long l_daytime=0;
		try{
      	int schedule_type=m_tsset.getscheduletype();
      	switch (schedule_type) {
			case 0:
							return 0;
			case 1:
			return 0;
			case 2:{
			    int multiple=m_tsset.getmultiple();
			    if(multiple==0){
			      multiple=1;
			    }
				//1:Minutes 2:Hour 3:Daily 4:Weekly 5:Monthly
				if (m_tsset.getperiods() == 1){
					l_lasttime = multiple * 60 * 1000;//1 minute;
				}else if (m_tsset.getperiods() == 2){
			        l_lasttime = multiple * 60 * 60 * 1000;//1 hour;
				}else if (m_tsset.getperiods() == 3){
			        l_lasttime = multiple * 24 * 60 * 60 * 1000;

				}else if (m_tsset.getperiods() == 4){
			        l_lasttime = multiple * 7 * 24 * 60 * 60 * 1000;
				}else if (m_tsset.getperiods() == 5){
					m_tsset.getoffset();
			        l_lasttime= multiple * 31 * 24 * 60 * 60 * 1000;
				}
				l_result=l_lasttime;
				return l_result;
			}
			case 3:{
				int multiple=m_tsset.getmultiple();
				if(multiple==0){
			    multiple=1;
			    }
				l_daytime=  multiple * 24 * 60 * 60 * 1000;
				l_result=l_daytime;
				return l_result;
			}
			case 4:{
				int multiple=m_tsset.getmultiple();
				if(multiple==0){
			    multiple=1;
			    }
				l_daytime=  multiple * 7 * 24 * 60 * 60 * 1000;
				l_result=l_daytime;
				return l_result;
			}
			case 5:{
		    int multiple=m_tsset.getmultiple();
		    if(multiple==0){
		      multiple=1;
		    }
				l_daytime= multiple * 31 * 24 * 60 * 60 * 1000;
				l_result=l_daytime;
				return l_result;
			}
			default:
				break;
			}

		  }catch(Exception err){
		    return 0;
		  }
		    return l_result;
		}

}
