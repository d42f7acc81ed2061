package jcc.manager.commUtil;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/* Sets the encoding of the console output (the service log of the wrapper):
 * the first argument that names a charset, else UTF-8. */
public class prtstream {

	public void setlogencode(String[] args) {
		String enc = "UTF-8";
		for (int i = 0; args != null && i < args.length; i++) {
			try {
				if (Charset.isSupported(args[i])) {
					enc = args[i];
					break;
				}
			} catch (IllegalArgumentException e) {
				// not a charset name
			}
		}
		try {
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, enc));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, enc));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
