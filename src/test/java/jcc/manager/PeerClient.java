package jcc.manager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/** A viewer on the viewer port or a slave CC server on the admin port: SSL, as ViewerDebuger and ExchangeSlave connect. */
class PeerClient {
	SSLSocket s;
	DataInputStream in;

	PeerClient(int port) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new MyTrustManager() }, null);
		s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
		s.setSoTimeout(15000);
		s.startHandshake();
		in = new DataInputStream(s.getInputStream());
	}

	/** the parts one after another */
	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.write(p, 0, p.length);
		return b.toByteArray();
	}

	/** 2 bytes, network order */
	static byte[] s2(int v) {
		byte[] b = new byte[2];
		ProtocolData.htons((short) v, b, 0);
		return b;
	}

	/** data after its length in n bytes */
	static byte[] ln(int n, byte[] data) {
		byte[] b = new byte[n + data.length];
		ProtocolData.putLNData(data, n, b, 0);
		return b;
	}

	/** [header][len][cmd][sub][payload] */
	void send(int cmd, int sub, byte[] payload) throws IOException {
		byte[] b = new byte[8 + payload.length];
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, b, 0, 4);
		ProtocolData.htons((short) (2 + payload.length), b, 4);
		b[6] = (byte) cmd;
		b[7] = (byte) sub;
		System.arraycopy(payload, 0, b, 8, payload.length);
		s.getOutputStream().write(b);
		s.getOutputStream().flush();
	}

	/** the next packet cmd/sub (header included), skipping the others; null if none came within ms */
	byte[] await(int cmd, int sub, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		try {
			while (System.currentTimeMillis() < end) {
				s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				byte[] h = new byte[6];
				in.readFully(h);
				byte[] b = new byte[6 + (ProtocolData.ntohs(h, 4) & 0xFFFF)];
				System.arraycopy(h, 0, b, 0, 6);
				in.readFully(b, 6, b.length - 6);
				if ((b[6] & 0xFF) == cmd && (b[7] & 0xFF) == sub)
					return b;
			}
		} catch (SocketTimeoutException e) {
		}
		return null;
	}

	byte[] await(int cmd, int sub) throws IOException {
		return await(cmd, sub, 15000);
	}

	void close() throws IOException {
		s.close();
	}
}
