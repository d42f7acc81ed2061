package jcc.webapp.admin.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jcc.auth.ADschema_define;
import jcc.auth.Device_Status;
import jcc.webapp.admin.action.devices.deviceInstallcfg;

/* The web side's view of the device state, as the manager (same JVM) reports it. */
public class devStatusMgr
{
	private static final int ST_ONLINE = 0x01;
	private static final int ST_LOCKED = 0x80;

	private static final HashMap<String, byte[]> m_inst = new HashMap<String, byte[]>();	// device MAC / generic DID -> installation
	private static final HashMap<String, ArrayList<String>> m_owned = new HashMap<String, ArrayList<String>>();	// device -> its node IDs
	private static final HashMap<String, Device_Status> m_nodes = new HashMap<String, Device_Status>();	// node ID -> state
	private static final HashSet<String> m_locked = new HashSet<String>();	// locked port IDs
	private static boolean m_srvlock = false;

	/* installation of a device (key = MAC) or of a generic device (key = DID) changed; no new installation = offline */
	public static synchronized void InstChange(byte[] oldInst, byte[] newInst, String key, String ip, String serverID)
	{
		ArrayList<String> ids = m_owned.remove(key);
		if (ids != null)
			for (String id : ids)
				m_nodes.remove(id);
		if (newInst == null || newInst.length == 0) {
			m_inst.remove(key);
			return;
		}
		m_inst.put(key, newInst);
		addNodes(key, newInst);
	}

	/* status report of the device with this MAC: the nodes it lists are reported by that device now */
	public static synchronized void StatusChange(String rootDID, String mac, byte[] status)
	{
		if (status == null)
			return;
		for (String line : new String(status, StandardCharsets.ISO_8859_1).split("\n")) {
			Device_Status ds = line.startsWith("ID=") ? m_nodes.get(line.substring(3).trim()) : null;
			if (ds != null)
				m_nodes.put(ds.getID(), new Device_Status(ds.getID(), ds.getCCType(), mac, ds.getStatus() | ST_ONLINE));
		}
	}

	/* port lock state: 1 locked, 0 free */
	public static synchronized void WaitStChange(String id, int lock)
	{
		if (lock != 0)
			m_locked.add(id);
		else
			m_locked.remove(id);
		Device_Status ds = m_nodes.get(id);
		if (ds != null)
			m_nodes.put(id, new Device_Status(id, ds.getCCType(), ds.getDynMAC(),
					lock != 0 ? ds.getStatus() | ST_LOCKED : ds.getStatus() & ~ST_LOCKED));
	}

	/* state of an online node, null when it is not online */
	public static synchronized Device_Status getDevObject(String id)
	{
		return m_nodes.get(id);
	}

	/* server locked after a licence violation */
	public static synchronized void setsrvlockflag(boolean lock)
	{
		m_srvlock = lock;
	}

	public static synchronized boolean getsrvlockflag()
	{
		return m_srvlock;
	}

	/* rebuilds the node states from the installations kept */
	public static synchronized void ReloadRegisterList()
	{
		m_nodes.clear();
		m_owned.clear();
		for (Map.Entry<String, byte[]> e : m_inst.entrySet())
			addNodes(e.getKey(), e.getValue());
	}

	private static void addNodes(String key, byte[] inst)
	{
		String s = new String(inst, StandardCharsets.ISO_8859_1);
		if (s.startsWith("ID=")) {
			addTree(key, new deviceInstallcfg(inst, 0));
			return;
		}
		String[] f = s.split("\n");
		if (f[0].equals("APCR") && f.length >= 7) {
			// APCR mac type ID permission power count, per port: APCP type ID port status enable
			String mac = f[1].replaceAll("[:-]", "");
			addNode(key, f[3], toInt(f[2]), mac);
			for (int i = 7; i + 2 < f.length; i += 6)
				if (f[i].equals("APCP"))
					addNode(key, f[i + 2], toInt(f[i + 1]), mac);
		} else if (f.length > 1 && !f[0].startsWith("POLL")) {
			// BLVMR ID ...; POLLOFF/POLLONNA/POLLONUN ID: not reachable
			addNode(key, f[1], 0, "");
		}
	}

	private static void addTree(String mac, deviceInstallcfg node)
	{
		if (node.getID().length() > 0)
			addNode(mac, node.getID(), ADschema_define.getCCType_byInstMdNM(node.getModelname()), mac);
		for (int i = 0; i < node.getChildNum(); i++)
			addTree(mac, node.getChild(i));
	}

	private static void addNode(String key, String id, int ccType, String mac)
	{
		int st = m_locked.contains(id) ? ST_ONLINE | ST_LOCKED : ST_ONLINE;
		m_nodes.put(id, new Device_Status(id, ccType, mac, st));
		m_owned.computeIfAbsent(key, k -> new ArrayList<String>()).add(id);
	}

	private static int toInt(String s)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
