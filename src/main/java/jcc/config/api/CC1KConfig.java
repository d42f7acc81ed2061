package jcc.config.api;

import java.util.prefs.Preferences;

/* One setting of the KVM Access configuration: key `key` in the Java system
 * Preferences node /apc/kvmaccess/<section> (the node itself for an empty section). */
public class CC1KConfig
{
	static final String ROOT = "/apc/kvmaccess";

	private final String m_Section;
	private final String m_Key;

	public CC1KConfig(String section, String key)
	{
		m_Section = section;
		m_Key = key;
	}

	private Preferences node()
	{
		return Preferences.systemRoot().node(m_Section.length() == 0 ? ROOT : ROOT + "/" + m_Section);
	}

	/* the stored value, or defValue when nothing is stored */
	public String getCfg(String defValue)
	{
		try {
			return node().get(m_Key, defValue);
		} catch (Exception e) {
			System.out.println("Can not read setting " + m_Section + "/" + m_Key + ": " + e);
			return defValue;
		}
	}

	int getCfg(int defValue)
	{
		try {
			return Integer.parseInt(getCfg(String.valueOf(defValue)).trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public void setCfg(String value)
	{
		try {
			Preferences p = node();
			p.put(m_Key, value);
			p.flush();
		} catch (Exception e) {
			System.out.println("Can not save setting " + m_Section + "/" + m_Key + ": " + e);
		}
	}
}
