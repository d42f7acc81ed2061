package jcc.manager;

//===========================================================================
// Class     Cls_Byte
// ---------------------------------------------------------------------------
// Purpose   Store the pick of unsigned char data
//===========================================================================
class Cls_Byte
{
	public Cls_Byte()
	{
	}

	/**
	 * short holds an unsigned char from 0 to 255 without sign wrap.
	 */
	public short bValue;
}
