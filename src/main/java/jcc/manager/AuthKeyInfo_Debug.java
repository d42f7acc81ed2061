/*
 * Reads a license record from a USB security key, checks and unscrambles it, keeps its fields, and
 * can build a scrambled 128-byte record for a device. USBGetAuthKeyData logs into the key with a
 * passport taken from the key's descriptor string and runs DecodeLicenseData on the returned
 * block. It then copies fields from fixed offsets and sets bInfoDateValid to 1 only when every
 * step succeeds. EIEncode4Dev refuses to run until that flag is 1; it then packs the stored fields
 * with a caller's hardware serial and time value, scrambles them and appends a checksum. main
 * either runs that sequence or lists attached USB devices through javax.usb.
 */
package jcc.manager;

import java.util.List;
import java.util.Random;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;

import jcc.auth.CUtility;

public class AuthKeyInfo_Debug
{
    public static final int DATA_KEY_LEN = 12;
    public static final int LICENSE_DATA_LEN = 128;
    public static final int CODEKEY_LEN = 128;
    public static final String MODEL_NAME = "CC-Auth-Key";
    /**
     * Ten bytes written verbatim at offset 116 of each encoded record.
     */
    public static final byte[] CC2000_SIGNATURE = new byte[]{'$', 'A', 'T', 'E', 'N', '#', 'C', 'C', '2', 'K'};
    // placeholder: the 128-byte code key shared with the device
    private static byte[] bCodeKey = new byte[CODEKEY_LEN];
    public static final int MODEL_NAME_LEN = 16;
    public static final int SERIAL_NUMBER_LEN = 20;
    public static final int HWSN_LEN = 6;
    public static final int EN_KEY_LEN = DATA_KEY_LEN*2;
    public static final int EN_DATA_LEN = LICENSE_DATA_LEN/2;

    private int bInfoDateValid = 0;		// 1: Valid, 0: Invalid
    private int bVersion;
    private int wRevision;
    private int bLicenseSlaves = 0;
    /**
     * Defaults to 16 until a key is read, so EIGetLicense reports 16 nodes when nothing is loaded.
     */
    private int wLicenseNodes = 16;
    private byte[] sModelName = new byte[MODEL_NAME_LEN];		// "CC-Auth-Key"
    private byte[] sSerialNo = new byte[SERIAL_NUMBER_LEN];
    private byte[] bHWSN = new byte[HWSN_LEN];
    /**
     * The first 12 bytes seed the unscrambling key in DecodeLicenseData; the last 12 go into
     * encoded records at offset 96.
     */
    private byte[] bLicenseKey = new byte[DATA_KEY_LEN*2];
    /**
     * Only the first 64 bytes are ever filled: from decoded offsets 62 to 125, or by copy.
     */
    private byte[] bLicenseData = new byte[LICENSE_DATA_LEN];

