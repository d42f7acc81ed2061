/*
 * Starts and stops an embedded Derby network server, a directory server run through Service, and
 * Tomcat, all from one shared instance. Before each start, the matching readConfigFile method
 * tests the default ports by binding and closing a ServerSocket. Any port that cannot be bound is
 * replaced with one from getRandomPort. For the directory server and Tomcat, the chosen ports are
 * written into a config file generated from a template under source/. init records the OS name and
 * copies the Tomcat keystore over the directory server's keystore. The start and stop methods
 * return 0 on success and negative codes on failure.
 */
package jcc.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;

import jcc.auth.ADschema_define;
import jcc.config.api.CC1KConfig;
import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KServerConfig;
import jcc.config.api.CC1KSystemCfg;

import org.apache.catalina.startup.Bootstrap;
import org.apache.derby.drda.NetworkServerControl;
import org.apache.directory.daemon.InstallationLayout;

public class ServiceManager {
	/**
	 * The instance handed out by getInstance.
	 */
	private static ServiceManager servicemanager=new ServiceManager();
	String defaultConfigFilePath;
	Service m_CCAuthServer=null;
	NetworkServerControl m_derbyServer;
	String m_TomcatDir="";
	String m_TomcatcommLnx=new String("");		
	String[] m_TomcatcommWin=null;		
	String[] m_TomcatStopWin=null;		
	String m_Tomcatstop=new String("");
	public Process m_TomcatSrv=null;
	StreamGobbler errGobbler_start=null;
	StreamGobbler outGobbler_start=null;
	StreamGobbler errGobbler_stop=null;
	StreamGobbler outGobbler_stop=null;
	boolean m_TomcatHookAdded=false;
	boolean m_ASServerHookAdded=false;
	/**
	 * Keystores live in this folder beside the working directory, reached through "..".
	 */
	final static String sCC2000KeyStorePath=new String("security");
	final static String ads_sCC2000KeyStore=ADschema_define.ads_keystorename;
	final static String tomcat_sCC2000KeyStore=ADschema_define.tomcat_keystorename;
	
	String m_OsName;
	/**
	 * Defaults; the readConfigFile methods overwrite these when a port is busy, and later steps
	 * read the updated values.
	 */
	private String m_ldapPort="10389";
	private String m_ldapsPort="10636";
	private String m_derbyPort="1527";
	public String getLdapport() { return m_ldapPort;}
	private String m_tomcatShutdownPort="8005";
	private String m_tomcatAJPPort="8009";
	
	static ServiceManager getInstance()
	{
		return servicemanager;
	}
	public int init()
	{
		m_OsName = System.getProperty("os.name");
		m_OsName = m_OsName.toUpperCase();
		String affdir=System.getProperty("user.dir");
		// Both paths are built from the working directory, for example
		// /opt/app/bin/../security/<name>. The copy leaves the directory server's keystore with
		// the same bytes as Tomcat's.
		String SrcPath=affdir+File.separator+".."+File.separator+sCC2000KeyStorePath+File.separator+tomcat_sCC2000KeyStore;
		String DstPath=affdir+File.separator+".."+File.separator+sCC2000KeyStorePath+File.separator+ads_sCC2000KeyStore;
		copyfile(SrcPath,DstPath);
		return 0;
	}
	/**
	 * Always returns 0: a busy Derby port is swapped for a random one and never reported as an
	 * error.
	 */
	private int readConfigFile_derby()
	{
		ServerSocket ss = null;
       
        try {
            // Binding and closing at once only shows the port was free at that moment.
            ss= new ServerSocket(Integer.parseInt(m_derbyPort));
            ss.close();
        }catch (BindException e) {
            m_derbyPort = String.valueOf(getRandomPort(0));
        }catch (IOException e) {
            m_derbyPort = String.valueOf(getRandomPort(0));
        }
       
        // save the derby port setting
        CC1KConfig c0 = new CC1KConfig("InternalConfig","Internal Derby Port");
        // Stores the chosen port under InternalConfig / Internal Derby Port.
        c0.setCfg(m_derbyPort);

        return 0;
	}
	
