package jcc.manager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Proxy service on the proxy port with blocking sockets: one ProxyUser thread per connection.
 */
public class ProxyServer implements Runnable {
	ServerSocket ssocket;
	int port;
	Thread acceptThread;	// holds the port until its accept() returns

	ProxyServer() {
	}

	int init(int port, boolean usessl) {
		this.port = port;
		MyServerSocket ms = new MyServerSocket(0, null);
		try {
			if (ms.init(port, usessl) < 0)
				return -1;
		} catch (Exception e) {
			DebugCenter.putDebug("Create proxy server socket exception, port=" + port, 0);
			return -1;
		}
		ssocket = ms.ssocket;
		return 0;
	}

	public void run() {
		acceptThread = Thread.currentThread();
		try {
			while (true) {
				Socket s = ssocket.accept();
				s.setTcpNoDelay(true);
				new Thread(new ProxyUser(s)).start();
			}
		} catch (IOException e) {
			DebugCenter.putDebug("Proxy service was closed, port=" + port + ". Message: " + e.getMessage(), 3);
		}
	}

	void close() {
		try {
			ssocket.close();
			if (acceptThread != null)
				acceptThread.join(3000);
		} catch (IOException | InterruptedException e) {
		}
	}
}
