package jcc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets for commons-httpclient towards devices and other CC servers (self-signed keys).
 */
public class SSLSocketFactory implements SecureProtocolSocketFactory {
	private javax.net.ssl.SSLSocketFactory factory;

	public SSLSocketFactory() {
	}

	private synchronized javax.net.ssl.SSLSocketFactory getFactory() throws IOException {
		if (factory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new MyTrustManager() }, null);
				factory = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		return factory;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket s = getFactory().createSocket();
		s.bind(new InetSocketAddress(localAddress, localPort));
		s.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
		return s;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getFactory().createSocket(socket, host, port, autoClose);
	}
}
