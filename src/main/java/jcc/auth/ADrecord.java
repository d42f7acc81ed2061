package jcc.auth;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/* A CC record kept as the attributes of its entry on the CC Authentication Server. */
class ADrecord
{
	Attributes m_attrs;

	ADrecord(Attributes attrs)
	{
		m_attrs = (attrs != null) ? attrs : new BasicAttributes(true);
	}

	String get(String name)
	{
		return AD_Operate.get(m_attrs, name, "");
	}

	int num(String name)
	{
		return AD_Operate.num(m_attrs, name, 0);
	}

	void set(String name, Object value)
	{
		if (value == null || "".equals(value))
			m_attrs.put(new BasicAttribute(name));	// no value: removed on saving
		else
			m_attrs.put(new BasicAttribute(name, (value instanceof byte[]) ? value : String.valueOf(value)));
	}
}
