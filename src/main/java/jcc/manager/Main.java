/*
 * Starts and stops a server bundle of OpenLDAP, a Derby database, Tomcat and an in-process
 * Manager, either as a Tanuki wrapper service or as a console application. Both paths run init,
 * check listen ports, start OpenLDAP and Derby, poll the authentication server and the database,
 * run restore and upgrade steps, then start Tomcat and the Manager. Static fields hold the
 * configs, the running Main and a ready flag that every stop path checks. Service mode returns
 * exit codes to the wrapper, while application mode calls System.exit on failure and then reads
 * console commands.
 */
package jcc.manager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Scanner;

import jcc.auth.AD4Manager;
import jcc.auth.Conn_Para;
import jcc.auth.Server_Util;
import jcc.auth.Server_info;
import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KInternalConfig;
import jcc.config.api.CC1KServerConfig;
import jcc.config.api.CC1KSystemCfg;
import jcc.loglib.SyslogClient;
import jcc.loglib.SyslogServerInfo;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.manager.commUtil.logwriter;
import jcc.manager.commUtil.prtstream;
import jcc.manager.commUtil.restoreUtil;
import jcc.manager.upgrade_apc.upgrade_apcAS;
import jcc.manager.upgrade_apc.upgrade_derby_apc;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;


public class Main extends WindowAdapter implements WrapperListener {

    /**
     * main sets this before start or startApplication runs; start, stop and controlEvent return at
     * once while it is false.
     */
    public static boolean isCC2000ServiceMode = false;

    /**
     * The Main that actually runs init and the services. In service mode it is a second object
     * beside the one handed to the wrapper, so state shared between them lives in static fields.
     */
    private static Main mainprogram;

    private static Manager manager;


    private static CC1KServerConfig serverConfig;


    private static CC1KSystemCfg systemConfig;


    private static CC1KInternalConfig iconfig;





    private static LogCenter logcenter;

    /**
     * -1 before init, 0 after init or any stop, 1 once the Manager runs; stopManager, stop,
     * stopApplication, fataerrorProcess and the null-event window handlers act only when it is 1.
     */
    private static int ready = -1;

    /**
     * Cleared at the start of every checkAuthServer call and set when a loopback connection
     * succeeds.
     */
    public static boolean isAuthServerReady = false;

    public static boolean isIPChangedExit = false;

    public static boolean bCleanupTempWebFilesFlag = false;

    /**
     * Per-instance and assigned in init and stop, so service start and stop calls go through
     * mainprogram, whose init filled it.
     */
    ServiceManager servicemanager;

    public static CC1KServerConfig getServerConfig() {
        return serverConfig;
    }

    public static CC1KSystemCfg getSystemConfig() {
        return systemConfig;
    }

    public static CC1KInternalConfig getInternalConfig() {
        return iconfig;
    }

    /**
     * Hands the object to CC1KConfigApi; the static field returned by getServerConfig is assigned
     * in init, not here.
     */
    public static void setServerConfig(CC1KServerConfig sc) {
        CC1KConfigApi.SetServersConfig(sc);
    }

    public static void setSystemConfig(CC1KSystemCfg sysconfig) {
        CC1KConfigApi.SetCC1KSystemCfg(sysconfig);
    }

    public static void setInternalConfig(CC1KInternalConfig iconfig) {
        CC1KConfigApi.SetInternalConfig(iconfig);
    }

    /**
     * Any os.name containing "WINDOWS" in any letter case gives "WINDOWS"; every other system,
     * macOS included, is reported as "LINUX".
     */
    public static String getOSType() {
        int winFlg = System.getProperty("os.name").toUpperCase().indexOf(
                "WINDOWS");
        if (winFlg >= 0) {
            return "WINDOWS";
        } else {
            return "LINUX";
        }
    }

    public static int getReadyFlag() {
        return ready;
    }

