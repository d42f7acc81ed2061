/*
 * Request passed to KeyConnectionConfirm to check connection login status; its reply comes back in
 * a Cls_KeyInfo, and baPassport holds 32 bytes.
 */
package jcc.manager;

//===========================================================================
// Class     Cls_ConfirmInfo
// ---------------------------------------------------------------------------
// Purpose   Process login status inquiry
//===========================================================================
class Cls_ConfirmInfo
{
	public Cls_ConfirmInfo()
	{
	}
	public long	dwSysTick;
	public short bCrntServiceStage;
	public int wCrntSessionsNo;
	public int wCrntConnectionNo;
	public short bAck;
	public int wUserId;
	public byte baPassport[] = new byte[32];
}
