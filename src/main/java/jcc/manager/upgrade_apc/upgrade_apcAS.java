package jcc.manager.upgrade_apc;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import jcc.auth.AD_Operate;
import jcc.auth.Conn_Para;
import jcc.manager.commUtil.restoreUtil;
import jcc.manager.upgrade.v21201.upgrade_AS;

import org.tanukisoftware.wrapper.WrapperManager;

// brings the CC data of the KVM ACCESS Authentication Server (atenCCVersion of cn=CC2000) to the current version
public class upgrade_apcAS {
	static final String CURRENT_VERSION = "2.2.210";

	public int start(Conn_Para conn, int runMode) {
		DirContext ctx = new AD_Operate(conn).newCCAuthContext("CC1KManager", "CCmgr2000ad");
		if (ctx == null) {
			return -1;
		}
		String dn = "cn=CC2000," + conn.getBaseDN();
		int ret = 0;
		try {
			String ver = String.valueOf(ctx.getAttributes(dn, new String[] { "atenCCVersion" }).get("atenCCVersion").get());
			if (ver.compareTo("2.0.191") < 0) {
				System.out.println("upgrade_apcAS: the data version " + ver + " is too old to be upgraded");
				ret = -1;
			} else if (ver.compareTo("2.1.201") < 0) {
				if (runMode == restoreUtil.RUNMODE_SERVICES) {
					WrapperManager.signalStarting(300000);
				}
				ret = new upgrade_AS().UP_020191To021201(conn);
			}
			// a 2.2.210 admin record is a 2.1.201 one with optional trailing fields: nothing to convert
			if (ret == 0 && ver.compareTo(CURRENT_VERSION) < 0) {
				ModificationItem[] mods = { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("atenCCVersion", CURRENT_VERSION)) };
				ctx.modifyAttributes(dn, mods);
				System.out.println("upgrade_apcAS: the data was upgraded from " + ver + " to " + CURRENT_VERSION);
			}
		} catch (Exception e) {
			System.out.println("upgrade_apcAS: can not read the data version - " + e);
			ret = -1;
		}
		try {
			ctx.close();
		} catch (Exception e) {
		}
		return ret;
	}
}
