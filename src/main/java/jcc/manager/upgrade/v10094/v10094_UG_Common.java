/*
 * Loads, edits and writes back the device access rights of one user or group directory entry,
 * found at m_DN, over a JNDI DirContext. Each value of the entry's atenCCUserGpAccessMethod
 * attribute is decoded into a v10094_AccessRight and kept in m_AccessRightVect. Callers fill the
 * vector with one of the two load methods, change it in memory, then write it back with a save
 * method. UG_SaveDevAcc also stamps atenCCmodifyTS, but UG_SaveDevAcc_withoutTS does not. g_ConObj
 * must be set before any device lookup, because device DNs are built from its base DN.
 */
package jcc.manager.upgrade.v10094;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import jcc.auth.Conn_Para;

public class v10094_UG_Common
{
    /**
     * Cached modify timestamp: set by setInfoModifyTS, and by UG_updateInfoMTS only when its write
     * succeeds.
     */
    Calendar m_modifyTS;
	
    public int m_CommType;
    public String m_Name;  /* group or User Name */
    public String m_idName;
    /**
     * Directory entry that every read and write of the access attribute and timestamp targets.
     */
    public String m_DN;
    public String m_Description;
    /**
     * Holds v10094_AccessRight objects in attribute order; both load methods append to it without
     * clearing it first.
     */
    Vector m_AccessRightVect;
    protected short m_SessionTimeout, m_UDTimeout;
    Conn_Para g_ConObj;

    public v10094_UG_Common ()
    {
        m_AccessRightVect = new Vector();
        m_SessionTimeout = 0;
        m_UDTimeout = 2;
    }
    public short getSessTimeout(){
		return m_SessionTimeout;
	}
    public void setSessTimeout(short v){
		m_SessionTimeout= v;
	}
    public short getUDTimeout(){
		return m_UDTimeout;
	}
    public void setUDTimeout(short v){
		m_UDTimeout = v;
	}
    /**
     * Returns the DN of the device entry for m_DeviceID, or an empty string if it exists in
     * neither place; existence is tested by whether getAttributes throws.
     */
    private String findDevdn(DirContext dirCtx, String m_DeviceID){
    	String retDev = "";
    	boolean devexist = false;
    	try{
    		String devdn = "cn="+m_DeviceID+",cn=Devices,cn=CC2000,"+g_ConObj.getBaseDN();
    		dirCtx.getAttributes(devdn);
    		retDev = devdn;
    		devexist = true;
    	}catch(NamingException e){
    	}
    	
    	// Not among the attached devices: look in the detached ones
    	if(devexist == false){
    		try{
    			String devdn = "cn="+m_DeviceID+",cn=DevDetached,cn=Devices,cn=CC2000,"+g_ConObj.getBaseDN();
    			dirCtx.getAttributes(devdn);
    			retDev = devdn;
    			devexist = true;
    		}catch(NamingException e){
    		}
    	}
    	
		return retDev;
    	
    }
    /* Reads the access rights, keeping only those whose device still
     * exists, and fills in the device names.
     */ 
    void UG_GetDevAcc_withoutdelObj( DirContext dirCtx)
    {
	    String attrIDs[] = {"atenCCUserGpAccessMethod"};
	    v10094_AccessRight acc_bytes;
	    byte[] acc_tmp;
        Attributes attrs;
        Attribute attr;
        NamingEnumeration e;
        String returnedAtts[] = {"name"};
        String devdn;
        
        try{
        	attrs = dirCtx.getAttributes(this.m_DN, attrIDs);
 
        } catch(AuthenticationException e1){
        	// An authentication failure returns silently, leaving the vector unchanged.
        	return;
        } 
        catch ( Exception e1 )
        {
        	System.out.println(e1);
        	return;
        }
     
        attr = attrs.get(attrIDs[0]);
        if ( attr == null ) return;
        
        try{
	        e = attr.getAll ( );
	        while ( e.hasMore() ){
	            acc_bytes = new v10094_AccessRight();
	            acc_tmp = (byte[]) e.next();
	            acc_bytes.FetchAccessRight(acc_tmp);
	            devdn = findDevdn(dirCtx, acc_bytes.m_DeviceID);
	            // An access right whose device is in neither container is dropped from the list,
	            // though it stays in the directory until the next save.
	            if(devdn.length() == 0){
	            	continue;
	            }
	            else {
	                attrs = dirCtx.getAttributes(devdn, returnedAtts);
	        		attr = attrs.get(returnedAtts[0]);
	        		// The display name comes from the device entry's "name" attribute.
	        		acc_bytes.setDevName(String.valueOf(attr.get()));
	 	            m_AccessRightVect.add ( acc_bytes );
	            }
	        }
	        e.close();
        }
        catch(AuthenticationException n){
        	return;
        }
        catch(Exception n){
        	// Any other failure stops the loop, but access rights added before it stay in the
        	// vector.
        	System.out.println(n);
        }
    }
    
