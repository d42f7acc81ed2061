package jcc.webutil;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import jcc.auth.ADschema_define;

/* The device-model table of the web side, read from devmodel.properties. */
public class globaltype
{
	private final TreeMap<String, String[]> m_models = new TreeMap<String, String[]>();	// model -> template, action, para

	public globaltype()
	{
		Properties p = new Properties();
		try (InputStream in = globaltype.class.getResourceAsStream("devmodel.properties")) {
			p.load(in);
		} catch (Exception e) {
			System.out.println("globaltype: can not read devmodel.properties: " + e);
		}
		for (String key : p.stringPropertyNames()) {
			String[] def = p.getProperty(key).split("\\|", 3);
			if (def.length == 3)
				for (String model : key.split(","))
					m_models.put(model.trim(), def);
		}
	}

	/* template folder of a model; unknown models have none of their own */
	public String getTemplateName(String model)
	{
		String[] def = m_models.get(model.trim());
		return (def == null) ? model.trim() : def[0];
	}

	/* upgrade details of a CC type; empty ones for types without a known model */
	public struct_DevDetail getDevdef(int ccType)
	{
		String[] def = m_models.get(getModelNameDisp(ccType, ""));
		return (def == null) ? new struct_DevDetail("", "") : new struct_DevDetail(def[1], def[2]);
	}

	/* model name shown for a CC type, def when none is known */
	public String getModelNameDisp(int ccType, String def)
	{
		for (Map.Entry<String, String[]> e : m_models.entrySet())
			if (ADschema_define.getCCType_byInstMdNM(e.getKey()) == ccType)
				return e.getKey();
		return def;
	}
}
