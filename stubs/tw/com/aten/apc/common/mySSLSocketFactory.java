// Stand-in for tw.com.aten.apc.common.mySSLSocketFactory (ATEN APC library): commons-httpclient HTTPS sockets
// that accept the self-signed certificates of the other CC servers.
package tw.com.aten.apc.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class mySSLSocketFactory implements SecureProtocolSocketFactory
{
	private static SSLSocketFactory factory() throws IOException
	{
		try
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			return ctx.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return factory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException
	{
		Socket s = factory().createSocket();
		s.bind(new InetSocketAddress(localAddress, localPort));
		s.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return s;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return factory().createSocket(socket, host, port, autoClose);
	}
}