    public int UG_GetDevAcc_num()
    {
	    return (m_AccessRightVect.size());
    }
    
    /**
     * Vector.get throws ArrayIndexOutOfBoundsException unless 0 <= point < UG_GetDevAcc_num().
     */
    public v10094_AccessRight UG_GetDevAcc (int point)
    {
    	
	    return (v10094_AccessRight)(m_AccessRightVect.get(point));
    }
    
    /**
     * Removes only the first access right whose device ID matches case-insensitively; if none
     * matches, i ends equal to size and nothing is removed.
     */
    public void UG_DelDevAcc (String resourceid)
    {
	    int i;
        v10094_AccessRight acc;
	    int size = m_AccessRightVect.size ( );
	    
	    for ( i = 0; i < size; i++ )
	    {
	        acc = (v10094_AccessRight)(m_AccessRightVect.get(i));
	        if ( acc.m_DeviceID.equalsIgnoreCase( resourceid))
	        {
		        break;
	        }
	    }
	    if ( i < size )
	    {
		    m_AccessRightVect.remove ( i );
	    }
    }
    
    public void UG_AddDevAcc (v10094_AccessRight acc )
    {
	    m_AccessRightVect.add ( acc );
    }
    
    /**
     * Index may range from 0 to the current size, where it appends.
     */
    public void UG_insertDevAcc(int i, v10094_AccessRight acc){
    	m_AccessRightVect.add(i,acc);
    }
    
    public void UG_ClearDeviceAcc()
    {
	    m_AccessRightVect.removeAllElements ( );
    }
    
    /**
     * Writes the whole vector as one REPLACE of the access attribute, then refreshes the
     * timestamp. Returns -1 only if the replace fails; a timestamp failure still returns 0.
     */
    public int UG_SaveDevAcc ( DirContext dirCtx )
    {
	    int size = m_AccessRightVect.size ( );
	    int i;
        ModificationItem commSSAtts[];
        byte[] acc_tmp;
	    v10094_AccessRight acc_bytes;
	    String attr_ID[] = {"atenCCUserGpAccessMethod"};
	    
	    // Replace the access attribute in the server with the GU access
	    commSSAtts = new ModificationItem[1];
	    // With an empty vector this attribute carries no values.
	    BasicAttribute devacc_attr = new BasicAttribute ( attr_ID[0] );
    
	    for ( i = 0; i < size; i++ )
	    {
            acc_bytes = (v10094_AccessRight)m_AccessRightVect.get(i);
            acc_tmp = acc_bytes.GenAccessRight();
            devacc_attr.add ( acc_tmp );
	    }
	    commSSAtts[0] = new ModificationItem ( DirContext.REPLACE_ATTRIBUTE,
	    	devacc_attr );
        
        try
        {
            dirCtx.modifyAttributes(this.m_DN, commSSAtts);
        }
        catch (NamingException e)
        {
            System.err.println("UserGroup_info -- Save Access operation failed." + e);
		    return -1;
	    }
        UG_updateInfoMTS(dirCtx, m_DN);
		    
	    return 0;
    }	
    
    /**
     * Rewrites the access attribute in two requests without touching the timestamp: it removes the
     * attribute, then adds one value per access right.
     */
    int UG_SaveDevAcc_withoutTS ( DirContext dirCtx )
    {
	    int size = m_AccessRightVect.size ( );
	    int i;
        ModificationItem commSSAtts[];
        byte[] acc_tmp;
        
	    v10094_AccessRight acc_bytes;
	    String attr_ID[] = {"atenCCUserGpAccessMethod"};
	    
	    // Delete the access attribute in the server
	    commSSAtts = new ModificationItem[1];
	    BasicAttribute devacc_attr = new BasicAttribute ( attr_ID[0] );
	    commSSAtts[0] = new ModificationItem ( DirContext.REMOVE_ATTRIBUTE,
	    	devacc_attr );
        
        try
        {
            // Failure is ignored so that an entry with no access attribute can still be written.
            dirCtx.modifyAttributes ( m_DN, commSSAtts);
        }
        catch (NamingException e)
        {
        	// Delete operation failed while there is no access attribute was found.
        }     
        
        // An empty vector leaves the attribute removed.
        if ( size == 0 )
            return 0;
        
        // Add the GU access to the server
        commSSAtts = new ModificationItem[size];
    
	    for ( i = 0; i < size; i++ )
	    {
            acc_bytes = (v10094_AccessRight)m_AccessRightVect. get(i);
            acc_tmp = acc_bytes.GenAccessRight();
            Attribute attr = new BasicAttribute ( attr_ID[0], acc_tmp);
            commSSAtts [i] = new ModificationItem ( DirContext.ADD_ATTRIBUTE,
					    attr );
		    	     
	    }
        
        try
        {
            dirCtx.modifyAttributes(this.m_DN, commSSAtts);
        }
        catch (NamingException e)
        {
            System.err.println("UserGroup_info -- Save Access operation failed." + e);
		    return -1;
	    }
		    
	    return 0;
    }	
	
