package jcc.manager;

import java.io.File;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * File upload (multipart POST) and download over HTTPS, to devices and other CC servers.
 */
public class UtilFile {
	String m_url;		// request path (with query) on the CC server
	String m_file;		// local file
	String m_ip;
	int m_port;

	UtilFile(String url, String file) {
		this(url, file, "", 0);
	}

	UtilFile(String url, String file, String ip, int port) {
		m_url = url;
		m_file = file;
		m_ip = ip;
		m_port = port;
	}

	// upload m_file to https://m_ip:m_port/m_url; answer body, "" on failure
	String PostFileMethod() {
		byte[] r = execute(m_ip, m_port, postFile(m_url, "file"));
		return r == null ? "" : new String(r).trim();
	}

	// upload m_file to the device CGI action; query may name the form field with filename=
	String PostFileToDevice(String ip, int port, String action, String query) {
		String field = "file";
		int i = query.indexOf("filename=");
		if (i >= 0)
			field = query.substring(i + 9).split("&")[0].trim();
		byte[] r = execute(ip, port, postFile(devicePath(action, query), field));
		return r == null ? "" : new String(r).trim();
	}

	// download from the device CGI action; null on failure
	byte[] GetFileFromDevice(String ip, int port, String action, String query) {
		return execute(ip, port, new GetMethod(devicePath(action, query)));
	}

	private static String devicePath(String action, String query) {
		String path = action.startsWith("/") ? action : "/" + action;
		query = query.replaceAll("[\r\n]", "");
		return query.length() > 0 ? path + "?" + query : path;
	}

	private PostMethod postFile(String path, String field) {
		PostMethod m = new PostMethod(path);
		try {
			Part[] parts = { new FilePart(field, new File(m_file)) };
			m.setRequestEntity(new MultipartRequestEntity(parts, m.getParams()));
		} catch (Exception e) {
			DebugCenter.putDebug("Can not read file " + m_file, 0);
			return null;
		}
		return m;
	}

	private static byte[] execute(String ip, int port, HttpMethodBase m) {
		if (m == null)
			return null;
		try {
			if (UtilParse.httpsClient(ip, port).executeMethod(m) != HttpStatus.SC_OK)
				return null;
			return m.getResponseBody();
		} catch (Exception e) {
			DebugCenter.putDebug("HTTPS file transfer with " + ip + ":" + port + " failed: " + e.getMessage(), 0);
			return null;
		} finally {
			m.releaseConnection();
		}
	}
}