	/**
	 * Chooses free LDAP and LDAPS ports, then writes them into conf/adsserver.xml; returns -1 only
	 * if that file cannot be written.
	 */
	private int readConfigFile_ldap()
	{
		ServerSocket ss = null;
       
        try {
            ss= new ServerSocket(Integer.parseInt(m_ldapPort));
            ss.close();
        }catch (BindException e) {
            m_ldapPort = String.valueOf(getRandomPort(0));
        }catch (IOException e) {
            m_ldapPort = String.valueOf(getRandomPort(0));
        }
       
        //for LDAPS port
        try {
            ss= new ServerSocket(Integer.parseInt(m_ldapsPort));
            ss.close();
        }catch (BindException e) {
            // The current LDAP port is passed as an exclusion, so a random LDAPS port can never
            // equal it.
            m_ldapsPort = String.valueOf(getRandomPort(Integer.parseInt(m_ldapPort)));
        }catch (IOException e) {
            m_ldapsPort = String.valueOf(getRandomPort(Integer.parseInt(m_ldapPort)));
        }
       
        // write these ports into adsserver.xml
        if(modifyCCAuthCfg() <0) return -1;
        return 0;
	}
	
	/**
	 * Chooses free shutdown and AJP ports and then writes Web/conf/server.xml from the template.
	 * The HTTP and HTTPS ports come from the system config and are not tested. Returns -1 if the
	 * template cannot be read or the output written.
	 */
	private int readConfigFile_tomcat()
	{
		ServerSocket ss = null;
        String t1 = new String("");
        String t2 = new String("");
        CC1KSystemCfg c = new CC1KSystemCfg();
        //check "Shutdown" port
        try {
            ss= new ServerSocket(Integer.parseInt(m_tomcatShutdownPort));
            ss.close();
        }catch (BindException e) {
            m_tomcatShutdownPort = String.valueOf(getRandomPort(0));
        }catch (IOException e) {
            m_tomcatShutdownPort = String.valueOf(getRandomPort(0));
        }
        //check AJP Port
        try {
            ss= new ServerSocket(Integer.parseInt(m_tomcatAJPPort));
            ss.close();
        }catch (BindException e) {
            m_tomcatAJPPort = String.valueOf(getRandomPort(0));
        }catch (IOException e) {
            m_tomcatAJPPort = String.valueOf(getRandomPort(0));
        }
        defaultConfigFilePath = System.getProperty("user.dir");
        int iRet = 0;
        CC1KSystemCfg cfg = CC1KConfigApi.GetCC1KSystemCfg();
        
        // Web is a sibling of the working directory: a working directory of /opt/app/bin gives
        // /opt/app/Web.
        int iPos = defaultConfigFilePath.lastIndexOf(File.separator);
        m_TomcatDir = defaultConfigFilePath.substring(0,iPos)+File.separator+"Web" ;
        String sfp1 = defaultConfigFilePath+(File.separator + "source"+ File.separator + "tmserver.xml.src");//source file
        String dfp1 = m_TomcatDir+(File.separator + "conf" + File.separator + "server.xml");//destination file
        File ofile1 = new File(sfp1);
        File nfile1 = new File(dfp1);
        // string as a byte array.
        byte[] bs;
        String sCwd1="";
        try{
            // Open the file and read it
            bs = new byte[20480];
            FileInputStream fis = new FileInputStream(ofile1);
            int read = fis.read(bs, 0, (int)ofile1.length());
            fis.close();
            sCwd1 = new String(bs, 0, read);
            //modify the config
            String pathTemp = ".." + File.separator + File.separator + sCC2000KeyStorePath + File.separator + File.separator + tomcat_sCC2000KeyStore;
            sCwd1 = sCwd1.replaceAll("CC_HTTP_PORT", cfg.m_TomcatCfg.m_HttpPort);
            sCwd1 = sCwd1.replaceAll("CC_HTTPS_PORT", cfg.m_TomcatCfg.m_HttpsPort);
            sCwd1 = sCwd1.replaceAll("CC_SHUTDN_PORT", m_tomcatShutdownPort);
            sCwd1 = sCwd1.replaceAll("CC_AJP_PORT", m_tomcatAJPPort);
            sCwd1 = sCwd1.replaceAll("CC_KEYSTORE_PATH", pathTemp);
            
            //write the new config file            
            byte[] sbuf1 = new String(sCwd1).getBytes();  
            FileOutputStream outSTr1 = new FileOutputStream(nfile1);                
                
            outSTr1.write(sbuf1, 0, sbuf1.length);
            outSTr1.close();
        }catch(Exception ioe){
        	 ioe.printStackTrace();
             iRet = -1;
             return iRet;
        }

        return 0;
	}
	
