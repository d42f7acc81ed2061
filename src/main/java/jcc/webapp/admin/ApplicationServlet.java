package jcc.webapp.admin;

import jcc.webutil.globaltype;

/* The web application's global data, shared with the manager (same JVM). */
public class ApplicationServlet
{
	private static globaltype m_globaltype;

	public static synchronized globaltype getGlobalType()
	{
		if (m_globaltype == null)
			m_globaltype = new globaltype();
		return m_globaltype;
	}
}
