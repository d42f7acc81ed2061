package jcc.manager;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/** plays a CC device on the manager's SSL device port (cmd 0x89 packets, see DeviceUser) */
class DeviceClient implements AutoCloseable {
	String mac;
	byte[] bmac;
	SSLSocket s;
	DataInputStream in;
	OutputStream out;

	DeviceClient(String mac) throws Exception {
		this.mac = mac;
		bmac = MyUtils.str2mac(mac);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new MyTrustManager() }, null);
		s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", Main.getServerConfig().m_wPort4Device);
		s.setSoTimeout(30000);
		s.startHandshake();
		in = new DataInputStream(s.getInputStream());
		out = s.getOutputStream();
	}

	/** concatenates byte arrays, strings (bytes) and numbers (one byte each) */
	static byte[] cat(Object... parts) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (Object p : parts)
			if (p instanceof byte[])
				b.write((byte[]) p, 0, ((byte[]) p).length);
			else if (p instanceof String)
				b.write(((String) p).getBytes(), 0, ((String) p).length());
			else
				b.write((Integer) p);
		return b.toByteArray();
	}

	/** length-prefixed field (ProtocolData.putLNData) */
	static byte[] ln(int lensize, String s) {
		byte[] b = new byte[lensize + s.length()];
		ProtocolData.putLNData(s.getBytes(), lensize, b, 0);
		return b;
	}

	static byte[] int4(int v) {
		byte[] b = new byte[4];
		ProtocolData.htoni(v, b, 0);
		return b;
	}

	/** 16-byte node ID field of log, history and trap packets */
	static byte[] id16(String id) {
		byte[] b = new byte[16];
		System.arraycopy(id.getBytes(), 0, b, 0, id.length());
		return b;
	}

	void send(int sub, byte[] payload) throws Exception {
		byte[] p = new byte[8 + payload.length];
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, p, 0, 4);
		ProtocolData.htons((short) (payload.length + 2), p, 4);
		p[6] = (byte) 0x89;
		p[7] = (byte) sub;
		System.arraycopy(payload, 0, p, 8, payload.length);
		out.write(p);
		out.flush();
	}

	/** the next packet from the manager with this sub command (header included); others are skipped */
	byte[] next(int sub) throws Exception {
		while (true) {
			byte[] h = new byte[6];
			in.readFully(h);
			byte[] p = new byte[6 + (ProtocolData.ntohs(h, 4) & 0xFFFF)];
			System.arraycopy(h, 0, p, 0, 6);
			in.readFully(p, 6, p.length - 6);
			if ((p[7] & 0xFF) == sub)
				return p;
		}
	}

	/** sends a command and returns the manager's reply (result at [8], data after) */
	byte[] ask(int sub, byte[] payload) throws Exception {
		send(sub, payload);
		return next(sub | 0x80);
	}

	int request(int sub, byte[] payload) throws Exception {
		return ask(sub, payload)[8];
	}

	/** 0x00 device report: MAC IPv4 type hsp name model descr F/W [CC version] */
	byte[] report(String model, String ccVersion) {
		byte[] p = cat(bmac, new byte[] { 127, 0, 0, 1 }, 0, 1, 0xBB, ln(1, "dev" + mac), ln(1, model), ln(1, "test device"),
				ln(2, "1.0.0"));
		return ccVersion == null ? p : cat(p, ln(1, ccVersion));
	}

	/** reports the device with a supported CC version; returns the result */
	int online(String model) throws Exception {
		return request(0, report(model, "2.2.211"));
	}

	/** 0x40 installation (single packet) and the 0x41 status report that makes the manager take it */
	void install(String inst) throws Exception {
		if (request(0x40, cat(bmac, 0, ln(2, inst))) != 0 || request(0x41, cat(bmac, 0, 0, ln(2, inst))) != 0)
			throw new IllegalStateException("installation refused");
	}

	public void close() throws Exception {
		s.close();
	}
}
