package jcc.auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/* The manager's access to the CC data on the CC Authentication Server (cn=CC2000,<base DN>):
 * CC servers (cn=CCServs), devices (cn=Devices), macros (cn=SysMacros, cn=UserMacros),
 * clean-up lists (cn=Blacklist, cn=DelIDs). */
public class AD4Manager
{
	private static AD4Manager m_instance = new AD4Manager();
	private static final String SERV_FILTER = "(&(objectClass=atenCCServerClass)(!(atenCCPreReg=*)))";

	Conn_Para m_conn;	// where the server was found by CheckAuthConnection

	public static AD4Manager getInstance()
	{
		return m_instance;
	}

	private Conn_Para conn(Conn_Para conn)
	{
		return (conn != null) ? conn : (m_conn != null) ? m_conn : new Conn_Para();
	}

	private AD_Operate ad(Conn_Para conn)
	{
		return new AD_Operate(conn(conn));
	}

	/* connection parameters of the server at ip:port when the CC data can be read there, else null */
	public Conn_Para CheckAuthConnection(String ip, String port, int retry)
	{
		Conn_Para conn = new Conn_Para(ip, port);
		for (int i = 0; i < Math.max(retry, 1); i++) {
			DirContext ctx = new AD_Operate(conn).open();
			if (ctx != null) {
				AD_Operate.close(ctx);
				m_conn = conn;
				CUtility_IP.initIP();
				return conn;
			}
		}
		return null;
	}

	// ---------- CC servers ----------

	public Vector GetServerList(Conn_Para conn)
	{
		Vector<Attributes> v = ad(conn).search("cn=CCServs", SERV_FILTER, false);
		if (v == null)
			return null;
		Vector<Server_info> list = new Vector<Server_info>();
		for (Attributes a : v)
			list.add(new Server_info(a));
		return list;
	}

	/* the registered server id, null when there is none */
	public Server_info getAServinfo(Conn_Para conn, String id)
	{
		AD_Operate ad = ad(conn);
		Attributes a = ad.read(ad.dn("cn=" + Rdn.escapeValue(id) + ",cn=CCServs"));
		return (a == null || a.get("atenCCPreReg") != null) ? null : new Server_info(a);
	}

	public void registAServinfo(Conn_Para conn, Server_info info)
	{
		updateAServinfo(conn, info);
	}

	/* stores the record, adding it when the server is not there yet */
	public void updateAServinfo(Conn_Para conn, Server_info info)
	{
		AD_Operate ad = ad(conn);
		String dn = ad.dn("cn=" + Rdn.escapeValue(info.getID()) + ",cn=CCServs");
		info.set("distinguishedName", dn);
		info.set("atenCCmodifyTS", System.currentTimeMillis());
		ad.save(dn, info.m_attrs, "atenCCServerClass");
	}

	public void deleteAServinfo(Conn_Para conn, String id)
	{
		AD_Operate ad = ad(conn);
		ad.delete(ad.dn("cn=" + Rdn.escapeValue(id) + ",cn=CCServs"));
	}

	/* server id becomes the master, the others slaves */
	public void promptMaster(String id)
	{
		setMaster(id);
	}

	/* this server becomes the master, the others slaves */
	public void promptThis()
	{
		setMaster(null);
	}

	private void setMaster(String id)
	{
		Vector list = GetServerList(null);
		if (list == null)
			return;
		for (Object o : list) {
			Server_info si = (Server_info) o;
			boolean master = (id == null) ? si.getType() == 0 : id.equals(si.getID());
			if (si.setRole(master ? 0 : 1) > 0)
				updateAServinfo(null, si);
		}
	}

	/* server id waits for its first replication (pre-registered): 0, else -1 */
	public int PreRegSrvAuth(String id)
	{
		AD_Operate ad = ad(null);
		Attributes a = ad.read(ad.dn("cn=" + Rdn.escapeValue(id) + ",cn=CCServs"));
		return (a != null && a.get("atenCCPreReg") != null) ? 0 : -1;
	}

	/* drops a pre-registration that was not completed */
	public void PreRegSrvIDsdel(String id)
	{
		if (PreRegSrvAuth(id) >= 0)
			deleteAServinfo(null, id);
	}

	/* the replication of the pre-registered server id is done: it is a registered server now */
	public void finishRepli(String id)
	{
		AD_Operate ad = ad(null);
		ad.modify(ad.dn("cn=" + Rdn.escapeValue(id) + ",cn=CCServs"), DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("atenCCPreReg"));
	}

