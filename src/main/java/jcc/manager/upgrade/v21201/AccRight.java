package jcc.manager.upgrade.v21201;

import java.nio.charset.StandardCharsets;

import jcc.manager.upgrade.v10094.v10094_AccessRight;

/* The 2.1.201 access right: the device ID record of 1.0.094 whose access data is
 * the length-prefixed operation rights string (e.g. "F,PN,SNT,"). */
public class AccRight extends v10094_AccessRight {

	public String getdevID() {
		return m_DeviceID;
	}

	public void setdevID(String id) {
		m_DeviceID = id;
	}

	public String getAccOpRights() {
		if (m_Access.length < 2)
			return "";
		int len = Math.min(CUtility.Bytes2ToInt(m_Access, 0), m_Access.length - 2);
		return new String(m_Access, 2, len, StandardCharsets.UTF_8);
	}

	public void setAccOpRights(String rights) {
		byte[] r = rights.getBytes(StandardCharsets.UTF_8);
		m_Access = new byte[2 + r.length];
		CUtility.IntToBytes2(r.length, m_Access, 0);
		System.arraycopy(r, 0, m_Access, 2, r.length);
	}
}