    /**
     * Runs once per startup before any service starts; every fatal problem ends the JVM with
     * System.exit(0), so when the method returns at all it returns 0.
     */
    int init() {
        logcenter = LogCenter.getInstance();
        logcenter.init();


        // Example: "1.5.0_22" starts with "1." and has '5' at index 2, so it is rejected;
        // "1.8.0_301" has '8' and "11.0.2" does not start with "1.", so both pass.
        String version = System.getProperty("java.version");
        // Only legacy "1.x" version strings can be older than 1.6
        boolean tooOld = version.startsWith("1.") && version.length() > 2
                && version.charAt(2) < '6';

        if (tooOld) {
            DebugCenter.putDebug("JDK 1.6.0 or higher is required to run the "
                    + "the Services.", 3);
            System.exit(0);
        }

        DebugCenter.putDebug("JRE version " + version + " found", 3);

        // Must be initialised before checkAuthServer and the start and stop helpers, which all
        // read servicemanager; a negative result ends the JVM.
        servicemanager = ServiceManager.getInstance();
        if (servicemanager.init() < 0) {
            DebugCenter.putDebug("Something is wrong with the Tomcat or OpenLDAP"
                    + " settings, stop starting", 0);
            System.exit(0);
        }

        Runtime initOfRuntime = Runtime.getRuntime();
        // The hook receives this instance, so JVM shutdown can reach back into the object that ran
        // init.
        ShutdownHooks initOfshutDownHook = new ShutdownHooks();
        initOfshutDownHook.init(this);
        initOfRuntime.addShutdownHook(new Thread(initOfshutDownHook));



        // When no stored system or server config exists, defaults are created and written back, so
        // the port checks and the console commands never read a null config.
        systemConfig = CC1KConfigApi.GetCC1KSystemCfg();
        if (systemConfig == null) {
            systemConfig = new CC1KSystemCfg();
            CC1KConfigApi.SetCC1KSystemCfg(systemConfig);
        }

        serverConfig = CC1KConfigApi.GetServersConfig();
        if (serverConfig == null) {
            serverConfig = new CC1KServerConfig();
            CC1KConfigApi.SetServersConfig(serverConfig);
        }

        // Up to 21 attempts (i from 0 to 20) with a 3 second pause after each failure, about 63
        // seconds in all. A SocketException counts as a failed attempt, and a successful load
        // breaks out before the pause.
        int loaded = 0;
        int i = 0;
        for (i = 0; i <= 20; i++) {
            try {
                loaded = NetworkManager.getInstance().loadNics();
                if (loaded > 0)
                    break;
            } catch (SocketException e) {
            }

            MyUtils.sleep(3 * 1000);
            DebugCenter.putDebug("Retry to get Network information. " + (i + 1), 0);
        }
        if (loaded <= 0) {
            DebugCenter.putDebug("Network error with your computer, "
                    + "stop starting.", 0);
            System.exit(0);
        }
        ready = 0;

        return 0;
    }

    /**
     * These helpers pass on ServiceManager's result; callers treat any negative value as failure.
     */
    public int startTomcat() {
        return servicemanager.Start_TomcatService();
    }

    public int stopTomcat() {
        return servicemanager.Stop_TomcatService();
    }

    public int startOpenLdap() {
        return servicemanager.Start_OpenLdap();
    }

    public int stopOpenLdap() {
        // servicemanager is null on an instance whose init and stop have not run; reporting 0 here
        // lets failure cleanup call this without a check.
        if (servicemanager == null) {
            DebugCenter
                    .putDebug("servicemanager is null when call stopOpenLdap"
                            + ". ???????????????????", 0);
            return 0;
        }
        return servicemanager.Stop_OpenLdap();
    }

    public int startDerby() {
        return servicemanager.Start_Derby();
    }

    public int stopDerby() {
        return servicemanager.Stop_Derby();
    }

