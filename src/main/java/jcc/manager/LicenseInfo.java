package jcc.manager;

import java.util.HashMap;

import jcc.auth.AuthKeyInfo;

/* The licence of this server, read from the USB authentication key. A licence seat
 * is held per user name (further sessions of the same user share it); the seat count
 * is the node count of the key. Without a valid key: no seats, no EI data. */
public class LicenseInfo {

	private static LicenseInfo license = new LicenseInfo();

	private AuthKeyInfo m_KeyInfo = new AuthKeyInfo();
	private final HashMap<String, Integer> m_Users = new HashMap<String, Integer>();	// user -> sessions
	private int m_nSessions = 0;
	private int m_nStatus = 0;	// 1 while the built-in administrator is logged in

	public static LicenseInfo getLicense() {
		return license;
	}

	/* (re)reads the key */
	public synchronized void loadLicense() {
		AuthKeyInfo info = new AuthKeyInfo();
		int ret = -1;
		try {
			if (CC1KJUsbKeyserv.checkkey() >= 0)
				ret = CC1KJUsbKeyserv.USBGetAuthKeyData(info);
		} catch (Exception | LinkageError e) {
			DebugCenter.putDebug("Can not access the authentication key: " + e, 0);
		}
		if (ret < 0) {
			DebugCenter.putDebug("No valid authentication key found (" + ret + "), no licence granted.", 0);
			info = new AuthKeyInfo();
		}
		m_KeyInfo = info;
	}

	/* serial number of the key plugged in now, "" without a valid key */
	public synchronized String getAuthenticationKeySN() {
		loadLicense();
		return m_KeyInfo.getSerialNO();
	}

	/* fills ei (128 bytes) for a PLC login to the device with this MAC; < 0 without a valid key */
	public synchronized int getAuthenticationEIData(byte[] mac, int syncTime, byte[] ei) {
		return m_KeyInfo.EIEncode4Dev(ei, mac, syncTime & 0xFFFFFFFFL);
	}

	/* takes a seat for a session of this user; < 0 when none is left */
	public synchronized int acquireLicenseNumber(String user) {
		Integer n = m_Users.get(user);
		if (n == null && m_Users.size() >= getLicenseNumber()) {
			DebugCenter.putDebug("No licence left for the user " + user + ".", 1);
			return -1;
		}
		m_Users.put(user, n == null ? 1 : n + 1);
		m_nSessions++;
		return m_Users.size();
	}

	public synchronized void releaseLicenseNumber(String user) {
		Integer n = m_Users.get(user);
		if (n == null)
			return;
		if (n <= 1)
			m_Users.remove(user);
		else
			m_Users.put(user, n - 1);
		m_nSessions--;
	}

	public synchronized void setLicenseStatus(int status) {
		m_nStatus = status;
	}

	public synchronized int getLicenseStatus() {
		return m_nStatus;
	}

	public synchronized int getLicenseNumber() {
		return m_KeyInfo.getLicenseNodes();
	}

	public synchronized int getSessionNumber() {
		return m_nSessions;
	}

	/* seats in use */
	public synchronized int getConnectionNumber() {
		return m_Users.size();
	}
}
