package jcc.auth;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/* JNDI access to the CC data on the CC Authentication Server (cn=CC2000 under the base DN). */
public class AD_Operate
{
	static final String MANAGER = "CC1KManager";
	static final String MANAGER_PSW = "CCmgr2000ad";	// the account of the initial tree (adsinit.ldif)

	private Conn_Para m_conn;

	public AD_Operate(Conn_Para conn)
	{
		m_conn = conn;
	}

	/* binds as the CC user uid (cn=uid,cn=Users,cn=CC2000,<base>); null when it fails */
	public DirContext newCCAuthContext(String uid, String psw)
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + m_conn.getIP() + ":" + m_conn.getPort());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, "cn=" + uid + "," + dn("cn=Users"));
		env.put(Context.SECURITY_CREDENTIALS, psw);
		env.put("java.naming.ldap.attributes.binary", String.join(" ", ADschema.BIN_ATTRS));
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		try {
			return new InitialDirContext(env);
		} catch (NamingException e) {
			System.out.println("AD_Operate: can not connect to the CC Authentication Server at "
					+ m_conn.getIP() + ":" + m_conn.getPort() + " - " + e);
			return null;
		}
	}

	DirContext open()
	{
		return newCCAuthContext(MANAGER, MANAGER_PSW);
	}

	/* full DN of a path under cn=CC2000, e.g. "cn=CCServs" */
	String dn(String path)
	{
		return (path.length() > 0 ? path + "," : "") + "cn=CC2000," + m_conn.getBaseDN();
	}

	/* attributes of the entries under path (the entry itself and its subtree, or its children) matching
	 * filter, each with its DN as "dn"; null when the server can not be read */
	Vector<Attributes> search(String path, String filter, boolean subtree)
	{
		DirContext ctx = open();
		if (ctx == null)
			return null;
		Vector<Attributes> v = new Vector<Attributes>();
		SearchControls sc = new SearchControls();
		sc.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
		try {
			NamingEnumeration<SearchResult> ne = ctx.search(dn(path), filter, sc);
			while (ne.hasMore()) {
				SearchResult r = ne.next();
				Attributes a = r.getAttributes();
				a.put("dn", r.getNameInNamespace());
				v.add(a);
			}
		} catch (NamingException e) {
			System.out.println("AD_Operate: search " + filter + " failed - " + e);
			v = null;
		}
		close(ctx);
		return v;
	}

	/* attributes of one entry, null when it is not there */
	Attributes read(String fulldn)
	{
		DirContext ctx = open();
		if (ctx == null)
			return null;
		Attributes a = null;
		try {
			a = ctx.getAttributes(fulldn);
		} catch (NamingException e) {
		}
		close(ctx);
		return a;
	}

	/* replaces the given attributes of an entry; adds it when missing (as extensibleObject + oclass
	 * when attrs has no objectClass) */
	int save(String fulldn, Attributes attrs, String oclass)
	{
		DirContext ctx = open();
		if (ctx == null)
			return -1;
		int ret = 0;
		Attributes mod = (Attributes) attrs.clone();
		mod.remove("objectClass");
		mod.remove("cn");
		mod.remove("dn");
		try {
			ctx.modifyAttributes(fulldn, DirContext.REPLACE_ATTRIBUTE, mod);
		} catch (NameNotFoundException e) {
			Attributes add = (Attributes) attrs.clone();
			add.remove("dn");
			for (String id : java.util.Collections.list(attrs.getIDs()))
				if (add.get(id) != null && add.get(id).size() == 0)
					add.remove(id);
			if (add.get("objectClass") == null) {
				Attribute oc = new BasicAttribute("objectClass", "top");
				oc.add("extensibleObject");
				if (oclass != null)
					oc.add(oclass);
				add.put(oc);
			}
			try {
				ctx.createSubcontext(fulldn, add).close();
			} catch (NamingException e1) {
				System.out.println("AD_Operate: can not add " + fulldn + " - " + e1);
				ret = -1;
			}
		} catch (NamingException e) {
			System.out.println("AD_Operate: can not modify " + fulldn + " - " + e);
			ret = -1;
		}
		close(ctx);
		return ret;
	}

	/* op is DirContext.ADD/REPLACE/REMOVE_ATTRIBUTE */
	int modify(String fulldn, int op, Attribute attr)
	{
		DirContext ctx = open();
		if (ctx == null)
			return -1;
		int ret = 0;
		try {
			Attributes a = new javax.naming.directory.BasicAttributes(true);
			a.put(attr);
			ctx.modifyAttributes(fulldn, op, a);
		} catch (NamingException e) {
			ret = -1;
		}
		close(ctx);
		return ret;
	}

	int delete(String fulldn)
	{
		DirContext ctx = open();
		if (ctx == null)
			return -1;
		int ret = 0;
		try {
			ctx.destroySubcontext(fulldn);
		} catch (NamingException e) {
			System.out.println("AD_Operate: can not delete " + fulldn + " - " + e);
			ret = -1;
		}
		close(ctx);
		return ret;
	}

	static void close(DirContext ctx)
	{
		try {
			ctx.close();
		} catch (NamingException e) {
		}
	}

	/* first value of an attribute as text, def when missing */
	static String get(Attributes a, String name, String def)
	{
		try {
			Attribute at = a.get(name);
			return (at == null || at.get() == null) ? def : String.valueOf(at.get());
		} catch (NamingException e) {
			return def;
		}
	}

	static int num(Attributes a, String name, int def)
	{
		try {
			return Integer.parseInt(get(a, name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
