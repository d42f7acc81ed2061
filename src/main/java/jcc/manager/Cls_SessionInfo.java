/*
 * Request for KeySessionLogin and KeySessionLogout, whose replies come back in a Cls_KeyInfo;
 * sUserName starts as an empty string rather than null.
 */
package jcc.manager;

//===========================================================================
// Class     Cls_SessionInfo
// ---------------------------------------------------------------------------
// Purpose   Process session login / logout
//===========================================================================
class Cls_SessionInfo
{
	public Cls_SessionInfo()
	{
	}
	public long	dwSysTick;
	public short bCrntServiceStage;
	public int wCrntSessionsNo;
	public int wCrntConnectionNo;
	public String sUserName = new String();
}
