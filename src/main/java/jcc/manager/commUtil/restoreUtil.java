/*
 * Finishes a pending server restore at startup, driven by the rstsrvID key in the /apc/kvmaccess
 * system preferences. The public restoreDB_treat renames the chosen local server entry in the
 * directory to a new time-based id and deletes every other server entry. It then rewrites
 * adsinit.ldif from its template, moves audit rows in LOGRECORDSTABLE from the old id to the new
 * one, and clears the preference key. modifySrvID is a separate pass that points device entries
 * under the Devices container at a given server id. Directory and database errors are printed or
 * ignored so that startup can continue.
 */
package jcc.manager.commUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.naming.AuthenticationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jcc.auth.AD_Operate;
import jcc.auth.Conn_Para;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.manager.upgrade.v21201.Device_info_net;
import jcc.manager.upgrade.v22210.Device_info_bldvm;

import org.tanukisoftware.wrapper.WrapperManager;

public class restoreUtil {
	/**
	 * Values for the runMode arguments; only RUNMODE_SERVICES sends startup signals to the service
	 * wrapper.
	 */
	public static final int RUNMODE_APPLICATION = -1;
	public static final int RUNMODE_SERVICES = 1;

	/**
	 * Server-type value placed in the directory filter to select only local server entries.
	 */
	private static final int Upgd_CCserv_type_Local     	= 0;


