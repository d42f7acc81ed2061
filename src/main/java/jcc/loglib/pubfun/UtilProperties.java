package jcc.loglib.pubfun;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class UtilProperties {
	// text of key in the resource bundle, "" if the bundle or the key is missing
	public static String getResourceStr(Locale locale, String key, String bundle) {
		try {
			return ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	// fills {0},{1}.. of the message with the parameters; without a message the parameters are listed
	public static String getCombinedString(String[] params, String message) {
		if (message == null || message.length() == 0)
			return String.join(" ", params);
		try {
			return MessageFormat.format(message.replace("'", "''"), (Object[]) params);
		} catch (Exception e) {
			return message;
		}
	}
}
