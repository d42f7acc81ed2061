package jcc.webapp.admin.common;

import java.net.URL;

import jcc.manager.SSLSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;

/* HTTPS POST of form data to another CC server (https://host:port/ccadmin/mgrsvr.srv). */
public class UtilSend
{
	private static final int TIMEOUT = 10000;

	private String m_url = "";

	public void initPostConnection(String url)
	{
		m_url = url;
	}

	/* posts "a=1&b=2..." and returns the reply body, "" on failure */
	public String postDataRemote(String data)
	{
		PostMethod post = null;
		try {
			URL url = new URL(m_url);
			int port = (url.getPort() < 0) ? url.getDefaultPort() : url.getPort();
			HttpClient client = new HttpClient();
			client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
			client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
			client.getHostConfiguration().setHost(url.getHost(), port, new Protocol("https", new SSLSocketFactory(), port));
			post = new PostMethod(url.getFile());
			post.setRequestEntity(new StringRequestEntity(data, "application/x-www-form-urlencoded", "UTF-8"));
			if (client.executeMethod(post) != 200) {
				System.out.println("UtilSend: " + m_url + " replied " + post.getStatusLine());
				return "";
			}
			String reply = post.getResponseBodyAsString();
			return (reply == null) ? "" : reply;
		} catch (Exception e) {
			System.out.println("UtilSend: post to " + m_url + " failed: " + e);
			return "";
		} finally {
			if (post != null)
				post.releaseConnection();
		}
	}
}
