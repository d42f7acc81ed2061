package jcc.manager;

//===========================================================================
// Class     Cls_SyncInfo
// ---------------------------------------------------------------------------
// Purpose   Status recognition in regular interval / session login logout
//===========================================================================
class Cls_SyncInfo
{
	public Cls_SyncInfo()
	{
	}
	/**
	 * Same counters as Cls_ConnectionInfo, without the user id or passport.
	 */
	public long	dwSysTick;
	public short bCrntServiceStage;
	public int wCrntSessionsNo;
	public int wCrntConnectionNo;
}
