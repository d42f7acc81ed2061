package jcc.manager;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import jcc.auth.AD4Manager;
import jcc.auth.ADschema_define;
import jcc.auth.Device_Status;
import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.webapp.admin.ApplicationServlet;
import jcc.webapp.admin.action.devices.deviceInstallcfg;
import jcc.webapp.admin.common.devStatusMgr;
import jcc.webutil.globaltype;
import jcc.webutil.struct_DevDetail;

public class TaskFirmwareUpgrade extends Thread {
	/**
	 * Byte 31 is the ASCII unit separator, used to join and split firmware info and target lists.
	 */
	private static byte[] delimit = new byte[] { 31 };
	private static String str_delimit = new String(delimit);
	private MainEventListener listener;
	private DBConn con = null;
	private TaskMainDB tmdb = null;
	private int USERID=-1; 
	private TaskManager m_taskManager;
	private AD4Manager ad4m;
	private LogInfo li;
	private TaskInformation m_taskinfo;
	private long l_current;
	/**
	 * Starts a separate Thread wrapping this object, so the caller returns at once and run()
	 * executes there.
	 */
	public TaskFirmwareUpgrade(MainEventListener listener,TaskInformation taskinfo,long ll_current,int iUserID) {
		this.listener = listener;
    	m_taskinfo = taskinfo;
    	ad4m = AD4Manager.getInstance();
    	l_current = ll_current;
    	USERID = iUserID;
    	Thread m_F=new Thread(this);
    	m_F.start();
	}
	public void run(){
		TaskInformation m_taskinfo2 = m_taskinfo;
		String strError="";
		try{
			con=DBConnPool.getConnection();
	    	tmdb=new TaskMainDB(con);
	    	tmdb.setSchema(m_taskinfo);
			tmdb.setstatus(2);
			
			// -1 means no user was supplied, so the task logs in with its own account.
			if(USERID==-1)
				USERID = listener.t2cUserLogin("TaskUser", "password");
			// Only a positive user ID proceeds. Anything else marks the task failed below.
			if(USERID>0)
			{
				String strUpg="";
				
				String strOpt=m_taskinfo2.getparam4();
				
				if((strOpt!=null)&&(strOpt.equals("AUTO")))
				{
					Object[] devlist=listener.getLocalOnlineDevices(USERID);
					DeviceInformation dinfo;
					if(devlist!=null)
					{
						for(int i=0;i<devlist.length;i++)
						{
							dinfo=(DeviceInformation)devlist[i];
							String strFWVer = dinfo.getFWVersion();
							String filepath = getFirmwareFile(dinfo.getModelName());
							globaltype gt=ApplicationServlet.getGlobalType();
							if((filepath==null) || (filepath.length()<=1))
								continue;
							// getFirmwareFile joins its result with the unit separator, so index 0
							// is the remark, 1 the version and 2 the stored file path.
							String[] str_path = filepath.split(str_delimit);
							if(listener.isSupportDevice(str_path[0]) == false)
								continue;
							String FWCompareVer=str_path[1];
							
							// The leading "V" is dropped on both sides so "V1.2" and "1.2" compare
							// equal. The comparison is lexicographic: "1.10" sorts below "1.9". An
							// empty version string throws here and ends the whole task through the
							// outer catch.
							if(FWCompareVer.substring(0,1).equalsIgnoreCase("V"))
								FWCompareVer = FWCompareVer.substring(1,FWCompareVer.length());
							if(strFWVer.substring(0, 1).equalsIgnoreCase("V"))
								strFWVer = strFWVer.substring(1,strFWVer.length());
							
							if(FWCompareVer.compareToIgnoreCase(strFWVer) > 0)
							{
								struct_DevDetail dd=gt.getDevdef(ADschema_define.getCCType_byInstMdNM(dinfo.getModelName()));
								String s_taskid = dd.getUpgradeAction();
								String s_taskpara = dd.getUpgradePara("0000000000000000\n", "1");
								
								// Only the file name of the stored path is kept. The file is
								// looked up under LogInfo.getrealfilepath().
								java.io.File f_upgrade = new java.io.File(str_path[2]);
								String cmd_filename = f_upgrade.getName();
								String filenamePath = LogInfo.getrealfilepath() + File.separator +cmd_filename;
								File f = new File(filenamePath); 
	
								if(f.exists() && f.isFile()){
									int ras = listener.t2cFirmwareUpgrade(USERID,dinfo.getMAC(), s_taskid,s_taskpara,filenamePath);	
									// Model names containing "KN" also start a TaskFU4Dangle for
									// child devices, whatever ras returns. dangle_cmd[0] is the
									// controller ID with its newline and dangle_cmd[1] is the
									// child command. The timeout passed is 120000 ms.
									if(dinfo.getModelName().indexOf("KN")>-1){
										String installinfo =getDangleInfo(dinfo.getInstallationInfo());
										if(installinfo!=null&&installinfo.length()>0)
										{
											String dangle_cmd[]=installinfo.split(";");
											new TaskFU4Dangle(listener,m_taskinfo2,l_current,dangle_cmd[1],USERID,"",dangle_cmd[0],2*60*1000);
										}
									}
									if(ras<0){
									
										// strUpg collects failed device names, one per line. A
										// non-empty value later adds the partial-completion event.
										strUpg=strUpg+dinfo.getDeviceName()+"\n";
										LogInfo log=new LogInfo();
										log.addParameters(this.m_taskinfo.gettaskname(),0);
										log.addParameters(filenamePath,0);
										log.addParameters(dinfo.getDeviceName(),0);
										log.addParameters(dinfo.getMAC(),0);
										log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
									}else{
										LogInfo log=new LogInfo();
										log.addParameters(this.m_taskinfo.gettaskname(),0);
										log.addParameters(filenamePath,0);
										log.addParameters(dinfo.getDeviceName(),0);
										log.addParameters(dinfo.getMAC(),0);
										log.putlog(LogInfo.EVENT_SYSTASK_UPGFWSUCC,log.mParameters);
									}
								}else{
									//file not found
									strUpg=strUpg+dinfo.getDeviceName()+"\n";
									LogInfo log=new LogInfo();
									log.addParameters(this.m_taskinfo.gettaskname(),0);
									log.addParameters(filenamePath,0);
									log.addParameters(dinfo.getDeviceName(),0);
									log.addParameters(dinfo.getMAC(),0);
									log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
								}
							}
						}//for
						
						// Under two characters means no device name was recorded, so the task is
						// logged complete.
						if((strUpg==null)||(strUpg.length()<2))
						{
							LogInfo log=new LogInfo();
							log.addParameters(m_taskinfo2.gettaskname(),0);
							log.putlog(LogInfo.EVENT_SYSTASK_COMTASK,log.mParameters);
						}
					}//if(devlist!=null)
					
				}//if((strOpt!=null)&&(strOpt.equals("AUTO")))
				
				// The firmware is resolved once for the model in param6. Only online devices with
				// that exact model name, ignoring case, are upgraded.
				if((strOpt!=null)&&(strOpt.equals("PARTAUTO"))) //only upgrade specified model
				{
					globaltype gt=ApplicationServlet.getGlobalType();
					String strSpecifyModelName = m_taskinfo2.getparam6();
					String filepath = getFirmwareFile(strSpecifyModelName);
					if((filepath==null) || (filepath.length()<=1))
					{
						DebugCenter.putDebug("CC2000 System can not find "+strSpecifyModelName+"'s FirmWare File ", 0);
					}
					else
					{
						String[] str_path = filepath.split(str_delimit);
						
						if(listener.isSupportDevice(str_path[0]) == false)
						{
							DebugCenter.putDebug("CC2000 System can not find "+strSpecifyModelName+"'s FirmWare File ", 0);
						}
						else
						{
							Object[] devlist=listener.getLocalOnlineDevices(USERID);
							DeviceInformation dinfo;
							if(devlist!=null)
							{
								for(int j=0;j<devlist.length;j++)
								{
									dinfo=(DeviceInformation)devlist[j];
									String strFERVer = str_path[1];
									if(strFERVer.substring(0,1).equalsIgnoreCase("V"))
										strFERVer = strFERVer.substring(1,strFERVer.length());
									
									String strFWVer = dinfo.getFWVersion();
									if(strFWVer.substring(0, 1).equalsIgnoreCase("V"))
										strFWVer = strFWVer.substring(1,strFWVer.length());
									
									if(dinfo.getModelName().equalsIgnoreCase(strSpecifyModelName)&&( strFERVer.compareToIgnoreCase(strFWVer) > 0))
									{
										struct_DevDetail dd=gt.getDevdef(ADschema_define.getCCType_byInstMdNM(dinfo.getModelName()));
										String s_taskid = dd.getUpgradeAction();
										String s_taskpara = dd.getUpgradePara("0000000000000000\n", "1");
										
										java.io.File f = new java.io.File(str_path[2]);
										String cmd_filename = f.getName();
										String filenamePath = LogInfo.getrealfilepath() + File.separator +cmd_filename;
										f = new File(filenamePath); 
			
										if(f.exists() && f.isFile()){
											int t2cres;
											t2cres = listener.t2cFirmwareUpgrade(USERID,dinfo.getMAC(), s_taskid,s_taskpara,filenamePath);	
											if(dinfo.getModelName().indexOf("KN")>-1){
												String installinfo =getDangleInfo(dinfo.getInstallationInfo());
												if(installinfo!=null&&installinfo.length()>0)
												{
													String dangle_cmd[]=installinfo.split(";");
													new TaskFU4Dangle(listener,m_taskinfo2,l_current,dangle_cmd[1],USERID,"",dangle_cmd[0],2*60*1000);
												}
											}
											if(t2cres<0){
												strUpg=strUpg+dinfo.getDeviceName()+"\n";
												LogInfo log=new LogInfo();
												log.addParameters(this.m_taskinfo.gettaskname(),0);
												log.addParameters(filenamePath,0);
												log.addParameters(dinfo.getDeviceName(),0);
												log.addParameters(dinfo.getMAC(),0);
												log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
											}else{
												LogInfo log=new LogInfo();
												log.addParameters(this.m_taskinfo.gettaskname(),0);
												log.addParameters(filenamePath,0);
												log.addParameters(dinfo.getDeviceName(),0);
												log.addParameters(dinfo.getMAC(),0);
												log.putlog(LogInfo.EVENT_SYSTASK_UPGFWSUCC,log.mParameters);
											}	
										}else{
											//file not found
											strUpg=strUpg+dinfo.getDeviceName()+"\n";
											LogInfo log=new LogInfo();
											log.addParameters(this.m_taskinfo.gettaskname(),0);
											log.addParameters(filenamePath,0);
											log.addParameters(dinfo.getDeviceName(),0);
											log.addParameters(dinfo.getMAC(),0);
											log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
										}
										
									}
								}//for
								
								if((strUpg==null)||(strUpg.length()<2))
								{
									LogInfo log=new LogInfo();
									log.addParameters(m_taskinfo2.gettaskname(),0);
									log.putlog(LogInfo.EVENT_SYSTASK_COMTASK,log.mParameters);
								}
							}
							else
							{
								DebugCenter.putDebug("CC2000 System can not find any online device", 0);
							}
						}
					}
					
				}//if((strOpt!=null)&&(strOpt.equals("PARTAUTO")))
				
				// param6 holds newline-separated device IDs. Four characters or fewer are rejected
				// as a whole.
				if((strOpt!=null)&&(strOpt.equalsIgnoreCase("MANUAL")))
				{
					globaltype gt=ApplicationServlet.getGlobalType();
					String strTargetDeviceID = m_taskinfo2.getparam6();
					if((strTargetDeviceID==null) || (strTargetDeviceID.length()<=4))
					{
						DebugCenter.putDebug(m_taskinfo2.gettaskname()+"failed, CC2000 System can not get device ID", 0);
					}
					else
					{
						String []strTarget = strTargetDeviceID.split("\n");
						java.io.File f_upgrade;
						for(int i=0;i<strTarget.length;i++)
						{
							Device_Status ds=null;
							ds=devStatusMgr.getDevObject(strTarget[i]);
							
							if(ds==null)
							{
								DebugCenter.putDebug("Device "+strTarget[i]+"upgraded FW failed, device was not online ", 0);
								continue;
							}
							Device_Status dev = ds;
							int iCCTYPE = dev.getCCType();
							struct_DevDetail dd=gt.getDevdef(iCCTYPE);
							String s_taskid = dd.getUpgradeAction();
							String s_taskpara = dd.getUpgradePara("0000000000000000\n", "1");
							String filepath = getFirmwareFile(gt.getModelNameDisp(iCCTYPE,""));
							if((filepath==null) || (filepath.length()<=1))
								continue;
							String[] str_path = filepath.split(str_delimit);
							if(listener.isSupportDevice(str_path[0]) == false)
						    {
								continue;
						    }
							String strFERVer = str_path[1];
							if(strFERVer.substring(0,1).equalsIgnoreCase("V"))
								strFERVer = strFERVer.substring(1,strFERVer.length());
							// The installed version comes from the live device found by dynamic
							// MAC. Devices not found are skipped.
							DeviceInformation dev_info = listener.t2cGetOnlineDeviceByMAC(ds.getDynMAC());
							String strFWVER ;
							if(dev_info!=null)
							{
								strFWVER=dev_info.getFWVersion();
								if(strFWVER!=null&&strFWVER.substring(0,1).equalsIgnoreCase("V"))
								strFWVER = strFWVER.substring(1,strFWVER.length());
							}
							else
							{
								continue;
							}
							if(strFERVer.compareToIgnoreCase(strFWVER) > 0)
							{
								f_upgrade = new java.io.File(str_path[2]);
								String cmd_filename = f_upgrade.getName();
								String filenamePath = LogInfo.getrealfilepath() + File.separator +cmd_filename;
								int ras = listener.t2cFirmwareUpgrade(USERID,dev.getDynMAC(), s_taskid,s_taskpara,filenamePath);	
								if(dev_info.getModelName().indexOf("KN")>-1){
									String installinfo =getDangleInfo(dev_info.getInstallationInfo());
									if(installinfo!=null&&installinfo.length()>0)
									{
										String dangle_cmd[]=installinfo.split(";");
										new TaskFU4Dangle(listener,m_taskinfo2,l_current,dangle_cmd[1],USERID,"",dangle_cmd[0],2*60*1000);
									}
								}
								if(ras<0){
									strUpg=strUpg+LogInfo.getDeviceName(dev.getID())+"\n";
									LogInfo log=new LogInfo();
									log.addParameters(m_taskinfo2.gettaskname(),0);
									log.addParameters(filenamePath,0);
									log.addParameters(LogInfo.getDeviceName(dev.getID()),0);
									log.addParameters(dev.getDynMAC(),0);
									log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
								}else{
									LogInfo log=new LogInfo();
									log.addParameters(m_taskinfo2.gettaskname(),0);
									log.addParameters(filenamePath,0);
									log.addParameters(LogInfo.getDeviceName(dev.getID()),0);
									log.addParameters(dev.getDynMAC(),0);
									log.putlog(LogInfo.EVENT_SYSTASK_UPGFWSUCC,log.mParameters);
								}	
							}else{
								DebugCenter.putDebug("Device "+strTarget[i]+"upgraded FW failed, device was not online ", 0);
							}
							
						}//for
						
						if((strUpg==null)||(strUpg.length()<2))
						{
							LogInfo log=new LogInfo();
							log.addParameters(m_taskinfo2.gettaskname(),0);
							log.putlog(LogInfo.EVENT_SYSTASK_COMTASK,log.mParameters);
						}
					}
				}//if((strOpt!=null)&&(strOpt.equalsIgnoreCase("MANUAL")))
				
				// Logged in addition to any completion event the branch above wrote.
				if((strUpg!=null)&&(strUpg.length()>0))
				{
					LogInfo log=new LogInfo();
					log.addParameters(m_taskinfo2.gettaskname(),0);
					log.putlog(LogInfo.EVENT_SYSTASK_COMTASKPARTIAL,"","",log.mParameters);
				}
				// This default branch takes a null option and any option without "AUTO" in it.
				// "PARTAUTO" contains "AUTO", so both named modes skip it.
				if((strOpt==null)||( (strOpt.indexOf("AUTO")==-1)&&(strOpt.indexOf("PARTAUTO")==-1)&&(!strOpt.equalsIgnoreCase("MANUAL")) ))
				{
					// Only the file name of param5 is used. The file is resolved under the real
					// file path.
					java.io.File f_upgrade = new File(m_taskinfo2.getparam5());
					String cmd_filename = f_upgrade.getName();
					String filenamePath=LogInfo.getrealfilepath();
					filenamePath=filenamePath+File.separator+cmd_filename;
							
					String TargetDeviceID = m_taskinfo2.getparam6();
					
					String strPara = m_taskinfo2.getparam7();
					// With an empty param7, ParaArray is [""]. Every pairing test below then
					// fails, so no dangle task starts.
					if(strPara==null || strPara.equals("")){
						strPara = "";
					}
					// Entries are unit-separator lists. Each target splits on "\r" into [0] device
					// ID, [1] upgrade action and [2] upgrade parameter, and ParaArray[i] pairs
					// with TargetArray[i].
					String []TargetArray = TargetDeviceID.split(str_delimit);
					String []ParaArray = strPara.split(str_delimit);
					
					long timeout = 0;
					for(int i=0;i<TargetArray.length;i++){
						if(TargetArray[i].indexOf("KVMIP_SID=#&KVMIP_DID=eeeeeeeeeeeeeeee\n") != -1)
						{
							
							// A target with the marker is upgraded only if its paired parameter
							// also has the marker. PARA[1] and PARA[2] are used in place of the
							// target's own action and parameter.
							if( (i>=ParaArray.length) || (ParaArray[i] == null) ||(ParaArray[i].compareToIgnoreCase("null")==0)|| (ParaArray[i].length()<=1) || (ParaArray[i].indexOf("KVMIP_SID=#&KVMIP_DID=eeeeeeeeeeeeeeee\n")<0))
								continue;
							String []SID_DID = TargetArray[i].split("\r");
							if(SID_DID[0].indexOf("~")==0){
								SID_DID[0] = SID_DID[0].substring(1);
							}
							String []PARA = ParaArray[i].split("\r");
							
							int t2cres=0;
							
							java.io.File f = new File(filenamePath); 
							if(f.exists() && f.isFile())
								t2cres = listener.t2cFirmwareUpgrade(USERID,SID_DID[0], PARA[1],PARA[2]+"&KVMIP_CHK=1&filename=KVMIP_FILE&contentlen=1",filenamePath);
							else
								t2cres = -1;
							
							if(t2cres<0){
								// IDs are concatenated only to mark that something failed. Any
								// content gives COMTASKFAIL.
								strError=strError+SID_DID[0];
								LogInfo log=new LogInfo();
								log.addParameters(m_taskinfo2.gettaskname(),0);
								log.addParameters(filenamePath,0);
								// The failure log drops only the last character, so "0011\n" logs
								// as "0011". The success branch removes every newline instead.
								log.addParameters(LogInfo.getDeviceName(SID_DID[0].substring(0,SID_DID[0].length()-1)),0);
								log.addParameters(SID_DID[0].substring(0,SID_DID[0].length()-1),0);
								log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
							}else{
								LogInfo log=new LogInfo();
								log.addParameters(m_taskinfo2.gettaskname(),0);
								log.addParameters(filenamePath,0);
								log.addParameters(LogInfo.getDeviceName(SID_DID[0].replace("\n", "")),0);
								log.addParameters(SID_DID[0].replace("\n", ""),0);
								log.putlog(LogInfo.EVENT_SYSTASK_UPGFWSUCC,log.mParameters);
							}
						}
						else
						{
							String []SID_DID = TargetArray[i].split("\r");
							timeout = 0;
							int t2cres=0;
							// A "~" prefix is stripped and skips the upgrade call. t2cres stays 0
							// and timeout stays 0, so only the dangle task can run for that entry.
							if(SID_DID[0].indexOf("~")==0){
								SID_DID[0] = SID_DID[0].substring(1);
							}else{
								java.io.File f = new File(filenamePath); 
								if(f.exists() && f.isFile())
									t2cres = listener.t2cFirmwareUpgrade(USERID,SID_DID[0], SID_DID[1],SID_DID[2],filenamePath);
								else
									t2cres = -1;
								timeout = 2*60*1000;
							}
							// The dangle task starts only if the upgrade did not fail and a
							// parameter longer than one character is paired with this index.
							if( (i<ParaArray.length) && (ParaArray[i] != null) && (ParaArray[i].compareToIgnoreCase("null")!=0) && (ParaArray[i].length()>1) && (t2cres>=0))
								new TaskFU4Dangle(listener,m_taskinfo2,l_current,ParaArray[i],USERID,filenamePath,SID_DID[0],timeout);
							
							if((t2cres<0)){
								strError=strError+SID_DID[0];
								LogInfo log=new LogInfo();
								log.addParameters(m_taskinfo2.gettaskname(),0);
								log.addParameters(filenamePath,0);
								log.addParameters(LogInfo.getDeviceName(SID_DID[0].substring(0,SID_DID[0].length()-1)),0);
								log.addParameters(SID_DID[0].substring(0,SID_DID[0].length()-1),0);
								log.putlog(LogInfo.EVENT_SYSTASK_UPGFWFAIL,log.mParameters);
							 }
							 else
							 {
							 	LogInfo log=new LogInfo();
								log.addParameters(m_taskinfo2.gettaskname(),0);
								log.addParameters(filenamePath,0);
								log.addParameters(LogInfo.getDeviceName(SID_DID[0].replace("\n", "")),0);
								log.addParameters(SID_DID[0].replace("\n", ""),0);
								log.putlog(LogInfo.EVENT_SYSTASK_UPGFWSUCC,log.mParameters);
							 }
						}
					}
					if((strError!=null)&&(!strError.equals("")))
					{
						LogInfo log=new LogInfo();
						log.addParameters(m_taskinfo2.gettaskname(),0);
						log.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,log.mParameters);
					}
					else
					{
						LogInfo log=new LogInfo();
						log.addParameters(m_taskinfo2.gettaskname(),0);
						log.putlog(LogInfo.EVENT_SYSTASK_COMTASK,log.mParameters);
					}
				}//if((strOpt==null)||( (strOpt.indexOf("AUTO")==-1)
			}//if(USERID>0)
			else
			{
				// Login failed, so the last status is set to -1 before logging failure.
				tmdb.setlaststatus(-1);
				LogInfo log=new LogInfo();
				log.addParameters(m_taskinfo2.gettaskname(),0);	
				log.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,log.mParameters);
			}
			

