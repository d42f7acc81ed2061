package jcc.webapp.admin.action.devices;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/* One node of the installation tree a device reports (device socket 0x89/0x40).
 * The report is a list of node blocks in pre-order, each block a few "KEY=value" lines
 * that start with the node's ID line:
 *   ID=<node ID>  NT=<node type: D device, P port, P1/P2 redundant port>  MN=<model name>
 *   PID=<port ID>  CH=<number of child nodes, whose blocks follow>
 */
public class deviceInstallcfg
{
	private String m_ID = "";
	private String m_NodeType = "";
	private String m_Modelname = "";
	private String m_PortID = "";
	private final ArrayList<deviceInstallcfg> m_Childs = new ArrayList<deviceInstallcfg>();
	private int m_end;	// offset after this node's subtree

	/* parses the node that starts at offset (0 = root) */
	public deviceInstallcfg(byte[] info, int offset)
	{
		this(info == null ? "" : new String(info, StandardCharsets.ISO_8859_1), offset);
	}

	private deviceInstallcfg(String s, int offset)
	{
		int start = s.startsWith("ID=", offset) ? offset : s.indexOf("\nID=", offset);
		if (start < 0) {
			m_end = s.length();
			return;
		}
		if (start != offset)
			start++;
		int end = s.indexOf("\nID=", start);
		end = (end < 0) ? s.length() : end + 1;
		int nChild = 0;
		for (String line : s.substring(start, end).split("\n")) {
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			String key = line.substring(0, eq);
			String val = line.substring(eq + 1).trim();
			if (key.equals("ID"))
				m_ID = val;
			else if (key.equals("NT"))
				m_NodeType = val;
			else if (key.equals("MN"))
				m_Modelname = val;
			else if (key.equals("PID"))
				m_PortID = val;
			else if (key.equals("CH")) {
				try {
					nChild = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					nChild = 0;
				}
			}
		}
		for (int i = 0; i < nChild && end < s.length(); i++) {
			deviceInstallcfg child = new deviceInstallcfg(s, end);
			if (child.m_ID.length() == 0)
				break;
			m_Childs.add(child);
			end = child.m_end;
		}
		m_end = end;
	}

	public String getID()
	{
		return m_ID;
	}

	public String getNodeType()
	{
		return m_NodeType;
	}

	public String getModelname()
	{
		return m_Modelname;
	}

	public String getPortID()
	{
		return m_PortID;
	}

	public int getChildNum()
	{
		return m_Childs.size();
	}

	public deviceInstallcfg getChild(int i)
	{
		return (i >= 0 && i < m_Childs.size()) ? m_Childs.get(i) : null;
	}
}
