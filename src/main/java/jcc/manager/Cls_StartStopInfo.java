package jcc.manager;

//===========================================================================
// Class     Cls_StartStopInfo
// ---------------------------------------------------------------------------
// Purpose   Service execute /  end request (include machine factor)
//===========================================================================
class Cls_StartStopInfo
{
	/**
	 * All arrays are allocated at these fixed sizes on construction, so native code always gets
	 * non-null buffers: five 6-byte MAC slots and a 33-byte serial.
	 */
	public Cls_StartStopInfo()
	{
	}

	public long dwSysTick;                // systime (time_t sec subsets)
	public byte baMacAddr1[]=new byte[6];     // MAC address 1
	public byte baMacAddr2[]=new byte[6];     // MAC address 2
	public byte baMacAddr3[]=new byte[6];     // MAC address 3
	public byte baMacAddr4[]=new byte[6];     // MAC address 4
	public byte baMacAddr5[]=new byte[6];     // MAC address 5
	public long baHdVolNo;                // hard volume no.
	public byte baHdSrlNo[]=new byte[33]; // hard serial no.
}
