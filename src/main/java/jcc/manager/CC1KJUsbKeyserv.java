package jcc.manager;

import jcc.CC_def;
import jcc.auth.AuthKeyInfo;
import jcc.auth.CUtility;

//===========================================================================
// Class     CC1KJUsbKeyserv
// ---------------------------------------------------------------------------
// Purpose   Management server (client/server version)
//===========================================================================

public class CC1KJUsbKeyserv {

//===========================================================================
// Method    checkkey
// ---------------------------------------------------------------------------
// Purpose   Check the security key
// Input     -
// Return    >=0         No error
//           -1          Failed to connect security key
//===========================================================================
  	public static int checkkey(){

		// checkkey returns -1 only when FindHidDevices returns false. The value left in Ack is not
		// read, and neither is the result of init.
		Cls_Byte Ack = new Cls_Byte();
		int lRslt = 0;

		// A null parent window is accepted; it is only stored.
		CC1KJUsbKeyApi.init(null);		// Initialization

		boolean bRslt = CC1KJUsbKeyApi.FindHidDevices(Ack);	// Check the connection
		if (!bRslt) {
			lRslt = -1;	// Error
		}

		return lRslt;
	}

//===========================================================================
// Method    USBGetAuthKeyData
// ---------------------------------------------------------------------------
// Purpose   Get key data from security key via USB interface
// Input     -
// Output    usb_inf     key data (*pointer)
// Return    >=0         No error
//           -10         Failed to log into the security key (ACK)
//           -20         Failed to log into the security key
//           -30         Failed to get the security key info
//           -40         Failed to decode the license info.
//           -1          Failed to connect security key
//===========================================================================
    public static int USBGetAuthKeyData(AuthKeyInfo usb_inf){
	    Cls_UsbDeviceInfo	UsDevInf = new Cls_UsbDeviceInfo();
	    Cls_ConnectionInfo	ConnInf  = new Cls_ConnectionInfo();
	    long lRslt;
	    Cls_Byte Ack = new Cls_Byte();
    	int lRet = 0;

    	// Holds the first 24 bytes of the device description. It is used as the passport and,
    	// through its first 12 bytes, as the seed of the decode table.
    	byte temp[] = new byte[24];
    	// 128 bytes: 126 license bytes followed by a 2-byte checksum. DecodeLicenseData reads
    	// indices 0 to 127, so it must not be shorter.
    	byte data[] = new byte[128];

    	lRslt = CC1KJUsbKeyApi.GetUsbKeyInfo(UsDevInf);	// Get product info from
    	// Any value of 0 or more counts as success here, but the connection login below must
    	// return exactly 0.
    	if (lRslt >= 0) {								// USB KEY
			usb_inf.setbVersion(UsDevInf.bVersion);
			usb_inf.setwRevision(UsDevInf.wRevision);
			// If the device desc is shorter than 24 the last request of next routine will cause array(temp & baPassport) overflow.
			if (UsDevInf.sDeviceDesc != null && UsDevInf.sDeviceDesc.length() >= 24){
				// getBytes uses the platform default charset. Only the first 24 resulting bytes
				// are used.
				System.arraycopy(UsDevInf.sDeviceDesc.getBytes(), 0, temp, 0, 24);
				// Fills 24 of the 32 passport bytes; the last 8 keep their zero default.
				System.arraycopy(temp, 0, ConnInf.baPassport, 0, 24);
				lRslt = CC1KJUsbKeyApi.KeyConnectionLogin(ConnInf, Ack, data);
				if (lRslt == 0) {
					if (Ack.bValue == CC1KJUsbKeyApi.ACK) {
						// DecodeLicenseData decodes data in place, so filldatafromkey receives the
						// decoded bytes.
						if (DecodeLicenseData(data, temp) >= 0) {
							usb_inf.filldatafromkey(data, temp);
						} else {
							lRet = -40;
						}
					} else {
				        System.out.println("Failed to log into the security key. lRslt=0, but ACK=" + Ack.bValue);
				        lRet = -10;
					}
				} else {
			        System.out.println("Failed to log into the security key. lRslt = " + lRslt);
					lRet = -20;
				}

			} else {
				// Same code as a failed key connection in the header, so callers cannot tell a
				// short description apart from that.
				lRet = -1;
			}
	    } else {
	        System.out.println("Failed to get the security key info. lRslt = " + lRslt);
			lRet = -30;
	    }
    	return lRet;
    }

//=====================
// Info decode routine
//=====================
    static int DecodeLicenseData(byte data[], byte temp[]) {

		// Layout: bytes 0 to 3 are a seed and stay as they are, bytes 4 to 125 are encoded, and
		// bytes 126 and 127 are a big-endian checksum. Returns 0 or -1. data is changed in place,
		// and stays decoded even when the model name check fails.
		int  cnt1, cnt2;
		int  ksum;

		byte ktbl[]  = new byte[12];
		ksum = 0;
		byte btemp[] = new byte[2];

    	// Sums bytes 0 to 125 before decoding, so the checksum covers the encoded form. Each byte
    	// goes into slot 0 of a 2-byte buffer whose slot 1 stays zero.
    	for (cnt1=0; cnt1<126; cnt1++) {
			System.arraycopy(data, cnt1, btemp, 0, 1);
    		ksum = ksum + CUtility.Bytes2ToInt(btemp, 0);
    	}

    	// Keeps the low 16 bits. For example, a sum of 0x11234 becomes 0x1234, which must match
    	// data[126] = 0x12 and data[127] = 0x34.
    	ksum = ksum & 0xffff;
    	if (((data[126] & 0xff) == ((ksum>>8) & 0xff)) &&
				((data[127] & 0xff) == (ksum & 0xff))) {

			// The table starts as the first 12 passport bytes and is XORed with data[0..3] in
			// turn: ktbl[i] ^= data[i % 4].
			System.arraycopy(temp, 0, ktbl, 0, 12);
	    	cnt1 = 0;
	    	for (cnt2=0; cnt2<12; cnt2++) {
	    		ktbl[cnt2] = (byte)(ktbl[cnt2] ^ data[cnt1++]);
		    	if (cnt1 >= 4) {
			    	cnt1 = 0;
		    	}
    		}

	    	cnt1 = 0;
	    	// Decodes bytes 4 to 125 with the table, repeating every 12 bytes: data[4] ^= ktbl[0],
	    	// data[15] ^= ktbl[11], data[16] ^= ktbl[0].
	    	for (cnt2=4; cnt2<126; cnt2++) {
	    		data[cnt2] = (byte)(data[cnt2] ^ ktbl[cnt1++]);
		    	if (cnt1 >= 12) {
			    	cnt1 = 0;
	    		}
	    	}
	    	byte tmp[] = new byte[16];
	    	// Offset 0x1f - 4 = 27: 16 decoded bytes, from 27 through 42.
	    	System.arraycopy(data, (0x1f - 4), tmp, 0, 16);
	    	int cntcpr;
	    	for (cntcpr = 0; cntcpr < 16; cntcpr++) {	// Compare to parameter
				// CC_def.MODEL_NAME must have at least 16 elements. Any mismatching byte rejects
				// the license.
				if (tmp[cntcpr] != CC_def.MODEL_NAME[cntcpr]) {
		    		return (-1);
				}
	    	}
		} else {
			return (-1);
		}

		return 0;
	}

}
