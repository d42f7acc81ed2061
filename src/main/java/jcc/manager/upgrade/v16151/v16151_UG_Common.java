/*
 * Holds the device access records of one directory entry (m_DN) and moves them between memory and
 * that entry's multi-valued "atenCCUserGpAccessMethod" attribute through a JNDI DirContext. The
 * load methods parse each binary value into a v16151_AccessRight and append it to
 * m_AccessRightVect. One load method also looks up each device under the Devices or DevDetached
 * container, copies the device's name in, and drops records whose device is not found. Callers
 * edit the vector, then save it. A save removes the whole attribute and adds one value per record
 * in vector order, and UG_SaveDevAcc also writes a modify timestamp. m_DN and g_ConObj must be set
 * before any directory call.
 */
package jcc.manager.upgrade.v16151;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import jcc.auth.Conn_Para;

//################ user & Group info ######################
public  class v16151_UG_Common {
    public int m_CommType;
    public String m_Name;
    public String m_idName;
    public String m_DN;
    public  String m_Description;
    
    
    
    /**
     * Ordered list of v16151_AccessRight objects; vector indexes are the ids used by UG_GetDevAcc
     * and UG_insertDevAcc, and saves write the records in this order.
     */
    Vector m_AccessRightVect=new Vector();
    // Session Timeout & UD Timeout
    protected short m_SessionTimeout=0;
    protected short m_UDTimeout=3;
    
    
    /**
     * Supplies the base DN used by findDevdn, so it must be set before the load method that calls
     * findDevdn.
     */
    Conn_Para g_ConObj;
    public short getSessTimeout() { return m_SessionTimeout; }
    public void setSessTimeout(short sess) {
        m_SessionTimeout=sess;
    }
    public short getUDTimeout() { return m_UDTimeout; }
    public void setUDTimeout(short ud) {
        m_UDTimeout=ud;
    }
    /**
     * Reading the attributes only tests whether the entry exists; any NamingException counts as
     * absent. For id "dev1" and base "o=x" the first try is "cn=dev1,cn=Devices,cn=CC2000,o=x",
     * then the same name under cn=DevDetached, and "" if neither exists.
     */
    private String findDevdn(DirContext ctx,String deviceid)
    {
        boolean exist=false;
        String dn=null;
        try{
            dn="cn="+deviceid+","+"cn=Devices,cn=CC2000,"+g_ConObj.getBaseDN();
            ctx.getAttributes(dn);
            exist=true;
            return dn;
        }catch(NamingException nexp){
            if (exist==false)
            {
                try{
                    dn="cn="+deviceid+","+"cn=DevDetached,cn=Devices,cn=CC2000,"+g_ConObj.getBaseDN();
                    ctx.getAttributes(dn);
                    return dn;
                }
                catch(NamingException nexp1){return "";}
            }
        }
        return "";
    
    }
    /**
     * Appends to the vector without clearing it first, so calling it twice duplicates records. An
     * exception other than AuthenticationException ends the loop, and the records added before it
     * are kept.
     */
    void UG_GetDevAcc_withoutdelObj(DirContext ctx) {
        String[] attrIDs = { "atenCCUserGpAccessMethod" };
        String[] namedAttrIDs = { "name" };
        try {
            Attribute attr=ctx.getAttributes(m_DN, attrIDs).get(attrIDs[0]);
            // If the entry has no such attribute, the vector is left unchanged.
            if (attr==null) return;
            Object value;
            NamingEnumeration ne = attr.getAll();
             while(ne.hasMore())
             {
                value=ne.next();
                v16151_AccessRight temp=new v16151_AccessRight();
                // Each value must be a byte[]; any other type throws ClassCastException, and the
                // general catch below stops the load.
                temp.FetchAccessRight((byte[])value);
                String dn=null;
                dn=findDevdn(ctx,temp.m_DeviceID);
                if (dn.length()==0) continue;
                
                // Reassigning attr does not affect ne, which was already taken from the earlier
                // attribute. If the device entry has no "name" attribute, attr is null here and
                // the resulting exception ends the whole load.
                attr=ctx.getAttributes(dn,namedAttrIDs).get(namedAttrIDs[0]);
                
                temp.setDevName(String.valueOf(attr.get()));
                m_AccessRightVect.add(temp);
                
             }
             ne.close();
            
        } 
        catch (AuthenticationException e) { return; }
        catch (Exception exp) { System.out.println(exp); }  
        
    }
    public v16151_UG_Common() {
        
    }
    
