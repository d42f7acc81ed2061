package jcc.auth;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/* A system macro (cn=<ID>,cn=SysMacros) or a user macro (cn=<uid>.<n>,cn=UserMacros) */
public class Macro_info extends ADrecord
{
	public Macro_info()
	{
		super(null);
	}

	Macro_info(Attributes attrs)
	{
		super(attrs);
	}

	public String getMacroID() { return get("cn"); }
	public String getMacroName() { return get("name"); }
	public String getMacroDescript() { return get("description"); }
	public byte getMacroType() { return (byte) num("atenCCMacroType"); }

	public byte[] getMacroContent()
	{
		try {
			Attribute a = m_attrs.get("atenCCMacroContent");
			return (a == null) ? new byte[0] : (byte[]) a.get();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public void setMacroID(String id) { set("cn", id); }
	public void setMacroName(String name) { set("name", name); }
	public void setMacroDescript(String desp) { set("description", desp); }
	public void setMacroType(byte type) { set("atenCCMacroType", type); }
	public void setMacroContent(byte[] content) { set("atenCCMacroContent", content); }
}