	/**
	 * Callers pass RUNMODE_SERVICES when running under the service wrapper, so that the long
	 * directory and database work does not run past the wrapper's startup timeout.
	 */
	public String restoreDB_treat(Conn_Para adconn_para, int runMode) 
	{
		/*
		return the new server id, or null when no restore is pending.
		 */
		Preferences tPrefs = Preferences.systemRoot().node("/apc/kvmaccess");
		String rstsrvid = tPrefs.get("rstsrvID", null);
		String oldsrv = "";
		// With no pending restore, the key is removed anyway and nothing else runs.
		if(rstsrvid == null)
		{
			try{
				tPrefs.remove("rstsrvID");
				tPrefs.flush();
			}catch (BackingStoreException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		System.out.println("The CC Authentication Server need to treat restore ...");
		
		// Two-slot in/out array. Slot 0 goes in as the stored id and comes back as the id that was
		// actually renamed. Slot 1 comes back as the new id.
		String[] serverId = new String[2];
		serverId[0] = rstsrvid;
		serverId[1] = null;

		int res = restoreDB_treat(adconn_para, serverId);
		
		if (runMode == RUNMODE_SERVICES) {
			// Asks the wrapper for up to 300000 ms more startup time before the database update.
			WrapperManager.signalStarting(300000);
		}
		
		// Audit rows are moved only after full directory success. On -2 or -3 the private method
		// has already filled slot 1, so it is cleared here and the caller gets null. The result of
		// changeserverid is not checked.
		if (res == 0) {
			changeserverid(runMode, serverId[0], serverId[1]);
		} else {
			serverId[1] = null;
		}
			
		// The key is removed whether or not the restore succeeded, so a failed restore is not
		// tried again on the next start.
		try{
			tPrefs.remove("rstsrvID");
			tPrefs.flush();
			
			System.out.println("The CC Authentication Server has been successfully restored!!");
		}catch (BackingStoreException e) {
			e.printStackTrace();
		}
		
		return serverId[1];
	}
	
	/**
	 * Reads and fills the caller's array in place; slot meanings are as in
	 * restoreDB_treat(Conn_Para, int).
	 */
	private int restoreDB_treat(Conn_Para adconn_para, String[] serverId) 
	{
		/*
		return 0 :  successfully done, new server id in serverId[1].
		return -1 :  no directory context.
		return -2, -3 :  renaming the server failed.
		 */
		DirContext adctx = null;
		AD_Operate adops = new AD_Operate(adconn_para);
		
		adctx = adops.newCCAuthContext("CC1KManager", "CCmgr2000ad");

		// Returns at once, leaving serverId untouched, if no directory context can be opened.
		if (adctx == null) {
			return -1;
		}
		
		SearchControls searchCtls = new SearchControls();

		searchCtls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);

		// ---------------------
		// Upgrade ServID & delete other servers
		
		NamingEnumeration results;
		SearchResult sResult;
		
		String servID_Attr = "atenCCServerID";
		String serv_DataStar = "cn=CCServs,cn=CC2000," + adconn_para.getBaseDN();
		
		Attributes answer = null;
		Attribute servID;
		
		String servIDStr = "";
		
		String servIDtmp = "";

		Integer servtype = Upgd_CCserv_type_Local;
		
		servIDtmp = serverId[0];
		servIDStr = servIDtmp;
			
		try {
			// Picks the first local server entry whose cn differs, ignoring case, from the stored
			// id. If every entry matches, or the search fails, the stored id itself is kept.
			// Search errors are swallowed.
			results = adctx.search(serv_DataStar, "(&(objectClass=atenCCServerClass)(atenCCServerType=" + servtype.toString() + "))", searchCtls);
		    
		    if (results != null) {
		    	while (results != null && results.hasMore()) {
		    		sResult = (SearchResult) results.next();
		    		answer = sResult.getAttributes();

		    		if (answer != null) {
		    			try {
							servID = answer.get("cn");

							if (servID == null)
								continue;
							
							servIDtmp = String.valueOf(servID.get());
							
							if (servIDtmp.equalsIgnoreCase(servIDStr) == true)
								continue;
							
							servIDStr = servIDtmp;
							break;
							
						} catch (NullPointerException e) {
							continue;
						}
		    		}
		    	}
		    }
			
		} catch (AuthenticationException e) {
		} catch (Exception e) {
		} 
		
		// From here on, slot 0 holds the cn of the entry that gets renamed.
		serverId[0] = servIDStr;
		
		String timeStampStr = "";
		
		// The GMT time in milliseconds is kept as the template timestamp, and its whole seconds,
		// written in upper-case base 36, form the new id.
		Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long curTime = gmtCal.getTimeInMillis();
		timeStampStr = Long.toString(curTime);
		servIDStr = Long.toString((curTime / 1000), 36).toUpperCase();
		// bring the base-36 id to a fixed length
		int servIdLen = servIDStr.length();
		// Ids shorter than 8 characters are padded with a fixed run of digits up to length 8, e.g.
		// a 6-character ABCDEF becomes ABCDEF01. An 8-character id is kept as it is, and a longer
		// one is cut to its first 7 characters.
		if (servIdLen > 8) {
			servIDStr = servIDStr.substring(0, 7);
		}else if (servIdLen < 8) {
			switch (servIdLen) {
			case 1:
				servIDStr += "0123456";
				break;
			case 2:
				servIDStr += "012345";
				break;
			case 3:
				servIDStr += "01234";
				break;
			case 4:
				servIDStr += "0123";
				break;
			case 5:
				servIDStr += "012";
				break;
			case 6:
				servIDStr += "01";
				break;
			case 7:
				servIDStr += "0";
				break;
			}
		}
		
		String servnewcn;
		try {
			/**************************
			 *	Rename the CC server
			 **************************/
			String cnStr = "cn=" + serverId[0] + "," + serv_DataStar;
			servnewcn = "cn=" + servIDStr + "," + serv_DataStar;
			// Renames the entry, then sets distinguishedName and the server id attribute to match.
			// If that second modify fails, the error is only printed and the step still counts as
			// a success.
			adctx.rename(cnStr, servnewcn);
			
			Attribute mod_atteID;
			ModificationItem[] mods = new ModificationItem[2];
			mod_atteID = new BasicAttribute("distinguishedName", servnewcn);
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod_atteID);
			mod_atteID = new BasicAttribute(servID_Attr, servIDStr);
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod_atteID);
			
			try {
				adctx.modifyAttributes(servnewcn, mods);
			} catch (NamingException e2) {
				e2.printStackTrace();
			}
		}catch (NameAlreadyBoundException e) {
			try {
				adctx.close();
			} catch (Exception e1) {}
			
			serverId[1] = servIDStr;
			
			return -2;
		}catch(NamingException ee){
			try{
				adctx.close();
			}catch (Exception ee1){}
			
			serverId[1] = servIDStr;
			
			return -3;
		}
		
		/*****************************************************
		 *	Query the newserverID distinguishedName's new Name
		 *****************************************************/
		String getObjAttr[] = {"name"};
		Attributes getAtte = null;
		String curvmsrvname = "";
		
