package jcc.manager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

import javax.swing.Timer;

// ===========================================================================
// Class     CC1KJUsbKeyApi
// ---------------------------------------------------------------------------
// Purpose   Public
// ===========================================================================

public class CC1KJUsbKeyApi {

//----- Constants
	//----- Service stage
	public static final int SVC_STOP		= 0;	// Service stop stage
	public static final int SVC_START		= 1;	// Service start stage

	//----- Timing for execution
	public static final int SYNC_INTVL	= 1000;	// Synchronization interval (msec)

	//----- Reply status
	public static final int ACK	= 0;	// Access was approved
	/**
	 * ACK above and the codes below share one range, 0 to 23, for a reply byte. USBGetAuthKeyData
	 * counts only ACK (0) as a successful login.
	 */
	public static final int NAK	= 1;	// Access denied

	public static final int NO_ACTIVE	= 2;	// Service has not been started (service stage)
	public static final int LOCKED		= 3;	// This USB key has a different machine locked

	public static final int VARIFY_ERR		= 4;	// Failed to collate the registered data duplicate area and work area
	public static final int TICK_ERR			= 5;	// curr system tick found to be smaller than compared tick
	public static final int ABNOML_END		= 6;	// Seems to have exited abnormally at previous service stop
	public static final int SVC_STAGE_ERR	= 7;	// The service stage during session man is different from that found during connection man
	public static final int SVC_NOSTOP_ERR	= 8;	// Service has not been terminated when service start is performed again
	public static final int SVC_NOSTART_ERR	= 9;	// Service has not started when it's time to terminate service

	public static final int OV_SESSION		= 10;	// Over session count (for connection man)
	public static final int MIN_SESSION		= 11;	// Minus session count (for connection man)
	public static final int LES_SESSION		= 12;	// Less session count (for connection man)
	public static final int SESSION_NO_ERR	= 13;	// Abnormal session count (for connection man)

	public static final int OV_CONNECT		= 14;	// Over connection count
	public static final int MIN_CONNECT	= 15;	// Minus connection count
	public static final int LES_CONNECT	= 16;	// Less connection count
	public static final int CONNECT_NO_ERR	= 17;	// Abnormal connection count

	public static final int SECU_ERR		= 18;	// Illegal secu code
	public static final int CKSUM_ERR		= 19;	// Illegal checksum for session

	public static final int REACT_ERR	= 20;	// Reactivation failed
	public static final int REACT_OK	= 21;	// Reactivation success

	public static final int MACADDR_ERR	= 22;	// Illegal machine for session login
	public static final int OVERTIME_ERR	= 23;	// Session date passed the valid range

//----- Control and reply info (KEY access => APLI)
	public static Cls_KeyReplyInfo keyinfo = null;          // (EXPORT)

//----- Private data
	private static byte WINDOWS = 0;
	/**
	 * Platform flags stored in bOS; only these two values are ever assigned.
	 */
	private static byte LINUX = 1;
	/**
	 * Delay for the Swing watchdog timer, cast to int when used: 8000 ms before the first timeout
	 * message.
	 */
	private static long WAIT_TIME = 8000;	// 8 sec
	/**
	 * Stays WINDOWS until init sees a Linux OS name, so any call made before init goes to the
	 * Windows library.
	 */
	private static byte bOS = WINDOWS;
	private static WindowListener parentWindow = null;

//----- Private Class
	private static class TimerLsnr implements ActionListener {
		public TimerLsnr() {
		}

