/*
 * Upgrades a directory tree, reached through JNDI, from version 2.0.191 to 2.1.201.
 * UP_020191To021201 opens a context through AD_Operate and runs four conversions in a fixed order.
 * First it re-encodes each device's network-set values and its bldvm value in the new formats.
 * Then it remaps device type codes, which also writes a type2ID string into the bldvm value. Last
 * it merges each user or group's access rights from child device-tree nodes into their parents,
 * then stamps the version attribute on cn=CC2000. The baseDN field is set by the entry method and
 * read by the tree and user searches, so those helpers depend on it running first.
 */
package jcc.manager.upgrade.v21201;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jcc.auth.AD_Operate;
import jcc.auth.Conn_Para;
import jcc.manager.upgrade.v16151.v16151_Device_info_net;
import jcc.manager.upgrade.v20191.v20191_Device_info_bldvm;

public class upgrade_AS {

	/**
	 * Marker meaning no child of a given port class has been merged yet; the MergeAcc_* methods
	 * return the child's rights unchanged while the running value still equals it.
	 */
	final static String StartAcc = "START";

	/**
	 * Filled in by UP_020191To021201 and read by UP021201_GetTree_all and UP021201_GetUGAcc, which
	 * get no Conn_Para of their own.
	 */
	private String baseDN = "";

	/**
	 * Returns 0, or -1 when no context could be opened or the version attribute could not be
	 * written. Failures inside the four conversion steps do not affect the return value.
	 */
	public int UP_020191To021201(Conn_Para connpara) {
		DirContext ctx = null;
		ModificationItem [] mods = null;
		int rtn = 0;

		 // Create the initial directory context
		AD_Operate _AD_Operate = new AD_Operate(connpara);
		baseDN = connpara.getBaseDN();
		ctx = _AD_Operate.newCCAuthContext("CC1KManager", "CCmgr2000ad");

		// A null context ends the upgrade before any entry is touched.
		if (ctx == null) {
			return -1;
		}

		// Order matters: UP021201_devtype_transfer decodes the bldvm attribute with the new
		// Device_info_bldvm format, which only holds after UP021201_devinfoadm_transfer has
		// rewritten it.
		UP021201_devinfonet_transfer(ctx,connpara);
		UP021201_devinfoadm_transfer(ctx,connpara);
		UP021201_devtype_transfer(ctx,connpara);
		UP021201_taracc_transfer(ctx);

		// Specify the changes to make
		try
		{
			// The version is stamped only after all conversion steps have run, whatever their
			// outcome.
			String userDN = "cn=CC2000," + connpara.getBaseDN();
			BasicAttribute atebasic1 = new BasicAttribute("atenCCVersion", "2.1.201");
			mods = new ModificationItem[1];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, atebasic1);

			// Perform the update
			ctx.modifyAttributes(userDN, mods);
		}
		catch ( NamingException e ) {
			rtn = -1;
			System.err.println("UP_To021201, Modify operation failed -- " + e);
		}

		// Errors while closing are ignored, so rtn reflects only the version write.
		try
		{
			if (ctx != null) {
				ctx.close();
				ctx = null;
			}
			mods = null;
		}
		catch( Exception ee ) {
		}

