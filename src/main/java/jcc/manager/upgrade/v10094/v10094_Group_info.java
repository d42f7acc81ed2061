/*
 * Group entry built from an id, a display name and connection parameters; its DN joins the id, a
 * fixed Users/CC2000 container and the connection's base DN, and toString shows the name.
 */
package jcc.manager.upgrade.v10094;

import java.util.Vector;

import jcc.auth.Conn_Para;

public class v10094_Group_info  extends v10094_UG_Common
{
	private String m_GPauthorID = ""; 
	
	
	public String getauthsrvID() 
	{
		return m_GPauthorID;
	}
	public v10094_Group_info( String idName, String Name, Conn_Para connobj )
	{
		super();
		g_ConObj = connobj;
		init();
		m_Name = Name;
		m_idName = idName;
		m_DN = "CN=" + m_idName + ",cn=Users,cn=CC2000," + g_ConObj.getBaseDN();
	
	}
	
	private int init() 
	{
		m_Description = null;	
		m_AccessRightVect = new Vector();
		return 0;
	}	
	
	public String toString()
	{
		return m_Name;
	}
 	
}
