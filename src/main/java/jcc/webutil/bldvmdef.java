package jcc.webutil;

import java.io.InputStream;
import java.util.Properties;

/* Blade chassis / service-processor sub-type definition: the management-module class that serves it. */
public class bldvmdef
{
	private static Properties m_defs;

	private final String m_mngmodel;

	private bldvmdef(String mngmodel)
	{
		m_mngmodel = mngmodel;
	}

	public static synchronized bldvmdef get_def(String subtype)
	{
		if (m_defs == null) {
			m_defs = new Properties();
			try (InputStream in = bldvmdef.class.getResourceAsStream("bldvmdef.properties")) {
				m_defs.load(in);
			} catch (Exception e) {
				System.out.println("bldvmdef: can not read bldvmdef.properties: " + e);
			}
		}
		return new bldvmdef(m_defs.getProperty(subtype.trim().toLowerCase(), ""));
	}

	/* fully qualified class name, "" for an unknown sub-type */
	public String getjava_mngmodel()
	{
		return m_mngmodel;
	}
}
