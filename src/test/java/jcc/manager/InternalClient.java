package jcc.manager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/** The peers of the session jobs: the internal manager socket, a device on the device port, a licence peer (UDP). */
class InternalClient {
	Socket s;
	DataInputStream in;

	InternalClient(Socket s) throws IOException {
		this.s = s;
		s.setSoTimeout(15000);
		in = new DataInputStream(s.getInputStream());
	}

	/** plain TCP to the internal manager port */
	static InternalClient internal() throws IOException {
		return new InternalClient(new Socket("127.0.0.1", Main.getInternalConfig().m_wInternalMngrPort));
	}

	/** SSL to the device port, trusting the server's key as the project's clients do */
	static InternalClient device() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new MyTrustManager() }, null);
		SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", Main.getServerConfig().m_wPort4Device);
		ss.startHandshake();
		return new InternalClient(ss);
	}

	/** [header][len][cmd][sub][payload] */
	static byte[] packet(int cmd, int sub, byte[] payload) {
		byte[] b = new byte[8 + payload.length];
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, b, 0, 4);
		ProtocolData.htons((short) (2 + payload.length), b, 4);
		b[6] = (byte) cmd;
		b[7] = (byte) sub;
		System.arraycopy(payload, 0, b, 8, payload.length);
		return b;
	}

	void send(byte[] b) throws IOException {
		s.getOutputStream().write(b);
		s.getOutputStream().flush();
	}

	/** one packet (header included) */
	byte[] read() throws IOException {
		byte[] h = new byte[6];
		in.readFully(h);
		byte[] b = new byte[6 + (ProtocolData.ntohs(h, 4) & 0xFFFF)];
		System.arraycopy(h, 0, b, 0, 6);
		in.readFully(b, 6, b.length - 6);
		return b;
	}

	/** the request, then its answer */
	byte[] ask(int cmd, int sub, byte[] payload) throws IOException {
		send(packet(cmd, sub, payload));
		return read();
	}

	/** device report 0x89/0x00: mac ip type https-port LN1 name LN1 model LN1 desc LN2 firmware LN1 cc-version */
	static byte[] report(byte[] mac, String fw) {
		byte[] b = new byte[512];
		int p = 0;
		System.arraycopy(mac, 0, b, p, 6);
		p += 6;
		b[p++] = 127;
		b[p++] = 0;
		b[p++] = 0;
		b[p++] = 1;
		b[p++] = 1;
		ProtocolData.htons((short) 443, b, p);
		p += 2;
		p += ProtocolData.putLNData("dev".getBytes(), 1, b, p);
		p += ProtocolData.putLNData("KN4140v".getBytes(), 1, b, p);
		p += ProtocolData.putLNData("test device".getBytes(), 1, b, p);
		p += ProtocolData.putLNData(fw.getBytes(), 2, b, p);
		p += ProtocolData.putLNData("1.0.0".getBytes(), 1, b, p);
		byte[] r = new byte[p];
		System.arraycopy(b, 0, r, 0, p);
		return r;
	}

	/** a licence announcement (BroadcastLicenseClient's packet) sent from the loopback address from to 127.0.0.1:37213 */
	static void announce(String from, String svid, byte[] keySN, long installTime, int illegal, int role) throws IOException {
		byte[] p = new byte[BroadcastLicenseClient.CMD_PACKET_LEN];
		byte[] tm = MyUtils.long2bytearray(installTime);
		int k = 0;
		p[k++] = (byte) 0xFF;
		p[k++] = (byte) 0xFF;
		p[k++] = 'C';
		p[k++] = 'C';
		p[k++] = 'U';
		for (int i = 0; i < 8; i++)
			p[k++] = (byte) (svid.getBytes()[i] ^ tm[i]);
		for (int i = 0; i < 20; i++)
			p[k++] = (byte) ((i < keySN.length ? keySN[i] : 0) ^ i);
		System.arraycopy(tm, 0, p, k, 8);
		k += 8;
		p[k++] = (byte) illegal;
		p[k++] = (byte) role;
		for (int i = 0; i < k; i++)
			p[k] += p[i];
		try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(from, 0))) {
			ds.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 37213));
		}
	}

	void close() {
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