    /**
     * Returns 0 on success, or a negative code for the step that failed: -30 key info, -1
     * descriptor too short, -20 login call, -10 login refused, -40 bad checksum or model name.
     * Fields are written into the argument object.
     */
    public int USBGetAuthKeyData(AuthKeyInfo_Debug authkeyinfo)
    {
        ////////////get device info////////////////////////////////
        Cls_UsbDeviceInfo oCls_UsbDeviceInfo = new Cls_UsbDeviceInfo();

        long lRslt = -1;
        lRslt = CC1KJUsbKeyApi.GetUsbKeyInfo(oCls_UsbDeviceInfo);
        if (lRslt < 0L) {
            DebugCenter.putDebug("Failed to get the security key info. lRslt = " + lRslt);
            return -30;
        }
        ///////////////////////////////////////////////////////////

        authkeyinfo.bVersion = oCls_UsbDeviceInfo.bVersion;
        authkeyinfo.wRevision = oCls_UsbDeviceInfo.wRevision;
        if (oCls_UsbDeviceInfo.sDeviceDesc == null
                || oCls_UsbDeviceInfo.sDeviceDesc.length() < 20) {
            return -1;
        }

        byte[] bLicenseKey = new byte[DATA_KEY_LEN * 2];
        byte[] SecureContent = new byte[128];
        Cls_Byte refACK = new Cls_Byte();
        // The first 24 bytes of the descriptor string, encoded with the platform charset, become
        // both the license key and the login passport.
        System.arraycopy(oCls_UsbDeviceInfo.sDeviceDesc.getBytes(), 0, bLicenseKey, 0, bLicenseKey.length);

        Cls_ConnectionInfo oCls_ConnectionInfo = new Cls_ConnectionInfo();
        ////////////////////////////////////////////////////////////////
        System.arraycopy(bLicenseKey, 0, oCls_ConnectionInfo.baPassport, 0, 24);
        ////////////////////////////////////////////////////////////////
        lRslt = CC1KJUsbKeyApi.KeyConnectionLogin(oCls_ConnectionInfo, refACK, SecureContent);
        if (lRslt != 0) {
            DebugCenter.putDebug("Failed to log into the security key. lRslt = " + lRslt);
            return -20;
        }
        // A zero return code with a nonzero acknowledgement byte still counts as a refused login.
        if (refACK.bValue != 0x00) {
            DebugCenter.putDebug("Failed to log into the security key. lRslt=0, but ACK=" + refACK);
            return -10;
        }

        // DecodeLicenseData unscrambles SecureContent in place, so the offsets below read plain
        // fields.
        if (DecodeLicenseData(SecureContent,bLicenseKey)< 0) {
            return -40;
        }

        // Decoded layout: serial at 4–23, slaves at 24, nodes big-endian at 25–26, model name at
        // 27–42, hardware serial at 43–48, license data at 62–125. Slaves is read as a signed
        // byte, so stored values above 127 come out negative.
        authkeyinfo.bLicenseSlaves = SecureContent[24];
        authkeyinfo.wLicenseNodes = CUtility.Bytes2ToInt_big(SecureContent,25);
        System.arraycopy(SecureContent, 27, authkeyinfo.sModelName, 0, MODEL_NAME_LEN);
        System.arraycopy(SecureContent, 4, authkeyinfo.sSerialNo, 0, SERIAL_NUMBER_LEN);
        System.arraycopy(SecureContent, 43, authkeyinfo.bHWSN, 0, HWSN_LEN);
        System.arraycopy(bLicenseKey, 0, authkeyinfo.bLicenseKey, 0, bLicenseKey.length);
        System.arraycopy(SecureContent, 62, authkeyinfo.bLicenseData, 0, LICENSE_DATA_LEN/2);

        authkeyinfo.bInfoDateValid = 1;

        return 0;
    }

    /**
     * Checks the trailing two-byte checksum, derives a 12-byte key, unscrambles bytes 4–125 in
     * place and checks the model name; returns 0 or -1. The checksum is compared before
     * unscrambling, so it covers the scrambled bytes.
     */
    int DecodeLicenseData(byte[] SecureData, byte[] bLicenseKey)
    {
        byte[] k = new byte[DATA_KEY_LEN];
        byte[] u2Tmp = new byte[2];
        int iSum = 0;
        int iPos = 0;

        // Each of bytes 0–125 goes into the first slot of a two-byte buffer whose second slot
        // stays zero, and CUtility.Bytes2ToInt converts it. The low 16 bits of the sum must equal
        // byte 126 (high) and byte 127 (low).
        for (int i = 0; i < LICENSE_DATA_LEN - 2; i++) {
            System.arraycopy(SecureData, i, u2Tmp, 0, 1);
            iSum += CUtility.Bytes2ToInt(u2Tmp, 0);
        }

        iSum &= 0xFFFF;

        if (!(SecureData[LICENSE_DATA_LEN - 2] == (byte) ((iSum >> 8) & 0xFF)
                && SecureData[LICENSE_DATA_LEN - 1] == (byte) (iSum & 0xFF))) {
            return -1;
        }

        iPos = 0;
        System.arraycopy(bLicenseKey, 0, k, 0, DATA_KEY_LEN);
        // DATA_KEY_LEN/3 is 4, so the key is the first 12 license-key bytes XORed with block bytes
        // 0,1,2,3,0,1,2,3,0,1,2,3. Bytes 0–3 act as a per-block seed and are never changed
        // themselves.
        for (int i = 0; i < DATA_KEY_LEN; i++) {
            k[i] ^= SecureData[iPos++];
            if (iPos >= (DATA_KEY_LEN / 3)) {
                iPos = 0;
            }
        }

        iPos = 0;
        // Bytes 4–125 are XORed with the key, which repeats every 12 bytes: byte 4 uses k[0], and
        // byte 16 uses k[0] again. The checksum bytes are left as they are.
        for (int i = (0 + 4); i < LICENSE_DATA_LEN - 2; i++) {
            SecureData[i] ^= k[iPos++];
            if (iPos >= DATA_KEY_LEN) {
                iPos = 0;
            }
        }

        // Only MODEL_NAME.length() bytes at offset 27 are compared, so padding after the name in
        // the 16-byte field is not checked.
        byte[] ModelName = new byte[MODEL_NAME.length()];
        System.arraycopy(SecureData, 27, ModelName, 0, MODEL_NAME.length());
        String strModelName = new String(ModelName);
        if(!strModelName.equals(MODEL_NAME))
        {
            return -1;
        }
        return 0;
    }

