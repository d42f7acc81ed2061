package jcc.auth;

import java.util.Random;

/* The licence read from the USB authentication key. Filled by
 * CC1KJUsbKeyserv.USBGetAuthKeyData only after the key data passed its checksum
 * and model check; until then it is invalid and grants nothing. */
public class AuthKeyInfo
{
	static final int DATA_KEY_LEN = 12;
	static final int LICENSE_DATA_LEN = 128;
	static final int SERIAL_NUMBER_LEN = 20;
	static final int HWSN_LEN = 6;
	static final byte[] CC2000_SIGNATURE = { '$', 'A', 'T', 'E', 'N', '#', 'C', 'C', '2', 'K' };

	private boolean m_bValid = false;
	private short m_bVersion;
	private int m_wRevision;
	private int m_bLicenseSlaves = 0;
	private int m_wLicenseNodes = 0;
	private byte[] m_sSerialNo = new byte[SERIAL_NUMBER_LEN];
	private byte[] m_bLicenseKey = new byte[DATA_KEY_LEN * 2];
	private byte[] m_bLicenseData = new byte[LICENSE_DATA_LEN / 2];

	public void setbVersion(short version)
	{
		m_bVersion = version;
	}

	public void setwRevision(int revision)
	{
		m_wRevision = revision;
	}

	/* data: the 128 decoded licence bytes, key: the 24-byte key from the device descriptor */
	public void filldatafromkey(byte[] data, byte[] key)
	{
		m_bLicenseSlaves = data[24] & 0xFF;
		m_wLicenseNodes = ((data[25] & 0xFF) << 8) | (data[26] & 0xFF);
		System.arraycopy(data, 4, m_sSerialNo, 0, SERIAL_NUMBER_LEN);
		System.arraycopy(key, 0, m_bLicenseKey, 0, DATA_KEY_LEN * 2);
		System.arraycopy(data, 62, m_bLicenseData, 0, LICENSE_DATA_LEN / 2);
		m_bValid = true;
	}

	public boolean isValid()
	{
		return m_bValid;
	}

	/* serial number of the key, "" without a valid key */
	public String getSerialNO()
	{
		return m_bValid ? new String(m_sSerialNo).trim() : "";
	}

	public int getLicenseNodes()
	{
		return m_bValid ? m_wLicenseNodes : 0;
	}

	/* Builds the 128-byte EI block a device checks at a PLC login:
	 * licence data, time, slaves, nodes, serial, key half, device MAC, signature. */
	public int EIEncode4Dev(byte[] out, byte[] hwsn, long tms)
	{
		if (!m_bValid)
			return -1;

		new Random().nextBytes(out);	// bytes 0..3 stay random
		System.arraycopy(m_bLicenseData, 0, out, 4, LICENSE_DATA_LEN / 2);
		out[68] = (byte) (tms >> 24);
		out[69] = (byte) (tms >> 16);
		out[70] = (byte) (tms >> 8);
		out[71] = (byte) tms;
		out[72] = (byte) 0x96;
		out[73] = (byte) m_bLicenseSlaves;
		out[74] = (byte) (m_wLicenseNodes >> 8);
		out[75] = (byte) m_wLicenseNodes;
		System.arraycopy(m_sSerialNo, 0, out, 76, SERIAL_NUMBER_LEN);
		System.arraycopy(m_bLicenseKey, DATA_KEY_LEN, out, 96, DATA_KEY_LEN);
		System.arraycopy(hwsn, 0, out, 108, HWSN_LEN);
		System.arraycopy(CC2000_SIGNATURE, 0, out, 116, CC2000_SIGNATURE.length);

		int pos = 0;
		for (int i = 4; i < LICENSE_DATA_LEN - 2; i++) {
			out[i] ^= out[pos++];
			if (pos >= DATA_KEY_LEN / 3)
				pos = 0;
		}
		int sum = 0;
		for (int i = 0; i < LICENSE_DATA_LEN - 2; i++)
			sum += out[i] & 0xFF;
		out[LICENSE_DATA_LEN - 2] = (byte) (sum >> 8);
		out[LICENSE_DATA_LEN - 1] = (byte) sum;
		// the device-shared code key of the final XOR pass is not part of this tree
		// (AuthKeyInfo_Debug holds only a zero placeholder), so that pass is left out
		return 0;
	}
}
