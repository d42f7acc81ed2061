// Stand-in support (no ATEN original): the device descriptions all stand-ins of the maker's
// device libraries answer from. A properties file named by -Dstubs.devices, keys "<address>.<name>".
package tw.com.aten;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class StubDevices
{
	// the description of the device at address (names without the address prefix); fails like a refused connection if none is set
	public static Properties device(String address) throws IOException
	{
		Properties all = new Properties(), dev = new Properties();
		String path = System.getProperty("stubs.devices");
		if (path != null)
			try (Reader r = new FileReader(path))
			{
				all.load(r);
			}
		String prefix = address + ".";
		for (String k : all.stringPropertyNames())
			if (k.startsWith(prefix))
				dev.setProperty(k.substring(prefix.length()), all.getProperty(k).trim());
		if (dev.isEmpty())
			throw new ConnectException("no device described at " + address);
		return dev;
	}

	// a list value: entries separated by ',', each split at ':' into n fields (missing ones ""; the last keeps any further ':')
	public static List<String[]> list(Properties dev, String name, int n)
	{
		List<String[]> l = new ArrayList<String[]>();
		for (String e : dev.getProperty(name, "").split(","))
		{
			if (e.trim().length() == 0)
				continue;
			String[] f = new String[n];
			Arrays.fill(f, "");
			String[] p = e.trim().split(":", n);
			System.arraycopy(p, 0, f, 0, p.length);
			l.add(f);
		}
		return l;
	}

	// the enum constant named (ignoring case), or def
	public static <E extends Enum<E>> E value(Class<E> type, String name, E def)
	{
		for (E e : type.getEnumConstants())
			if (e.name().equalsIgnoreCase(name))
				return e;
		return def;
	}
}