		try {
			// Reads the renamed entry's name attribute for the REPL_SERVNAME placeholder; if the
			// read fails, the value stays empty.
			getAtte = adctx.getAttributes(servnewcn, getObjAttr);
			Attribute mod_atteID = getAtte.get(getObjAttr[0]);

			curvmsrvname = String.valueOf(mod_atteID.get());
		} catch (NamingException e2) {
			e2.printStackTrace();
		}

		/***********************************
		 *	Remove the other CC servers
		 ***********************************/
		String unusedsrv;
		SearchResult sreasult_unusesrv;
		try {
			// This search has no type filter, so every server entry except the renamed one is
			// destroyed, whatever its type. getName is relative to the search base, so the base is
			// appended to form the full name.
			results = adctx.search(serv_DataStar, "(objectClass=atenCCServerClass)", searchCtls);
			
		    if (results != null) {
		    	while (results != null && results.hasMore()) {
		    		sreasult_unusesrv = (SearchResult) results.next();
					answer = sreasult_unusesrv.getAttributes();
					if (answer == null) continue;
					
					try {
						servID = answer.get("cn");
						if (servID == null) continue;
						String servstr = String.valueOf(servID.get());
						
						if (servstr.equalsIgnoreCase(servIDStr) == true) {
							continue;
						}			
						
						unusedsrv = sreasult_unusesrv.getName() + "," + serv_DataStar;
						adctx.destroySubcontext(unusedsrv); 
						
						System.out.println("upgrade:== delete unusedsrv = " + unusedsrv);
						continue;
					} catch (NullPointerException e) {
						continue;
					}
				}	
		    }
		} catch (AuthenticationException e) {
		} catch (Exception e) {
		}  
		
		// Install and port settings come from system preferences and pass into the template
		// unchanged; a missing setting is null.
		String installDir = Preferences.systemRoot().node("/apc/kvmaccess").get("InstallDir", null);
		
		Preferences tPrefs_Tomcat = Preferences.systemRoot().node("/apc/kvmaccess/SystemConfig/Tomcat");		
		String tomcat_http = tPrefs_Tomcat.get("HTTP Port", null);
		String tomcat_https = tPrefs_Tomcat.get("HTTPS Port", null);
		
		Preferences tPrefs_SrvConfig = Preferences.systemRoot().node("/apc/kvmaccess/ServerConfig");		
		String b_adminPort = tPrefs_SrvConfig.get("Port for Admin", null);
		String b_devicePort = tPrefs_SrvConfig.get("Port for Device", null);
		String b_viewerPort = tPrefs_SrvConfig.get("Port for Viewer", null);
		
		System.out.println("upgrade:== oldsrvID = " + serverId[0] + 
    			" NewsrvID = " + servIDStr);
		
		modifyinitLdif(installDir, servIDStr, curvmsrvname, timeStampStr, tomcat_http, tomcat_https, b_adminPort, b_devicePort, b_viewerPort);
		
		try {adctx.close();} catch (Exception e1) {};
		
		serverId[1] = servIDStr;
		
