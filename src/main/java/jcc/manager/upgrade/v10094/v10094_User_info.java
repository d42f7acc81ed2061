/*
 * Represents one user entry: the constructor stores the connection parameters, resets the
 * description and access rights, then builds the DN under cn=Users from the name and base DN.
 */
package jcc.manager.upgrade.v10094;

import java.util.Vector;

import jcc.auth.Conn_Para;

public class v10094_User_info extends v10094_UG_Common
{
	public v10094_User_info ( String name, Conn_Para conObj )
	{
	    super ( );

	    g_ConObj = conObj;
		init ( );
		m_Name = name;
        m_idName = m_Name;
	    m_DN = "CN="+ m_Name+",cn=Users,cn=CC2000,"+g_ConObj.getBaseDN();
	}
	private int init ( )
	{
        m_Description = null;
		m_AccessRightVect = new Vector ( );
		
		return 0;
	}
	
	@Override
	public String toString ()
    {
        return m_Name;
    }
	
}
