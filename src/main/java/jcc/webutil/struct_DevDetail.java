package jcc.webutil;

/* Firmware-upgrade details of a device model. */
public class struct_DevDetail
{
	private final String m_UpgradeAction;
	private final String m_UpgradePara;

	struct_DevDetail(String action, String para)
	{
		m_UpgradeAction = action;
		m_UpgradePara = para;
	}

	/* CGI action on the device that takes the firmware file */
	public String getUpgradeAction()
	{
		return m_UpgradeAction;
	}

	/* query of the upgrade request; ids: node IDs one a line, "#" stays for the device session ID */
	public String getUpgradePara(String ids, String option)
	{
		String list = String.join(",", ids.trim().split("\\s+"));
		return m_UpgradePara.replace("{0}", list).replace("{1}", option);
	}
}