	/**
	 * Builds conf/adsserver.xml from source/adsserver.xml.src in the working directory. It fills
	 * in the work directory, LDIF file, both LDAP ports and the keystore path, and returns -1 on
	 * any read or write error.
	 */
	private int modifyCCAuthCfg()
	{
		//ADS service port for 10389 and 10636
		String defaultConfigFilePath = System.getProperty("user.dir");
        String sfp1 = defaultConfigFilePath+(File.separator + "source"+ File.separator + "adsserver.xml.src");//source file
        String dfp1 = defaultConfigFilePath+(File.separator + "conf" + File.separator + "adsserver.xml");//destination file
        File ofile1 = new File(sfp1);
        File nfile1 = new File(dfp1);
        // string as a byte array.
        byte[] bs;
        String sCwd1 = "";
        try{
            // Open the file and read it
            bs = new byte[20480];
        	FileInputStream fis = new FileInputStream(ofile1);
            int read = fis.read(bs, 0, (int)ofile1.length());
            fis.close();
            sCwd1 = new String(bs, 0, read);
            //modify conf/adsserver.xml
            sCwd1 = sCwd1.replaceAll("CC_CCAUTH_WORKDIR", "var"+File.separator+File.separator+"apc.com");
            sCwd1 = sCwd1.replaceAll("CC_CCAUTH_LDIFFILE", "conf"+File.separator+File.separator+"adsinit.ldif");
            sCwd1 = sCwd1.replaceAll("CC_CCAUTH_LDAPPORT", m_ldapPort);
            sCwd1 = sCwd1.replaceAll("CC_CCAUTH_LDAPSPORT", m_ldapsPort);
            String pathTemp = ".." + File.separator + File.separator + sCC2000KeyStorePath + File.separator + File.separator + ads_sCC2000KeyStore;

            sCwd1 = sCwd1.replaceAll("CC_CCAUTH_KEYSTORE", pathTemp);
            //write the new config file
            byte[] sbuf1 = new String(sCwd1).getBytes();  
            FileOutputStream outSTr1 = new FileOutputStream(nfile1);                
                
            outSTr1.write(sbuf1, 0, sbuf1.length);           
            outSTr1.close(); 
        }catch(Exception ioe)
        {
        	ioe.printStackTrace();
        	return -1;
        }
		return 0;
	}
	
	/**
	 * Runs the Derby network server on the address from InetAddress.getByName(null), which is the
	 * loopback address, on the port chosen by readConfigFile_derby. Returns -1 if the port is
	 * below 1024 or startup throws.
	 */
	public int Start_Derby() 
	{
		readConfigFile_derby();
		String strPort = m_derbyPort;
		
		if (Integer.valueOf(strPort).intValue() < 1024) return -1;
		
		try {
			m_derbyServer=new NetworkServerControl(InetAddress.getByName(null), Integer.valueOf(strPort).intValue());
			m_derbyServer.start(null);
		}catch (Exception e) {
			DebugCenter.putDebug("Failed to start Derby.", 0);
			e.printStackTrace();
			return -1;
		}
	
		try {
			// There is no readiness check: the pause only gives the server time to start listening
			// before callers connect.
			Thread.yield();
			Thread.currentThread().sleep(300);
		}catch (InterruptedException e) {
			DebugCenter.putDebug("Failed to start Derby.", 0);
			e.printStackTrace();
			return -1;
		}
	
		DebugCenter.putDebug("Successed to start Derby.", 3);
		return 0;
	}
	
