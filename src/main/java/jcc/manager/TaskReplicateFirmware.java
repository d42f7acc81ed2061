/*
 * Exports the device's firmware files and a database export into a zip under a firmwaretemp folder
 * in the working directory, then uploads it to a remote management server on a separate thread.
 * The constructor starts the work at once. run does nothing when a task named FIRMWARERP is
 * already registered in TaskStatusMgr. With a positive type, run calls exportFirmwareFile and
 * posts the resulting zip through UploadFiles; otherwise it posts register.txt. The temp folder is
 * emptied before each export and after each successful upload.
 */
package jcc.manager;

import java.io.File;

import jcc.auth.AD4Manager;
import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.utility.DBConn;

public class TaskReplicateFirmware extends Thread
{
	 /**
	  * Every temp path sits in firmwaretemp under the JVM working directory; delAllFile is given
	  * the relative name firmwaretemp, which Java resolves against that same directory.
	  */
	 private String FILEPATH = System.getProperty("user.dir");
	 String fw_fullname = FILEPATH+File.separator+"firmwaretemp"+File.separator+"fwfull.zip";
	 String fw_regname = FILEPATH+File.separator+"firmwaretemp"+File.separator+"registerfw.zip";
	 String fw_zipname = FILEPATH+File.separator+"firmwaretemp"+File.separator+"exportfirmware.zip";
	 String fw_dbname = FILEPATH+File.separator+"firmwaretemp"+File.separator+"exportappf.csv";
	 String reg_fakename = System.getProperty("user.dir")+File.separator+"register.txt";

	private MainEventListener listener;
	private DBConn con = null;
	private TaskMainDB tmdb = null;
	private int USERID = -1;
	private TaskManager m_taskManager;
	private AD4Manager ad4m;
	private LogInfo li;
	private TaskInformation m_taskinfo;
	private long l_current;
	private static byte[] delimit = {31};
 	private static String str_delimit = new String(delimit);
 	private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");
 	private int i_type;

	public TaskReplicateFirmware(MainEventListener listener, TaskInformation t, int type)
	{
		this.listener = listener;
		m_taskinfo = t;
		ad4m = AD4Manager.getInstance();
		i_type = type;
		li = new LogInfo();
		// The class is itself a Thread, but here it is wrapped in a new Thread and started, so run
		// begins on that wrapper as soon as construction ends; every field run needs must be
		// assigned before this line.
		new Thread(this).start();
	}

	public void run()
	{
		TaskInformation t = m_taskinfo;
		Task_Status tt = TaskStatusMgr.getTaskStatus("FIRMWARERP");
		// A registered entry means another firmware replication is active, so this run does
		// nothing.
		if(tt == null)
		{
			if(i_type > 0)
          	{
				String newfirm = exportFirmwareFile(1);
				// An empty result means the export failed, so nothing is uploaded.
				if(newfirm != null && newfirm.length() > 0 ){					
					if(newfirm.equals("null")){ //upload  register.txt
						if(UploadFiles(t.getSIP(), t.getSPT(), reg_fakename, 4,t.getRPT(),t.getTID(),listener.getDBLocalServerID()) )
            	  		{
                    		DebugCenter.putDebug("upload slave firmware  data successfully", 2);
                      		delAllFile("firmwaretemp");
						}
					}else{
						// Upload kind 5 sends the full firmware zip, while kind 4 sends
						// register.txt.
						if(UploadFiles(t.getSIP(), t.getSPT(), fw_fullname, 5,t.getRPT(),t.getTID(),listener.getDBLocalServerID()))
						{
							DebugCenter.putDebug("upload slave firmware data successfully", 2);
							delAllFile("firmwaretemp");
						}else{
							DebugCenter.putDebug("upload slave firmware data failed", 2);
							delAllFile("firmwaretemp");
							// Removing the entry on failure keeps the check at the top of run from
							// blocking a later attempt.
							TaskStatusMgr.RemoveTaskObject("FIRMWARERP");
							return;
                        }
					}
				}	
			}else{
          		if(UploadFiles(t.getSIP(), t.getSPT(), reg_fakename, 4,t.getRPT(),t.getTID(),listener.getDBLocalServerID()) )
				{
					DebugCenter.putDebug("upload slave firmware register data successfully", 2);
					delAllFile("firmwaretemp");			
				}	
			}
		}
	}