    /**
     * Builds a 128-byte record in out_en_data, which needs at least 128 bytes; hwsn needs at least
     * HWSN_LEN. Returns -1 without touching the buffer unless a key was read successfully.
     */
    public int EIEncode4Dev(byte[] out_en_data, byte[] hwsn, long tms)
    {
        if(bInfoDateValid != 1)
        {
            return -1;
        }

        Random generator = new Random();
        // Bytes 0–3 of this random fill become the scrambling seed, and bytes 114–115, which no
        // field overwrites, stay random.
        generator.nextBytes(out_en_data);

        //Attention: the bytes 0 ~ 3 keep the random code

        System.arraycopy(bLicenseData, 0, out_en_data, 4, 64);// the first half of bLicenseData.(64)

        // Only the low 32 bits of tms are kept, big-endian: tms 0x0000018F12345678 gives bytes 12
        // 34 56 78 at offsets 68–71.
        out_en_data[68] =(byte)((tms>>24)&0xffL);
        out_en_data[69] =(byte)((tms>>16)&0xffL);
        out_en_data[70] =(byte)((tms>>8)&0xffL);
        out_en_data[71] =(byte)((tms>>0)&0xffL);

        out_en_data[72] = (byte)0x96;

        out_en_data[73] = (byte)bLicenseSlaves;

        out_en_data[74] = (byte)((wLicenseNodes>>8)&0xFF);
        out_en_data[75] = (byte)(wLicenseNodes&0xFF);

        System.arraycopy(sSerialNo,0,out_en_data,76,SERIAL_NUMBER_LEN);

        System.arraycopy(bLicenseKey,DATA_KEY_LEN,out_en_data,96,DATA_KEY_LEN);// backward, we start from the 12 of bLicenseKey

        System.arraycopy(hwsn,0,out_en_data,108,HWSN_LEN);

        System.arraycopy(CC2000_SIGNATURE,0,out_en_data,116,CC2000_SIGNATURE.length);

        int iPos = 0;
        // Uses the same cycle as the key step in DecodeLicenseData: bytes 4–125 are XORed with
        // bytes 0–3 in turn, so byte 4 uses byte 0 and byte 8 uses byte 0 again. Reads come from
        // 0–3 and writes start at 4, so the seed is never altered.
        for (int i = (0 + 4); i < LICENSE_DATA_LEN - 2; i++) {
            out_en_data[i] ^= out_en_data[iPos++];
            if (iPos >= (DATA_KEY_LEN/3)) {
                iPos = 0;
            }
        }

        byte[] u2Tmp = new byte[2];
        int iSum = 0;
        // The checksum is taken after scrambling, the same way DecodeLicenseData checks it, and
        // stored big-endian in bytes 126–127.
        for (int i = 0; i < LICENSE_DATA_LEN - 2; i++) {
            System.arraycopy(out_en_data, i, u2Tmp, 0, 1);
            iSum += CUtility.Bytes2ToInt(u2Tmp, 0);
        }
        iSum &= 0xFFFF;
        out_en_data[LICENSE_DATA_LEN - 2] = (byte) ((iSum >> 8) & 0xFF);
        out_en_data[LICENSE_DATA_LEN - 1] = (byte)(iSum&0xFF);

        // This final XOR covers the seed and checksum bytes as well.
        for (int i = 0; i < CODEKEY_LEN; i++) {
            out_en_data[i] ^= bCodeKey[i];
        }
        return 0;

    }


