/*
 * Builds a tree of device nodes from a directory. getinfo takes a search entry's attributes and
 * records the device name and distinguished name. getobjIDInfo then looks the device up by name in
 * one of two containers and reads its numeric type and its binary admin settings into a
 * Device_info_bldvm. GetsubObjects_all lists the entries one level below the node, fills a
 * NodeInfo for each, recurses into it and adds it to m_ChildVect, filtering by type when the
 * parent's type is 255. Only a device found in neither container yields -1; other failures are
 * printed or ignored and return 0.
 */
package jcc.manager.upgrade.v21201;

import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

    public class NodeInfo {

        /**
         * Stays 0 when the entry has no device-type attribute.
         */
        private int m_CommType; // device type
        private String m_ObjectDN;
        private String m_DeviceID;
        private Device_info_bldvm m_bldvminfo;
        /**
         * A child is added only after GetsubObjects_all has filled its own subtree.
         */
        private Vector m_ChildVect= new Vector();

       int getCCtype() {
            return m_CommType ;
        }
        String getdevID() {
            return m_DeviceID;
        }
        Vector getChildren() {
            return m_ChildVect;
        }
        Device_info_bldvm getbldvminfo()
        {
            return m_bldvminfo;
        }
        //-----------------
        // return value: 0 success
        //                   -1 device attributes not found
        int getinfo(DirContext ctx, Attributes attrs) {

            try {
                try {
                    // If cn is absent, attrs.get returns null and ai.get throws
                    // NullPointerException. That exception is caught here and leaves m_DeviceID
                    // unchanged, which is null on a new node.
                    Attribute ai= attrs.get("cn");
                    m_DeviceID= String.valueOf(ai.get());
                } catch (NullPointerException e) {}
                String dn = "";
                try {
                    Attribute ai=attrs.get("distinguishedName");
                    dn= String.valueOf(ai.get());
                } catch (NullPointerException e) {}
                m_ObjectDN = dn;

               // -1 comes only from getobjIDInfo when both lookups fail.
               if(getobjIDInfo(ctx)>=0)
                	return 0;
                else
                	return -1;
            } catch (NullPointerException e) {
                return 0;
            } catch (Exception e) {
                System.out.println(e);
                return 0;
            }

        }
        int getobjIDInfo(DirContext ctx) {
            String name = "cn=" +m_DeviceID+",cn=Devices,cn=CC2000,"+"dc=apc,dc=com";
            Attributes attrs=null;

            boolean fDone = false;

            // try get attributes
            try {
                // fDone becomes true only when this lookup returned without a NamingException.
                attrs= ctx.getAttributes(name);
                fDone=true;
            } catch ( NamingException nex ) {fDone=false;}

           // try another location
            if(fDone==false) {
                try {
                    name= "cn=" +m_DeviceID+",cn=DevDetached"+",cn=Devices,cn=CC2000,"+"dc=apc,dc=com";
                    attrs= ctx.getAttributes(name);
                } catch ( NamingException nex ) {}
            }
            // attrs is still null only when both lookups threw.
            if(attrs==null)
            {
            	System.out.println("!!! No attributes, in NodeInfo, devID="+ m_DeviceID);
            	return -1;
            }
        try {
          try {
               // A missing attribute causes a NullPointerException that is caught and leaves
               // m_CommType as it was. A non-numeric value throws NumberFormatException, which
               // skips the admin-settings read, prints at 565 and returns 0 with m_bldvminfo
               // unset.
               Attribute ai= attrs.get("atenCCDeviceType");
               m_CommType= Integer.parseInt( String.valueOf(ai.get()));
            }
            catch (NullPointerException ne) {

            }

         try {
                    // The object is created before the attribute is read, so a device without that
                    // attribute still gets defaults. If decode throws partway, the method returns
                    // 0 with the object partly filled.
                    m_bldvminfo = new Device_info_bldvm();
                    Attribute ai= attrs.get("atenCCDevicebldvmsrv");
                    if(ai!=null)
                        m_bldvminfo.decode((byte[])ai.get());
                    return 0;

             }catch( Exception e2 ) {
                return 0;

           }
        }catch(AuthenticationException e1)
        {

        }
        catch( Exception e ) {

        	System.out.println("getobjIDInfo, in NodeInfo - error " + e);
        }

        return 0;
    }
    //---------------------------------
    void GetsubObjects_all(DirContext ctx, int parentCCtype) {

        Attributes attrs=null;
        SearchControls ctls=null;
        NamingEnumeration answer = null;
        NodeInfo aNode=null;
        // The filter matches every entry, and one-level scope returns only direct children; deeper
        // levels come from the recursion below.
        String filter = "(objectClass=*)";

           ctls = new SearchControls();
           ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            try { answer = ctx.search(m_ObjectDN, filter, ctls);
                  while (answer != null && answer.hasMore()) {
                      SearchResult entry = (SearchResult)answer.next();
                      attrs=entry.getAttributes();
                      if(attrs==null) continue;

                      aNode = new NodeInfo();
                      // Entries for which getinfo returns -1 are skipped and never added.
                      if (aNode.getinfo(ctx, attrs) <0) continue;

                      // Under any parent type other than 255, every child is recursed into and
                      // kept. For example, a child of type 0 is kept under a parent of type 7423
                      // but dropped under a parent of type 255.
                      if( parentCCtype!=255 )
                      {
                     	 aNode.GetsubObjects_all(ctx, aNode.getCCtype());
                          this.m_ChildVect.add(aNode);
                      }
                      else { //for root only: descend into container device types
                    	  // Under a parent of type 255, only children with one of these six types
                    	  // are descended into and kept.
                    	  if((aNode.getCCtype()==255)
                    			  ||(aNode.getCCtype()==6399)
                     			  ||(aNode.getCCtype()==7423)
                     			  ||(aNode.getCCtype()==72959)
                     			  ||(aNode.getCCtype()==7679)
                  			  ||(aNode.getCCtype()==73215))
                    	  {
                          	aNode.GetsubObjects_all(ctx, aNode.getCCtype());
                              this.m_ChildVect.add(aNode);
                    	  }

                      }
                  }
            } catch (AuthenticationException e) {
                // An exception ends the loop; children already added stay in m_ChildVect.
                System.out.println(e);
            } catch (Exception e) {
                System.out.println(e);
            }
            return ;
    }

    }
