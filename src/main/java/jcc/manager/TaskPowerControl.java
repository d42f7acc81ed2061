/*
 * Carries out one power-control task on its own thread. It reads the task's parameters, switches
 * the listed devices or PDU ports on or off, and writes per-device failures and an overall task
 * result to the log and to the task record through TaskMainDB. The constructor stores its inputs
 * and starts run() right away. In run(), param5 supplies the "ID|op" entries and param4 picks the
 * mode. Mode 0 resolves each entry into port IDs and sends commands one entry at a time, with
 * optional delays. Mode 1 groups all entries into batches by device key and sends APC PDU batches
 * and other batches separately. getPowerControlString builds batched command strings and refills
 * the shared v_macToid vector, whose entries line up by index with those commands so that a failed
 * send can be logged per device ID.
 */
package jcc.manager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jcc.auth.AD4Manager;
import jcc.auth.ADschema_define;
import jcc.auth.Conn_Para;
import jcc.auth.Device_Status;
import jcc.auth.Device_Util;
import jcc.config.api.CC1KConfigApi;
import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.webapp.admin.common.devStatusMgr;

import tw.com.aten.apc.pdu.RackPDU;

/**
 * Extends Thread but is not started itself: the constructor passes this object as a Runnable to a
 * second Thread, and run() executes there.
 */
public class TaskPowerControl extends Thread
{
  private MainEventListener listener = null;
  private DBConn con = null;
  private TaskMainDB tmdb = null;
  /**
   * -1 means no user yet, and run() then logs in as the task user; work proceeds only when the
   * resulting ID is above zero.
   */
  private int USERID = -1;
  private TaskManager m_taskManager;
  private AD4Manager ad4m;
  private LogInfo li;
  private TaskInformation m_taskinfo;
  private long l_current;
  /**
   * Pattern used by getStrTime; getDate builds its string by hand instead.
   */
  private static String strFormatter = new String("yyyy-MM-dd HH:mm:ss");
  private Conn_Para g_ConObj;
  /**
   * Joined device IDs, one comma-separated string per command batch, kept at the same index as the
   * batch it describes; after a failed send, the entry at that index says which devices get a
   * failure log.
   */
  private Vector v_macToid;
  /**
   * Same index-aligned role as v_macToid, but only for the non-APC "off" batches built in mode 1.
   */
  private Vector v_macToid_off;

  /**
   * The auth-server connection settings are copied from the internal config once here and reused
   * for every Device_Util created later.
   */
  public TaskPowerControl(MainEventListener l, TaskInformation ti, long s, int uid)
  {
    this.listener = l;
    this.m_taskinfo = ti;
    this.ad4m = AD4Manager.getInstance();
    this.l_current = s;
    this.USERID = uid;
    this.g_ConObj = CC1KConfigApi.GetInternalConfig().m_AuthSvrConfig;
    // All fields are assigned before start(), so the new thread sees them; the constructor returns
    // without waiting for the task to finish.
    new Thread(this).start();
  }