    public int UG_GetDevAcc_num() {
        return m_AccessRightVect.size();
    }
    /**
     * id is a vector index; an index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    public v16151_AccessRight UG_GetDevAcc(int id) {
        return (v16151_AccessRight)m_AccessRightVect.get(id);
        
    }
    /**
     * Removes only the first record whose device ID matches, ignoring case; if none matches, the
     * loop ends with i equal to n and nothing is removed.
     */
    public void UG_DelDevAcc(String DevID) {
        int i;
        int n;
        n=m_AccessRightVect.size();
        for (i=0; i<n;i++)
        {
            if ( ((v16151_AccessRight)m_AccessRightVect.get(i)).m_DeviceID.equalsIgnoreCase(DevID)==true) break;
            
        }
        if (i<n) m_AccessRightVect.remove(i);
        
        
    }
    
    
    
    
    public void UG_AddDevAcc(v16151_AccessRight temp) {
        m_AccessRightVect.add(temp);
        
    }
    /**
     * index may range from 0 to size inclusive; inserting at size appends.
     */
    public void UG_insertDevAcc(int index,v16151_AccessRight temp) {
        m_AccessRightVect.add(index,temp);
    }
    public void  UG_ClearDeviceAcc() {
        m_AccessRightVect.removeAllElements();
        
    }
    
    
    /**
     * Returns 0 on success, including when the list is empty, and -1 if adding the values fails.
     * The result of the timestamp write is not checked.
     */
    public int UG_SaveDevAcc(DirContext ctx) {
        ModificationItem[] mods;
        
        String[] attrIDs = { "atenCCUserGpAccessMethod" };
        int i;
        i=m_AccessRightVect.size();
        
        ModificationItem[] mods0=new ModificationItem[1];
        BasicAttribute mattr0=new BasicAttribute(attrIDs[0]);       
        // A REMOVE_ATTRIBUTE item with no values deletes every value. Its failure is ignored, for
        // example when the attribute does not exist yet.
        mods0[0]=new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mattr0);
        
        try{
            ctx.modifyAttributes(m_DN,mods0);
        }
        catch(NamingException exp)
        {
            
        }
        
        // The timestamp is written before the add, so it changes even when the list is empty or
        // the add later fails.
        UG_updateInfoMTS(ctx,m_DN);
        // With no records, the attribute stays removed.
        if (i==0 ) return 0;
        Attribute attr;
        // All records go in one modifyAttributes call, with one ADD_ATTRIBUTE item per record.
        mods=new ModificationItem[i];
        for (int j=0;j<i;j++)
        {
            byte[] accrights=((v16151_AccessRight)m_AccessRightVect.get(j)).GenAccessRight();
            attr=new BasicAttribute(attrIDs[0],accrights);        
            mods[j]=new ModificationItem(DirContext.ADD_ATTRIBUTE, attr);           
            
        }
        