	/**
	 * Returns -1 if Derby was never started, -2 if shutdown throws, and -3 if the wait after
	 * shutdown is interrupted.
	 */
	public int Stop_Derby() 
	{
		if (m_derbyServer==null) return -1;
		
		try {
			m_derbyServer.shutdown();
		}catch (Exception e) {
			DebugCenter.putDebug("Failed to stop Derby.", 0);
			e.printStackTrace();
			return -2;
		}
	
		try {
			Thread.yield();
			Thread.currentThread().sleep(300);
		}catch (InterruptedException e) {
			DebugCenter.putDebug("Failed to stop Derby.", 0);
			e.printStackTrace();
			return -3;
		}
	
		DebugCenter.putDebug("Successed to stop Derby.", 3);
		return 0;
	}
	
	/**
	 * Regenerates adsserver.xml with free ports before starting, so the server reads the ports
	 * just chosen. Returns -1 if that step or startup fails.
	 */
	public int Start_OpenLdap()
	{
		if (readConfigFile_ldap()<0) {
			DebugCenter.putDebug("Failed to start CCAuthServer because of read config file.", 0);
			return -1;
		}		
		m_CCAuthServer=new Service();
		String[] args=new String[1];
		args[0]="conf"+File.separator+"adsserver.xml";
		try {
			// The path is relative to the working directory. A directory is used as an
			// installation layout, a file is passed as the argument list, and otherwise the
			// service starts with defaults.
			if (args.length > 0 && new File(args[0]).isDirectory()) {
				m_CCAuthServer.init(new InstallationLayout(args[0]), null);
				m_CCAuthServer.start();
			} else if (args.length > 0 && new File(args[0]).isFile()) {
				m_CCAuthServer.init(null, args);
				m_CCAuthServer.start();
			} else {

				m_CCAuthServer.init(null, null);
				m_CCAuthServer.start();
			}
		}catch (Exception e) {
			DebugCenter.putDebug("Failed to start CCAuthServer.", 0);
			e.printStackTrace();
			return -1;
		}
	
		// The flag keeps repeated starts from stacking shutdown hooks. The single hook stops
		// whatever m_CCAuthServer refers to when the JVM exits.
		if(!m_ASServerHookAdded) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run()
				{
					String[] env=null;
					try {
						m_CCAuthServer.stop(null);
					}catch (Exception e) {
						DebugCenter.putDebug("Failed to start CCAuthServer.", 0);
						e.printStackTrace();
					}
				}
			});
			m_ASServerHookAdded=true;
		}

		try {
			Thread.yield();
			Thread.currentThread().sleep(300);
		}catch (InterruptedException e) {
			DebugCenter.putDebug("Failed to start CCAuthServer.", 0);
			e.printStackTrace();
			return -1;
		}
	
		DebugCenter.putDebug("Successed to start CCAuthServer.", 3);
		return 0;
	}
	
	/**
	 * Returns -1 if never started, -2 if stop throws, and -3 if the 500 ms wait is interrupted.
	 */
	public int Stop_OpenLdap()
	{
		if (m_CCAuthServer==null) {
			DebugCenter.putDebug("Failed to stop CCAuthServer because of null pointer(m_CCAuthServer).", 0);
			return -1;
		}
    
		try {
			String[] env=null;
			m_CCAuthServer.stop(env);
		}catch (Exception e) {
			DebugCenter.putDebug("Failed to stop CCAuthServer.", 0);
			e.printStackTrace();
			return -2;
		}
	
		try {
			Thread.yield();
			Thread.currentThread().sleep(500);
		}catch (InterruptedException e) {
			DebugCenter.putDebug("Failed to stop CCAuthServer.", 0);
			e.printStackTrace();
			return -3;
		}
	
		DebugCenter.putDebug("Successed to stop CCAuthServer.", 3);
		return 0;
	}
	
	/**
	 * Writes server.xml with free ports, points Tomcat's home, base, temp, endorsed and logging
	 * settings at the sibling Web directory, then runs Bootstrap with "startd". Returns 0 whenever
	 * config generation succeeded, whatever Bootstrap did.
	 */
	public int Start_TomcatService()
	{
		// start the tomcat
		if(readConfigFile_tomcat() < 0){
			DebugCenter.putDebug("Failed to start Tomcat because of read config file.", 0);
			return -1;
		}

		String [] args = new String[1]; 
		String affdir=System.getProperty("user.dir");
		String fdir=affdir.substring(0,affdir.lastIndexOf(File.separator));
		fdir = fdir + File.separator +"Web";
		args[0] = "startd";
		
		// These are JVM-wide system properties and must be set before Bootstrap.main, which reads
		// catalina.home and catalina.base as it starts.
		System.setProperty("java.util.logging.manager", "org.apache.juli.ClassLoaderLogManager");  
		System.setProperty("java.util.logging.config.file", fdir + File.separator +  "conf" + File.separator +"logging.properties"); 
		System.setProperty("java.endorsed.dirs",fdir + File.separator + "endorsed");
		System.setProperty("java.io.tmpdir",fdir + File.separator +  "temp");
		System.setProperty("catalina.home", fdir);
		System.setProperty("catalina.base",fdir);
		Bootstrap.main(args);
		
		DebugCenter.putDebug("Successed to start Tomcat.", 3);
		return 0;
	}
	
	public int Stop_TomcatService()
	{
		// stop the tomcat
		String [] args = new String[1]; 
		// Relies on the catalina properties that Start_TomcatService left in the JVM.
		args[0] = "stopd";
		Bootstrap.main(args);
		DebugCenter.putDebug("Successed to stop Tomcat.", 3);
		return 0;
	}
	
	/**
	 * Returns a random port from 1024 to 65023 that differs from the configured device, admin,
	 * proxy, viewer, HTTP and HTTPS ports and from exclusivep, and that could be bound just now.
	 * Callers pass 0 when there is no extra port to avoid, since 0 is never drawn.
	 */
	int getRandomPort(int exclusivep)
	{
		ServerSocket ss=null;
		CC1KSystemCfg sysCC1KCfg =new CC1KSystemCfg();
		sysCC1KCfg=CC1KConfigApi.GetCC1KSystemCfg();
		int ccport=0;
		int ccport_dev,ccport_adm,ccport_proxy,ccport_web_http,ccport_web_https,ccport_viewer;
		CC1KServerConfig s_cfg=CC1KConfigApi.GetServersConfig();
		ccport_dev=s_cfg.m_wPort4Device;
		ccport_adm=s_cfg.m_wPort4Admin;
		ccport_proxy=s_cfg.m_wPort4Proxy;
		ccport_web_http = Integer.parseInt(sysCC1KCfg.m_TomcatCfg.m_HttpPort);
		ccport_web_https = Integer.parseInt(sysCC1KCfg.m_TomcatCfg.m_HttpsPort);
		ccport_viewer=s_cfg.m_wPort4Viewer;
		int iExclude=0;
		Random random = new Random();
		// nextInt(64000) gives 0 to 63999, so adding 1024 yields 1024 to 65023.
		ccport=random.nextInt(64*1000)+1024;
		while(true) {
			if( ccport==ccport_dev || 
				ccport==ccport_adm || 
				ccport==ccport_proxy || 
				ccport==ccport_web_http || 
				ccport==ccport_web_https ||
				ccport==ccport_viewer ||
				ccport==exclusivep) {
				ccport=random.nextInt(64*1000)+1024;
				continue;
			}
			try {
				ss=new ServerSocket(ccport);
				ss.close();
				break;
			}catch(BindException e) {
				ccport=random.nextInt(64*1000)+1024;
			}catch(IOException ioe) {
				// retry the same port
				ioe.printStackTrace();
			}
		}
	
		return ccport;
	}
	
	/**
	 * Copies in 1 KB chunks. If the source is missing or the destination cannot be opened, it logs
	 * and ends the whole JVM with status 0; other I/O errors are only logged.
	 */
	private void copyfile(String SrcPath,String DstPath) 
	{
		try { 
			File srcFile = new File(SrcPath); 
			File destFile = new File(DstPath); 
			InputStream in = new FileInputStream(srcFile); 
			OutputStream out = new FileOutputStream(destFile); 

			byte[] buf = new byte[1024]; 
			int len; 
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) 
			{ 
				out.write(buf, 0, len); 
			} 
			in.close(); 
			out.close(); 
			DebugCenter.putDebug("File copied from "+SrcPath+" to "+DstPath, 2);
		} catch (FileNotFoundException ex) { 
			DebugCenter.putDebug(ex.getMessage() + " in the specified directory.", 0);
			System.exit(0); 
		} 
		catch (IOException e) { 
			DebugCenter.putDebug(e.getMessage(), 0);
		}
	}
}