    /**
     * Writes the fields into one flat buffer: a header, then the length-prefixed model name and
     * serial, hardware serial, license key and license data. With the fixed sizes the total is
     * 12+2+16+2+20+6+24+128 = 210 bytes; license data starts at offset 82, and 64 bytes are copied
     * there.
     */
    public byte[] Genkeybytes()
    {
        byte[] key;
        int len;

        // 12 header bytes: valid flag, version, revision, slaves (2 bytes each) and nodes (4 bytes)
        len = 12 + 2 + sModelName.length + 2 + sSerialNo.length + HWSN_LEN + DATA_KEY_LEN*2 + LICENSE_DATA_LEN;
        key = new byte[len];

        int idx=0;
        CUtility.IntToBytes2(bInfoDateValid, key, idx);
        idx += 2;
        CUtility.IntToBytes2(bVersion, key, idx);
        idx += 2;
        CUtility.IntToBytes2(wRevision, key, idx);
        idx += 2;
        CUtility.IntToBytes2(bLicenseSlaves,key,idx);
        idx += 2;
        CUtility.LongToBytes4(wLicenseNodes,key,idx);
        idx += 4;
        CUtility.IntToBytes2(sModelName.length,key, idx);
        idx += 2;
        System.arraycopy(sModelName,0,key, idx,sModelName.length);
        idx += sModelName.length;
        CUtility.IntToBytes2(sSerialNo.length,key, idx);
        idx += 2;
        System.arraycopy(sSerialNo,0,key, idx,sSerialNo.length);
        idx += sSerialNo.length;
        System.arraycopy(bHWSN,0,key, idx,HWSN_LEN);
        idx += HWSN_LEN;
        System.arraycopy(bLicenseKey,0,key, idx,DATA_KEY_LEN*2);
        idx += DATA_KEY_LEN*2;
        System.arraycopy(bLicenseData,0,key, idx,LICENSE_DATA_LEN/2);

        return key;
    }

    public void setDateValid(int valid)
    {
        this.bInfoDateValid = valid;
    }
    /**
     * Model name and serial arrays are replaced with fresh copies sized to the source. Hardware
     * serial, license key and license data are copied into this object's existing arrays.
     */
    public void copy(AuthKeyInfo_Debug authkeyinfo)
    {
        this.bInfoDateValid = authkeyinfo.bInfoDateValid;
        this.bVersion = authkeyinfo.bVersion;
        this.wRevision = authkeyinfo.wRevision;
        this.bLicenseSlaves = authkeyinfo.bLicenseSlaves;
        this.wLicenseNodes = authkeyinfo.wLicenseNodes;
        this.sModelName = new byte[authkeyinfo.sModelName.length];
        System.arraycopy(authkeyinfo.sModelName,0,this.sModelName,0,authkeyinfo.sModelName.length);
        this.sSerialNo = new byte[authkeyinfo.sSerialNo.length];
        System.arraycopy(authkeyinfo.sSerialNo,0,this.sSerialNo,0,authkeyinfo.sSerialNo.length);
        System.arraycopy(authkeyinfo.bHWSN,0,this.bHWSN,0, HWSN_LEN);
        System.arraycopy(authkeyinfo.bLicenseKey,0,this.bLicenseKey, 0,DATA_KEY_LEN*2);
        System.arraycopy(authkeyinfo.bLicenseData,0,this.bLicenseData, 0,LICENSE_DATA_LEN/2);
    }

    /**
     * Returns "N/A" while no key has been read. Otherwise the serial is decoded with the platform
     * charset, including any trailing zero bytes.
     */
    public String getSerialNO()
    {
        if(sSerialNo.length == 0)
        {
            return "";
        }
        if(bInfoDateValid == 0)
        {
            return "N/A";
        }
        return (new String(sSerialNo));
    }