		return 0;
	}
	
	/**
	 * Returns 0 when the destination file is written and -1 on any error, including a null
	 * installDir or a null placeholder value.
	 */
	private int modifyinitLdif(String installDir, String servIDStr, String curvmsrvname, String timeStampStr, 
	String tomcat_http, String tomcat_https, String b_adminPort, String b_devicePort, String b_viewerPort) {
		String fileSrc = installDir + File.separator + "Runable" + File.separator + "source" + File.separator + "adsinit.ldif.src";
		File FSource = new File(fileSrc);
		String fileDst = installDir + File.separator + "Runable" + File.separator + "conf" + File.separator + "adsinit.ldif";
		File FDest = new File(fileDst);
		
		try {
			// The whole template is read in one call into a fixed 20480-byte buffer. A larger file
			// makes read throw, so the method returns -1 without writing.
			byte allStr[] = new byte[20480];		

			FileInputStream fis1 = new FileInputStream(FSource);
			int byteRead = fis1.read(allStr, 0, (int)FSource.length());
			fis1.close();

			// fill in the template placeholders and write the file
			String newvrfile = new String(allStr, 0, byteRead);
			// replaceAll treats each key as a regular expression and each value as a replacement
			// string, so a '$' or a backslash in a value is interpreted. A null value throws,
			// which ends in -1 before the destination file is opened.
			newvrfile = newvrfile.replaceAll("REPL_SERVID", servIDStr);
			newvrfile = newvrfile.replaceAll("REPL_SERVNAME", curvmsrvname);
			newvrfile = newvrfile.replaceAll("REPL_CURTIMESTAMP", timeStampStr);
			newvrfile = newvrfile.replaceAll("REPL_HTTPPORT", tomcat_http);
			newvrfile = newvrfile.replaceAll("REPL_HTTPSPORT", tomcat_https);
			newvrfile = newvrfile.replaceAll("REPL_MANAGEPORT", b_adminPort);
			newvrfile = newvrfile.replaceAll("REPL_DEVICEPORT", b_devicePort);
			newvrfile = newvrfile.replaceAll("REPL_VIEWERPORT", b_viewerPort);
			// The text is decoded and encoded with the platform default charset on both sides.
			byte newfiledata[] = newvrfile.getBytes();
			
			FileOutputStream fos1 = new FileOutputStream(FDest);
			fos1.write(newfiledata, 0, newfiledata.length);			
			
			fos1.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		
		return 0;
	}
	
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through as null, which the SQL string concatenation renders as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns 1 once the update has run, and -1 when no pooled connection is available or any step
	 * throws. Its only shown caller ignores the result.
	 */
	private int changeserverid(int runMode, String oldServID, String newServID) {
		int retval = -1;
		ResultSet restUpg = null;
		Statement stm = null;
		DBConn conn_aud = null;
		conn_aud = DBConnPool.getConnection();

		if (conn_aud == null) return retval;
		
		try {
			// Every audit row that carries the old server id is relabelled with the new one.
			String sqlst = "update LOGRECORDSTABLE " +
			 			   "set SVRIDSTR = '" + escapeSqlLiteral(newServID) + "' " +
			 			   "where SVRIDSTR = '" + escapeSqlLiteral(oldServID) + "' ";
			stm = conn_aud.createStatement();
			
			if (runMode == RUNMODE_SERVICES) {
				WrapperManager.signalStarting(300000);
			}
			
			// executeUpdate returns a row count, so an update that changes zero rows still counts
			// as success.
			int updated = stm.executeUpdate(sqlst);
			
			if (updated < 0) {
				stm.close();
				conn_aud.close();
				return updated;
			}
			
			stm.close();
			conn_aud.close();
			
			return 1;
			
		} catch (Exception e) {
			// On failure, each open resource is closed with its errors ignored, and -1 is
			// returned.
			e.printStackTrace();
			
			try {
				if (restUpg != null) restUpg.close();
			} catch (SQLException e1) {
			}
			
			try {
				if (stm != null) stm.close();
			} catch (SQLException e1) {
			}
			
			try {
				if (conn_aud != null) conn_aud.close();
			} catch (SQLException e1) {
			}
			
			try {
				if (restUpg != null) restUpg.close();
			} catch (SQLException e1) {
			}
			
			try {
				if (stm != null) stm.close();
			} catch (SQLException e1) {
			}
			
			try {
				if (conn_aud != null) conn_aud.close();
			} catch (SQLException e1) {
			}
			
			try {
				if (conn_aud != null) {
					conn_aud.close();
				} 
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return retval;
		}		
	}

	
	/**
	 * Points every device entry under the Devices container at newServerID by rewriting two binary
	 * attributes. Devices or values that fail are skipped and errors are ignored, so the method
	 * returns nothing.
	 */
	public void modifySrvID(Conn_Para adconn_para, String newServerID) 
	{
		DirContext adctx = null;
		AD_Operate adops = new AD_Operate(adconn_para);
		
		adctx = adops.newCCAuthContext("CC1KManager", "CCmgr2000ad");

		if (adctx == null) {
			return ;
		}
		
		SearchControls searchCtls = new SearchControls();
		
		searchCtls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);

		// -----------------------
		// Modify Devices
		NamingEnumeration results;
		SearchResult sResult;
		
		String devStar = "cn=Devices,cn=CC2000," + adconn_para.getBaseDN();		
		Attributes answer = null;
		Attribute devatt;
		
		byte newdevbyte[] = null;
		
		// One decoder instance is reused for every device; each decode overwrites its fields.
		Device_info_bldvm devbldvminfo = new Device_info_bldvm();
		
		int itemid = 0;
		
		ArrayList<Device_info_net> devnets = new ArrayList<Device_info_net>();
		ModificationItem[] mods_tmp;
		
		try {
			results = adctx.search(devStar, "(objectClass=atenCCDeviceClass)", searchCtls);
		    
		    if (results != null) {
		    	while (results.hasMore()) {
		    		sResult = (SearchResult) results.next();
		    		answer = sResult.getAttributes();
					
					if (answer == null)
						continue;

					try {
						// -- Device net info --
						devatt = answer.get("atenCCDevicenetsets");
						
						if (devatt != null) {
							// The list is shared across devices and cleared before each device's
							// values are decoded.
							devnets.clear();
							
							NamingEnumeration devatts_tmp = devatt.getAll();

							while (devatts_tmp.hasMore()) {
					    		Device_info_net devnets_tmp = new Device_info_net();

								newdevbyte = (byte[]) devatts_tmp.next();
								devnets_tmp.decode(newdevbyte);

								devnets.add(devnets_tmp);
							}
							
							devatts_tmp.close();
													
							itemid = devnets.size();
							devatt = new BasicAttribute("atenCCDevicenetsets");
							
							mods_tmp = new ModificationItem[1];
							// All old netset values are removed first, then re-added with one
							// modification each, so the values are replaced rather than appended.
							// If the removal fails, the adds still run.
							mods_tmp[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, devatt);
							
							try {
								adctx.modifyAttributes(sResult.getName() + "," + devStar, mods_tmp);
							} catch (NamingException e2) {}
							 
							mods_tmp = new ModificationItem[itemid];
							
							for (int attid = 0; attid < itemid; attid++) {
								Device_info_net newdevnets = devnets.get(attid); 
								
								newdevnets.setbelongCCsrv(newServerID);

								// Each value is re-encoded with a 1-based index in list order,
								// e.g. three values get 1, 2 and 3.
								newdevbyte = newdevnets.encode(attid + 1);									
								
								devatt = new BasicAttribute("atenCCDevicenetsets", newdevbyte);
								mods_tmp[attid] = new ModificationItem(DirContext.ADD_ATTRIBUTE, devatt);
							}
							
							try {
								adctx.modifyAttributes(sResult.getName() + "," + devStar, mods_tmp);
							} catch (NamingException e2) {}
						}

						// -- Device bldvm info --
						devatt = answer.get("atenCCDevicebldvmsrv");
						
						if (devatt != null) {
							byte[] dbginfo = (byte[]) devatt.get();

							devbldvminfo.decode(dbginfo);
							
							// Only a device already bound to an admin server is rewritten. Every
							// admin field is passed back unchanged except the server id.
							if (devbldvminfo.getAdminCCsrv().length() > 0) {
								devbldvminfo.setadminpara(devbldvminfo.getAdminAuto(), devbldvminfo.getAdminAutotm(), 
										devbldvminfo.getAdminIP(), devbldvminfo.getAdmincontype(), devbldvminfo.getAdminPort(), 
										devbldvminfo.getAdminPort2(), devbldvminfo.getAdminuser(), devbldvminfo.getAdminPsw(), 
										devbldvminfo.getAdminUerfld(), devbldvminfo.getAdminPswfld(), devbldvminfo.getAdminTmout(),
										newServerID);
							
								newdevbyte = devbldvminfo.encode(); 
								devatt = new BasicAttribute("atenCCDevicebldvmsrv", (byte[])newdevbyte);
								mods_tmp = new ModificationItem[1];
								mods_tmp[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, devatt);
								
								try {
									adctx.modifyAttributes(sResult.getName() + "," + devStar, mods_tmp);
								} catch (NamingException e2) {}
							}
						}
					} catch (NullPointerException e) {
						// A null inside one device's data skips the rest of that device; the
						// remaining devices are still processed.
						continue;
					}
		    	}
		    }	
		} catch (AuthenticationException e) {
		} catch (Exception e) {	}  
		
		try {adctx.close();} catch (Exception e1) {}
	}
}
