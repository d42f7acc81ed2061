/*
 * Request passed to KeyConnectionLogin and KeyConnectionLogout.
 */
package jcc.manager;

//===========================================================================
// Class     Cls_ConnectionInfo
// ---------------------------------------------------------------------------
// Purpose   Process connection login / logout
//===========================================================================
class Cls_ConnectionInfo
{
	public Cls_ConnectionInfo()
	{
	}
	public long	dwSysTick;
	public short bCrntServiceStage;
	public int wCrntSessionsNo;
	public int wCrntConnectionNo;
	public int wUserId;
	/**
	 * USBGetAuthKeyData copies only the first 24 bytes of the device description into this array,
	 * so bytes 24 to 31 keep their initial zero.
	 */
	public byte baPassport[] = new byte[32];
}
