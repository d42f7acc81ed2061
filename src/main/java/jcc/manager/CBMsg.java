/*
 * Static access to the manager's localized strings. init must run first to record the default
 * locale and load the bundle, which is cached and reused by every lookup.
 */
package jcc.manager;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CBMsg {

	static Locale locale = null;
	static ResourceBundle bundle = null;
	private static boolean english = true;

	public static void init() {				
		// Get the default Locale
		locale = Locale.getDefault();
		
		if( !locale.getLanguage().equals("en") ) 
			english = false;
		getResourceBundle();
	}

	private static ResourceBundle getResourceBundle() {
		if (bundle == null)
			bundle = ResourceBundle.getBundle("jcc.manager.resources.ManagerRes", locale);
		return bundle;
	}

	/**
	 * Once a bundle is cached, the requested name is ignored and the cached bundle is returned.
	 */
	private static ResourceBundle getResourceBundle( String szbundlename ) {
		if( bundle == null)
			bundle = ResourceBundle.getBundle(szbundlename, locale);
		return bundle;
	}

	//Get a string from the resource bundle.
	public static String getString(String key) {
		String value = null;

		try {
			value = getResourceBundle().getString(key);
		} catch (MissingResourceException e) {
			System.out.println("java.util.MissingResourceException: " +
							   "Couldn't find value for: " + key);
		}
		// A missing key yields a placeholder that names the key, so callers never get null.
		if (value == null) {
			value = "Could not find resource: " + key + "  ";
		}

		return value;
	}

	//Get a character from the resource bundle.
	public static char getMnemonic(String key) {
		// For a missing key this is the placeholder's first letter; an empty value throws.
		return (getString(key)).charAt(0);
	}

	//Get a string from the resource bundle.
	public static String getMnemonic_str(String key) {
		return (getString(key));
	}
	
	public static int Width(JComponent c, String scr){
		// Pixel width of the text in the component's current font.
		int realwidth = SwingUtilities.computeStringWidth(c.getFontMetrics(c.getFont()),scr);
		return realwidth;
	}
}