	    	// Reached only without an exception. The catch closes the connection but skips
	    	// tmdb.update().
	    	tmdb.update();
			con.close();
		}catch(Exception e){
			e.printStackTrace();
			LogInfo log=new LogInfo();
			log.addParameters(m_taskinfo2.gettaskname(),0);	
			log.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL,log.mParameters);
			try{
				if(con!=null) con.close();
			}catch(Exception e1){
			}			
		}
		// Runs on both the normal and the exception path, so the task is always deregistered.
		TaskStatusMgr.RemoveTaskObject(m_taskinfo2.gettaskid()+"");
	}
	
	/**
	 * Returns the first device whose MAC matches ignoring case. Returns null for a null list or no
	 * match.
	 */
	private DeviceInformation getDevinfo(Object[]devlist,String sMAC){
		DeviceInformation di;
		if(devlist!=null){
			for(int i=0;i<devlist.length;i++){
				di = (DeviceInformation)devlist[i];
				if(di.getMAC().equalsIgnoreCase(sMAC)){
					return di;
				}
			}
		}
		return null;
	}
	/**
	 * Returns "remark<US>version<US>filepath" for the newest non-deleted, non-template row whose
	 * modelname contains "/name/". Returns "" when there is no row, when filepath is empty or
	 * "null", or on any exception.
	 */
	private String getFirmwareFile(String sModelName){
		String filepath = "";
		String version="";
		String rpn="";
		DBConn con=null;
		Statement stmt=null;
		ResultSet rs=null;
		// double single quotes so the model name cannot close the SQL literal
		String sName = (sModelName==null) ? null : sModelName.replace("'", "''");
		String strsql="select * from appliancefile where (deltag is NULL or deltag < 1 ) and type not like '%Template%' and modelname like '%/"+sName+"/%' and version in (select max(version) from appliancefile where modelname like '%/"+sName+"/%' and (deltag is NULL or deltag < 1 ) )";
		try{
			con=DBConnPool.getConnection();
			stmt=con.createStatement();
			rs=stmt.executeQuery(strsql);
			if(rs!=null) 
			{
				// Only the first matching row is used.
				if(rs.next()){
					filepath = rs.getString("filepath");
					version = rs.getString("version");
					rpn = rs.getString("remark");
				}
				rs.close();
				stmt.close();
				con.close();
				if((filepath==null) || (filepath.length()<=0) || filepath.compareToIgnoreCase("null")==0)
					return "";
				return rpn + str_delimit + version + str_delimit + filepath;

			}
			else
				stmt.close();
			con.close();
		}catch(Exception e){
			e.printStackTrace();
			try{
				if(rs!=null)rs.close();
			}catch(Exception e1){
			}
			try{
				if(stmt!=null)stmt.close();
			}catch(Exception e1){
			}
			try{
				if(con!=null)con.close();
			}catch(Exception e1){
			}
		}
		return "";
	}
	
	private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");
	
	private String getStrTime(long value)
	{
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(value);
		
		// A new SimpleDateFormat per call keeps formatter state out of shared use, because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat sd = new SimpleDateFormat(strFormatter);
		return sd.format(gc.getTime());
		
	}
	/**
	 * Builds "ccId\n;mac1\nmac2\n\raction\rparam" from installation data. Returns "" when there is
	 * no ID, no children, or no child left after filtering.
	 */
	private String getDangleInfo(byte[] inst_str){
		
		String full_cmd = ""; 
		String macs = "";
		String upgAct = "";
		String upgPara ="";
		struct_DevDetail dd = null;
		globaltype gt=ApplicationServlet.getGlobalType();
		deviceInstallcfg inst_info=new deviceInstallcfg(inst_str,0);
		if(inst_info==null) 
			return "";
		String cc_id = inst_info.getID();
		if(cc_id==null||cc_id.equals(""))
			return "";
		full_cmd += cc_id+"\n";
		int cnt=inst_info.getChildNum();
		if(cnt<=0) 
			return "";
		for(int k2=0;k2<cnt;k2++){
			deviceInstallcfg inst_child=inst_info.getChild(k2);
			if(inst_child==null) continue;
			// Children whose model name contains "@o" or "@O" are left out of the MAC list.
			if((inst_child.getModelname().indexOf("@o")>-1)||(inst_child.getModelname().indexOf("@O")>-1)) continue; 
			int iType = ADschema_define.getCCType_byInstMdNM(inst_child.getModelname());
			macs = macs+inst_child.getID()+"\n";
			// The action and device definition come from the first child counted. The parameter is
			// built from the MACs of all of them.
			if(upgAct==null||upgAct.equals("")){
				dd=gt.getDevdef(iType);
				upgAct = dd.getUpgradeAction();
			}

		}
		if(dd!=null)
		upgPara = dd.getUpgradePara(macs, "1");
		if( macs!=null) {
			// One MAC plus its newline is at least two characters, so this requires at least one
			// child.
			if (macs.length() > 1) {
				full_cmd += ";" + macs + "\r" + upgAct + "\r" + upgPara;
			} else {
                return "";
            }
		} else {
            return "";
        }
		return full_cmd;
	}
	
}
