package jcc.manager.upgrade.v22210;

/* The 2.2.210 blade/VM admin record (atenCCDevicebldvmsrv): the 2.1.201 record
 * followed by the monitoring flag and interval (2 bytes each). */
public class Device_info_bldvm extends jcc.manager.upgrade.v21201.Device_info_bldvm {

	private int m_adminAuto = 0;
	private int m_adminAutotm = 20;

	public void setadminpara(int auto, int autotm, String ip, int contype, int port, int port2, String user,
			String psw, String userfld, String pswfld, int tmout, String srv) {
		super.setadminpara(ip, contype, port, port2, user, psw, userfld, pswfld, tmout, srv);
		m_adminAuto = auto;
		m_adminAutotm = autotm;
	}

	public int getAdminAuto() {
		return m_adminAuto;
	}

	public int getAdminAutotm() {
		return m_adminAutotm;
	}

	public byte[] encode() {
		byte[] base = super.encode();
		byte[] b = new byte[base.length + 4];
		System.arraycopy(base, 0, b, 0, base.length);
		CUtility.IntToBytes2(m_adminAuto, b, base.length);
		CUtility.IntToBytes2(m_adminAutotm, b, base.length + 2);
		return b;
	}

	public void decode(byte[] data) {
		super.decode(data);
		int end = super.encode().length;
		if (data.length >= end + 4) {
			m_adminAuto = CUtility.Bytes2ToInt(data, end);
			m_adminAutotm = CUtility.Bytes2ToInt(data, end + 2);
		}
	}
}
