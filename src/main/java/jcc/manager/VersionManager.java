package jcc.manager;

import jcc.config.api.CC1KConfigApi;

/* Version and model checks for CC servers and devices. Versions are dotted
 * numbers ("2.2.211"); "No Version Info" and other non-numeric strings are not supported. */
public class VersionManager {

	public static String GetCCServerVersion() {
		return CC1KConfigApi.GetVersion();
	}

	/* window title the RDP viewer is started with (one word: it is put on a command line) */
	public static String GetRDPViewerTitle() {
		return "CC2000";
	}

	public static boolean IsOEMVersion() {
		return false;
	}

	/* another CC server can exchange data with this one when major and minor version match */
	public static boolean IsSupportCCServer(String version) {
		int[] other = parse(version);
		int[] mine = parse(GetCCServerVersion());
		return other != null && mine != null && other[0] == mine[0] && other[1] == mine[1];
	}

	/* a device is supported when it reports a CC version */
	public static boolean IsSupportDevice(String ccVersion) {
		return parse(ccVersion) != null;
	}

	public static boolean IsSupportModelName(String modelName) {
		return modelName != null && modelName.trim().length() > 0;
	}

	/* major, minor (and build) of a dotted version ("V" prefix allowed), null when it is none */
	private static int[] parse(String version) {
		if (version == null)
			return null;
		String[] parts = version.trim().replaceFirst("^[vV]", "").split("\\.");
		if (parts.length < 2)
			return null;
		int[] v = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				v[i] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			return null;
		}
		return v;
	}
}
