package jcc.manager;

// ===========================================================================
// Class     CC1KJWinUsbKeyApi
// ---------------------------------------------------------------------------
// Purpose   Public
// ===========================================================================
public class CC1KJWinUsbKeyApi {

	/**
	 * Holds the platform file name, used only in the load error message.
	 */
	private static String libName;

	static {
    	// Maps to the platform's file name form, such as WinUsbKeyApi.dll on Windows.
    	libName = System.mapLibraryName("WinUsbKeyApi");
    	try {
    		// Runs once, when the class is initialized, which is the first call to any native
    		// method here.
    		System.loadLibrary("WinUsbKeyApi");
    	}
    	catch (UnsatisfiedLinkError e) {
    		System.err.println("Unable to load library [" + libName + "]");
    		// Rethrowing makes class initialization fail. Later uses of this class then throw
    		// NoClassDefFoundError instead of retrying the load.
    		throw e;
    	}
    }

// ===========================================================================
// Method    FindHidDevices
// ---------------------------------------------------------------------------
// Purpose   Check the connection of USB KEY
// Input(I) / output(O) info
//           Cls_Byte ack
//               (O) ack
//                     0 : KEY does not exists
//                     1 : KEY exists
// Return    TRUE
//               Successfully done
//           FALSE
//               Failed in service
// Remarks   In case of FALSE, ACK2 has error code  Matches except for 0
// ===========================================================================
	public static native boolean FindHidDevices(Cls_Byte ack);

// ---------------------------------------------------------------------------
// Method    GetUsbKeyInfo
// ---------------------------------------------------------------------------
// Purpose   Get the product info of USB KEY
// Input(I) / output(O) info
//           Cls_UsbDeviceInfo info
//               (O) Product info (by Class)
// Return    MMI_ERROR
//               Fatal error
//           0
//               Successfully acquired
//           MMI_ACK
//               Machine info duplication error (already locked)
// Remarks    In case of error and NULL-return, Cls_UsbDeviceInfo does not return
// ===========================================================================
	public static native long GetUsbKeyInfo(Cls_UsbDeviceInfo info);

// ---------------------------------------------------------------------------
// Method    GetKeyCopyrightInfo
// ---------------------------------------------------------------------------
// Purpose   Get the copyright info of security key
// Input(I) / output(O) info
//           Cls_Str info
//               (O) Copyright info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           0
//               Successfully acquired
//           MMI_ACK
//               Already locked with different machine
// Remarks   In case of error (including NULL-return), Cls_Str does not return
// ===========================================================================
	public static native long GetKeyCopyrightInfo(Cls_Str info);

// ---------------------------------------------------------------------------
// Method    KeyServiceStart
// ---------------------------------------------------------------------------
// Purpose   Service execution
// Input(I) / output(O) info1 / info2
//           Cls_StartStopInfo info1
//              (I) Request info (by Class)
//           Cls_KeyReplyInfo info2
//              (O) Reply info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_SEQ
//               Duplication error in service execution
//           0
//               Successfully executed
// Remarks   In case of reply error (-MMI_ACK) never return with TRUE,
//           and copy Cls_KeyReplyInfo
// ===========================================================================
	public static native long KeyServiceStart(Cls_StartStopInfo info1,
											  	 Cls_KeyReplyInfo info2);

// ---------------------------------------------------------------------------
// Method    KeyServiceStop
// ---------------------------------------------------------------------------
// Purpose   Terminate service
// Input(I) / output(O) info1 / info2
//           Cls_StartStopInfo info1
//               (I) Request info (by Class)
//           Cls_Byte ack
//               (O) ack (0:ACK / 1:NAK)
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_SEQ
//               Duplication error in service termination
//           0
//               Successfully terminated
// Remarks   In the case of reply error(if ACK2 does not return 0),
//           always return TRUE
// ===========================================================================
	public static native long KeyServiceStop(Cls_StartStopInfo info1,
											 	Cls_Byte ack);

// ---------------------------------------------------------------------------
// Method    KeyServiceSync
// ---------------------------------------------------------------------------
// Purpose   Request sync
// Input(I) / output(O) info1 / info2
//           Cls_SyncInfo info1
//              (*) Request info (by Class)
//           Cls_Byte ack
//              (O) ack (0:ACK / 1:NAK)
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_SEQ
//               Did not send sync, or machine (registered No.)
//               was different from before
//           0
//               Successfully synced
// Remarks   In case of MMI_SEQ, it is assumed that client executed sync
//           after terminating service in other computer, so
//           do not set dwSysTime to tick
// ===========================================================================
	public static native long KeyServiceSync(Cls_SyncInfo info1,
										  	 	Cls_Byte ack);

// ---------------------------------------------------------------------------
// Method    KeySessionLogin
// ---------------------------------------------------------------------------
// Purpose   Login as a session
// Input(I) / output(O) info1 / info2
//           Cls_SessionInfo info1
//               (I) Request info (by Class)
//           Cls_KeyInfo info2
//               (O) Reply info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_ACK
//               Same user (passport) was logged already
//           MMI_SEQ
//               Duplication error in session login
//           0
//               Successfully done session login
// Remarks   In the case of reply error(-MMI_ACK) never return TRUE,
//           and Cls_KeyInfo is copied
// ===========================================================================
	public static native long KeySessionLogin(Cls_SessionInfo info1,
												 Cls_KeyInfo info2);

// ---------------------------------------------------------------------------
// Method    KeySessionLogout
// ---------------------------------------------------------------------------
// Purpose   Log out from session
// Input(I) / output(O) info1 / info2
//           Cls_SessionInfo info
//              (I) Request info (by Class)
//           Cls_KeyInfo info
//              (O) Reply info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_SEQ
//               Sequence error in session logout
//           0
//               Successfully done session logout
// Remarks   In case of reply error(-MMI_ACK) never return TRUE,
//           and Cls_KeyInfo is copied
// ===========================================================================
	public static native long KeySessionLogout(Cls_SessionInfo info1,
											  		Cls_KeyInfo info2);

// ---------------------------------------------------------------------------
// Method    KeyConnectionLogin
// ---------------------------------------------------------------------------
// Purpose   Log in as a connection
// Input(I) / output(O) info1 / info2 / info3
//           Cls_ConnectionInfo info1
//               (I) Request info (by Class)
//           Cls_Byte info2
//               (O) Reply info (by Class)
//           byte[] buffer
//               (O) Add data
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_ACK
//               Same user (passport) was logged already
//           MMI_SEQ
//               Duplication error in connection login
//           0
//               Successfully done connection login
// Remarks   In the case of reply error(-MMI_ACK) never return TRUE,
//           and Cls_KeyInfo is copied
// ===========================================================================
	public static native long KeyConnectionLogin(Cls_ConnectionInfo info1,
														Cls_Byte info2,
														byte[] baData);

// ---------------------------------------------------------------------------
// Method    KeyConnectionConfirm
// ---------------------------------------------------------------------------
// Purpose   Confirm connection login status
// Input(I) / output(O) info1 / info2
//           Cls_ConfirmInfo info1
//              (I) Request info (by Class)
//           Cls_KeyInfo info2
//              (O) Reply info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           0
//               Successfully done connection confirm
// Remarks   In the case of reply error(-MMI_ACK) never return TRUE,
//           and Cls_KeyInfo is copied
// ===========================================================================
	public static native long KeyConnectionConfirm(Cls_ConfirmInfo info1,
												   Cls_KeyInfo info2);

// ---------------------------------------------------------------------------
// Method    KeyConnectionLogout
// ---------------------------------------------------------------------------
// Purpose   Quit connection
// Input(I) / output(O) info1 / info2
//           Cls_ConnectionInfo info1
//              (I) Request info (by Class)
//           Cls_KeyInfo info2
//              (O) Reply info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           0
//               Successfully quit connection (logout)
// Remarks   In the case of reply error(-MMI_ACK) never return TRUE,
//           and Cls_KeyInfo is copied
// ===========================================================================
	public static native long KeyConnectionLogout(Cls_ConnectionInfo info1,
												  Cls_KeyInfo info2);

// ---------------------------------------------------------------------------
// Method    KeyFwUpgrade
// ---------------------------------------------------------------------------
// Purpose   F/W upgrade
// Input(I) / output(O) info
//           Cls_KeyInfo info
//              (I) Request info (by Class)
// Return    MMI_ERROR
//               Stop with fatal error
//           MMI_SEQ
//               Machine registered before, so sequence error
//           0
//               Successfully done F/W update
// Remarks   In the case of reply error(-MMI_ACK) never return TRUE,
//           and Cls_KeyInfo is copied
// ===========================================================================
	public static native long KeyFwUpgrade(Cls_KeyInfo info);

// ===========================================================================
// Method    CloseHidDevice
// ---------------------------------------------------------------------------
// Purpose   Terminate the operation of security key
// Return    -
// Remarks   After terminating the handle inside globalStruct, close key
// ===========================================================================
	public static native void CloseHidDevice();
}