		/**
		 * Runs on the Swing event thread and only prints. The native call it watches keeps
		 * running. A Swing Timer repeats by default, so a call blocked for 20 s prints at 8 s and
		 * again at 16 s.
		 */
		public void actionPerformed(ActionEvent e) {
			System.out.println("Timeout happened when communicating with cc-auth-key.");
		}
	}


// ===========================================================================
// Method    init
// ---------------------------------------------------------------------------
// Purpose   Initialize the interface
// Input     parentWindow - parent window listener
// Return    -
// Remarks   To set the time out, it requires the Window object of parent,
//           so the interface object needs to become static.
// ===========================================================================
	public static boolean init(WindowListener parentWindowArg) {

		parentWindow = parentWindowArg;

		// Only an exact case-insensitive match of "Linux" picks the Linux path. Any other OS name
		// uses the Windows library.
		if (System.getProperties().getProperty("os.name").compareToIgnoreCase("Linux") == 0){
			bOS = LINUX;
			// Returns the Linux layer's library check. bOS is already LINUX even when this returns
			// false.
			return CC1KJLnxUsbKeyApi.init();	// Check if library exists.
		} else {
			bOS = WINDOWS;
		}
		// Returns true without loading anything. The Windows library loads on first use of
		// CC1KJWinUsbKeyApi, and a load failure throws there instead.
		return true;
	}

// ---------------------------------------------------------------------------
// Method    FindHidDevices
// ---------------------------------------------------------------------------
// Purpose   Check the connection of KEY and service status
// Input     -
// Output    ack         (out) 0 : KEY do not exist
//                             1 : KEY exists
// Return    TRUE        Succeeded in service
//           FALSE       Failed in service
// Remarks   In case of FALSE, ACK2 has error code  Matches except for 0
// ===========================================================================
	public static synchronized boolean FindHidDevices(Cls_Byte ack) {
		// The Windows path runs with no watchdog timer; only the Linux calls are watched.
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.FindHidDevices(ack);

		// Watchdog: if the native call has not returned within WAIT_TIME, a message is printed;
		// the call itself is not cut short.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		boolean ret = CC1KJLnxUsbKeyApi.FindHidDevices(ack);
		// Stopped right after the call returns, so a call that finishes in under 8 s prints
		// nothing.
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    GetUsbKeyInfo
// ---------------------------------------------------------------------------
// Purpose   Acquire product info of KEY
// Input     -
// Output    info        (out) Product info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Successfully acquired
//           MMI_ACK     Machine information duplication error (already lock)
// Remarks   In case of error and NULL-return, Cls_UsbDeviceInfo does not return
// ===========================================================================
	public static synchronized long GetUsbKeyInfo(Cls_UsbDeviceInfo info) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.GetUsbKeyInfo(info);

		// Same watchdog pattern as FindHidDevices; info is filled by the native layer.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.GetUsbKeyInfo(info);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    GetKeyCopyrightInfo
// ---------------------------------------------------------------------------
// Purpose   Acquire security key copyright info
// Input     -
// Output    info        (out) Copyright info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Successfully acquired
//           MMI_ACK     Machine information duplication error (already lock)
// Remarks   In case of error and NULL-return, Cls_Str does not return
// ===========================================================================
	public static synchronized long GetKeyCopyrightInfo(Cls_Str info) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.GetKeyCopyrightInfo(info);

		// Same watchdog pattern; info.sContents is set only by the native call.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.GetKeyCopyrightInfo(info);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyServiceStart
// ---------------------------------------------------------------------------
// Purpose   Execute service
// Input     info        (in)  Requested info (by Class)
// Output    info        (out) Reply info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Successfully executed
//           MMI_SEQ     Service execution duplication error
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeyServiceStart(Cls_StartStopInfo info1,
													Cls_KeyReplyInfo info2) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyServiceStart(info1, info2);

		// Same watchdog pattern; info2 receives the reply.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyServiceStart(info1, info2);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyServiceStop
// ---------------------------------------------------------------------------
// Purpose   Terminate service
// Input     info        (in)  Requested info (by Class)
// Output    ack         (out) Reply info (0 : ACK / 1 : NAK)
// Return    MMI_ERROR   Fatal error
//           0           Service successfully ended
//           MMI_SEQ     Service termination duplication error
// Remarks   In case of reply's error (ACK2 has value other than 0), always return
//           with TRUE
// ===========================================================================
	public static synchronized long KeyServiceStop(Cls_StartStopInfo info1,
												   Cls_Byte ack) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyServiceStop(info1, ack);

		// Same watchdog pattern; ack.bValue receives the reply code.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyServiceStop(info1, ack);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyServiceSync
// ---------------------------------------------------------------------------
// Purpose   Request sync
// Input     info        (in)  Requested info (by Class)
// Output    ack         (out) Reply info (0 : ACK / 1: NAK)
// Return    MMI_ERROR   Fatal error
//           0           Sync successfully done
//           MMI_SEQ     Sync has not been sent out yet, or referred to machine
//                       (registration No.), which is different from before
// Remarks   When sent with -MMI_SEQ seq, it is assumed that other client computer
//           requested sync after finishing service, so dwSysTime do not set
//           to tick
// ===========================================================================
	public static synchronized long KeyServiceSync(Cls_SyncInfo info1,
												   Cls_Byte ack) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyServiceSync(info1, ack);

		// Same watchdog pattern around the sync request.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyServiceSync(info1, ack);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeySessionLogin
// ---------------------------------------------------------------------------
// Purpose   Log in as a session
// Input     info        (in)  Requested info (by Class)
// Output    info        (out) Reply info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Session login successfully done
//           MMI_ACK     Already logged in with same passport
//           MMI_SEQ     Session login duplication error
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeySessionLogin(Cls_SessionInfo info1,
													Cls_KeyInfo info2) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeySessionLogin(info1, info2);

		// Same watchdog pattern; info2 receives the key status.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeySessionLogin(info1, info2);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeySessionLogout
// ---------------------------------------------------------------------------
// Purpose   Log out session
// Input     info        (in)  Requested info (by Class)
// Output    info        (out) Reply info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Session login successfully cancelled
//           MMI_SEQ     Session login cancel sequence error
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeySessionLogout(Cls_SessionInfo info1,
													 Cls_KeyInfo info2) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeySessionLogout(info1, info2);

		// Same watchdog pattern; info2 receives the key status.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeySessionLogout(info1, info2);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyConnectionLogin
// ---------------------------------------------------------------------------
// Purpose   Log in as a connection
// Input     info        (in)  Requested info (by Class)
// Output    info        (out) Reply info (by Class)
//           buffer      (out) Add data
// Return    MMI_ERROR   Fatal error
//           0           Connection login successfully done
//           MMI_ACK     Already logged in with same passport
//           MMI_SEQ     Connection login duplication error
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeyConnectionLogin(Cls_ConnectionInfo info1,
													   Cls_Byte info2,
													   byte[] buffer) {
		// buffer must be large enough for what the native layer writes. USBGetAuthKeyData passes
		// 128 bytes and then reads all of them.
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyConnectionLogin(info1, info2, buffer);

		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyConnectionLogin(info1, info2, buffer);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyConnectionConfirm
// ---------------------------------------------------------------------------
// Purpose   Confirm connection login status
// Input     info        (in)  Requested info (by Class)
// Output    info        (out) Reply info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Connection login successfully confirmed
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeyConnectionConfirm(Cls_ConfirmInfo info1,
														 Cls_KeyInfo info2) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyConnectionConfirm(info1, info2);

		// Same watchdog pattern; info2 receives the key status.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyConnectionConfirm(info1, info2);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyConnectionLogout
// ---------------------------------------------------------------------------
// Purpose   End connection
// Input     info        (in)  Requested info (by Class)
// Output    info        (out) Reply info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           Successfully cancelled connection (logout)
//           MMI_SEQ     Connection cancel (logout) sequence error
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeyConnectionLogout(Cls_ConnectionInfo info1,
														Cls_KeyInfo info2) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyConnectionLogout(info1, info2);

		// Same watchdog pattern; info2 receives the key status.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyConnectionLogout(info1, info2);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    KeyFwUpgrade
// ---------------------------------------------------------------------------
// Purpose   F/W upgrade
// Input     info        (in) Requested info (by Class)
// Return    MMI_ERROR   Fatal error
//           0           F/W updated successfully
//           MMI_SEQ     Machine registered before, so sequence error
// Remarks   In case of reply's error (-MMI_ACK), always return with TRUE and
//           copy Cls_KeyReplyInfo
// ===========================================================================
	public static synchronized long KeyFwUpgrade(Cls_KeyInfo info1) {
		if(bOS == WINDOWS) return CC1KJWinUsbKeyApi.KeyFwUpgrade(info1);

		// Same watchdog pattern around the firmware upgrade.
		Timer t = new Timer((int)WAIT_TIME, new TimerLsnr());
		t.start();
		long ret = CC1KJLnxUsbKeyApi.KeyFwUpgrade(info1);
		t.stop();

		return ret;
	}

// ---------------------------------------------------------------------------
// Method    CloseHidDevice
// ---------------------------------------------------------------------------
// Purpose   Terminate the operation of security key
// Return    -
// Remarks   Close handle in GlobalStruct if it does not return Close in 1 sec
// ===========================================================================
	public static synchronized void CloseHidDevice() {
		// Closing is not watched by a timer on either platform.
		if(bOS == WINDOWS) CC1KJWinUsbKeyApi.CloseHidDevice();
			else CC1KJLnxUsbKeyApi.CloseHidDevice();
	}
}
