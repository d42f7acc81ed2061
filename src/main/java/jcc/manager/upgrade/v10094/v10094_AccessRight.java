package jcc.manager.upgrade.v10094;

import java.nio.charset.StandardCharsets;

/* One access right of a user or group (a value of atenCCUserGpAccessMethod):
 * the length-prefixed device ID (UTF-8) followed by the access data, kept as read. */
public class v10094_AccessRight {
	public String m_DeviceID = "";
	String m_DevName = "";
	protected byte[] m_Access = new byte[0];

	public void FetchAccessRight(byte[] data) {
		int len = v10094_CUtility.Bytes2ToInt(data, 0);
		m_DeviceID = new String(data, 2, len, StandardCharsets.UTF_8);
		m_Access = new byte[data.length - 2 - len];
		System.arraycopy(data, 2 + len, m_Access, 0, m_Access.length);
	}

	public byte[] GenAccessRight() {
		byte[] id = m_DeviceID.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[2 + id.length + m_Access.length];
		v10094_CUtility.IntToBytes2(id.length, data, 0);
		System.arraycopy(id, 0, data, 2, id.length);
		System.arraycopy(m_Access, 0, data, 2 + id.length, m_Access.length);
		return data;
	}

	public void setDevName(String name) {
		m_DevName = name;
	}
}