    public int getLicenseNodes()
    {
        return wLicenseNodes;
    }
    /**
     * Writes slaves into slaves_nodes[0] and nodes into slaves_nodes[1], so the array needs at
     * least two slots. Returns 0 whether or not a key has been read; with no key the values are 0
     * and 16.
     */
    public int EIGetLicense(int[] slaves_nodes)
    {
        if(bInfoDateValid == 1)
        {
            slaves_nodes[0] = bLicenseSlaves;
            slaves_nodes[1] = wLicenseNodes;
            return 0;
        }
        slaves_nodes[0] = bLicenseSlaves;
        slaves_nodes[1] = wLicenseNodes;
        return 0;
    }

    /**
     * Copies the 64 stored license-data bytes to the start of out_en_data when a key has been
     * read; otherwise returns -1.
     */
    int EIEncode4Dev(byte[] out_en_data)
    {
        if(bInfoDateValid == 1)
        {
            System.arraycopy(bLicenseData,0, out_en_data,0,LICENSE_DATA_LEN/2);
            return 0;
        }
        return -1;
    }

    /**
     * Returns true only when the key library initializes and the HID device search also succeeds.
     */
    boolean init(byte[] buf)
    {
        boolean bRlst = false;
        bRlst = CC1KJUsbKeyApi.init(null);
        if (bRlst == true) {
            int ilen = 0;
            Cls_Byte UsbLib_enum_ack = new Cls_Byte();
            bRlst = CC1KJUsbKeyApi.FindHidDevices(UsbLib_enum_ack);
        }
        return bRlst;
    }

    public static void main(String[] args) {

        // Fixed to "USB", so main takes the device-listing branch below.
        String keyType = "USB";

        if(keyType.equalsIgnoreCase("ATEN"))
        {
            byte[] buf = new byte[32];
            AuthKeyInfo_Debug authkeyinfo = new AuthKeyInfo_Debug();

            if(authkeyinfo.init(buf) == true)
            {

                authkeyinfo.USBGetAuthKeyData(authkeyinfo);
                byte[] hwsn = {0x00, 0x10, 0x74, 0x34, 0x00, 0x21};
                byte[] out_en_data = new byte[128];
                long tms = System.currentTimeMillis();
                out_en_data = new byte[128];

                int ret = -1;
                ret = authkeyinfo.EIEncode4Dev(out_en_data, hwsn, tms);
                if(ret >= 0)
                {
                    DebugCenter.putDebug("Success");
                }
                else
                {
                    DebugCenter.putDebug("Failed");
                }
            }
            else
            {
                System.out.println("Failed to find usb key.");
            }
        }
        else
        {
            try {
                getUsbDeviceList();
            } catch (UsbException e) {
                e.printStackTrace();
                System.out.println("Exception at list general USB devices");
            }
        }

    }




    /**
     * List the USB devices attached to the computer.
     *
     * @throws UsbException
     */
    public static void getUsbDeviceList() throws UsbException {
        //从操作系统中获取 UsbServices
        final UsbServices services = UsbHostManager.getUsbServices();
        //通过 UsbHub 获取插线的USB设备
        listUsbDevices(services.getRootUsbHub());
    }


    /**
     * List attached devices on the specified USB hub.
     */
    @SuppressWarnings("unchecked")
    public static void listUsbDevices(final UsbHub hub) {
        //遍历全部外接USB 设备
        for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
            System.out.println(device);
            //若是外接USB设备发现了USBHUB，则继续进行遍历
            if (device.isUsbHub()) {
                listUsbDevices((UsbHub) device);
            } else {
                // Failures are caught per device, so one unreadable device does not stop the
                // listing.
                try {
                    // 打印出USB设备信息
                    String s = "";
                    UsbConfiguration configuration = device.getActiveUsbConfiguration();
                    s = device.getUsbDeviceDescriptor().toString();
                    s = device.getSerialNumberString();

                    String manufacturerString = device.getManufacturerString();
                    String productString = device.getProductString();
                    System.out.println("<--------- Company: " + manufacturerString + ", Product: " + productString + " -------->");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
