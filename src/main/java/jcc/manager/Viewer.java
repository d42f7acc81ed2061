/*
 * Tracks one viewer session: fields for ids, addresses and name/psw values, its start time, the
 * screen tile it occupies, a liveness timestamp, and per-viewer tables of devices, ports and
 * security data. The constructor stamps the local start time and refreshes the liveness tick, so a
 * new viewer counts as connected for its first minute. Callers keep it alive through
 * refreshViewerTick and poll isViewerDisconnected. Device and security tables are keyed by
 * MyUtils.calcHash of MAC bytes, and ports by the hash of the DID string's bytes. Every method
 * that reads or changes these tables synchronizes on the Viewer instance.
 */
package jcc.manager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class Viewer
{

    int uid;
    int vid;

    byte[] sip;
    String szSIP;

    byte[] uip;
    String szUIP;

    byte[] un;
    String szName;

    byte[] psw;
    String szPSW;

    String  szSVID;

    int indexID;

    Calendar gmt;
    /**
     * Start time as text bytes. A four-digit year gives 19 characters, so the last byte of the
     * 20-byte buffer stays zero, and getStartTime reads exactly the first 19.
     */
    byte[] lt;

    int it;
    UserPreference userPref;
    int screenX;
    int screenY;
    int myX;
    int myY;
    int myL;
    int myW;
    int launchedFlag;

    int connectedFlag;
    int statusFlag;
    int busyFlag;

    /**
     * DeviceInformation values keyed by the hash of each device's MAC bytes.
     */
    HashMap devicemap;

    HashMap portmap;
    HashMap securitymap;
    /**
     * Holds PortInfo objects in the order addPort first stored them, alongside portmap, which
     * gives lookup by DID hash; addPort adds to both or to neither.
     */
    Vector portvector;

    SocketUser user;

    /**
     * Wall-clock milliseconds of the last refresh, which isViewerDisconnected measures against.
     */
    long lastrefreshtick;

    Viewer()
    {
        vid = 0;
        indexID = 0;
        lt = new byte[20];
        launchedFlag = 0;

        connectedFlag = 0;
        statusFlag = 0;
        busyFlag = 1;

        devicemap  = new HashMap();
        portmap = new HashMap();
        securitymap = new HashMap();
        portvector = new Vector();

        gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        // Builds "year/month/day hour:minute:second" from local time, padding each field after the
        // year to two digits. Calendar months start at zero, hence the +1.
        Calendar now = Calendar.getInstance();
        String temp = "" + now.get(Calendar.YEAR) + "/" +
                      fillInt(now.get(Calendar.MONTH)+1) + "/" +
                      fillInt(now.get(Calendar.DAY_OF_MONTH));
        temp = temp + " " +  fillInt(now.get(Calendar.HOUR_OF_DAY) )  + ":" +
               fillInt(now.get(Calendar.MINUTE)) + ":" +
               fillInt(now.get(Calendar.SECOND));
        // Only the text's own length is copied, so any bytes of lt past it keep their initial
        // zero.
        System.arraycopy(temp.getBytes(), 0, lt, 0, temp.getBytes().length);
        // Starts the liveness clock so isViewerDisconnected reports false for the first 60
        // seconds.
        this.refreshViewerTick();

    }

    /**
     * Left-pads values below ten with a zero: 7 becomes "07", and 12 stays "12".
     */
    String fillInt(int i)
    {
        if(i < 10)
            return "0"+i;
        else
            return ""+i;
    }

    void setVID(Integer vid)
    {
        this.vid = vid.intValue();
    }

    public int getVID()
    {
        return vid;
    }

    void setViewerBusy(int busyFlag)
    {
        this.busyFlag = busyFlag;
    }

    /**
     * Places the viewer in a square grid of itemCount tiles with n tiles per side. myL is the tile
     * size from screenX and myW the tile size from screenY. myX is myL * (itemIndex % n), and myY
     * is myW times the row, itemIndex / n. Example: itemCount 9, itemIndex 5 on a 1920x1080 screen
     * gives myL 640, myW 360, myX 1280 and myY 360. An itemIndex past the last tile leaves myY at
     * its previous value.
     */
    void setViewerWindowPosition(int itemCount, int itemIndex, int screenX, int screenY)
    {
        this.screenX = screenX;
        this.screenY = screenY;
        switch(itemCount)
        {
        // A single tile covers the whole screen at the origin, whatever itemIndex is.
        case 1 : //ITEM_COUNT_1 : 1
            myL = screenX;
            myW = screenY;
            myX = 0;
            myY = 0;
            break;
        case 4 : //ITEM_COUNT_4 : 2*2
            myL = screenX / 2;
            myW = screenY / 2;
            myX = myL * (itemIndex % 2);
            if(itemIndex < 2)
            {
                myY = 0;
            }
            else if(itemIndex < 4)
            {
                myY = myW ;
            }
            break;
        case 9 : //ITEM_COUNT_9 : 3*3
            myL = screenX / 3;
            myW = screenY / 3;
            myX = myL * (itemIndex % 3);
            if(itemIndex < 3)
            {
                myY = 0;
            }
            else if(itemIndex < 6)
            {
                myY = myW ;
            }
            else if(itemIndex < 9)
            {
                myY = myW * 2 ;
            }
            break;
        case 16 : //ITEM_COUNT_16 : 4*4
            myL = screenX / 4;
            myW = screenY / 4;
            myX = myL * (itemIndex % 4);
            if(itemIndex < 4)
            {
                myY = 0;
            }
            else if(itemIndex < 8)
            {
                myY = myW ;
            }
            else if(itemIndex < 12)
            {
                myY = myW * 2 ;
            }
            else if(itemIndex < 16)
            {
                myY = myW * 3;
            }
            break;
        case 25 : //ITEM_COUNT_25 : 5*5
            myL = screenX / 5;
            myW = screenY / 5;
            myX = myL * (itemIndex % 5);
            if(itemIndex < 5)
            {
                myY = 0;
            }
            else if(itemIndex < 10)
            {
                myY = myW ;
            }
            else if(itemIndex < 15)
            {
                myY = myW * 2 ;
            }
            else if(itemIndex < 20)
            {
                myY = myW * 3;
            }
            else if(itemIndex < 25)
            {
                myY = myW * 4;
            }
            break;
        // Handles 36 and any other count not listed above as a 6x6 grid.
        default : //ITEM_COUNT_36 : 6 * 6
            myL = screenX / 6;
            myW = screenY / 6;
            myX = myL * (itemIndex % 6);
            if(itemIndex < 6)
            {
                myY = 0;
            }
            else if(itemIndex < 12)
            {
                myY = myW ;
            }
            else if(itemIndex < 18)
            {
                myY = myW * 2 ;
            }
            else if(itemIndex < 24)
            {
                myY = myW * 3 ;
            }
            else if(itemIndex < 30)
            {
                myY = myW * 4;
            }
            else if(itemIndex < 36)
            {
                myY = myW * 5;
            }
            break;
        }
    }

    void setSocketUser(SocketUser user)
    {
        this.user = user;
    }

    SocketUser getSocketUser()
    {
        return user;
    }

    /**
     * Resets the clock that isViewerDisconnected compares against.
     */
    void refreshViewerTick()
    {
        lastrefreshtick = System.currentTimeMillis();
    }

    boolean isViewerDisconnected()
    {
        // More than 60,000 ms of silence counts as offline, while exactly 60,000 does not.
        // Example: 75,000 ms since the last refresh logs "75" (whole seconds) at level 3 and
        // returns true.
        long tickinterval = System.currentTimeMillis() - lastrefreshtick;
        if(tickinterval > 60000L)
        {
            DebugCenter.putDebug("viewer offline - timeinterval = " + tickinterval/1000, 3);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * HashMap.put replaces the stored device when the new key equals an existing one.
     */
    synchronized void addDevice(DeviceInformation device)
    {
        Object key = MyUtils.calcHash(device.mac);
        devicemap.put(key, device);
    }

    synchronized void removeDevice(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        devicemap.remove(key);
    }

    synchronized DeviceInformation getDevice(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        return (DeviceInformation)devicemap.get(key);
    }

    /**
     * Returns null rather than an empty array when there are no devices; otherwise returns a new
     * array of the values in HashMap order.
     */
    public synchronized Object[] getDevices()
    {
        if(devicemap.size() == 0)
            return null;
        return devicemap.values().toArray();
    }

    public synchronized int getDeviceNumber()
    {
        return devicemap.size();
    }

    /**
     * Decodes the 19 start-time bytes with the platform default charset.
     */
    public synchronized String getStartTime()
    {
        return new String(lt,0,19);
    }

    /**
     * Stores a port only when no port with the same DID hash exists, which keeps portmap and
     * portvector in step. For a duplicate, the stored PortInfo is kept and only its szApndixInfo
     * is overwritten with "VT=", the incoming viewerType, ",PT=" and the incoming iDJCP, then
     * logged. Returns 0 in both cases.
     */
    synchronized int addPort(PortInfo pinfo)
    {
        Object key = MyUtils.calcHash(pinfo.szDID.getBytes());

        PortInfo p = (PortInfo)portmap.get(key);
        if(p != null)
        {
            p.szApndixInfo = "VT=" + pinfo.viewerType + ",PT=" + pinfo.iDJCP;
            DebugCenter.putDebug("The port is already in the port map! appendix info: "
                                 + p.szApndixInfo, 3);
        }
        else
        {
            portmap.put(key, pinfo);
            portvector.add(pinfo);
        }
        return 0;
    }

    public synchronized PortInfo getPortInfo(String did)
    {
        Object key = MyUtils.calcHash(did.getBytes());
        return (PortInfo)portmap.get(key);
    }

    /**
     * Returns null if either collection is empty; otherwise returns the ports in first-insertion
     * order.
     */
    public synchronized Object[] getAllPorts()
    {
        if(portmap.size() == 0 || portvector.size() == 0)
            return null;

        return portvector.toArray();
    }

    public synchronized int getPortNumber()
    {
        return portmap.size();
    }

    /**
     * Get-or-create. An existing entry for the MAC is returned unchanged, whatever category is
     * passed, and only a missing entry is generated and stored.
     */
    synchronized SecurityData setSecurityData(byte[] mymac, int category)
    {
        Object key = MyUtils.calcHash(mymac);
        SecurityData sd = (SecurityData)securitymap.get(key);
        if(sd == null)
        {
            sd = generateSecurityData(category);
            securitymap.put(key, sd);
        }
        return sd;
    }

    synchronized void removeSecurityData(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        SecurityData sd = (SecurityData)securitymap.get(key);
        if(sd != null)
        {
            securitymap.remove(key);
        }
    }

    synchronized SecurityData getSecurityData(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        return (SecurityData)securitymap.get(key);
    }

    /**
     * Like the four methods below it, this requires that setSecurityData already ran for the MAC.
     * Without an entry the looked-up value is null and the field access throws
     * NullPointerException.
     */
    synchronized String getConnectID(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        return (((SecurityData)securitymap.get(key)).szConnectID);
    }

    synchronized String getPublicKey(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        return (((SecurityData)securitymap.get(key)).szPublicKey);
    }

    synchronized String getPrivateKey(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        return (((SecurityData)securitymap.get(key)).szPrivateKey);
    }

    synchronized void setSecurityDataReady2Use(byte[] mymac, boolean b)
    {
        Object key = MyUtils.calcHash(mymac);
        ((SecurityData)securitymap.get(key)).bSend2DeviceFlag = b;
    }

    synchronized boolean isSecurityDataReady2Use(byte[] mymac)
    {
        Object key = MyUtils.calcHash(mymac);
        return (((SecurityData)securitymap.get(key)).bSend2DeviceFlag);
    }

    synchronized void setViewerStatus(int statusFlag)
    {
        this.statusFlag = statusFlag;
    }

    public synchronized int getViewerStatus()
    {
        return statusFlag;
    }

    public synchronized int getViewerConnectFlag()
    {
        return connectedFlag;
    }

    /**
     * Both branches fill the connect ID, public key and private key with separate
     * MyUtils.getRandomUniqueID(16) values. bSend2DeviceFlag is left as SecurityData's constructor
     * sets it.
     */
    private SecurityData generateSecurityData(int category)
    {
        SecurityData sd = new SecurityData();
        if(category == 0)
        {
            sd.szConnectID = MyUtils.getRandomUniqueID(16);
            sd.szPublicKey = MyUtils.getRandomUniqueID(16);
            sd.szPrivateKey = MyUtils.getRandomUniqueID(16);
        }
        else
        {
            sd.szConnectID = MyUtils.getRandomUniqueID(16);
            sd.szPublicKey = MyUtils.getRandomUniqueID(16);
            sd.szPrivateKey = MyUtils.getRandomUniqueID(16);
        }
        return sd;
    }

}
