/*
 * Reply written by the session login and logout calls and by connection confirm and logout, and
 * also the request given to KeyFwUpgrade.
 */
package jcc.manager;

//===========================================================================
// Class     Cls_KeyInfo
// ---------------------------------------------------------------------------
// Purpose   Security key status
//===========================================================================
class Cls_KeyInfo
{
	public Cls_KeyInfo()
	{
	}
	public short bAck;
	public short bCrntServiceStage;
	public int wCrntSessionsNo;
	public int wCrntConnectionNo;
}