		return rtn;
	}

	/**
	 * Each direct child of cn=Devices has all its atenCCDevicenetsets values decoded in the v16151
	 * format. The attribute is then removed and each value is added back converted, encoded with
	 * its 1-based position. For example, three stored values are re-added as encode(1), encode(2)
	 * and encode(3).
	 */
	private void UP021201_devinfonet_transfer(DirContext ctx,Conn_Para connpara)
	{
		NamingEnumeration allResults;
		SearchResult searchResult;
		NamingEnumeration subresults;
		Attributes a;
		String searchBase = "cn=Devices,cn=CC2000," + connpara.getBaseDN();
        String searchFilter = "(objectClass=*)";
		SearchControls searchCons = new SearchControls();
		// One level only: the device entries themselves are converted, not anything beneath them.
		searchCons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		ModificationItem [] mods = new ModificationItem[1];
		BasicAttribute ba = null;
		
		v16151_Device_info_net v16151_net = null;
		Device_info_net info_net = null;
		Attribute attr = null;
		byte[] b = null;

		try {

	        allResults = ctx.search(searchBase, searchFilter, searchCons);

	        while ( (allResults != null) && (allResults.hasMore()) ) {
	         searchResult = (SearchResult) allResults.next();
	         a = searchResult.getAttributes();
	         if (a == null) continue;

		      b = null;
		      // The search returns names relative to the search base, so the base is appended to
		      // form the full DN used for modification.
		      String devsubDN = searchResult.getName() + ",cn=Devices,cn=CC2000," + connpara.getBaseDN();
		      ArrayList savenetsets = new ArrayList();

              try {
			      attr = a.get("atenCCDevicenetsets");

		          // Devices without network sets are skipped; the continue leaves the try and
		          // moves to the next search result.
		          if (attr == null) continue;

			      subresults = attr.getAll();
			      //add the info to the arraylist
				  while (subresults.hasMore()) {
					b = (byte[])subresults.next();
					v16151_net = new v16151_Device_info_net();
					v16151_net.decode(b);
					savenetsets.add(v16151_net);
				  }
                  subresults.close();
                  subresults = null;
                  b = null;
                  attr = null;
              }
              catch (NullPointerException ne) {
              }

              // If nothing was decoded, the attribute is left as it is.
              if (savenetsets.size() == 0) continue;

              //Clear the device's network properties
              ba = new BasicAttribute("atenCCDevicenetsets");
              // A REMOVE_ATTRIBUTE item with no values deletes the whole attribute in LDAP. A
              // failed removal is ignored, and the add below still runs.
              mods[0] =new ModificationItem(DirContext.REMOVE_ATTRIBUTE, ba);
              try {
                 ctx.modifyAttributes(devsubDN, mods);
              }
              catch ( NamingException e ) {
              }
              mods[0] = null;
              ba = null;


              //add the converted network properties back
              int i, modsnum;
              modsnum = savenetsets.size();
              ModificationItem [] addmods = new ModificationItem[modsnum];
		      for(i=0; i<modsnum; i++)
		      {
		    	 v16151_net = (v16151_Device_info_net)savenetsets.get(i);
		    	 // gennew_net calls length() on getter results. A null there throws
		    	 // NullPointerException, which is not caught per device and ends the scan through
		    	 // the outer catch.
		    	 info_net = gennew_net(v16151_net);
		         b = null;
		         ba = null;
		         b = info_net.encode(i+1);
				 ba = new BasicAttribute("atenCCDevicenetsets", b);
		         addmods[i] = new ModificationItem(DirContext.ADD_ATTRIBUTE, ba);
		      }
              try {
                 // All converted values go back in a single modify call, so either all of them are
                 // added or the call fails as a whole.
                 ctx.modifyAttributes(devsubDN, addmods);
              }
              catch ( NamingException e ) {
              }
              addmods = null;
              ba = null;
              v16151_net = null;
              info_net = null;
              b = null;

              savenetsets.clear();
              savenetsets = null;
	         }

		 }
		 catch( AuthenticationException e )
		 {
		 }
		 catch( Exception e ) {
		 }

		attr = null;
		a = null;
	}

	/**
	 * Copies fields from the old network record into a new one and derives the enable and SSO
	 * flags from which fields are filled. SSH and telnet both take the old IP user and password
	 * names. Their enable and SSO flags are set only when the IP is non-empty. For example, with a
	 * non-empty IP, a non-empty SSH port and an empty IP user name, sshenable becomes 1 but
	 * neither SSH SSO flag is set.
	 */
	private Device_info_net gennew_net(v16151_Device_info_net v16151)
	{
		Device_info_net tmp = new Device_info_net();
		String iptmp = v16151.getIP();

		tmp.setname(v16151.getname());
		tmp.setIP(v16151.getIP());
		tmp.setnetSSOkey(v16151.geturlSSOkey());
		tmp.setbelongCCsrv(v16151.getbelongCCsrv());
		tmp.setUrl(v16151.getUrl());
		
		tmp.seturlusrnm(v16151.geturlusrnm());
		tmp.seturlpswnm(v16151.geturlpswnm());
		tmp.seturlusrfld(v16151.geturlusrfld());
		tmp.seturlpswfld(v16151.geturlpswfld());

		// A non-empty URL turns URL access on.
		if (v16151.getUrl().length() > 0) tmp.seturlenable(1);
	    // Any SSO key other than "0" turns on both URL SSO flags.
	    if (!v16151.geturlSSOkey().equalsIgnoreCase("0")) {
	       tmp.seturlssoenable(1);
	       tmp.seturlssocred(1);
	    }


		tmp.setsshPort(v16151.getsshPort());
		tmp.setsshusrnm(v16151.getipusrnm());
		tmp.setsshpswnm(v16151.getippswnm());

		if (iptmp.length() > 0) {
			if (v16151.getsshPort().length() > 0) tmp.setsshenable(1);
			if (v16151.getipusrnm().length() > 0) {
		      tmp.setsshssoenable(1);
			  tmp.setsshssocred(1);
			}
		}

		tmp.settelPort(v16151.gettelPort());
		tmp.settelusrnm(v16151.getipusrnm());
		tmp.settelpswnm(v16151.getippswnm());

		// Telnet login field names come from the old record's telnet settings object rather than
		// from the URL fields.
		tmp.settelusrfld(v16151.gettelnetsets().getusrstr());
		tmp.settelpswfld(v16151.gettelnetsets().getpswstr());
		if (iptmp.length() > 0) {
			if (v16151.gettelPort().length() > 0) tmp.settelenable(1);
			if (v16151.getipusrnm().length() > 0) {
		      tmp.settelssoenable(1);
			  tmp.settelssocred(1);
			}
		    // Any non-zero useloginstr becomes 1.
		    if (v16151.gettelnetsets().getuseloginstr() != 0){
		    	tmp.setteluseloginstr(1);
		    }
	    }

		return tmp;
	}


	/**
	 * For each direct child of cn=Devices that has atenCCDevicebldvmsrv, decodes the first value
	 * in the v20191 format, converts it with gennew_adm and replaces the attribute with the new
	 * encoding. One decoder object serves every device in the loop.
	 */
	private void UP021201_devinfoadm_transfer(DirContext ctx,Conn_Para connpara)
	{
		NamingEnumeration allResults;
		SearchResult searchResult;
		Attributes a;
		String searchBase = "cn=Devices,cn=CC2000," + connpara.getBaseDN();
        String searchFilter = "(objectClass=*)";
		SearchControls searchCons = new SearchControls();
		searchCons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		ModificationItem [] mods = new ModificationItem[1];
		BasicAttribute ba = null;

		v20191_Device_info_bldvm v20191_adm = new v20191_Device_info_bldvm();
		Device_info_bldvm info = null;
		Attribute attr = null;
		byte[] b = null;

		try {

	        allResults = ctx.search(searchBase, searchFilter, searchCons);

	        while ( (allResults != null) && (allResults.hasMore()) ) {
		         searchResult = (SearchResult) allResults.next();
		         a = searchResult.getAttributes();
		         if (a == null) continue;

		     	  String devDN = searchResult.getName() + ",cn=Devices,cn=CC2000," + connpara.getBaseDN();

                  try {
   			       attr = a.get("atenCCDevicebldvmsrv");
   			       if (attr == null) continue;
   			       // attr.get() returns only the first value of the attribute.
   			       b = (byte[])attr.get();
                     v20191_adm.decode(b);
   	              }
                  catch (NullPointerException ne) {
                     // A device whose value cannot be read is skipped, and the others are still
                     // converted.
                     continue;
                  }

                  //generate Device_info_bldvm
		          info = gennew_adm(v20191_adm);
		          b = info.encode();
		          ba = new BasicAttribute("atenCCDevicebldvmsrv", b);
		          // REPLACE_ATTRIBUTE leaves the converted value as the attribute's only value.
		          mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba);
		          try {
		             ctx.modifyAttributes(devDN, mods);
                  }
                  catch ( NamingException e ) {
                  }

		          mods[0] = null;
                  info = null;
                  attr = null;
                  b = null;
	         }
		 }
		 catch( AuthenticationException e )
		 {
	     }
		 catch( Exception e ) {
		 }

	    attr = null;
		a = null;
	}

	/**
	 * Chooses type2ID, the command mode passed to setadminpara and the hot-key flag from the old
	 * type2ID, then copies the remaining admin fields. Exact matches are case-insensitive, while
	 * the "vm"/"vim" test is a case-sensitive substring test. Traces: "bc11" keeps its name with
	 * usehk 1 and OKcmd 1. "bc52" becomes "bc51" with usehk 0 and OKcmd 0. "bld52" becomes "bld51"
	 * with OKcmd 0. A name containing "vm" gets OKcmd 3. Any other name keeps OKcmd 1 and usehk 0.
	 */
	private Device_info_bldvm gennew_adm(v20191_Device_info_bldvm old)
	{
		Device_info_bldvm tmp = new Device_info_bldvm();
		String str = "";
		int OKcmd = 1;
		int usehk = 0; //0: no use hot key 1: use hot key

		str = old.gettype2ID();

		if (str.equalsIgnoreCase("bc2") ||
			str.equalsIgnoreCase("bc11")) {
			usehk = 1;
		}
		else if (str.equalsIgnoreCase("bc52")) {
			str = "bc51";
			usehk = 0;
			OKcmd = 0;
		}
		else if (str.equalsIgnoreCase("bc51")) {
			usehk = 1;
			OKcmd = 0;
		}
		else if (str.equalsIgnoreCase("bld52")) {
			str = "bld51";
			OKcmd = 0;
		}
		else if (str.indexOf("vm")>= 0 || str.indexOf("vim")>= 0) {
			OKcmd = 3;
		}

		tmp.settype2ID(str);
		// The fourth argument is fixed at 0 and the seventh and eighth at empty strings.
		// Everything else comes from the old record, apart from OKcmd.
		tmp.setadminpara(old.getAdminIP(), OKcmd, old.getAdminPort(),
				         0, old.getAdminuser(), old.getAdminPsw(),
				         "", "", old.getAdminTmout(), old.getAdminCCsrv());
		tmp.setslotnum(old.getslotnum());
		tmp.setusehk(usehk);
		tmp.sethotkeyID(old.gethotkeyID());

		return tmp;
	}


	/**
	 * Walks the whole subtree under cn=Devices. For each entry whose numeric atenCCDeviceType is
	 * listed in the switch and maps to a non-empty newtype, it writes the mapped code back and
	 * stores newtype as the type2ID of the entry's bldvm value. Example: 0x00010e00 is rewritten
	 * as 0x00000e00, stored as the decimal string "3584", and gets type2ID "9170".
	 */
	private void UP021201_devtype_transfer(DirContext ctx,Conn_Para connpara)
	{
		NamingEnumeration allResults;
		SearchResult searchResult;
		Attributes a;
        String searchFilter = "(objectClass=*)";
		SearchControls searchCons = new SearchControls();
		// Subtree scope also returns the base entry itself and entries below the device level.
		searchCons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ModificationItem [] mods = new ModificationItem[1];
		BasicAttribute ba = null;
		Device_info_bldvm info = null;
		byte[] b = null;

		try {
			int ccDeviceType;
			String searchBase, devsubDN, newtype;
		    searchBase = "cn=Devices,cn=CC2000," + connpara.getBaseDN();

	        allResults = ctx.search(searchBase, searchFilter, searchCons);

	        while ( (allResults != null) && (allResults.hasMore()) ) {
		         searchResult = (SearchResult) allResults.next();
		         a = searchResult.getAttributes();
		         if (a == null) continue;

	   		     devsubDN = searchResult.getName();
			 	 // An empty relative name means the result is the search base entry itself.
			 	 if (devsubDN.length() == 0) {
	  			   devsubDN = searchBase;
	  			 }
	  		     else {
	  			   devsubDN = devsubDN + "," + searchBase;
	  		     }


	        	 newtype = "";

	        	 try{

	        	 // A missing attribute throws NullPointerException and a non-numeric value throws
	        	 // NumberFormatException. Both land in the e3 catch, so that entry is left
	        	 // unchanged.
	        	 ccDeviceType = Integer.parseInt(String.valueOf(a.get("atenCCDeviceType").get()));

	        	 switch(ccDeviceType) {
	        	 	case 0x00000e00: ccDeviceType = 0x00000e00; newtype = "9120"; break;
	        	 	case 0x00010d00: ccDeviceType = 0x00010d00; newtype = "9120"; break;
	        	 	case 0x00010e00: ccDeviceType = 0x00000e00; newtype = "9170"; break;
	        	 	case 0x00020d00: ccDeviceType = 0x00010d00; newtype = "9170"; break;
	        	 	case 0x00020e00: ccDeviceType = 0x00000e00; newtype = "9131"; break;
	        	 	case 0x0002ff00: ccDeviceType = 0x0001ff00; newtype = ""; break;
	        	 	case 0x00030d00: ccDeviceType = 0x00010d00; newtype = "9130"; break;
	        	 	case 0x00030e00: ccDeviceType = 0x00000e00; newtype = "9130"; break;
	        	 	case 0x00031300: ccDeviceType = 0x00031300; newtype = "9120"; break;
	        	 	case 0x00031c00: ccDeviceType = 0x00030c00; newtype = ""; break;
	        	 	case 0x00040c00: ccDeviceType = 0x00040c00; newtype = "9120"; break;
	        	 	case 0x00040d00: ccDeviceType = 0x00010d00; newtype = "9131"; break;
	        	 	case 0x00040e00: ccDeviceType = 0x00000e00; newtype = "9170"; break;
	        	 	case 0x00041300: ccDeviceType = 0x00031300; newtype = "9130"; break;
	        	 	case 0x00050c00: ccDeviceType = 0x00040c00; newtype = "9170"; break;
	        	 	case 0x00050d00: ccDeviceType = 0x00010d00; newtype = "9170"; break;
	        	 	case 0x00050e00: ccDeviceType = 0x00000e00; newtype = "7120"; break;
	        	 	case 0x00051300: ccDeviceType = 0x00031300; newtype = "9170"; break;
	        	 	case 0x00060e00: ccDeviceType = 0x00000e00; newtype = "7175"; break;
	        	 	case 0x00061300: ccDeviceType = 0x00031300; newtype = "9170"; break;
	        	 	case 0x00070c00: ccDeviceType = 0x00040c00; newtype = "9131"; break;
	        	 	case 0x00070e00: ccDeviceType = 0x00000e00; newtype = "7130"; break;
	        	 	case 0x00071300: ccDeviceType = 0x00031300; newtype = "9520"; break;
	        	 	case 0x00080e00: ccDeviceType = 0x00000e00; newtype = "7170"; break;
	        	 	case 0x00081300: ccDeviceType = 0x00031300; newtype = "9570"; break;
	        	 	case 0x00090e00: ccDeviceType = 0x00000e00; newtype = "7176"; break;
	        	 	case 0x00091300: ccDeviceType = 0x00031300; newtype = "9570"; break;
	        	 	case 0x000a0c00: ccDeviceType = 0x00040c00; newtype = "9130"; break;
	        	 	case 0x000a0e00: ccDeviceType = 0x00000e00; newtype = "9120"; break;
	        	 	case 0x000a1300: ccDeviceType = 0x00031300; newtype = "7520"; break;
	        	 	case 0x000b0e00: ccDeviceType = 0x00000e00; newtype = "9170"; break;
	        	 	case 0x000b1300: ccDeviceType = 0x00031300; newtype = "7570"; break;
	        	 	case 0x000c0e00: ccDeviceType = 0x00000e00; newtype = "9131"; break;
	        	 	case 0x000c1300: ccDeviceType = 0x00031300; newtype = "7120"; break;
	        	 	case 0x000d0e00: ccDeviceType = 0x00000e00; newtype = "9130"; break;
	        	 	case 0x000d1300: ccDeviceType = 0x00031300; newtype = "7170"; break;
	        	 	case 0x000e0c00: ccDeviceType = 0x00040c00; newtype = "9170"; break;
	        	 	case 0x000e0e00: ccDeviceType = 0x00000e00; newtype = "9170"; break;
	        	 	case 0x000e1300: ccDeviceType = 0x00031300; newtype = "7130"; break;
	        	 	case 0x000f0e00: ccDeviceType = 0x00000e00; newtype = "7120"; break;
	        	 	case 0x000f1300: ccDeviceType = 0x00031300; newtype = "7920"; break;
	        	 	case 0x00100e00: ccDeviceType = 0x000a0e00; newtype = "7175"; break;
	        	 	case 0x00110e00: ccDeviceType = 0x00000e00; newtype = "7130"; break;
	        	 	case 0x00111300: ccDeviceType = 0x00031300; newtype = "7970"; break;
	        	 	case 0x00120e00: ccDeviceType = 0x00000e00; newtype = "7170"; break;
	        	 	case 0x00130e00: ccDeviceType = 0x00000e00; newtype = "7176"; break;
	        	 	case 0x00150c00: ccDeviceType = 0x00040c00; newtype = "7120"; break;
	        	 	case 0x00160c00: ccDeviceType = 0x00040c00; newtype = "7175"; break;
	        	 	case 0x00170c00: ccDeviceType = 0x00040c00; newtype = "7176"; break;
	        	 	case 0x00180c00: ccDeviceType = 0x00040c00; newtype = "7130"; break;
	        	 	case 0x00190c00: ccDeviceType = 0x00040c00; newtype = "7170"; break;
	        	 	case 0x00200c00: ccDeviceType = 0x00040c00; newtype = "9120"; break;
	        	 	case 0x00210c00: ccDeviceType = 0x00040c00; newtype = "9170"; break;
	        	 	case 0x00220c00: ccDeviceType = 0x00040c00; newtype = "9131"; break;
	        	 	case 0x00230c00: ccDeviceType = 0x00040c00; newtype = "9130"; break;
	        	 	case 0x00240c00: ccDeviceType = 0x00040c00; newtype = "9170"; break;
	        	 	case 0x00250c00: ccDeviceType = 0x00040c00; newtype = "7120"; break;
	        	 	case 0x00260c00: ccDeviceType = 0x00200c00; newtype = "7175"; break;
	        	 	case 0x00270c00: ccDeviceType = 0x00200c00; newtype = "7176"; break;
	        	 	case 0x00280c00: ccDeviceType = 0x00040c00; newtype = "7130"; break;
	        	 	case 0x00290c00: ccDeviceType = 0x00040c00; newtype = "7170"; break;
	        	 }//end switch

		         // Codes missing from the switch, and the two cases mapped to an empty newtype,
		         // skip both writes. Their reassigned ccDeviceType is never stored.
		         if (newtype.length() == 0) continue;

		         try{
			         // The code is stored as a decimal string, because Integer.toString uses base
			         // 10.
			         ba = new BasicAttribute("atenCCDeviceType", Integer.toString(ccDeviceType));
			         mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba);
			         ctx.modifyAttributes(devsubDN, mods);
		          }
		          catch ( NamingException e ) {
		          }


		          try{
		        	  info = new Device_info_bldvm();
		        	  // Without an existing bldvm value, a fresh Device_info_bldvm is encoded with
		        	  // only type2ID set. The attributes in a come from this step's own search, so
		        	  // they already hold the new encoding.
		        	  if (a.get("atenCCDevicebldvmsrv") != null) info.decode((byte[])a.get("atenCCDevicebldvmsrv").get());
		        	  info.settype2ID(newtype);
			          b = info.encode();
			          ba = new BasicAttribute("atenCCDevicebldvmsrv", b);
			          mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba);
			          // The type write and this write are separate modifications, so a failure
			          // here leaves the new type code in place.
			          ctx.modifyAttributes(devsubDN, mods);
		          }
		          catch (Exception e2)
		          {
			      }

        	 }
        	 catch (Exception e3) {
        	 }

		     info = null;
		     b = null;
	        }

		 }
		 catch( AuthenticationException e )
		 {
		 }
		 catch( Exception e ) {
		 }
	}

    //---------- PRIVATE FUNCTION -------
	private void UP021201_taracc_transfer(DirContext ctx)
	{
		Vector treeall = null;
		Vector ugall = null;
		// Loads the device tree and every user or group's rights map, then runs the two merge
		// passes. scan1 handles node types 6399, 72959 and 7423. scan2 then handles 7679 and 73215
		// and can see what scan1 stored.
		treeall = UP021201_GetTree_all(ctx);
		ugall = UP021201_GetUGAcc(ctx);

		UP021201_taracc_scan1(ctx, treeall, ugall);
		// Both scans change only the rights maps held by the UGAcc objects; the loop that follows
		// writes each one back through UG_SaveDevAcc.
		UP021201_taracc_scan2(ctx, treeall, ugall);

		//save the u[g,r] objects' taracc info
		for (int i=0; i<ugall.size(); i++) {
			(((UGAcc)ugall.get(i))).UG_SaveDevAcc(ctx);
		}

		treeall = null;
		ugall = null;
	}


	//merge the children's access rights into their parent nodes
	private void UP021201_taracc_scan1(DirContext ctx, Vector treel, Vector ugall)
	{
		// Folders (255) are only descended into. 6399 and 72959 nodes are merged from their direct
		// children without descending. 7423 nodes are merged first and then descended into, so a
		// parent is merged before its children are.
		int cctpye;
		Vector tmp = treel;
		NodeInfo nexti = null;
		for (int i=0; i<tmp.size(); i++) {
			nexti = (NodeInfo)tmp.get(i);
			cctpye = nexti.getCCtype();

			switch (cctpye)
			{
			  case 255: //folder
				  UP021201_taracc_scan1(ctx, nexti.getChildren(), ugall);
				break;
			  case 6399:
			  case 72959:
				  UP021201_scan(nexti,ugall);
				break;
			  case 7423:
				  UP021201_scan(nexti,ugall);
				  UP021201_taracc_scan1(ctx, nexti.getChildren(), ugall);
				break;
			}
		}
	}


	/**
	 * Descends through folders and through 7679/73215 nodes. Those nodes are merged only after
	 * their children have been processed, so the bottom levels are settled before the levels above
	 * them.
	 */
	private void UP021201_taracc_scan2(DirContext ctx, Vector treel, Vector ugall)
	{
		int cctpye;
		Vector tmp = treel;
		NodeInfo nexti = null;
		for (int i=0; i<tmp.size(); i++) {
			nexti = (NodeInfo)tmp.get(i);
			cctpye = nexti.getCCtype();

			switch (cctpye)
			{
			  case 255: //folder
				  UP021201_taracc_scan2(ctx, nexti.getChildren(), ugall);
				break;
			  case 7679:
			  case 73215:
				  UP021201_taracc_scan2(ctx, nexti.getChildren(), ugall);
				  UP021201_scan(nexti,ugall);
				break;
			}
		}
	}


	//read the top-level device tree nodes together with their children
	private Vector UP021201_GetTree_all(DirContext ctx)
	{
        NamingEnumeration allResults;
        SearchResult searchResult;
		// Keeps only top-level Devtree entries of the six types handled by the scans, each loaded
		// with its sub-objects. Entries whose getinfo result is negative are skipped. An
		// AuthenticationException returns null, and any other exception returns the nodes
		// collected so far.
		String searchBase = "cn=Devtree,cn=CC2000," + baseDN;
        String searchFilter = "(objectClass=*)";
		SearchControls searchCons = new SearchControls();
		searchCons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		Vector StreeAll = new Vector();
		NodeInfo nextnode = null;

		try
		{
		  Attributes aall = null;
          allResults = ctx.search(searchBase, searchFilter, searchCons);

          while ( (allResults != null) && (allResults.hasMore()) ) {
	         searchResult = (SearchResult) allResults.next();
	         aall = searchResult.getAttributes();
	         if (aall == null) continue;
	         nextnode = new NodeInfo();
	         if (nextnode.getinfo(ctx, aall) < 0) {
	       	   continue;
	         }

			 if (nextnode.getCCtype() == 255 ||
					 nextnode.getCCtype() == 6399 ||
					 nextnode.getCCtype() == 7423 ||
					 nextnode.getCCtype() == 72959 ||
					 nextnode.getCCtype() == 7679 ||
					 nextnode.getCCtype() == 73215)
	         {
	       	   nextnode.GetsubObjects_all(ctx,nextnode.getCCtype());
	       	   StreeAll.add(nextnode);
	         }
			 aall = null;
          }
		}
	    catch ( AuthenticationException e )
	    {
	       System.out.println(e);
  	       return null;
	    }
	    catch ( Exception e ){
	      System.out.println(e);
	    }

		return StreeAll;
	}

    //-------------------------------------
	private Vector UP021201_GetUGAcc(DirContext ctx)
	{
        NamingEnumeration allResults;
        SearchResult searchResult;
		// Builds one UGAcc for each direct child of cn=Users, loading its device rights. Entries
		// without a cn are skipped, as is CC1KManager, matched without regard to case. On an
		// exception, the list collected so far is returned.
		String searchBase = "cn=Users,cn=CC2000," + baseDN;
        String searchFilter = "(objectClass=*)";
		SearchControls searchCons = new SearchControls();
		searchCons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		Vector ugall = new Vector();
		String tcn = "";
		Attributes aall = null;

		try
		{
          allResults = ctx.search(searchBase, searchFilter, searchCons);

          while ( (allResults != null) && (allResults.hasMore()) ) {
	         searchResult = (SearchResult) allResults.next();
	         aall = searchResult.getAttributes();
	         if (aall == null) continue;

	         try{
	       	    tcn = String.valueOf(aall.get("cn").get());
	         } catch (NullPointerException ne) {
	       	    continue;
	         }

	       	 if (tcn.equalsIgnoreCase("CC1KManager")) continue; //skip the manager account
	       	 UGAcc accones = null;
	       	 accones = new UGAcc(tcn);
	       	 accones.UG_GetDevAcc_withoutdelObj(ctx);
	         ugall.add(accones);
	       	 accones = null;
          }
		}
	    catch ( AuthenticationException e )
	    {
	       return ugall;
	    }
	    catch ( Exception e ){
	      System.out.println(e);
	    }

		return ugall;
	}

    //------------------------
	private void UP021201_scan(NodeInfo curnode, Vector ugall)
	{
		// Works once for each user or group. It starts from the parent's own rights string, folds
		// the children's rights together by port class, then appends the parent tokens those
		// merged rights imply. Nodes without children are left unchanged.
		Vector chilsubnode  = curnode.getChildren();
		if (chilsubnode.size() == 0) {
			return;
		}
		HashMap  Scan_Accgs = null;
		String scan_AccRights = "";
		String newAccRights   = "";

		//for network port or outlet
		String CHPAcc_PN = StartAcc;
		String CHPAcc_SN = StartAcc;
		String CHPAcc_KN = StartAcc;
		int isAdm = 0; //1: node uses hot keys
		int BelongTypeNode = 0; //for configure mode
		String ConMode = "";

		AccRight AccR_node     = null;
		AccRight AccR_chil     = null;
		String SubTreeAccRights   = "";
		int chilcctpye;
		NodeInfo nextnodei = null;

		// isAdm applies only to 7423 nodes whose bldvm info has the hot-key flag set.
		if (curnode.getCCtype() == 7423 && curnode.getbldvminfo().getusehk() == 1) {
			isAdm = 1;
		}

		for (int i=0; i<ugall.size(); i++) {
			Scan_Accgs = ((UGAcc)ugall.get(i)).getAccRight();

			//the string of parent node access rights.
			scan_AccRights = "";
	        newAccRights   = "";

			//for network port or outlet
			CHPAcc_PN = StartAcc;
			CHPAcc_SN = StartAcc;
			CHPAcc_KN = StartAcc;

			// Rights maps are keyed by devID. A node with no entry starts from an empty string.
			AccR_node     = (AccRight)Scan_Accgs.get(curnode.getdevID());
			if (AccR_node != null) {
				SubTreeAccRights = AccR_node.getAccOpRights();
				scan_AccRights = SubTreeAccRights;
			}
			newAccRights = scan_AccRights;

			//for child node
			AccR_chil = null;
			SubTreeAccRights = "";

			for (int j=0; j<chilsubnode.size(); j++) {
				nextnodei   = (NodeInfo)chilsubnode.get(j);
				AccR_chil = (AccRight)Scan_Accgs.get(nextnodei.getdevID());

				SubTreeAccRights = "";
		        if (AccR_chil != null) {
		        	SubTreeAccRights = AccR_chil.getAccOpRights();
		        }

		        chilcctpye   = nextnodei.getCCtype();
		        // The low byte picks the child's class: 1, 2 or 0. Parent types such as 255, 6399,
		        // 7423 and 72959 all have low byte 0xFF, so they fall through here.
		        switch(chilcctpye & 0x000000FF) {
		            case 1: 	//network port or outlet
		            	CHPAcc_PN = MergeAcc_PN(SubTreeAccRights,CHPAcc_PN);
		            	break;
		            case 2:
		            	CHPAcc_SN = MergeAcc_SN(SubTreeAccRights,CHPAcc_SN);
		            	break;
		            case 0:
		            	// Key-port children of a hot-key node are not merged.
		            	if (isAdm == 0)	CHPAcc_KN = MergeAcc_KN(SubTreeAccRights,CHPAcc_KN);
		            	break;
		        }
		        // A 72959 child's rights string becomes the configure-mode source for a 7679/73215
		        // parent.
		        if (chilcctpye == 72959) //for configure mode
		        {
		        	BelongTypeNode = 1;
		        	ConMode = SubTreeAccRights;
		        }
			}

			// Configure mode copies the strongest of FM1, F and V, plus any of PN, SNT and SNS,
			// without checking for duplicates. Example: parent "" with ConMode "F,PN," gives
			// "F,PN,".
			if ((curnode.getCCtype() == 7679 || curnode.getCCtype() == 73215) && BelongTypeNode == 1) {
               	//configure mode
                if (ConMode.indexOf("FM1")>= 0) {
		        	newAccRights = newAccRights+"FM1,";
		        }
                else if (ConMode.indexOf("F")>= 0) {
		        	newAccRights = newAccRights+"F,";
		        }
	            else if (ConMode.indexOf("V")>= 0) {
			        newAccRights = newAccRights+"V,";
			    }

                if (ConMode.indexOf("PN")>= 0) {
		        	newAccRights = newAccRights+"PN,";
		        }

                if (ConMode.indexOf("SNT")>= 0) {
                	newAccRights = newAccRights+"SNT,";
	            }
                if (ConMode.indexOf("SNS")>= 0) {
	                newAccRights = newAccRights+"SNS,";
	            }
			}
			else {
				// For hot-key nodes, children's key rights are dropped. A parent holding LC gets
				// its "LC," token swapped for an FM1 key right. Example: "LC,PN," becomes "PN,"
				// and then gains "FM1," below.
				if (isAdm == 1) CHPAcc_KN = ""; //hot key nodes take no key port rights from children
	            if (isAdm == 1 && newAccRights.indexOf("LC")>= 0) {
	            	CHPAcc_KN = "FM1";
	            	newAccRights = newAccRights.replaceAll("LC,","");//reset
	            }

	            //type1:Network Port
				if (!CHPAcc_PN.equals(StartAcc))
		        {
		           // PN is added only when every network-port child granted A. The StartAcc check
		           // skips the test when the node has no such child.
		           if (CHPAcc_PN.indexOf("A")>= 0 && newAccRights.indexOf("PN")<0) {
			           newAccRights = newAccRights+"PN,";
		           }
		        }

				 //type1:Serial Port
		        if (!CHPAcc_SN.equals(StartAcc))
		        {
		        	if (CHPAcc_SN.indexOf("T")>= 0 && newAccRights.indexOf("SNT")<0) newAccRights += "SNT,";
			       	if (CHPAcc_SN.indexOf("S")>= 0 && newAccRights.indexOf("SNS")<0) newAccRights += "SNS,";
		        }

		        //type1:Key Port
				if (!CHPAcc_KN.equals(StartAcc))
				{
		           // Only the strongest key level is considered. Because indexOf("F") also matches
		           // "FM1", a parent already holding FM1 gains nothing from an F merge.
		           if (CHPAcc_KN.indexOf("FM1")>= 0) {
		        	   if (newAccRights.indexOf("FM1")<0) newAccRights += "FM1,";
		           }
		           else if (CHPAcc_KN.indexOf("F")>= 0) {
		        	   if (newAccRights.indexOf("F")<0) newAccRights += "F,";
			       }
		           else if (CHPAcc_KN.indexOf("V")>= 0) {
		        	   if (newAccRights.indexOf("V")<0) newAccRights += "V,";
			       }
				}

			}

			// Only a changed string is stored, going into the map returned by getAccRight. A
			// missing parent entry is created with the node's devID.
			if (!newAccRights.equals(scan_AccRights)) {
				AccR_node = (AccRight)Scan_Accgs.get(curnode.getdevID());
				if (AccR_node != null) {
					AccR_node.setAccOpRights(newAccRights);
				}
				else {
					AccR_node = new AccRight();
					AccR_node.setdevID(curnode.getdevID());
					AccR_node.setAccOpRights(newAccRights);
					Scan_Accgs.put(curnode.getdevID(), AccR_node);
				}
			}

			Scan_Accgs = null;
			AccR_node  = null;
			AccR_chil  = null;
			SubTreeAccRights = "";

			scan_AccRights = "";
	        newAccRights   = "";
		}
		chilsubnode = null;
	}


	/**
	 * Keeps A only when both strings contain 'A' (code 65), so across all children the result
	 * holds A only if every child has it. Example: "A," then "" gives "".
	 */
	private String MergeAcc_PN(String childAcc, String curAcc)
	{
		String newacc_pn = "";

		if (curAcc.equals(StartAcc)) { //start or not matter
			return childAcc;
		}

		if ((childAcc.indexOf(65)>= 0)&&(curAcc.indexOf("A")>= 0)) { //ALL access
			newacc_pn = "A,";
		}
		return newacc_pn;
	}


	/**
	 * Keeps T (84) and S (83) separately, each only if both strings contain it. Example: "T,S,"
	 * merged with "S," gives "S,".
	 */
	private String MergeAcc_SN(String childAcc, String curAcc)
	{
		String newacc_sn = "";

		if (curAcc.equals(StartAcc)) { //start or not matter
			return childAcc;
		}

		if ((childAcc.indexOf(84)>= 0)&&(curAcc.indexOf("T")>= 0)) { //TELNET access
			newacc_sn += "T,";
		}

		if ((childAcc.indexOf(83)>= 0)&&(curAcc.indexOf("S")>= 0)) { //SSH access
			newacc_sn += "S,";
		}

		return newacc_sn;
	}


	/**
	 * Keeps the lower of the two key levels, ranking LC or FM1 above F and F above V; LC on either
	 * side counts as FM1. Example: child "F," with current "FM1," gives "F,". A child holding none
	 * of these tokens gives "".
	 */
	private String MergeAcc_KN(String childAcc, String curAcc)
	{
		String newacc_kn = "";

		if (curAcc.equals(StartAcc)) { //start or not matter
			return childAcc;
		}

		if (childAcc.indexOf("LC")>= 0 || childAcc.indexOf("FM1")>= 0) { // admin or fullcon access
			if (curAcc.indexOf("LC")>= 0 || curAcc.indexOf("FM1")>= 0) {
				newacc_kn = "FM1,";
			}
			else if (curAcc.indexOf("F")>= 0) { //full con
				newacc_kn = "F,";
			}
			else if (curAcc.indexOf("V")>= 0) { //readonly
				newacc_kn = "V,";
			}
		}
		else if (childAcc.indexOf("F")>= 0) { //full con
			if (curAcc.indexOf("LC")>= 0 || curAcc.indexOf("FM1")>= 0) {
				newacc_kn = "F,";
			}
			else if (curAcc.indexOf("F")>= 0) { //full con
				newacc_kn = "F,";
			}
			else if (curAcc.indexOf("V")>= 0) { //readonly
				newacc_kn = "V,";
			}
		}
		else if (childAcc.indexOf("V")>= 0) { //readonly
			if (curAcc.indexOf("LC")>= 0 || curAcc.indexOf("FM1")>= 0) {
				newacc_kn = "V,";
			}
			else if (curAcc.indexOf("F")>= 0) { //full con
				newacc_kn = "V,";
			}
			else if (curAcc.indexOf("V")>= 0) { //readonly
				newacc_kn = "V,";
			}
		}
		return newacc_kn;
	}

}
