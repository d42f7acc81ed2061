package jcc.manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/* Windows registry look-ups. */
public class RegUtil {

	/* the user's short date format (e.g. "yyyy/M/d") from HKCU\Control Panel\International,
	 * null where there is no registry (Linux) or it can't be read */
	public static String getUserRegionalOptions() {
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") < 0)
			return null;
		try {
			Process p = new ProcessBuilder("reg", "query", "HKCU\\Control Panel\\International", "/v", "sShortDate")
					.redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String value = null;
			String line;
			while ((line = in.readLine()) != null) {
				int i = line.indexOf("REG_SZ");
				if (line.indexOf("sShortDate") >= 0 && i >= 0)
					value = line.substring(i + 6).trim();
			}
			in.close();
			p.waitFor();
			return value;
		} catch (Exception e) {
			DebugCenter.putDebug("Can not read the regional options: " + e, 1);
			return null;
		}
	}
}
