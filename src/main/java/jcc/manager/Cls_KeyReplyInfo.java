/*
 * Reply written by KeyServiceStart, and also the type of the static keyinfo field in
 * CC1KJUsbKeyApi; its fields hold zero until that call writes them.
 */
package jcc.manager;

//===========================================================================
// Class     Cls_KeyReplyInfo
// ---------------------------------------------------------------------------
// Purpose   Reply info (for service execution)
//===========================================================================
class Cls_KeyReplyInfo
{
	public Cls_KeyReplyInfo()
	{
	}
	public short	bAck;
	public short	bActivityStatus;
	public int	wSessionsNo;
	public int	wConnectionNo;
	public short	bLicensedKeyNo;
}