	public boolean UploadFiles(String ip,int port,String fileName,int rrt ,int rpt, int tid,String slaveid)
 	{
  		// The request path carries the upload kind (RRT), the task's RPT and TID values and the
  		// local server ID. An empty server reply counts as failure; any other text counts as
  		// success.
  		String url="/ccadmin/mgrsvr.srv?type=6&RRT="+rrt+"&RPT="+rpt+"&TID="+tid+"&SID="+slaveid;
  		UtilFile utilFile=new UtilFile(url,fileName, ip, port);	
  		String strResult=utilFile.PostFileMethod();
  		if(strResult.equalsIgnoreCase("")){
	  		DebugCenter.putDebug("invalid file can not be uploaded", 0);
	  		return false;
  		}
  		return true;
 	}

	public String exportFirmwareFile(int type)
 	{
		String fw_zip = this.fw_zipname;
  		String fw_name = this.fw_fullname;
  		String retfile;
  		// A positive type makes the full firmware zip the result; otherwise the result is the
  		// register zip.
  		if(type > 0)
   			retfile = this.fw_fullname;
  		else
   			retfile = this.fw_regname;
		
		try{
			// Empties the temp folder, or creates it, so files left by an earlier run are not
			// packaged.
			delAllFile("firmwaretemp");
			String flist = "";
			if(type > 0)
   			flist = TaskStatusMgr.getRemoteFileList(m_taskinfo.getSIP(),m_taskinfo.getSPT());
    		// A missing list, an empty list or a reply containing "fail" is treated as no files,
    		// so only the database export is packaged.
    		if(flist == null || flist.length() < 1 || flist.indexOf("fail") > -1)
    		flist = "";
		    String[] fileList = LogInfo.eportfirmwarelist(flist);
		    boolean bNoCopy = false;
    		if(fileList == null || fileList.length < 1 )
    		{	bNoCopy = true;
    		}	
    		boolean bRet1 = false;
		    // With no files to copy, the firmware step counts as done.
		    if(bNoCopy )
			bRet1 = true;
			else
			bRet1 = MyZipTool.testcp(this.fw_zipname, fileList);
			// the database export is only packaged when the firmware copy succeeded
			boolean bRet2 = bRet1 && li.packageappf(this.fw_dbname);
			if(bRet1 && bRet2)
			{
				 // Without firmware files, the result zip holds only the CSV; otherwise it holds
				 // the firmware zip and the CSV. After zipping, both intermediates are deleted and
				 // the result path is returned. Any failure falls through to the empty string.
				 if(bNoCopy)
   {
    String[] zipList = new String[1];
    zipList[0] = fw_dbname;
    if(MyZipTool.testcp(retfile, zipList))
    {
     try{
      File f = new File(fw_dbname);
      if (f.exists()){ f.delete();}
      File f1 = new File(fw_zip);
      if (f1.exists()){ f1.delete();}
     }
     catch(Exception e){e.printStackTrace();}
     return retfile;
    }
   }else{
				String[] zipList = new String[2];
				zipList[0] = fw_zip;
				zipList[1] = fw_dbname;
				if(MyZipTool.testcp(retfile, zipList))
				{
					try{
						File f = new File(fw_dbname);
      		if (f.exists()){ f.delete();}
     				File f1 = new File(fw_zip);
      		if (f1.exists()){ f1.delete();}
					}catch(Exception e){e.printStackTrace();}
					return retfile;
				}
			}
		}
		}
	 	catch(Exception e){e.printStackTrace();}
	 	return "";
 	}

	private void delFolder(String folderPath)
 	{
  		try {
   				String filePath = folderPath.toString();
   				File myFilePath = new File(filePath);
   				// A directory is emptied first because File.delete only removes empty directories.
   				if( myFilePath.isDirectory() )
   				{
    				delAllFile(folderPath);
    				myFilePath.delete();
   				}
   				else if (myFilePath.isFile() && (myFilePath.exists()) )
    				myFilePath.delete();
  		}catch (Exception e)
  		{
   			DebugCenter.putDebug("Failed to delete the folder: "+folderPath, 0);
   			e.printStackTrace();
  		}
 	}

	private void delAllFile(String path)
 	{
  		File file = new File(path);
  		// A missing folder is created rather than treated as an error, so the export step has a
  		// folder to write into.
  		if (!file.exists()) {
    		file.mkdirs();
    		return;
  		}
  		if (!file.isDirectory()) { return; }
  			String[] tempList = file.list();
  			File temp = null;
  			for (int i = 0; i < tempList.length; i++) {
    		if (path.endsWith(File.separator)) {
      			temp = new File(path + tempList[i]);
    		} else {
      			temp = new File(path + File.separator + tempList[i]);
    		}
    		// Files are deleted directly. Subfolders are emptied recursively and then removed
    		// through delFolder.
    		if (temp.isFile()) {
      			temp.delete();
    		}
    		if (temp.isDirectory()) {
      			delAllFile(path + File.separator + tempList[i]);
      			delFolder(path + File.separator + tempList[i]);
    		}
  		}
 	}

}
