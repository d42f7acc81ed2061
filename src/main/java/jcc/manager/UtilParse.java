package jcc.manager;

import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Requests to another CC server's /ccadmin/mgrsvr.srv over HTTPS; each Post* returns the
 * answer body, "" on failure. Answers of the form KEY=VALUE&KEY=VALUE are read by setValue/getValue.
 */
public class UtilParse {
	static final String MGRSVR = "/ccadmin/mgrsvr.srv";

	int type;
	int role;
	String username;
	String password;
	String mac;
	String host;
	int port;
	String op = "";			// OP, or PASSKEY for direct web access
	String oppara = "";		// OPPARA, or WEBCMD for direct web access
	int portindex;
	int pos;
	HashMap values = new HashMap();

	UtilParse(int type, int role, String username, String password, String mac, String host, int port) {
		this.type = type;
		this.role = role;
		this.username = username;
		this.password = password;
		this.mac = mac;
		this.host = host;
		this.port = port;
	}

	UtilParse(int type, int role, String username, String password, String mac, String host, int port,
			Object op, Object oppara) {
		this(type, role, username, password, mac, host, port);
		this.op = String.valueOf(op);
		this.oppara = String.valueOf(oppara);
	}

	UtilParse(int type, int role, String username, String password, String mac, String host, int port,
			String op, String oppara, int portindex, int pos) {
		this(type, role, username, password, mac, host, port, op, oppara);
		this.portindex = portindex;
		this.pos = pos;
	}

	// PLC login: answer holds PI, DIR, UPC, USC
	String PostComm() {
		return post(newPost());
	}

	String PostWebURLComm() {
		PostMethod m = newPost();
		m.addParameter("PASSKEY", op);
		m.addParameter("WEBCMD", oppara);
		return post(m);
	}

	String PostOPComm() {
		PostMethod m = newPost();
		m.addParameter("OP", op);
		m.addParameter("OPPARA", oppara);
		return post(m);
	}

	String PostReduntOPComm() {
		PostMethod m = newPost();
		m.addParameter("OP", op);
		m.addParameter("OPPARA", oppara);
		m.addParameter("PORTINDEX", String.valueOf(portindex));
		m.addParameter("POS", String.valueOf(pos));
		return post(m);
	}

	void setValue(String info) {
		values.clear();
		String[] pairs = info.split("[&\r\n]+");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				values.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
		}
	}

	String getValue(String key) {
		String v = (String) values.get(key);
		return v == null ? "" : v;
	}

	private PostMethod newPost() {
		PostMethod m = new PostMethod(MGRSVR);
		m.addParameter("type", String.valueOf(type));
		m.addParameter("ROLE", String.valueOf(role));
		m.addParameter("USERNAME", username);
		m.addParameter("PASSWORD", password);
		m.addParameter("MAC", mac);
		return m;
	}

	private String post(PostMethod m) {
		try {
			int status = httpsClient(host, port).executeMethod(m);
			if (status != HttpStatus.SC_OK)
				return "";
			String body = m.getResponseBodyAsString();
			return body == null ? "" : body.trim();
		} catch (Exception e) {
			DebugCenter.putDebug("Post to " + host + ":" + port + " failed: " + e.getMessage(), 0);
			return "";
		} finally {
			m.releaseConnection();
		}
	}

	// HttpClient bound to https://host:port, accepting self-signed certificates
	static HttpClient httpsClient(String host, int port) {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		client.getHttpConnectionManager().getParams().setSoTimeout(10000);	// a peer that never answers must not hold the caller
		client.getHostConfiguration().setHost(host, port, new Protocol("https", new SSLSocketFactory(), port));
		return client;
	}
}