  /**
   * Produces no return value; its outcome is the log entries and the task record. deviceCount
   * counts failures, and any count above zero at the end marks the whole task as failed.
   */
  public void run()
  {
    TaskInformation ti = this.m_taskinfo;
    // Holds the ID of the entry being processed, taken from the text before '|'.
    String failID = "-1";
    String failDeviceName = "";
    Vector failTaskName = new Vector();
    int deviceCount = 0;
    try
    {
      this.con = DBConnPool.getConnection();
      this.tmdb = new TaskMainDB(this.con);
      this.tmdb.setSchema(ti);
      // Status 2 is only set on the schema object here; it reaches the database through
      // tmdb.update() and commit() at the end of the normal path, and an exception skips both.
      this.tmdb.setstatus(2);
      // Only a constructor given uid -1 triggers this login, which asks the listener for a user ID
      // under the task account.
      if (this.USERID == -1) {
        this.USERID = this.listener.t2cUserLogin("TaskUser", "password");
      }
      String tmp = "";
      if (this.USERID > 0)
      {
        String[] pnoptIDs = null;
        String param4 = ti.getparam4();
        String param5 = ti.getparam5();
        int delayid = 0;
        // A null param4 leaves mode 0. A non-numeric value throws NumberFormatException, which the
        // outer catch turns into a task-failure log.
        if (param4 != null) {
          delayid = Integer.valueOf(param4).intValue();
        }
        if (param5 != null) {
          // each entry has the form "<deviceID>|<operation>"
          pnoptIDs = param5.split(",");
          // Mode 0 handles one entry at a time: each entry ID is expanded into port IDs, and each
          // entry gets its own batches and sends.
          if (delayid == 0) {
            for (int i = 0; i < pnoptIDs.length; i++)
            {
              // An entry without '|' makes indexOf return -1, so substring throws and the whole
              // task ends through the outer catch.
              failID = pnoptIDs[i].substring(0, pnoptIDs[i].indexOf("|"));

              // "0" means off and any other text means on, as the checks below show.
              String str1 = pnoptIDs[i].substring(pnoptIDs[i].indexOf("|") + 1);

              int type = 0;
              int[] status = new int[4];
              Vector v_PNID = new Vector();

              // getPNoptIDs fills the status array as well as returning IDs. Below, status[0] is
              // read as flags, and status[1] and status[2] are passed on as the delayed-on and
              // delayed-off arguments.
              v_PNID = this.ad4m.getPNoptIDs(failID, status);

              // Must run after getPNoptIDs and before any send, because it clears and refills
              // v_macToid, which the failure logging below reads with the same index o.
              Vector v_IDs = getPowerControlString(v_PNID, str1, ti.gettaskname());

              String s_IPRM = "";
              type = status[0];
              // When bit 0x1 of status[0] is clear, the branch sends a plain on/off; when it is
              // set, the else-if below uses the delayed variants.
              if ((type & 0x1) == 0)
              {
                if ((v_IDs != null) && (v_IDs.size() > 0))
                {
                  for (int o = 0; o < v_IDs.size(); o++)
                  {
                    Object m_oResult = null;
                    String TempStr = (String)v_IDs.get(o);
                    // A comma marks an APC PDU batch, built as IDs each followed by a comma. Any
                    // other string is an "ID=..\nOP=..\n" block for the listener.
                    if (TempStr.indexOf(",") > -1)
                    {
                      // The lookup key is the first 14 characters of the batch's first ID followed
                      // by "00". If the ID is shorter than 14 characters, substring throws and the
                      // task ends as failed.
                      tmp = TempStr.substring(0, 14) + "00";
                      GenericDevInfo ogdevinfo = this.listener.getMonitGenericDevice(tmp);
                      RackPDU rpdu = new RackPDU(ogdevinfo.get_IP(), ogdevinfo.get_Port(), ogdevinfo.get_ConnectionType(), ogdevinfo.get_Timeout(), ogdevinfo.get_Name(), ogdevinfo.get_Password(), ogdevinfo.get_UsernameField(), ogdevinfo.get_PasswordField());
                      // The command words are sent with a trailing space, exactly as written.
                      if (str1.equals("0")) {
                        m_oResult = rpdu.PowerOperation("off ", TempStr);
                      } else {
                        m_oResult = rpdu.PowerOperation("on ", TempStr);
                      }
                      // RackPDU returns null for a failed operation, and that counts as one
                      // failure for the whole batch.
                      if (m_oResult == null)
                      {
                        deviceCount++;
                        try {
                          // The count has already gone up, so a null or empty ID string only skips
                          // the per-device logs. An exception here, such as an index beyond
                          // v_macToid, is printed and the loop moves on.
                          String str_machID = (String)this.v_macToid.get(o);
                          if ((str_machID == null) || (str_machID.length() <= 0)) {
                            continue;
                          }
                          // Writes one POWCFAIL entry for each device in the failed batch,
                          // carrying the task name, device name and ID.
                          String[] str_ID2 = str_machID.split(",");
                          for (int h = 0; h < str_ID2.length; h++) {
                            LogInfo li = new LogInfo();
                            li.addParameters(ti.gettaskname(), 0);
                            li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                            li.addParameters(str_ID2[h], 0);
                            li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                          }
                        }
                        catch (Exception ex)
                        {
                          ex.printStackTrace();
                        }
                      }

                    }
                    else
                    {
                      // "ID=" is three characters, so this takes the first ID of the block. For
                      // example, "ID=X1\nOP=0\nID=X2\nOP=0\n" yields "X1".
                      String devID = TempStr.substring(3, TempStr.indexOf("\n"));
                      // A negative result from the listener counts as a failure for every device
                      // in the block.
                      if (this.listener.t2cSetDeviceStatus(this.USERID, devID, TempStr) < 0) {
                        deviceCount++;
                        try {
                          String str_machID = (String)this.v_macToid.get(o);
                          if ((str_machID == null) || (str_machID.length() <= 0)) {
                            continue;
                          }
                          String[] str_ID2 = str_machID.split(",");
                          for (int h = 0; h < str_ID2.length; h++) {
                            LogInfo li = new LogInfo();
                            li.addParameters(ti.gettaskname(), 0);
                            li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                            li.addParameters(str_ID2[h], 0);
                            li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                          }
                        }
                        catch (Exception ex) {
                          ex.printStackTrace();
                        }
                      }

                    }

                  }

                }
                else
                {
                  // An entry that resolves to no usable port IDs counts as one failure and writes
                  // no per-device log.
                  deviceCount++;
                }
              } else if ((v_IDs != null) && (v_IDs.size() > 0))
              {
                for (int o = 0; o < v_IDs.size(); o++)
                {
                  Object m_oResult = null;
                  String TempStr = (String)v_IDs.get(o);
                  if (TempStr.indexOf(",") > -1)
                  {
                    tmp = TempStr.substring(0, 14) + "00";
                    GenericDevInfo ogdevinfo = this.listener.getMonitGenericDevice(tmp);
                    RackPDU rpdu = new RackPDU(ogdevinfo.get_IP(), ogdevinfo.get_Port(), ogdevinfo.get_ConnectionType(), ogdevinfo.get_Timeout(), ogdevinfo.get_Name(), ogdevinfo.get_Password(), ogdevinfo.get_UsernameField(), ogdevinfo.get_PasswordField());
                    if (str1.equals("0")) {
                      // The delayed-off call is paired with status[2] and the delayed-on call with
                      // status[1].
                      m_oResult = rpdu.DelayPowerOperation("delayedoff ", TempStr, status[2]);
                    } else {
                      m_oResult = rpdu.DelayPowerOperation("delayedon ", TempStr, status[1]);
                    }
                    if (m_oResult == null)
                    {
                      deviceCount++;
                      try {
                        String str_machID = (String)this.v_macToid.get(o);
                        if ((str_machID == null) || (str_machID.length() <= 0)) {
                          continue;
                        }
                        String[] str_ID2 = str_machID.split(",");
                        for (int h = 0; h < str_ID2.length; h++) {
                          LogInfo li = new LogInfo();
                          li.addParameters(ti.gettaskname(), 0);
                          li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                          li.addParameters(str_ID2[h], 0);
                          li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                        }
                      }
                      catch (Exception ex)
                      {
                        ex.printStackTrace();
                      }
                    }
                  } else {
                    String devID = TempStr.substring(3, TempStr.indexOf("\n"));
                    // Non-PDU devices get both delay values in one call, status[2] first and then
                    // status[1], along with the command block.
                    if (this.listener.t2cSetDevRedundantPortStatus(this.USERID, devID, status[2], status[1], TempStr) < 0) {
                      deviceCount++;
                      try {
                        String str_machID = (String)this.v_macToid.get(o);
                        if ((str_machID == null) || (str_machID.length() <= 0)) {
                          continue;
                        }
                        String[] str_ID2 = str_machID.split(",");
                        for (int h = 0; h < str_ID2.length; h++) {
                          LogInfo li = new LogInfo();
                          li.addParameters(ti.gettaskname(), 0);
                          li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                          li.addParameters(str_ID2[h], 0);
                          li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                        }
                      }
                      catch (Exception ex) {
                        ex.printStackTrace();
                      }
                    }

                  }

                }

              }
              else
              {
                // Same as in the immediate branch: no batches for this entry means one failure.
                deviceCount++;
              }

            }

          }
          else if (delayid == 1)
          {
            // There are four buckets: APC on, APC off, other on and other off. Each has a
            // key-to-index Hashtable, a list of command strings and an index-aligned list of
            // joined IDs.
            Hashtable arrayIndex_apc_on = new Hashtable();
            Hashtable arrayIndex_apc_off = new Hashtable();

            Vector v_list_apc_on_IDs = new Vector();
            Vector v_list_apc_off_IDs = new Vector();
            Vector v_macToid_apc_on = new Vector();
            Vector v_macToid_apc_off = new Vector();
            Hashtable arrayIndex_on = new Hashtable();
            Hashtable arrayIndex_off = new Hashtable();

            Vector v_list_on_IDs = new Vector();
            Vector v_list_off_IDs = new Vector();

            String strcfg = "";
            // Both shared vectors are emptied so that their indexes start level with the empty
            // command lists built below.
            if (this.v_macToid == null) {
              this.v_macToid = new Vector();
            } else {
              this.v_macToid.clear();
            }if (this.v_macToid_off == null) {
              this.v_macToid_off = new Vector();
            } else {
              this.v_macToid_off.clear();
            }
            for (int i = 0; i < pnoptIDs.length; i++)
            {
              failID = pnoptIDs[i].substring(0, pnoptIDs[i].indexOf("|"));

              String str_status = pnoptIDs[i].substring(pnoptIDs[i].indexOf("|") + 1);

              int type = 0;

              // Unlike mode 0, the entry's own ID is looked up directly; it is not first expanded
              // into port IDs.
              Device_Status ds = devStatusMgr.getDevObject(failID);
              // An unknown device counts as a failure, and the log call also receives the ID as
              // its own argument.
              if (ds == null) {
                deviceCount++;
                LogInfo li = new LogInfo();
                li.addParameters(ti.gettaskname(), 0);
                li.addParameters(LogInfo.getDeviceName(failID), 0);
                li.addParameters(failID, 0);
                li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, failID, li.mParameters);
              } else {
                String strReduntion = "";String strDynmac = "";
                strDynmac = ds.getDynMAC();
                type = ds.getStatus();
                // A device with bit 0x80 set, or with bit 0x1 clear (next branch), is counted and
                // logged and not sent any command.
                if ((type & 0x80) != 0) {
                  deviceCount++;

                  LogInfo li = new LogInfo();
                  li.addParameters(ti.gettaskname(), 0);
                  li.addParameters(LogInfo.getDeviceName(failID), 0);
                  li.addParameters(failID, 0);
                  li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, failID, li.mParameters);
                }
                else if ((type & 0x1) == 0) {
                  deviceCount++;

                  LogInfo li = new LogInfo();
                  li.addParameters(ti.gettaskname(), 0);
                  li.addParameters(LogInfo.getDeviceName(failID), 0);
                  li.addParameters(failID, 0);
                  li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, failID, li.mParameters);
                }
                else
                {
                  // The map is fetched again for each entry. An ID that is one of its keys is
                  // skipped with no send, no count and no log, while a null map lets every ID
                  // through.
                  HashMap redundantIDs = new Device_Util(this.g_ConObj).GetAllIDS_inTar(null);
                  if ((redundantIDs == null) || (!redundantIDs.containsKey(failID)))
                  {
                    if (this.v_macToid_off == null) {
                      this.v_macToid_off = new Vector();
                    }
                    if (this.v_macToid == null) {
                      this.v_macToid = new Vector();
                    }

                    // commands are grouped per MAC so each device receives a single request
                    if (ADschema_define.isAPCPDU_port(ds.getCCType()))
                    {
                      // APC ports fall back to characters 2 to 13 of the ID as the grouping key,
                      // so the key is never null for them.
                      if ((strDynmac == null) || (strDynmac.length() < 1)) {
                        strDynmac = failID.substring(2, 14);
                      }
                      // Grouping rule: the first ID in a bucket goes to index 0, a later ID whose
                      // key is already known is appended to that batch and its ID string, and a
                      // new key opens a new batch at the end.
                      if (str_status.equals("0"))
                      {
                        if (v_list_apc_off_IDs.size() < 1)
                        {
                          arrayIndex_apc_off.put(strDynmac, Integer.valueOf(0));
                          v_list_apc_off_IDs.add(failID + ",");
                          v_macToid_apc_off.add(failID);
                        }
                        else if (arrayIndex_apc_off.containsKey(strDynmac))
                        {
                          int iIndex = ((Integer)arrayIndex_apc_off.get(strDynmac)).intValue();
                          String sTemp = (String)v_list_apc_off_IDs.get(iIndex);
                          // For example, off entries P1 and P2 sharing key K produce the batch
                          // "P1,P2," and the ID string "P1,P2" at the same index.
                          sTemp = sTemp + failID + ",";
                          String tp_machineID = (String)v_macToid_apc_off.get(iIndex);
                          tp_machineID = tp_machineID + "," + failID;
                          v_list_apc_off_IDs.set(iIndex, sTemp);
                          v_macToid_apc_off.set(iIndex, tp_machineID);
                        }
                        else
                        {
                          v_macToid_apc_off.add(failID);
                          v_list_apc_off_IDs.add(failID + ",");
                          arrayIndex_apc_off.put(strDynmac, Integer.valueOf(v_list_apc_off_IDs.size() - 1));
                        }
                      }
                      else if (v_list_apc_on_IDs.size() < 1)
                      {
                        arrayIndex_apc_on.put(strDynmac, Integer.valueOf(0));
                        v_list_apc_on_IDs.add(failID + ",");
                        v_macToid_apc_on.add(failID);
                      }
                      else if (arrayIndex_apc_on.containsKey(strDynmac))
                      {
                        int iIndex = ((Integer)arrayIndex_apc_on.get(strDynmac)).intValue();
                        String sTemp = (String)v_list_apc_on_IDs.get(iIndex);
                        sTemp = sTemp + failID + ",";
                        String tp_machineID = (String)v_macToid_apc_on.get(iIndex);
                        tp_machineID = tp_machineID + "," + failID;
                        v_macToid_apc_on.set(iIndex, tp_machineID);
                        v_list_apc_on_IDs.set(iIndex, sTemp);
                      }
                      else
                      {
                        v_macToid_apc_on.add(failID);
                        v_list_apc_on_IDs.add(failID + ",");
                        arrayIndex_apc_on.put(strDynmac, Integer.valueOf(v_list_apc_on_IDs.size() - 1));
                      }

                    }
                    else
                    {
                      // The OP value is the entry's operation text as given, so "0" and the on
                      // value each keep their own bucket.
                      String sTemp = "ID=" + failID + "\nOP=" + str_status + "\n";
                      if (str_status.equals("0"))
                      {
                        if (v_list_off_IDs.size() < 1)
                        {
                          // There is no key fallback on this path, so a null DynMAC makes
                          // Hashtable.put or containsKey throw NullPointerException, which ends
                          // the task through the outer catch.
                          arrayIndex_off.put(strDynmac, Integer.valueOf(0));
                          v_list_off_IDs.add(sTemp);
                          this.v_macToid_off.add(failID);
                        }
                        else if (arrayIndex_off.containsKey(strDynmac))
                        {
                          int iIndex = ((Integer)arrayIndex_off.get(strDynmac)).intValue();
                          // For example, A and B on key M, then C on key N, give the batches
                          // "ID=A\nOP=0\nID=B\nOP=0\n" and "ID=C\nOP=0\n", with ID strings "A,B"
                          // and "C".
                          sTemp = (String)v_list_off_IDs.get(iIndex) + sTemp;
                          String tp_machineID = (String)this.v_macToid_off.get(iIndex);
                          tp_machineID = tp_machineID + "," + failID;
                          v_list_off_IDs.set(iIndex, sTemp);
                          this.v_macToid_off.set(iIndex, tp_machineID);
                        }
                        else
                        {
                          this.v_macToid_off.add(failID);
                          v_list_off_IDs.add(sTemp);
                          arrayIndex_off.put(strDynmac, Integer.valueOf(v_list_off_IDs.size() - 1));
                        }
                      }
                      else
                      {
                        if (this.v_macToid == null) {
                          this.v_macToid = new Vector();
                        }
                        if (v_list_on_IDs.size() < 1)
                        {
                          arrayIndex_on.put(strDynmac, Integer.valueOf(0));
                          v_list_on_IDs.add(sTemp);
                          this.v_macToid.add(failID);
                        }
                        else if (arrayIndex_on.containsKey(strDynmac))
                        {
                          int iIndex = ((Integer)arrayIndex_on.get(strDynmac)).intValue();
                          sTemp = (String)v_list_on_IDs.get(iIndex) + sTemp;
                          String tp_machineID = (String)this.v_macToid.get(iIndex);
                          tp_machineID = tp_machineID + "," + failID;
                          this.v_macToid.set(iIndex, tp_machineID);
                          v_list_on_IDs.set(iIndex, sTemp);
                        }
                        else
                        {
                          this.v_macToid.add(failID);
                          v_list_on_IDs.add(sTemp);
                          arrayIndex_on.put(strDynmac, Integer.valueOf(v_list_on_IDs.size() - 1));
                        }
                      }
                    }
                  }
                } }
            }
            // Batches are sent in a fixed order: APC on, APC off, other on, then other off. A send
            // that reports failure is only counted and logged, and later batches still go out.
            for (int i = 0; i < v_list_apc_on_IDs.size(); i++) {
              Object m_oResult = null;
              String TempStr = (String)v_list_apc_on_IDs.get(i);
              // The parent-device key is derived exactly as in mode 0: the first 14 characters of
              // the batch's first ID plus "00".
              tmp = TempStr.substring(0, 14) + "00";
              GenericDevInfo ogdevinfo = this.listener.getMonitGenericDevice(tmp);
              RackPDU rpdu = new RackPDU(ogdevinfo.get_IP(), ogdevinfo.get_Port(), ogdevinfo.get_ConnectionType(), ogdevinfo.get_Timeout(), ogdevinfo.get_Name(), ogdevinfo.get_Password(), ogdevinfo.get_UsernameField(), ogdevinfo.get_PasswordField());
              m_oResult = rpdu.PowerOperation("on ", TempStr);
              if (m_oResult == null)
              {
                deviceCount++;
                try {
                  // Index i of v_macToid_apc_on names the devices in batch i, because the two
                  // lists were always added to and set together.
                  String str_machID = (String)v_macToid_apc_on.get(i);
                  if ((str_machID == null) || (str_machID.length() <= 0)) {
                    continue;
                  }
                  String[] str_ID2 = str_machID.split(",");
                  for (int h = 0; h < str_ID2.length; h++) {
                    LogInfo li = new LogInfo();
                    li.addParameters(ti.gettaskname(), 0);
                    li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                    li.addParameters(str_ID2[h], 0);
                    li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }

              }

            }

            for (int i = 0; i < v_list_apc_off_IDs.size(); i++) {
              Object m_oResult = null;
              String TempStr = (String)v_list_apc_off_IDs.get(i);
              tmp = TempStr.substring(0, 14) + "00";
              GenericDevInfo ogdevinfo = this.listener.getMonitGenericDevice(tmp);
              RackPDU rpdu = new RackPDU(ogdevinfo.get_IP(), ogdevinfo.get_Port(), ogdevinfo.get_ConnectionType(), ogdevinfo.get_Timeout(), ogdevinfo.get_Name(), ogdevinfo.get_Password(), ogdevinfo.get_UsernameField(), ogdevinfo.get_PasswordField());
              m_oResult = rpdu.PowerOperation("off ", TempStr);
              if (m_oResult == null)
              {
                deviceCount++;
                try {
                  String str_machID = (String)v_macToid_apc_off.get(i);
                  if ((str_machID == null) || (str_machID.length() <= 0)) {
                    continue;
                  }
                  String[] str_ID2 = str_machID.split(",");
                  for (int h = 0; h < str_ID2.length; h++) {
                    LogInfo li = new LogInfo();
                    li.addParameters(ti.gettaskname(), 0);
                    li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                    li.addParameters(str_ID2[h], 0);
                    li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                  }
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }

            }
            // The listener gets the block's first ID as devID and the whole block, so one call
            // covers every device that shares the key.
            for (int i = 0; i < v_list_on_IDs.size(); i++) {
              String TempStr = (String)v_list_on_IDs.get(i);

              String devID = TempStr.substring(3, TempStr.indexOf("\n"));
              if (this.listener.t2cSetDeviceStatus(this.USERID, devID, TempStr) < 0) {
                deviceCount++;
                try {
                  // The on batches pair with v_macToid, and the off batches below pair with
                  // v_macToid_off.
                  String str_machID = (String)this.v_macToid.get(i);
                  if ((str_machID == null) || (str_machID.length() <= 0)) {
                    continue;
                  }
                  String[] str_ID2 = str_machID.split(",");
                  for (int h = 0; h < str_ID2.length; h++) {
                    LogInfo li = new LogInfo();
                    li.addParameters(ti.gettaskname(), 0);
                    li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                    li.addParameters(str_ID2[h], 0);
                    li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }

              }

            }

            for (int i = 0; i < v_list_off_IDs.size(); i++) {
              String TempStr = (String)v_list_off_IDs.get(i);

              String devID = TempStr.substring(3, TempStr.indexOf("\n"));
              if (this.listener.t2cSetDeviceStatus(this.USERID, devID, TempStr) < 0) {
                deviceCount++;
                try {
                  String str_machID = (String)this.v_macToid_off.get(i);
                  if ((str_machID == null) || (str_machID.length() <= 0)) {
                    continue;
                  }
                  String[] str_ID2 = str_machID.split(",");
                  for (int h = 0; h < str_ID2.length; h++) {
                    LogInfo li = new LogInfo();
                    li.addParameters(ti.gettaskname(), 0);
                    li.addParameters(LogInfo.getDeviceName(str_ID2[h]), 0);
                    li.addParameters(str_ID2[h], 0);
                    li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, li.mParameters);
                  }
                }
                catch (Exception ex) {
                  ex.printStackTrace();
                }

              }

            }

          }

        }
        else
        {
          // A task with no param5 has nothing to act on and counts as one failure.
          deviceCount++;
        }
      }
      else {
        // Login failed. A task-failure entry is logged here, and execution still falls through to
        // the final result check below.
        LogInfo li = new LogInfo();
        li.addParameters(ti.gettaskname(), 0);
        li.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL, li.mParameters);
      }

