/*
 * Per-user store of Macro objects keyed by macro name, each given a numeric ID when added.
 */
package jcc.manager;

import java.util.HashMap;

public class UserMacro{

    String username;
    HashMap usermacromap=new HashMap();

    UserMacro(String szName)
    {
        username=szName;
    }
    synchronized void close(){
        usermacromap.clear();
    }

    int usermid = 0;
    int generateMID(){
      usermid ++;
      // IDs run from 1 to 65534. After 65534, the counter reaches 0xFFFF and wraps to 1, so older
      // IDs can recur.
      if(usermid == 0xFFFF) usermid = 1;
      return usermid;
    }

    synchronized int addMacro(Macro mcr)
    {
    	mcr.mid = generateMID();
        // A macro with the same name replaces the one already stored.
        usermacromap.put(mcr.szName, mcr);
        return mcr.mid;
    }

    synchronized Macro getMacro(String macroname){
        Macro mcr=(Macro)usermacromap.get(macroname);
        if(mcr!=null) return mcr;
        else return null;
    }
    synchronized Object[] getMacros()
    {
        // Returns null, not an empty array, when no macros are stored.
        if(usermacromap.size()==0)
            return null;
        else
            return usermacromap.values().toArray();
    }
    synchronized int removeMacro(Macro mcr)
    {
        Macro macr=(Macro)usermacromap.get(mcr.szName);
        if (macr!=null)
        {
            usermacromap.remove(mcr.szName);
        }
        // Returns the passed macro's ID even when no macro with that name was stored.
        return mcr.mid;
    }
    synchronized int updateMacro(Macro omcr,Macro nmcr)
    {
        usermacromap.remove(omcr.szName);
        usermacromap.put(nmcr.szName,nmcr);
        return nmcr.mid;
    }
}
