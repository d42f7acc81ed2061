/*
 * Holds one remote task's parameters as a mutable bean extending TaskMainSchema: its id, request
 * type, file name, the remote and local addresses and ports, session id, status and result. It
 * also carries shared constants for the synchronization and registration step codes and for the
 * names of the files exchanged. Both constructors seed the task id from the clock, and
 * setSynchTaskProperties fills the transfer fields in one call.
 */
package jcc.manager;

import jcc.loglib.schema.TaskMainSchema;

public class TaskInformation extends TaskMainSchema {

	/**
	 * The synchronization codes and the registration codes both use 0 to 3, so a bare int does not
	 * show which sequence it belongs to.
	 */
	public static final int SYNCHRO_REQUEST_S = 0;
	public static final int SYNCHRO_REPLY_M = 1;
	public static final int SYNCHRO_REPLY_S = 2;
	public static final int SYNCHRO_CONFIRM = 3;

	public static final int REG_REQUEST_S = 0;
	public static final int REG_REPLY_M = 1;
	public static final int REG_REPLY_S = 2;
	public static final int REG_CONFIRM = 3;

	public static final String DERBY4M_FILENAME = "4MDB.zip";
	public static final String DERBY_FILENAME = "exportlog.csv";
	public static final String DEVLOG_FILENAME = "exportdevlog.csv";
	public static final String SESSIONHISTORY_FILENAME = "exportsesshistory.csv";
	public static final String LDAP_FILENAME = "ldapdb.ldif";
	public static final String ZIP_FILENAME =  "db.zip";
	public static final String FIRMWARE_FILENAME =  "firmware.zip";

	public static final String REG_FILENAME =  "register.zip";
	public static final String REG_FAKE =  "register.txt";
	public static final String SYNC_ERR =  "syncerror.txt";
	public static final String SYNC_SUC =  "syncsucc.txt";

	public static final String TASK_FILENAME = "exporttask.csv";
	public static final String APPF_FILENAME = "exportappf.csv";
	public static final String ZIP_FIRMWARE =  "exportfirmware.zip";
	public static final String FW_FILENAME = "fwfull.zip";
	public static final String REG_FWFILENAME =  "registerfw.zip";

	public String lasttime = ""; // 동기화를 요청한 시간

	private int iTID; // 작업 아이디
	private int iRTT; // 원격 작업 요청 타입
	private String FFNM; // Full File Name , 파일 전송 및 명령에 필요한 파일 이름
	private String RIP; // RIP - Remote IP, Remote Server IP (데이터 송신측)
	private int iRPT; // RPT - Remote listening Port, Remote Server Port  (데이터 송신측)
	private String SIP; // SIP - Self IP (데이터 수신측)
	private int iSPT; // SPT - Self listening Port (데이터 수신측)
	/**
	 * Starts at 1, not 0, until setRES is called.
	 */
	private int iRES = 1;
	private String SID;
	private String task_status;
	private boolean task_result;

	/**
	 * Set only by the constructor that takes a schema, and null otherwise. It is stored as a
	 * separate object: its values are not copied into the fields inherited from TaskMainSchema.
	 */
	private TaskMainSchema tmschema;

	public TaskInformation() {
		// The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
		// Two objects made in the same millisecond get the same id.
		iTID = (int) System.currentTimeMillis();
	}

	public TaskInformation(TaskMainSchema tms) {
		iTID = (int) System.currentTimeMillis();
		tmschema = tms;
		// tms must not be null, because gettasktype is called on it.
		if (tms.gettasktype() == 0) {
			iRTT = 0;
		}
	}

	public int getTID() {
		return iTID;
	}

	public void setTID(int iTID) {
		this.iTID = iTID;
	}

	public int getRTT() {
		return iRTT;
	}

	public void setRTT(int iRTT) {
		this.iRTT = iRTT;
	}

	public String getFFNM() {
		return FFNM;
	}

	public void setFFNM(String sFFNM) {
		this.FFNM = sFFNM;
	}

	public String getRIP() {
		return RIP;
	}

	public void setRIP(String sRIP) {
		this.RIP = sRIP;
	}

	public int getRPT() {
		return iRPT;
	}

	public void setRPT(int iRPT) {
		this.iRPT = iRPT;
	}

	public String getSIP() {
		return SIP;
	}

	public void setSIP(String sSIP) {
		this.SIP = sSIP;
	}

	public int getSPT() {
		return iSPT;
	}

	public void setSPT(int iSPT) {
		this.iSPT = iSPT;
	}

	public String gettask_status() {
		return task_status;
	}

	public void settask_status(String task_status) {
		this.task_status = task_status;
	}

	public boolean gettask_result() {
		return task_result;
	}

	public void settask_result(boolean task_result) {
		this.task_result = task_result;
	}

	public int getRES() {
		return iRES;
	}

	public void setRES(int iRES) {
		this.iRES = iRES;
	}

	public String getSID() {
		return SID;
	}

	public void setSID(String sSID) {
		SID = sSID;
	}

	/**
	 * Overwrites every listed field, even with null. A tid of 0 keeps the clock-seeded id, so
	 * passing 0 means "keep current". lasttime, status, result and RES are left as they were.
	 */
	public void setSynchTaskProperties(int rtt, String rip, int pport, String sip, int sport, String ffn, int tid, String sid) {
		iRTT = rtt;
		RIP = rip;
		iRPT = pport;
		SIP = sip;
		iSPT = sport;
		FFNM = ffn;
		if (tid != 0)
			iTID = tid;
		SID = sid;
	}
}