    /**
     * On Windows the native USB key library is loaded first, and a load failure is printed and
     * rethrown, so the error leaves this method instead of producing -1. Other systems load
     * nothing.
     */
    public int startManager() {
        String lib = "WinUsbKeyApi";

        String libName = System.mapLibraryName(lib);
        if (getOSType().equalsIgnoreCase("WINDOWS")) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Unable to load library [" + libName + "]");
                throw e;
            }
        }

        // A new Manager is created on each call and kept statically for stopManager and the
        // console commands; -1 when its init fails, otherwise ready becomes 1 and SVR_STARTED is
        // logged.
        manager = new Manager();
        if (manager.init() < 0) {
            DebugCenter.putDebug("Failed to start the services"
                    + " because of network error.", 0);
            return -1;
        }

        DebugCenter.putDebug("The services have been started successfully "
                + "- (Version: " + CC1KConfigApi.GetVersion() + ", Updates: "
                + CC1KConfigApi.GetUpdates() + ").", 3);
        ready = 1;

        logcenter.putServerLog(ManagerConstants.SVR_STARTED);

        return 0;
    }

    /**
     * Returns without touching manager unless ready is 1, so calling it after a failed or repeated
     * start is harmless; force goes straight to Manager.close.
     */
    public int stopManager(boolean force) {
        if (ready != 1) {
            return 0;
        }

        DebugCenter.putDebug("Stopping the services ...", 3);
        manager.close(force);
        ready = 0;

        return 0;
    }

    public int checkAuthServer() {
        String ad4lswuip = "";
        String words = "";
        isAuthServerReady = false;
        // Reloaded on every call and replaced by a default when missing; restore and upgrade steps
        // in start read iconfig.m_AuthSvrConfig, so this check must succeed before them.
        iconfig = CC1KConfigApi.GetInternalConfig();
        if (iconfig == null) {
            iconfig = new CC1KInternalConfig();
        }
        String svcport = servicemanager.getLdapport();
        int loaded = NetworkManager.getInstance().getNicNumber();
        for (int i = 0; i < loaded; i++) {
            ad4lswuip = "127.0.0.1";
            Conn_Para connPara = AD4Manager.getInstance().CheckAuthConnection(
                    ad4lswuip, svcport, 1);
            if (connPara == null)
                continue;

            DebugCenter.putDebug("Connected to the CC Authentication Server "
                    + "(IP: " + ad4lswuip + ").", 3);
            iconfig.m_AuthSvrConfig.copy(connPara);
            iconfig.m_AuthSvrConfig.setIP(ad4lswuip);
            isAuthServerReady = true;
            CC1KConfigApi.SetInternalConfig(iconfig);

            Server_info serverRecord = null;
            Conn_Para smbserver = iconfig.m_AuthSvrConfig;
            // The current server record read over the new connection supplies the syslog enable
            // flag, address, port, language and message settings.
            serverRecord = new Server_Util(smbserver).getcurrentServ_0();

            SyslogClient.setSyslogServer(new SyslogServerInfo(serverRecord
                    .getSyslogEnable(), serverRecord.getSyslogIP(), serverRecord
                    .getSyslogPort(), serverRecord.getSyslogLang(), serverRecord
                    .getSyslogmsg()));

            return 0;
        }
        return -1;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // A real window event keeps WindowAdapter behaviour. A null event is taken as a fatal
        // Authentication Key error: with services running, OpenLDAP, Derby and Tomcat are stopped
        // and the JVM exits with status 0, without closing the Manager first.
        if (e != null) {
            super.windowActivated(e);
            return;
        }

        if (ready == 1) {
            DebugCenter.putDebug("Fatal error in the Authentication Key.", 0);
            if (stopOpenLdap() < 0) {
                DebugCenter.putDebug("Failed to stop OpenLDAP when stoping "
                        + "the service.", 0);
            }
            if (stopDerby() < 0) {
                DebugCenter.putDebug("Failed to stop Derby when stoping "
                        + "the service.", 0);
            }
            if (stopTomcat() < 0) {
                DebugCenter.putDebug("Failed to stop Tomcat when stoping "
                        + "the service.", 0);
            }
            System.exit(0);
        }
    }

    /**
     * Closes the Manager through fataerrorClose(true) and marks services stopped; does nothing
     * unless ready is 1.
     */
    public void fataerrorProcess() {
        if (ready != 1) {
            return;
        }
        manager.fataerrorClose(true);
        ready = 0;
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        // A null event is taken as abnormal termination: the Manager is force-closed and ready set
        // to 0, while OpenLDAP, Derby and Tomcat are left as they are.
        if (e != null) {
            super.windowDeactivated(e);
            return;
        }

        if (ready == 1) {
            manager.close(true);
            ready = 0;
            if (isIPChangedExit) {
            }

            DebugCenter.putDebug("Application was terminated abnormally!", 0);
        }
    }



    /**
     * Returns "OK" or a message naming the first conflicting Tomcat port, HTTP checked before
     * HTTPS; both start paths abort on any non-OK result.
     */
    String systemListenPortCheck() {
        String ret = "OK";

        if (listenPortConflictCheck("" + systemConfig.m_TomcatCfg.m_HttpPort)) {
            ret = "Tomcat HTTP port: " + systemConfig.m_TomcatCfg.m_HttpPort
                    + " conflict.";
            return ret;
        }

        if (listenPortConflictCheck("" + systemConfig.m_TomcatCfg.m_HttpsPort)) {
            ret = "Tomcat HTTPS port: " + systemConfig.m_TomcatCfg.m_HttpsPort
                    + " conflict.";
            return ret;
        }

        return ret;
    }

    /**
     * Checks the device port before the proxy port; callers only log a conflict found here and
     * keep starting.
     */
    String managerListenPortCheck() {
        String ret = "OK";

        if (listenPortConflictCheck("" + serverConfig.m_wPort4Device)) {
            ret = "Manager settings - Device port: "
                    + serverConfig.m_wPort4Device + " conflict.";
            return ret;
        }

        if (listenPortConflictCheck("" + serverConfig.m_wPort4Proxy)) {
            ret = "Manager settings - Proxy port: "
                    + serverConfig.m_wPort4Proxy + " conflict.";

            return ret;
        }

        return ret;
    }

    /**
     * A port counts as conflicting when a ServerSocket cannot bind it, whether in use or not
     * permitted. The socket is closed at once, so a free port stays free. Example: "8443" with
     * another listener gives true. Non-numeric text throws an uncaught NumberFormatException.
     */
    public static boolean listenPortConflictCheck(String portstr) {
        try {
            ServerSocket ss = new ServerSocket(Integer.parseInt(portstr));
            ss.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }


    /**
     * Private, so every Main is created inside this class: by main for the wrapper and by start or
     * startApplication for mainprogram.
     */
    private Main() {

    }

    /**
     * Wrapper callback: null lets the service keep running, an Integer becomes the exit code.
     * Codes: -1 for a Tomcat port conflict, 1 OpenLDAP, 2 Derby start, connection or upgrade, 3
     * authentication server, its upgrade or Tomcat, 4 Manager, 5 for an init result of 1.
     */
    public Integer start(String[] args) {
        int retry = 0;

        if (!isCC2000ServiceMode)
            return null;

        mainprogram = new Main();
        int initResult = mainprogram.init();
        if (initResult == 0) {

            String sysconfun;
            String svrconfun;

            // Runs on the wrapper instance but reads the static configs that mainprogram.init just
            // loaded.
            sysconfun = this.systemListenPortCheck();
            if (!sysconfun.equals("OK")) {
                DebugCenter.putDebug(sysconfun, 0);
                return -1;
            }

            svrconfun = this.managerListenPortCheck();
            if (!svrconfun.equals("OK")) {
                DebugCenter.putDebug(svrconfun, 0);
            }

            ready = 0;

            // Set before the later steps so JCIFS code used afterwards in this JVM sees them.
            System.setProperty("jcifs.smb.lmCompatibility", "3");
            System.setProperty("jcifs.smb.client.useExtendedSecurity", "true");

            // OpenLDAP must run before checkAuthServer, which connects to its port, and Derby
            // before the connection probe below.
            if (0 > mainprogram.startOpenLdap()) {
                DebugCenter.putDebug("Failed to start OpenLDAP when starting "
                        + "the service.", 0);

                return new Integer(1);
            }
            if (0 > mainprogram.startDerby()) {
                DebugCenter.putDebug("Failed to start Derby when starting "
                        + "the service.", 0);
                mainprogram.stopOpenLdap();
                return new Integer(2);
            }

            // Trace: retry values 0 to 10 each allow another attempt after a 3 second pause, and
            // 11 gives up, so checkAuthServer is tried at most 12 times before code 3.
            while (0 > mainprogram.checkAuthServer()) {
                if (retry++ > 10) {
                    DebugCenter.putDebug("Failed to connect with the CC "
                            + "Authentication Server.", 0);
                    DebugCenter.putDebug("Failed to start the services.", 0);
                    return new Integer(3);
                }

                MyUtils.sleep(3 * 1000);

                DebugCenter.putDebug("Retry to connect with the CC " + "Authentication Server.", 0);
            }
            retry = 0;

            // getConnection is tried up to 11 times with a 3 second pause after each miss. A
            // connection obtained is closed at once because it only proves that Derby answers; a
            // close error is ignored.
            DBConn conn = null;
            while (null == conn) {
                if (retry++ > 10) {
                    DebugCenter.putDebug("Failed to start Derby when starting "
                            + "the service.", 0);
                    mainprogram.stopOpenLdap();
                    return new Integer(2);
                }

                conn = DBConnPool.getConnection();
                if (null == conn) {
                    MyUtils.sleep(3 * 1000);

                    DebugCenter.putDebug("Retry to connect with the Derby "
                            + "Database Server.", 0);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }

            // A non-null result is kept and passed to modifySrvID only after both upgrades
            // succeed. Service mode passes 1 to this call and both upgrades, and startApplication
            // passes -1.
            restoreUtil dbUtil = new restoreUtil();
            String ad4lswuip = dbUtil.restoreDB_treat(iconfig.m_AuthSvrConfig,
                    1);

            upgrade_apcAS upgAS = new upgrade_apcAS();
            if (0 > upgAS.start(iconfig.m_AuthSvrConfig, 1)) {
                DebugCenter.putDebug("Failed to upgrade the KVM ACCESS "
                        + "Authentication Server.", 0);
                DebugCenter.putDebug("Failed to start the services.", 0);
                return new Integer(3);
            }

            upgrade_derby_apc upgDerby = new upgrade_derby_apc();
            if (0 > upgDerby.start(1)) {
                DebugCenter.putDebug("Failed to upgrade the KVM Access "
                        + "Derby Database.", 0);
                DebugCenter.putDebug("Failed to start the services.", 0);
                return new Integer(2);
            }

            if (null != ad4lswuip) {
                dbUtil.modifySrvID(iconfig.m_AuthSvrConfig, ad4lswuip);
            }

            // After a Tomcat or Manager failure every external service is stopped, Tomcat
            // included.
            if (0 > mainprogram.startTomcat()) {
                DebugCenter.putDebug("Failed to start Tomcat when starting "
                        + "the service.", 0);
                mainprogram.stopOpenLdap();
                mainprogram.stopDerby();
                mainprogram.stopTomcat();
                return new Integer(3);
            }

            if (0 > mainprogram.startManager()) {
                DebugCenter.putDebug("Failed to start Manager when starting "
                        + "the service.", 0);
                mainprogram.stopOpenLdap();
                mainprogram.stopDerby();
                mainprogram.stopTomcat();
                return new Integer(4);
            }

            else {
                // Upgrade and update logs are written only after every service has started.
                ready = 1;
                logwriter log = new logwriter();
                log.writelog_upgrade();
                log.writelog_update();
            }
        }

        else if (initResult == 1) {
            DebugCenter.putDebug("Failed to initialize service when "
                    + "starting the service.", 0);
            return new Integer(5);
        }
        return null;
    }

    /**
     * Wrapper callback that returns code unchanged. It logs SVR_STOPED in service mode, but stops
     * the Manager, OpenLDAP, Derby and Tomcat, in that order, only when ready is 1 and mainprogram
     * exists. A failed step is logged and the next still runs.
     */
    public int stop(int code) {
        if (!isCC2000ServiceMode)
            return code;

        logcenter.putServerLog(ManagerConstants.SVR_STOPED);

        servicemanager = ServiceManager.getInstance();

        if ((ready == 1) && (mainprogram != null)) {
            System.out.println("\r\n\r\nStopping the services and exiting ...");
            if (mainprogram.stopManager(true) < 0) {
                DebugCenter.putDebug("Failed to stop manager when stopong "
                        + "the service.", 0);
            }

            if (mainprogram.stopOpenLdap() < 0) {
                DebugCenter.putDebug("Failed to stop OpenLDAP when stoping "
                        + "the service.", 0);
            }

            if (mainprogram.stopDerby() < 0) {
                DebugCenter.putDebug("Failed to stop Derby when stoping "
                        + "the service.", 0);
            }

            if (mainprogram.stopTomcat() < 0) {
                DebugCenter.putDebug("Failed to stop Tomcat when stoping "
                        + "the service.", 0);
            }

        }
        return code;
    }

    /**
     * Without the native wrapper, Ctrl-C, console close and system shutdown are turned into
     * WrapperManager.stop(0), which reaches stop through the wrapper; other events are ignored
     * here.
     */
    public void controlEvent(int event) {
        if (!isCC2000ServiceMode)
            return;
        if (!WrapperManager.isControlledByNativeWrapper()
                && ((event == WrapperManager.WRAPPER_CTRL_C_EVENT)
                        || (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT) || (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT))) {
            WrapperManager.stop(0);
        }
    }


    public static void main(String args[]) {
        // "APPLICATION" as the first argument selects console mode; anything else, including no
        // arguments, selects service mode and passes args to prtstream.setlogencode.
        if ((args.length > 0) && args[0].equals("APPLICATION")) {

            DebugCenter.putDebug("The Manager Application is initializing...", 3);
            startApplication();
            // startApplication blocks in its command loop, so this runs only after the console
            // session returns.
            isCC2000ServiceMode = false;
        } else {
            new prtstream().setlogencode(args);

            DebugCenter.putDebug("The Services is initializing...", 3);
            isCC2000ServiceMode = true;
            // The wrapper calls start on this object, which then creates mainprogram.
            WrapperManager.start(new Main(), args);
        }
    }

    /**
     * Follows the same startup order as start, but every failure calls System.exit(0), so the exit
     * status does not tell the failing steps apart.
     */
    public static void startApplication() {
        int retry = 0;

        mainprogram = new Main();
        // Bit flags of the startup step that failed
        int failed = 0;

        if (0 == mainprogram.init()) {

            String sysconfun;
            String svrconfun;

            sysconfun = mainprogram.systemListenPortCheck();
            if (!sysconfun.equals("OK")) {
                DebugCenter.putDebug(sysconfun, 0);
                return;
            }

            svrconfun = mainprogram.managerListenPortCheck();
            if (!svrconfun.equals("OK")) {
                DebugCenter.putDebug(svrconfun, 0);
            }

            ready = 0;
            System.setProperty("jcifs.smb.lmCompatibility", "3");
            System.setProperty("jcifs.smb.client.useExtendedSecurity", "true");

            if (0 > mainprogram.startOpenLdap()) {
                DebugCenter.putDebug("Failed to start OpenLDAP when starting "
                        + "the application.", 0);
                // Bits: 0x1 OpenLDAP, 0x2 Derby, 0x4 Tomcat, 0x8 Manager, 0x10 init.
                failed |= 0x1;
                System.exit(0);
            }
            if (0 > mainprogram.startDerby()) {
                DebugCenter.putDebug("Failed to start Derby when starting "
                        + "the application.", 0);
                failed |= 0x2;
                mainprogram.stopOpenLdap();
                System.exit(0);
            }


            while (0 > mainprogram.checkAuthServer()) {
                if (retry++ > 10) {
                    DebugCenter.putDebug("Failed to connect with the CC "
                            + "Authentication Server.", 0);
                    DebugCenter.putDebug("Failed to start the services.", 0);
                    System.exit(0);
                }

                MyUtils.sleep(3 * 1000);

                DebugCenter.putDebug("Retry to connect with the CC "
                        + "Authentication Server.", 0);
            }
            retry = 0;

            DBConn conn = null;
            while (null == conn) {
                if (retry++ > 10) {
                    DebugCenter.putDebug("Failed to start Derby when starting"
                            + " the service.", 0);
                    mainprogram.stopOpenLdap();
                    System.exit(0);
                }

                conn = DBConnPool.getConnection();
                if (null == conn) {
                    MyUtils.sleep(3 * 1000);
                    DebugCenter.putDebug("Retry to connect with the Derby " + "Database Server.", 0);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }

            restoreUtil dbUtil = new restoreUtil();
            // -1 marks application mode for restore and both upgrades, where start passes 1.
            String ad4lswuip = dbUtil.restoreDB_treat(iconfig.m_AuthSvrConfig,
                    -1);

            upgrade_apcAS upgAS = new upgrade_apcAS();
            if (0 > upgAS.start(iconfig.m_AuthSvrConfig, -1)) {
                DebugCenter.putDebug("Failed to upgrade the KVM ACCESS Authentication Server.", 0);
                DebugCenter.putDebug("Failed to start the services.", 0);
                System.exit(0);
            }

            upgrade_derby_apc upgDerby = new upgrade_derby_apc();
            if (0 > upgDerby.start(-1)) {
                DebugCenter.putDebug("Failed to upgrade the KVM Access "
                        + "Derby Database.", 0);
                DebugCenter.putDebug("Failed to start the services.", 0);
                System.exit(0);
            }

            if (null != ad4lswuip) {
                dbUtil.modifySrvID(iconfig.m_AuthSvrConfig, ad4lswuip);
            }
            if (0 > mainprogram.startTomcat()) {
                DebugCenter.putDebug("Failed to start Tomcat when starting the application.", 0);
                failed |= 0x4;
                mainprogram.stopOpenLdap();
                mainprogram.stopDerby();
                mainprogram.stopTomcat();
                System.exit(0);
            }

            if (0 > mainprogram.startManager()) {
                DebugCenter.putDebug("Failed to start Manager when starting " + "the application.", 0);
                failed |= 0x8;
                mainprogram.stopOpenLdap();
                mainprogram.stopDerby();
                mainprogram.stopTomcat();

                System.exit(0);
            }

            else {
                ready = 1;
                logwriter log = new logwriter();
                log.writelog_upgrade();
                log.writelog_update();
            }

        } else {
            failed |= 0x10;
            System.exit(0);
        }
        // Reads whitespace-separated tokens in any letter case: "exit" stops everything, and
        // "device", "manager", "proxy", "tomcat" and "ldap" reset the matching Manager service on
        // its configured ports. Other tokens are only echoed. next() throws NoSuchElementException
        // if standard input ends.
        Scanner s = new Scanner(System.in);
        System.out.println("Entering exit will stop the program.");

        while (true) {

            String cmd = s.next();
            System.out.println("The input is: " + cmd);
            if (cmd.equalsIgnoreCase("exit")) {
                mainprogram.stopApplication();
                return;
            }

            if (cmd.equalsIgnoreCase("device")) {
                manager.resetDeviceService(serverConfig.m_wPort4Device);
            }

            if (cmd.equalsIgnoreCase("manager")) {
                // "manager" resets the exchange service on the admin port m_wPort4Admin.
                manager.resetExchangeService(serverConfig.m_wPort4Admin);
            }

            if (cmd.equalsIgnoreCase("proxy")) {
                manager.resetProxyService(serverConfig.m_wPort4Proxy);
            }

            if (cmd.equalsIgnoreCase("tomcat")) {
                manager.resetWebServiceTest(
                        systemConfig.m_TomcatCfg.m_HttpPort,
                        systemConfig.m_TomcatCfg.m_HttpsPort);
            }

            if (cmd.equalsIgnoreCase("ldap")) {
                manager.resetLdapService();
            }

            MyUtils.sleep(1000);
        }
    }

    /**
     * With services running, stops the Manager, then OpenLDAP (0x1), Derby (0x2) and Tomcat (0x4),
     * ORing in each failure bit, and exits the JVM with status 0. Otherwise it logs SVR_STOPED,
     * stops nothing and returns 0.
     */
    public int stopApplication() {
        int ret = 0;

        logcenter.putServerLog(ManagerConstants.SVR_STOPED);
        if ((ready == 1) && (mainprogram != null)) {
            System.out.println("\r\n\r\nStopping the services and exiting ...");
            mainprogram.stopManager(true);
            if (mainprogram.stopOpenLdap() < 0) {
                ret |= 0x1;
            }
            if (mainprogram.stopDerby() < 0) {
                ret |= 0x2;
            }
            if (mainprogram.stopTomcat() < 0) {
                ret |= 0x4;
            }
            System.exit(0);
        }
        return (ret);
    }

    public void restartTimer() {

    }

    /**
     * Returns mainprogram, which is null until start or startApplication has run.
     */
    public static Main getInstance() {
        return mainprogram;
    }

}
