/*
 * Loads and stores one user group's per-device access rights, which are kept as several binary
 * values of a single directory attribute. UG_GetDevAcc_withoutdelObj parses each value into an
 * AccRight keyed by device ID in m_ACCrights. Callers can edit that live map through getAccRight,
 * and UG_SaveDevAcc then rewrites the attribute from it. A failed read sets m_readFailed, which
 * makes the next save refuse to write.
 */
package jcc.manager.upgrade.v21201;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class UGAcc  {
    private String m_UGID;
    /**
     * Keyed by device ID, so a later value with the same ID replaces an earlier one. The map is
     * never cleared here, so repeated reads merge into it.
     */
    private HashMap<String, AccRight> m_ACCrights = new HashMap<String, AccRight>();
    private boolean m_readFailed = false;

   HashMap<String, AccRight> getAccRight() {
       return m_ACCrights;
   }

    UGAcc(String ugid) {
        m_UGID= ugid;
    }

    /*
    UG_GetDevAcc_withoutdelObj()
    * read the access rights of the user group
   */
    void UG_GetDevAcc_withoutdelObj(DirContext ctx) {
        Attributes attrs = null;
        String attributes[] = new String[1];

        // get AccessRight
        attributes[0] = "atenCCUserGpAccessMethod";
        String name =  "cn="+ m_UGID +",cn=Users,cn=CC2000,"+"dc=apc,dc=com";
        // Cleared at the start of each read, so only the latest read decides whether a save is
        // allowed.
        m_readFailed = false;
        try {
            attrs = ctx.getAttributes(name, attributes);
            Attribute ai= attrs.get(attributes[0]);
            // A group without the attribute returns with the map unchanged, and the read still
            // counts as successful.
            if(ai==null) return;
            NamingEnumeration item=ai.getAll();
            while(item.hasMore()) {
                AccRight tracc = new AccRight();
                tracc.FetchAccessRight((byte[])item.next());
                m_ACCrights.put(tracc.getdevID(), tracc);
            }
            item.close();

        } catch ( AuthenticationException ae1 ) { m_readFailed = true; return;} // else fall through
        catch (Exception e) { m_readFailed = true; System.out.println(e);}

        return;
    }
   /*-----------------------------------------
    UG_SaveDevAcc
    save (modify)  Access Right
    return:
    0=OK
    -1=Save failed
   -----------------------------------------*/
    int UG_SaveDevAcc(DirContext ctx) {
        String attributes[] = new String[1];
        attributes[0] = "atenCCUserGpAccessMethod";
        String name =  "cn="+ m_UGID +",cn=Users,cn=CC2000,"+"dc=apc,dc=com";

        // Refusing to save after a failed read keeps an incomplete map from replacing the stored
        // rights.
        if(m_readFailed) return -1;
        int n_atr = m_ACCrights.size();
        /**
         * remove all Access Right (atenCCUserGpAccessMethod)
         */
        ModificationItem mods1[] = new ModificationItem[1];
        BasicAttribute battr = new BasicAttribute(attributes[0]);
        mods1[0]= new ModificationItem(DirContext.REMOVE_ATTRIBUTE,battr );
        try {
            // Any NamingException from the removal is ignored, and the add step still runs.
            ctx.modifyAttributes(name, mods1 );

        } catch (NamingException e) {}
        // With an empty map, the attribute has been removed and the method reports success.
        if(n_atr==0) return 0;

        //   contruct an attribute sets and submit to change
        ModificationItem mods[] = new ModificationItem[n_atr];
        int aix=0;

        Set set = m_ACCrights.entrySet();
        Iterator itr= set.iterator();
        while(itr.hasNext()){
            Map.Entry me=(Map.Entry)itr.next();
            byte[] accrightB=((AccRight)me.getValue()).GenAccessRight();
            Attribute ai= new BasicAttribute(attributes[0], accrightB);
            mods[aix++]= new ModificationItem(DirContext.ADD_ATTRIBUTE,ai);
        }

        try {
            ctx.modifyAttributes(name, mods );

        } catch (NamingException e) {
            System.err.println("UserGroup_info -- Save Access operation failed."+e);
            // The removal was a separate call that already happened, so a failed add leaves the
            // group with no rights stored and returns -1.
            return -1;
        }
        return 0;
    }

}
