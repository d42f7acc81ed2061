package jcc.manager.upgrade.v16151;

import java.util.Vector;

import jcc.auth.Conn_Para;

// ************* User ************************
public class v16151_User_info extends v16151_UG_Common{
    
    public v16151_User_info(String name,Conn_Para conpar) {
        // Must be set before the DN below, which reads the base DN from it.
        g_ConObj= conpar;
        init();
        
        m_Name=name;
        // For users the ID name is always the same as the name.
        m_idName=m_Name;
        m_DN="cn="+m_Name+","+"cn=Users,cn=CC2000,"+g_ConObj.getBaseDN()  ;
        
        
    }
    private int init() {
        
        m_Description=null;
        
        m_AccessRightVect=new Vector();
        
        return 0;
        
    }
    /**
     * Returns a string that represents the value of this Object.   
     * It is simply the user name.
     */
    @Override
    public String toString() {
       
        return m_Name;
        
        
    }
}
