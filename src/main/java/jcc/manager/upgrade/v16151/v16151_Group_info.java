/*
 * Represents a user group for a directory connection. The constructor clears the description and
 * access rights, stores both names and builds the group's DN. For example, id g1 with base dc=x
 * gives cn=g1,cn=Users,cn=CC2000,dc=x.
 */
package jcc.manager.upgrade.v16151;

import java.util.Vector;

import jcc.auth.Conn_Para;

public class v16151_Group_info extends v16151_UG_Common {
	private String m_GPauthorID = ""; //用户组的认证服务器id 
	public String getauthsrvID(){
		return m_GPauthorID;
	}
	
	public void setauthsrvID(String id){
		m_GPauthorID =id;
	}

	public v16151_Group_info(String gpIDName,String gpName,Conn_Para ConObj)
	{
		// g_ConObj must be assigned before m_DN is built, because the base DN is read from it.
		this.g_ConObj=ConObj;
		init();		
		this.m_Name=gpName;
		this.m_idName = gpIDName;
		m_DN="cn="+m_idName+",cn=Users,cn=CC2000,"+g_ConObj.getBaseDN();
	
	}
	
	private int init()
	{		
		this.m_Description=null;
		this.m_AccessRightVect=new Vector<>();

		return 0;
	}
	
	public String toString(){
		return m_Name;
	}	

}
