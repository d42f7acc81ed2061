/*
 * Thread that drains an input stream line by line. Each line is echoed to standard output with the
 * type label as a prefix and, when a redirect stream is given, also copied to it; the redirect is
 * flushed once at end of stream.
 */
package jcc.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/*
 * 逐行读取输入流并打印到控制台，可选地同时转发到另一个输出流。
 */
public class StreamGobbler extends Thread {
	InputStream is;
	String type;
	OutputStream os;

	boolean ifoutputed = false;

	public StreamGobbler(InputStream is, String type) {
		this(is, type, null);
	}

	public StreamGobbler(InputStream is, String type, OutputStream redirect) {
		this.is = is;
		this.type = type;
		this.os = redirect;
	}

	public void run() {
		try {
			PrintWriter pw = null;
			if (os != null)
				pw = new PrintWriter(os);

			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			while ((line = br.readLine()) != null) {
				if (pw != null) {
					pw.println(line);
				}
				// The first line read is not printed; a "Starting..." banner stands in for it,
				// though the line is still forwarded to the redirect.
				if (ifoutputed == false) {
					System.out.println(type + "> Starting...");
					ifoutputed = true;
				} else
					System.out.println(type + ">" + line);
			}
			if (pw != null) {
				pw.flush();
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