	public Server_comm getServCommSettings()
	{
		Server_info me = new Server_Util(conn(null)).getcurrentServ_0();
		return new Server_comm(me == null ? 0 : me.num("atenCCDevSync"));
	}

	public NTP_info NTPgetSettings()
	{
		Server_info me = new Server_Util(conn(null)).getcurrentServ_0();
		return new NTP_info(me != null ? me : new Server_info(""));
	}

	// ---------- devices ----------

	public Vector GetRegisterDevList(Conn_Para conn)
	{
		Vector<Attributes> v = ad(conn).search("cn=Devices", "(&(objectClass=atenCCDeviceClass)(atenCCDeviceMAC=*))", true);
		if (v == null)
			return null;
		Vector<CC1KDevList> list = new Vector<CC1KDevList>();
		for (Attributes a : v) {
			CC1KDevList d = new CC1KDevList();
			byte[] mac = CUtility.StringToHex(AD_Operate.get(a, "atenCCDeviceMAC", "").replaceAll("[:-]", ""));
			System.arraycopy(mac, 0, d.m_MAC, 0, Math.min(6, mac.length));
			d.m_devopt = AD_Operate.num(a, "atenCCDeviceOption", 0);
			list.add(d);
		}
		return list;
	}

	/* the device (or port) entry with cn id anywhere under cn=Devices, null when there is none */
	private Attributes device(String id)
	{
		Vector<Attributes> v = ad(null).search("cn=Devices", "(cn=" + escapeFilter(id) + ")", true);
		return (v == null || v.isEmpty()) ? null : v.get(0);
	}

	/* e-mail addresses for the traps of device id, "" when there are none */
	public String getTrapEmail(String id)
	{
		Attributes a = device(id.trim());
		return (a == null) ? "" : AD_Operate.get(a, "atenCCTrapEmail", "");
	}

	/* the power outlets of device id (the device itself when it has none); status gets
	 * atenCCPNoptSets (bit 0 of status[0]: delayed, status[1]/[2]: on/off delay) */
	public Vector getPNoptIDs(String id, int[] status)
	{
		Vector<String> ids = new Vector<String>();
		Attributes a = device(id);
		if (a != null) {
			String[] sets = AD_Operate.get(a, "atenCCPNoptSets", "").split(",");
			for (int i = 0; i < sets.length && i < status.length; i++) {
				try {
					status[i] = Integer.parseInt(sets[i].trim());
				} catch (NumberFormatException e) {
				}
			}
			for (Object o : values(a.get("atenCCPNoptIDs")))
				ids.add(String.valueOf(o));
		}
		if (ids.isEmpty())
			ids.add(id);
		return ids;
	}

	/* names reported by devices (name pull): number of names changed, -1 when the data can not be read */
	public int DevNMPull(ArrayList ids, ArrayList names)
	{
		AD_Operate ad = ad(null);
		int changed = 0;
		for (int i = 0; i < ids.size() && i < names.size(); i++) {
			Attributes a = device(String.valueOf(ids.get(i)));
			if (a == null)
				continue;
			String name = String.valueOf(names.get(i));
			if (name.length() == 0 || name.equals(AD_Operate.get(a, "name", "")))
				continue;
			if (ad.modify(AD_Operate.get(a, "dn", ""), DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("name", name)) < 0)
				return -1;
			changed++;
		}
		return changed;
	}

	/* polled devices watched by server srvID (all when null) */
	public Vector PollingDev_GetList(String srvID)
	{
		Vector<Attributes> v = ad(null).search("cn=Devices", "(&(objectClass=atenCCDeviceClass)(atenCCDevicebldvmsrv=*))", true);
		if (v == null)
			return null;
		Vector<PollingDevInfo> list = new Vector<PollingDevInfo>();
		for (Attributes a : v) {
			PollingDevInfo p = new PollingDevInfo(a);
			if (srvID == null || srvID.equalsIgnoreCase(p.getsrvID()))
				list.add(p);
		}
		return list;
	}

	// ---------- macros ----------

	public Vector GetSystemMacroList()
	{
		return macros("cn=SysMacros", "(objectClass=*)");
	}

