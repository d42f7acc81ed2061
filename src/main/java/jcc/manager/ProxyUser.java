package jcc.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One connection accepted on the proxy port. The user first sends
 * "CONNECT host:port HTTP/1.x" and header lines up to an empty line; the proxy answers
 * "HTTP/1.0 200 Connection established" and then relays bytes both ways (ProxyClient
 * carries the target side).
 */
public class ProxyUser implements Runnable {
	static final int MAX_HEADER = 4096;
	static final byte[] REPLY_OK = "HTTP/1.0 200 Connection established\r\n\r\n".getBytes();
	static final byte[] REPLY_FAIL = "HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes();

	Socket socket;
	ProxyClient client;

	ProxyUser(Socket socket) {
		this.socket = socket;
	}

	// end of the request header in b[0..len), or -1
	static int headerEnd(byte[] b, int len) {
		for (int i = 3; i < len; i++) {
			if (b[i] == '\n' && b[i - 1] == '\r' && b[i - 2] == '\n' && b[i - 3] == '\r')
				return i + 1;
		}
		return -1;
	}

	// {host, port} from "CONNECT host:port HTTP/1.x", null if malformed
	static Object[] parseTarget(String head) {
		String[] w = head.split("\\s+");
		if (w.length < 2 || !w[0].equalsIgnoreCase("CONNECT"))
			return null;
		int c = w[1].lastIndexOf(':');
		if (c <= 0)
			return null;
		String host = w[1].substring(0, c);
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		try {
			int port = Integer.parseInt(w[1].substring(c + 1));
			if (port <= 0 || port > 0xFFFF)
				return null;
			return new Object[] { host, Integer.valueOf(port) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void run() {
		try {
			InputStream in = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			byte[] head = new byte[MAX_HEADER];
			int len = 0;
			while (headerEnd(head, len) < 0) {
				int r = (len < MAX_HEADER) ? in.read() : -1;
				if (r < 0)
					return;
				head[len++] = (byte) r;
			}
			Object[] target = parseTarget(new String(head, 0, len, "ISO-8859-1"));
			OutputStream cos = null;
			if (target != null) {
				client = new ProxyClient();
				cos = client.init(this, os, false, (String) target[0], ((Integer) target[1]).intValue(), null);
			}
			if (cos == null) {
				DebugCenter.putDebug("Proxy request refused from " + socket.getInetAddress().getHostAddress(), 2);
				os.write(REPLY_FAIL);
				return;
			}
			os.write(REPLY_OK);
			os.flush();
			client.setUserSocket(socket);
			new Thread(client).start();

			byte[] buffer = new byte[ProxyClient.SOCKETBUFFERSIZE * 2];
			int r;
			while ((r = in.read(buffer)) > 0) {
				cos.write(buffer, 0, r);
			}
			client.getSocket().shutdownOutput();
			while (!client.isClientDone())
				MyUtils.sleep(50);
		} catch (IOException e) {
		} finally {
			close();
		}
	}

	void close() {
		try {
			if (client != null && client.getSocket() != null)
				client.getSocket().close();
			socket.close();
		} catch (IOException e) {
		}
	}
}