      // Records one overall result per run, based only on whether any failure was counted.
      if (deviceCount > 0) {
        LogInfo li = new LogInfo();
        li.addParameters(ti.gettaskname(), 0);
        li.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL, li.mParameters);
      } else {
        LogInfo liSuccess = new LogInfo();
        liSuccess.addParameters(ti.gettaskname(), 0);
        liSuccess.putlog(LogInfo.EVENT_SYSTASK_COMTASK, liSuccess.mParameters);
      }
      // Writes the status set earlier and commits; the connection is closed only after the commit.
      this.tmdb.update();
      this.con.commit();
      this.con.close();
    }
    catch (Exception ex)
    {
      // Any exception ends up here, including parse errors, substring bounds and failed lookups.
      // It logs a task failure and closes the connection without committing, ignoring errors from
      // the close.
      ex.printStackTrace();
      LogInfo li0 = new LogInfo();
      li0.addParameters(ti.gettaskname(), 0);
      li0.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL, li0.mParameters);
      if (this.con != null) {
        try {
          this.con.close();
        }
        catch (Exception ex1) {
        }
      }
    }
    // Runs after both the normal path and the caught-exception path, removing the task's entry
    // under its ID as a string.
    TaskStatusMgr.RemoveTaskObject(ti.gettaskid() + "");
  }

  /**
   * Turns port IDs into batched command strings for a single operation and returns them. As a side
   * effect it replaces v_macToid with the matching joined-ID strings, so the caller must read
   * v_macToid before calling again.
   */
  private Vector getPowerControlString(Vector PNoptIDs, String str_status, String taskname)
  {
    Hashtable arrayIndex_on = new Hashtable();
    Vector v_list_on_IDs = new Vector();

    String strcfg = "";
    // Clearing v_macToid here is what keeps its indexes level with the list this call returns.
    if (this.v_macToid == null) {
      this.v_macToid = new Vector();
    } else {
      this.v_macToid.clear();
    }
    for (int i = 0; i < PNoptIDs.size(); i++)
    {
      String failID = (String)PNoptIDs.get(i);

      int type = 0;

      Device_Status ds = devStatusMgr.getDevObject(failID);
      // Unknown devices, devices with 0x80 set and devices with 0x1 clear are logged here but not
      // counted; the caller adds a count only when the whole returned list is empty.
      if (ds == null) {
        LogInfo li = new LogInfo();
        li.addParameters(taskname, 0);
        li.addParameters(LogInfo.getDeviceName(failID), 0);
        li.addParameters(failID, 0);
        li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, failID, li.mParameters);
      } else {
        String strReduntion = "";String strDynmac = "";
        strDynmac = ds.getDynMAC();
        type = ds.getStatus();
        if ((type & 0x80) != 0) {
          LogInfo li = new LogInfo();
          li.addParameters(taskname, 0);
          li.addParameters(LogInfo.getDeviceName(failID), 0);
          li.addParameters(failID, 0);
          li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, failID, li.mParameters);
        }
        else if ((type & 0x1) == 0) {
          LogInfo li = new LogInfo();
          li.addParameters(taskname, 0);
          li.addParameters(LogInfo.getDeviceName(failID), 0);
          li.addParameters(failID, 0);
          li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, failID, li.mParameters);
        }
        else
        {
          if (this.v_macToid == null) {
            this.v_macToid = new Vector();
          }
          // APC PDU ports are comma-joined IDs, other devices get "ID=..\nOP=..\n" blocks
          String sTemp;
          if (ADschema_define.isAPCPDU_port(ds.getCCType()))
          {
            // The same ID-slice fallback as in mode 1 gives APC ports a non-null grouping key;
            // other devices have none, so a null DynMAC there makes the Hashtable throw.
            if ((strDynmac == null) || (strDynmac.length() < 1)) {
              strDynmac = failID.substring(2, 14);
            }
            sTemp = failID + ",";
          } else {
              // Every block takes the same str_status, so one call can only build commands for one
              // operation.
              sTemp = "ID=" + failID + "\nOP=" + str_status + "\n";
          }

          // Both APC and non-APC strings share this single key map and list, unlike mode 1's four
          // separate buckets. For example, ports A and B on key M give one batch, "A,B," for APC,
          // with the ID string "A,B".
          if (v_list_on_IDs.size() < 1)
          {
            arrayIndex_on.put(strDynmac, Integer.valueOf(0));
            v_list_on_IDs.add(sTemp);
            this.v_macToid.add(failID);
          }
          else if (arrayIndex_on.containsKey(strDynmac))
          {
            int iIndex = ((Integer)arrayIndex_on.get(strDynmac)).intValue();
            sTemp = (String)v_list_on_IDs.get(iIndex) + sTemp;
            String tp_machineID = (String)this.v_macToid.get(iIndex);
            tp_machineID = tp_machineID + "," + failID;
            this.v_macToid.set(iIndex, tp_machineID);
            v_list_on_IDs.set(iIndex, sTemp);
          }
          else
          {
            this.v_macToid.add(failID);
            v_list_on_IDs.add(sTemp);
            arrayIndex_on.put(strDynmac, Integer.valueOf(v_list_on_IDs.size() - 1));
          }
        }
      }

    }

    // Returns an empty list when no device passed the checks.
    return v_list_on_IDs;
  }

  /**
   * Returns each distinct ID from the input once, with any exception printed and whatever was
   * gathered so far returned. Order follows HashMap iteration, so input order is not kept.
   */
  private Vector getreduntIDs(String[] pnoptIDs)
  {
    Vector PNoptIDs = new Vector();
    HashMap redundantCheck = new HashMap();
    try {
      int[] status = new int[2];

      for (int i = 0; i < pnoptIDs.length; i++) {
        // The map doubles as a seen-set, so a repeated input ID is handled only once.
        if (redundantCheck.get(pnoptIDs[i]) == null) {
          redundantCheck.put(pnoptIDs[i], pnoptIDs[i]);
          new Device_Util(this.g_ConObj).getAdevinfo_0("cn=" + pnoptIDs[i]);
          Vector tIDs = new Vector();
          tIDs.add(pnoptIDs[i]);
          if (tIDs.size() > 0) {
            for (int j = 0; j < tIDs.size(); j++) {
              String failID = (String)tIDs.get(j);
              if (redundantCheck.get(failID) == null) {
                Device_Status ds = devStatusMgr.getDevObject(failID);
                if (ds != null) {
                  int type = ds.getStatus();
                  // An ID gets past this check only when bit 0x1 is set and bit 0x80 is clear, the
                  // same test run() uses before sending.
                  if (((type & 0x1) != 0) && ((type & 0x80) == 0)) {
                    redundantCheck.put(failID, failID);
                  }
                }
              }
            }
          }
        }
      }
      // Values equal their keys, so reading entry values returns the recorded IDs themselves.
      Set es = redundantCheck.entrySet();
      Iterator it = es.iterator();

      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        PNoptIDs.add(entry.getValue().toString());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return PNoptIDs;
  }
  /**
   * Builds "year-month-day hour:minute:second" from Calendar fields 1 (YEAR), 2 (MONTH), 5
   * (DAY_OF_MONTH), 11 (HOUR_OF_DAY), 12 (MINUTE) and 13 (SECOND). Every part except the year goes
   * through MyUtils.fillInt.
   */
  private String getDate(Calendar cal) {
    String tmpStr = "";
    // MONTH starts at zero, hence the +1; for example, January's 0 becomes 1 before it is
    // formatted.
    tmpStr = "" + cal.get(1) + "-" + MyUtils.fillInt(cal.get(2) + 1) + "-" + MyUtils.fillInt(cal.get(5));

    tmpStr = tmpStr + " " + MyUtils.fillInt(cal.get(11)) + ":" + MyUtils.fillInt(cal.get(12)) + ":" + MyUtils.fillInt(cal.get(13));

    return tmpStr;
  }

  /**
   * Converts epoch milliseconds to the "yyyy-MM-dd HH:mm:ss" pattern in the default time zone used
   * by GregorianCalendar.
   */
  private String getStrTime(long ltime) {
    Calendar cDay = new GregorianCalendar();
    cDay.setTimeInMillis(ltime);
    // A new SimpleDateFormat is created on each call, so no instance of that non-thread-safe class
    // is shared between threads.
    SimpleDateFormat formatter = new SimpleDateFormat(strFormatter);
    Date tDate = cDay.getTime();
    return formatter.format(tDate);
  }
}