	/* the system macro used by port portID, null when none */
	public Macro_info GetSystemMacroByPort(String portID)
	{
		Vector v = macros("cn=SysMacros", "(atenCCMacroPorts=" + escapeFilter(portID) + ")");
		return (v == null || v.isEmpty()) ? null : (Macro_info) v.get(0);
	}

	private Vector macros(String path, String filter)
	{
		Vector<Attributes> v = ad(null).search(path, filter, false);
		if (v == null)
			return null;
		Vector<Macro_info> list = new Vector<Macro_info>();
		for (Attributes a : v)
			list.add(new Macro_info(a));
		return list;
	}

	/* op 0 add (the macro gets its ID), 1 remove, 2 update; 0 or -1 */
	public int SetSystemMacro(int op, Macro_info mi)
	{
		AD_Operate ad = ad(null);
		if (op == 0)
			mi.setMacroID(Long.toString(System.nanoTime(), 36).toUpperCase());
		String dn = ad.dn("cn=" + Rdn.escapeValue(mi.getMacroID()) + ",cn=SysMacros");
		return (op == 1) ? ad.delete(dn) : ad.save(dn, mi.m_attrs, null);
	}

	/* user macros: uid -> ArrayList of Macro_info */
	public Map UserMacro_GetList()
	{
		Map<String, ArrayList<Macro_info>> map = new HashMap<String, ArrayList<Macro_info>>();
		Vector v = macros("cn=UserMacros", "(uid=*)");
		if (v != null)
			for (Object o : v) {
				Macro_info mi = (Macro_info) o;
				map.computeIfAbsent(mi.get("uid"), k -> new ArrayList<Macro_info>()).add(mi);
			}
		return map;
	}

	public void UserMacro_set(String uid, ArrayList list)
	{
		AD_Operate ad = ad(null);
		Vector<Attributes> old = ad.search("cn=UserMacros", "(uid=" + escapeFilter(uid) + ")", false);
		if (old != null)
			for (Attributes a : old)
				ad.delete(AD_Operate.get(a, "dn", ""));
		for (int i = 0; i < list.size(); i++) {
			Macro_info mi = (Macro_info) list.get(i);
			mi.setMacroID(uid + "." + i);
			mi.set("uid", uid);
			ad.save(ad.dn("cn=" + Rdn.escapeValue(mi.getMacroID()) + ",cn=UserMacros"), mi.m_attrs, null);
		}
	}

	// ---------- clean-up of deleted records ----------

	/* removes the black-list entries older than period ms */
	public void Taskcleanbklist(long now, Long period)
	{
		cleanOld("cn=Blacklist", now - period.longValue());
	}

	/* removes the records of deleted IDs older than period ms */
	public void TaskcleanDelIDs(long now, Long period)
	{
		cleanOld("cn=DelIDs", now - period.longValue());
	}

	private void cleanOld(String path, long before)
	{
		AD_Operate ad = ad(null);
		Vector<Attributes> v = ad.search(path, "(atenCCmodifyTS=*)", false);
		if (v == null)
			return;
		for (Attributes a : v) {
			try {
				if (Long.parseLong(AD_Operate.get(a, "atenCCmodifyTS", "").trim()) < before)
					ad.delete(AD_Operate.get(a, "dn", ""));
			} catch (NumberFormatException e) {
			}
		}
	}

	// ---------- LDIF export / import for replication ----------