	/**
	 * Renames every matching device ID, compared case-insensitively, then saves with a new
	 * timestamp; the save runs even when nothing matched.
	 */
	public int UG_ReplaceRDN(DirContext dirCtx, String oldId, String newId)
	{
		int size = m_AccessRightVect.size();
		for(int i = 0; i < size; i++)
		{
			v10094_AccessRight tempACinfo = (v10094_AccessRight)m_AccessRightVect.get(i);
			if(tempACinfo.m_DeviceID.equalsIgnoreCase(oldId))
				tempACinfo.m_DeviceID = newId;
		}
		return UG_SaveDevAcc(dirCtx);
	}
	
	public int UG_DelRDN(DirContext dirCtx, String oldId)
	{
		for(int i = 0; i < m_AccessRightVect.size(); i++)
		{
			v10094_AccessRight tempACinfo = (v10094_AccessRight)m_AccessRightVect.get(i);
			if(tempACinfo.m_DeviceID.equalsIgnoreCase(oldId)){
				m_AccessRightVect.remove(i);
				// Steps back after a removal so the element shifted into slot i is checked too.
				// Example: removing "a" from [A, a, B] removes A at i=0, rechecks i=0, removes a,
				// then keeps B.
				i--;
			}
		}
		return UG_SaveDevAcc(dirCtx);		
	}	
    
    void setInfoModifyTS(Calendar timestamp){
		// Cloned so later changes to the caller's Calendar do not alter the cached value.
		m_modifyTS = (Calendar)timestamp.clone();
	}
	
	/**
	 * Stores the current time as epoch milliseconds in decimal text in atenCCmodifyTS of userdn,
	 * returning 0 on success or -1 on failure. The millisecond value does not depend on the GMT
	 * zone chosen.
	 */
	int UG_updateInfoMTS(DirContext dirCtx, String userdn){
		int returnVal = 0;
		Calendar reset = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long curTime = reset.getTimeInMillis();
		ModificationItem modItems[] = new ModificationItem[1];
		
		BasicAttribute MTS = new BasicAttribute ( "atenCCmodifyTS", 
										Long.toString(curTime));
		modItems[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, MTS);
		
	
		try{
			dirCtx.modifyAttributes(userdn, modItems);
			m_modifyTS = (Calendar)reset.clone();	
				
		}catch (NamingException e){
			System.err.println("Modify operation failed." + e);
			returnVal = -1;
		}
		return returnVal;
	}
	
	
	/* Reads all access rights without checking that their devices exist.
     */ 
    void UG_GetDevAcc_withdelObj( DirContext dirCtx)
    {
	    String attrIDs[] = {"atenCCUserGpAccessMethod"};
	    v10094_AccessRight acc_bytes;
	    byte[] acc_tmp;
        Attributes attrs;
        Attribute attr;
        NamingEnumeration e;
        
        try{
        	attrs = dirCtx.getAttributes(this.m_DN, attrIDs);
 
        } catch(AuthenticationException e1){
        	return;
        } 
        catch ( Exception e1 )
        {
        	System.out.println(e1);
        	return;
        }
     
        attr = attrs.get(attrIDs[0]);
        if ( attr == null ) return;
        
        try{
	        e = attr.getAll ( );
	        while ( e.hasMore() ){
	            acc_bytes = new v10094_AccessRight();
	            acc_tmp = (byte[]) e.next();
	            acc_bytes.FetchAccessRight(acc_tmp);
	            m_AccessRightVect.add ( acc_bytes );
	        }
	        e.close();
        }
        catch(AuthenticationException n){
        	return;
        }
        catch(Exception n){
        	System.out.println(n);
        }
    }

}
