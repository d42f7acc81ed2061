package jcc.manager;

//===========================================================================
// Class     Cls_Str
// ---------------------------------------------------------------------------
// Purpose   Save copyright data of security key
//===========================================================================
class Cls_Str
{
	public Cls_Str()
	{
	}
	/**
	 * Null until the native call sets it; it stays null on error.
	 */
	public String sContents;
}
