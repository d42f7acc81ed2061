/*
 * Runs one deferred call on a MainEventListener or XenServer after a delay, on its own Timer
 * thread. Callers set the job's parameters with the setters, then call start with a job type. run
 * reads those fields, performs the one matching call, logs any exception and cancels the timer.
 * Because a TimerTask can be scheduled only once, each instance serves one job.
 */
package jcc.manager;

import java.util.Timer;
import java.util.TimerTask;

public class DelayTimerJobs extends TimerTask {

    Timer timer = null;
    /**
     * Selects the action in run; types without a case, such as 0x03, run nothing.
     */
    int jobType = 0x00;
    MainEventListener listener = null;

    byte[] pushdevmac = new byte[6];
    String szPushDevNames;
    byte[] passdevmac = new byte[6];
    String szPassDevNames;
    int pushflag = 0;

    String mailFrom = "";
    String mailTo = "";

    String servID;
    String servIP;
    int servPort = 0;
    byte[] tskinfo = null;

    int retryCount = 0;
    String szRemoteSVID = null;
    DeviceInformation devinfo = null;

    XenServer xenserver = null;


    /**
     * Call this after the setters for the chosen job type; delay is in milliseconds. Scheduling
     * the same instance again throws IllegalStateException.
     */
    public void start(MainEventListener listener, int JobType, int delay) {
        this.listener = listener;
        jobType = JobType;
        timer = new Timer();
        timer.schedule(this, delay);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs on the timer thread; stop at the end cancels that timer so its thread can end.
     */
    public void run() {
        try {
            switch (jobType) {
                case 0x00:
                    listener.i2cBroadcastCCSetings2Device(0xAA);
                    break;
                case 0x01:
                    listener.i2cResetLdapServiceNow();
                    break;
                case 0x02:
                    listener.i2cResetWebServiceNow();
                    break;
                case 0x05:
                    // Uses the port stored by setNewCCPort, which is zero if that was never
                    // called.
                    listener.i2cResetExchangeServiceNow(iCCPort);
                    break;
                case 0x06:
                    listener.i2cInformServletNow();
                    break;
                case 0x08:
                    listener.i2cPushDeviceName2DeviceNow(pushdevmac,szPushDevNames);

                    break;
                case 0x09:
                    listener.i2cPassDeviceName2CCServerNow(passdevmac,szPassDevNames,pushflag);
                    break;
                case 0x0A:
                    listener.i2cEmailOutIP4PPP(mailFrom, mailTo);
                    break;
                case 0x0B:
                    listener.i2cUpdateTaskStatusNow(servID, servIP, servPort, tskinfo);
                     break;
                case 0x0C:
                    listener.setOnlineDeviceInformationAfterDelay(retryCount, szRemoteSVID, devinfo);
                    break;
                case 0x0D:
                    // xenserver must have been set with setXenServerParam, otherwise this throws
                    // and the exception is only logged.
                    xenserver.disconnect();
                    break;
                   
            }
        } catch (Exception ex) {
            // Level 2 prefixes the message with "DEBUG: ".
            DebugCenter.putDebug("Exception in DelayTimerJobs Running Timer ......", 2);
            ex.printStackTrace();
        }
        stop();
    }

    int iDevicePort = 0;
    int iProxyPort = 0;
    int iCCPort = 0;

    public void setNewDevicePort(int port) {
        iDevicePort = port;
    }

    public void setNewProxyPort(int port) {
        iProxyPort = port;
    }

    public void setNewCCPort(int port) {
        iCCPort = port;
    }


    /**
     * Keeps the caller's array itself, so changes to it before the job runs are seen by run.
     */
    public void setPushDeviceNames(byte[] devmac, String szNames){
        pushdevmac = devmac;
        szPushDevNames = szNames;
        
    }

    public void setPassDeviceNames(byte[] devmac, String szNames,int flag ){
        passdevmac = devmac;
        szPassDevNames = szNames;
        pushflag = flag;
    }


    public void setPPPMailInfo(String from, String to) {
        mailFrom = from;
        mailTo = to;
    }

    public void setTaskServerInfo(String sID, String sIP, int sPort, byte[] sTskInfo) 
    {
        servID = sID;
        servIP = sIP;
        servPort = sPort;
        // Copied so later changes by the caller do not alter what run sends; sTskInfo must not be
        // null.
        tskinfo = (byte[])sTskInfo.clone();
    }

    public void setStaticDeviceInfo( int count, String szSVID, DeviceInformation info) {
        retryCount = count;
        szRemoteSVID = szSVID;
        // Stores a new DeviceInformation built from info instead of the caller's object.
        devinfo = new DeviceInformation(info);
    }

    public void setXenServerParam(XenServer xen) {
        xenserver = xen;
    }
}
