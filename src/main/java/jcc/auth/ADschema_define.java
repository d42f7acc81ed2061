package jcc.auth;

/* Names and CC device types of the CC data. A CC type is (family << 8) | node, node 0xFF a device
 * (root), 0 a KVM port, 1 a power outlet, 2 a serial port. */
public class ADschema_define
{
	public static final String tomcat_keystorename = ".keystore";
	public static final String ads_keystorename = ".adskeystore";

	private static final int FAM_APCPDU = 0x20;
	private static final int FAM_APCKVM = 0x21;
	// installation model name prefix -> family
	private static final String[] MODELS = { "AP", "KVM", "KN", "KH", "KL", "CS", "PN", "SN", "EM" };
	private static final int[] FAMILY = { FAM_APCPDU, FAM_APCKVM, 0x0e, 0x0e, 0x0e, 0x0e, 0x0d, 0x0c, 0x13 };

	/* CC type of a node of an installation report by its model name ("<model>" for the device,
	 * "<model>@<k>" for its ports: o outlet, s serial port, else KVM port); 0 when unknown */
	public static int getCCType_byInstMdNM(String model)
	{
		String m = model.trim().toUpperCase();
		int at = m.indexOf('@');
		for (int i = 0; i < MODELS.length; i++) {
			if (!m.startsWith(MODELS[i]))
				continue;
			if (at < 0)
				return (FAMILY[i] << 8) | 0xFF;
			char k = (at + 1 < m.length()) ? m.charAt(at + 1) : 'K';
			return (FAMILY[i] << 8) | (k == 'O' ? 1 : k == 'S' ? 2 : 0);
		}
		return 0;
	}

	public static boolean isAPCPDU_root(int type)
	{
		return (type & 0xFFFF) == ((FAM_APCPDU << 8) | 0xFF);
	}

	public static boolean isAPCPDU_port(int type)
	{
		return (type & 0xFFFF) == ((FAM_APCPDU << 8) | 1);
	}

	public static boolean isAPCKVM_root(int type)
	{
		return (type & 0xFFFF) == ((FAM_APCKVM << 8) | 0xFF);
	}

	public static boolean isAPCdev_root(int type)
	{
		return isAPCPDU_root(type) || isAPCKVM_root(type);
	}
}