	/* writes the CC data (cn=CC2000 and below) to file as LDIF: 0, or -1 */
	public int LdifExport(String file)
	{
		Vector<Attributes> v = ad(null).search("", "(objectClass=*)", true);
		if (v == null)
			return -1;
		v.sort((a, b) -> depth(a) - depth(b));
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			for (Attributes a : v) {
				out.print(ldifLine("dn", AD_Operate.get(a, "dn", "")));
				for (String id : Collections.list(a.getIDs()))
					if (!id.equals("dn"))
						for (Object val : values(a.get(id)))
							out.print(ldifLine(id, val));
				out.print("\n");
			}
		} catch (Exception e) {
			System.out.println("LdifExport: " + e);
			return -1;
		}
		return 0;
	}

	/* replaces the CC data by the one of an LDIF file written by LdifExport on another server;
	 * this server's own record stays its local one (type 0), the others become type 1. 0, or -1 */
	public int LdifImport(int isregister, File file, int form)
	{
		AD_Operate ad = ad(null);
		Server_info me = new Server_Util(conn(null)).getcurrentServ_0();
		Vector<Attributes> old = ad.search("", "(objectClass=*)", true);
		if (me == null || old == null)
			return -1;
		HashSet<String> kept = new HashSet<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			for (LinkedHashMap<String, ArrayList<Object>> e; (e = readLdif(in)) != null;) {
				String dn = String.valueOf(e.remove("dn").get(0));
				Attributes a = new BasicAttributes(true);
				for (Map.Entry<String, ArrayList<Object>> at : e.entrySet()) {
					Attribute attr = new BasicAttribute(at.getKey());
					for (Object val : at.getValue())
						attr.add(val);
					a.put(attr);
				}
				a.remove("atenCCPreReg");
				if (isServer(a))
					a.put("atenCCServerType", me.getID().equalsIgnoreCase(AD_Operate.get(a, "atenCCServerID", "")) ? "0" : "1");
				if (ad.save(dn, a, null) < 0)
					return -1;
				kept.add(key(dn));
			}
		} catch (Exception e) {
			System.out.println("LdifImport: " + e);
			return -1;
		}
		// drop what the other server has not, deepest entries first
		old.sort((a, b) -> depth(b) - depth(a));
		for (Attributes a : old) {
			String dn = AD_Operate.get(a, "dn", "");
			if (!kept.contains(key(dn)) && !me.getID().equals(AD_Operate.get(a, "atenCCServerID", "")))
				ad.delete(dn);
		}
		return 0;
	}

	// ---------- helpers ----------

	private static boolean isServer(Attributes a)
	{
		return a.get("atenCCServerID") != null;
	}

	private static int depth(Attributes a)
	{
		try {
			return new LdapName(AD_Operate.get(a, "dn", "")).size();
		} catch (NamingException e) {
			return 0;
		}
	}

	private static String key(String dn)
	{
		return dn.toLowerCase().replaceAll("\\s*([,=])\\s*", "$1");
	}

	static ArrayList<Object> values(Attribute at)
	{
		ArrayList<Object> l = new ArrayList<Object>();
		try {
			if (at != null)
				l.addAll(Collections.list((NamingEnumeration<Object>) at.getAll()));
		} catch (NamingException e) {
		}
		return l;
	}

	private static String escapeFilter(String s)
	{
		return s.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29");
	}

	/* "name: value", or "name:: base64" for binary and non-ASCII values */
	private static String ldifLine(String name, Object val)
	{
		if (val instanceof String && ((String) val).matches("[\\x21-\\x39\\x3b\\x3d-\\x7e]([\\x20-\\x7e]*[\\x21-\\x7e])?"))
			return name + ": " + val + "\n";
		byte[] b = (val instanceof byte[]) ? (byte[]) val : String.valueOf(val).getBytes(StandardCharsets.UTF_8);
		return name + ":: " + Base64.getEncoder().encodeToString(b) + "\n";
	}

	/* the next LDIF record (attribute -> values, binary attributes as byte[]), null at the end */
	private static LinkedHashMap<String, ArrayList<Object>> readLdif(BufferedReader in) throws Exception
	{
		LinkedHashMap<String, ArrayList<Object>> e = new LinkedHashMap<String, ArrayList<Object>>();
		ArrayList<String> lines = new ArrayList<String>();
		for (String l; (l = in.readLine()) != null;) {
			if (l.startsWith(" ") && !lines.isEmpty())
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + l.substring(1));
			else if (l.trim().length() == 0 && !lines.isEmpty())
				break;
			else if (l.trim().length() > 0 && !l.startsWith("#"))
				lines.add(l);
		}
		for (String l : lines) {
			int c = l.indexOf(':');
			String name = l.substring(0, c).trim();
			Object val;
			if (l.startsWith("::", c)) {
				byte[] b = Base64.getDecoder().decode(l.substring(c + 2).trim());
				boolean bin = Arrays.asList(ADschema.BIN_ATTRS).stream().anyMatch(name::equalsIgnoreCase)
						|| name.equalsIgnoreCase("userPassword");
				val = bin ? b : new String(b, StandardCharsets.UTF_8);
			} else
				val = l.substring(c + 1).trim();
			e.computeIfAbsent(name.equalsIgnoreCase("dn") ? "dn" : name, k -> new ArrayList<Object>()).add(val);
		}
		return e.isEmpty() ? null : e;
	}
}
