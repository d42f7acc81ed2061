package jcc.auth;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import jcc.manager.upgrade.v22210.Device_info_bldvm;

/* A polled (generic) device: its entry under cn=Devices with the admin settings
 * of its atenCCDevicebldvmsrv record */
public class PollingDevInfo
{
	private Attributes m_attrs;
	private Device_info_bldvm m_bldvm = new Device_info_bldvm();

	PollingDevInfo(Attributes attrs)
	{
		m_attrs = attrs;
		try {
			Attribute a = attrs.get("atenCCDevicebldvmsrv");
			if (a != null)
				m_bldvm.decode((byte[]) a.get());
		} catch (Exception e) {
			System.out.println("PollingDevInfo: bad admin record - " + e);
		}
	}

	public String getDevID() { return AD_Operate.get(m_attrs, "cn", ""); }
	public int getCCtype() { return AD_Operate.num(m_attrs, "atenCCDeviceType", 0); }
	public String getUUID() { return AD_Operate.get(m_attrs, "atenCCUUID", ""); }
	public String getdbkeyTP() { return m_bldvm.gettype2ID(); }
	public String getsrvID() { return m_bldvm.getAdminCCsrv(); }
	public String getadminIP() { return m_bldvm.getAdminIP(); }
	public int getadminPort() { return m_bldvm.getAdminPort(); }
	public int getadminPort2() { return m_bldvm.getAdminPort2(); }
	public int getadmincontype() { return m_bldvm.getAdmincontype(); }
	public String getadminUsrname() { return m_bldvm.getAdminuser(); }
	public String getadminPsw() { return m_bldvm.getAdminPsw(); }
	public String getadminUsrnameFld() { return m_bldvm.getAdminUerfld(); }
	public String getadminPswFld() { return m_bldvm.getAdminPswfld(); }
	public int getadminTmout() { return m_bldvm.getAdminTmout(); }
	public int getadminauto() { return m_bldvm.getAdminAuto(); }
	public int getadminautotm() { return m_bldvm.getAdminAutotm(); }
}
