/*
 * Records one-shot system events from marker values kept in the /apc/kvmaccess system preferences
 * node. An upgrade event carries the old and current versions, and an update event carries the
 * patch name. Each method logs only when its marker key is non-empty, then removes and flushes
 * that marker, so a repeated call logs nothing.
 */
package jcc.manager.commUtil;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jcc.loglib.LogInfo;

public class logwriter {

	public void writelog_upgrade()
	{		
        Preferences tPrefs = Preferences.systemRoot().node("/apc/kvmaccess");

        String oldVer = tPrefs.get("oldVersion", "");
        String curVer = tPrefs.get("Version", "");
        
        // An empty current version is still logged; only the old version decides whether the event
        // is written.
        if (oldVer != null && oldVer.length() > 0) {
        	try {
				LogInfo info = new LogInfo();
				
				info.addParameters(oldVer, 0);
				info.addParameters(curVer, 0);

				info.putlog(LogInfo.EVENT_SYSTEM_UPGRADE, info.mParameters);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        try {
			tPrefs.remove("oldVersion");
			tPrefs.flush();
			
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	public void writelog_update()
	{		
        Preferences tPrefs = Preferences.systemRoot().node("/apc/kvmaccess");

        String patch = tPrefs.get("UpdatePatch", "");

        if (patch != null && patch.length() > 0) {
        	try {
				LogInfo info = new LogInfo();
				
				info.addParameters(patch, 0);

				info.putlog(LogInfo.EVENT_SYSTEM_UPDATE, info.mParameters);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        try {
			tPrefs.remove("UpdatePatch");
			tPrefs.flush();
			
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

}
