/*
 * Product info written by GetUsbKeyInfo; USBGetAuthKeyData copies bVersion and wRevision, and uses
 * sDeviceDesc only when it has at least 24 characters, otherwise returning -1.
 */
package jcc.manager;

//===========================================================================
// Class     Cls_UsbDeviceInfo
// ---------------------------------------------------------------------------
// Purpose   Get device info (basic)
//===========================================================================
class Cls_UsbDeviceInfo
{
	public Cls_UsbDeviceInfo()
	{
	}

	public short bDeviceType;
	public short bVersion;
	public int wRevision;
	public String sModelName = new String();
	public String sDeviceDesc = new String();
}