        try{
            ctx.modifyAttributes(m_DN,mods);
        }
        catch(NamingException exp)
        {
            System.err.println("UserGroup_info -- Save Access operation failed."+exp);
            return -1;
        }
        return 0;
        
    } 
    /**
     * Same remove-then-add sequence as UG_SaveDevAcc, but it does not touch atenCCmodifyTS.
     */
    int UG_SaveDevAcc_withoutTS(DirContext ctx) {
        ModificationItem[] mods;
        
        String[] attrIDs = { "atenCCUserGpAccessMethod" };
        int i;
        i=m_AccessRightVect.size();
        
        ModificationItem[] mods0=new ModificationItem[1];
        BasicAttribute mattr0=new BasicAttribute(attrIDs[0]);       
        mods0[0]=new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mattr0);
        
        try{
            ctx.modifyAttributes(m_DN,mods0);
        }
        catch(NamingException exp)
        {
            
        }
        
        if (i==0 ) return 0;
        Attribute attr;
        mods=new ModificationItem[i];
        for (int j=0;j<i;j++)
        {
            byte[] accrights=((v16151_AccessRight)m_AccessRightVect.get(j)).GenAccessRight();
            attr=new BasicAttribute(attrIDs[0],accrights);        
            mods[j]=new ModificationItem(DirContext.ADD_ATTRIBUTE, attr);           
            
        }
        
        try{
            ctx.modifyAttributes(m_DN,mods);
        }
        catch(NamingException exp)
        {
            System.err.println("UserGroup_info -- Save Access operation failed."+exp);
            return -1;
        }
        return 0;
        
    }
    
    
    /**
     * Renames every matching device ID, ignoring case ("DevA" matches "deva"), then always saves
     * with a timestamp, even if nothing matched.
     */
    public int UG_ReplaceRDN(DirContext ctx,String OldRDN,String NewRDN) {
        int num=m_AccessRightVect.size(); 
        for (int i=0;i<num;i++)
        {
            v16151_AccessRight temp=(v16151_AccessRight)m_AccessRightVect.get(i);
            if (temp.m_DeviceID.equalsIgnoreCase(OldRDN))
                temp.m_DeviceID=NewRDN;
        }
        return UG_SaveDevAcc(ctx);
    }  
    public int UG_DelRDN(DirContext ctx,String delRDN) {
        for (int i=0;i<m_AccessRightVect.size();i++)
            if (((v16151_AccessRight)m_AccessRightVect.get(i)).m_DeviceID.equalsIgnoreCase(delRDN))
            {
                m_AccessRightVect.remove(i);
                
                // Steps back because remove shifts later records down. Deleting "a" from [a,a,b]:
                // at i=0 it removes one, i goes to -1 and then 0, it removes the second, and [b]
                // is left.
                i--;
            }
        return UG_SaveDevAcc(ctx);
    }  
    
    /**
     * Writes the current time as milliseconds since the epoch in a decimal string, replacing the
     * old value. The GMT zone does not change getTimeInMillis. Returns -1 if the write fails.
     */
    int UG_updateInfoMTS(DirContext ctx,String dn)
    { 
        Calendar now=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long MTS=now.getTimeInMillis();
        
        ModificationItem[] mods=new ModificationItem[1];
        
        String[] attrIDs={ "atenCCmodifyTS" };
        BasicAttribute mattr0=new BasicAttribute(attrIDs[0],Long.toString(MTS));         
        mods[0]=new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mattr0);     
        
        
        
        try{
            ctx.modifyAttributes(dn,mods);
            
        }
        catch(NamingException exp)
        {
            System.err.println("Modify operation failed."+exp);
            return -1;
        }
        return 0;  
        
    }
    
    /**
     * Keeps every stored record without any device lookup, so records for devices that cannot be
     * found stay in the vector. Like the other load method, it appends.
     */
    void UG_GetDevAcc_withdelObj(DirContext ctx) {
        String[] attrIDs = { "atenCCUserGpAccessMethod" };
        
        try {
            Attribute attr=ctx.getAttributes(m_DN, attrIDs).get(attrIDs[0]);
            if (attr==null) return;
            Object value;
            NamingEnumeration ne = attr.getAll();
            while(ne.hasMore())
            {
                value=ne.next();
                v16151_AccessRight temp=new v16151_AccessRight();
                temp.FetchAccessRight((byte[])value);
                m_AccessRightVect.add(temp);
            }
            ne.close();
            
            
            
        }catch (AuthenticationException e) { return; } 
        catch (Exception exp) { System.out.println(exp);} 
        
    }
    
}
