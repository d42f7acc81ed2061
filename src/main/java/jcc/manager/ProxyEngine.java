package jcc.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Proxy service on the proxy port with NIO channels: speaks the ProxyUser request
 * (CONNECT host:port), then relays through the Proxy selector loop as a SocketPair.
 */
public class ProxyEngine extends Proxy {

	ProxyEngine() {
	}

	int init(int port) {
		sportlist = new int[] { port };
		cportlist = new int[] { port };	// target is named by each request
		bw = new int[] { 3 };
		try {
			return initServers();
		} catch (IOException e) {
			DebugCenter.putDebug("Create proxy engine exception, port=" + port, 0);
			return -1;
		}
	}

	// the user channel waits for its request header (kept as the key attachment)
	synchronized void processAccept(SelectionKey key) {
		try {
			SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
			if (sc == null)
				return;
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ, new ByteArrayOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized void processRead(SelectionKey key) {
		if (!(key.attachment() instanceof ByteArrayOutputStream)) {
			super.processRead(key);
			return;
		}
		SocketChannel sc = (SocketChannel) key.channel();
		ByteArrayOutputStream head = (ByteArrayOutputStream) key.attachment();
		SocketChannel sc2 = null;
		SocketPair sp = null;
		try {
			ByteBuffer b = ByteBuffer.allocate(BUFFER_SIZE);
			int r = sc.read(b);
			if (r < 0 || head.size() + r > ProxyUser.MAX_HEADER)
				throw new IOException("bad proxy request");
			head.write(b.array(), 0, r);
			byte[] data = head.toByteArray();
			int end = ProxyUser.headerEnd(data, data.length);
			if (end < 0)
				return;
			Object[] target = ProxyUser.parseTarget(new String(data, 0, end, "ISO-8859-1"));
			if (target != null)
				sc2 = createClientChannel((String) target[0], ((Integer) target[1]).intValue());
			if (sc2 == null || ProxyManager.getInstance().acquireBW(bw[0]) == -1) {
				writeAll(sc, ByteBuffer.wrap(ProxyUser.REPLY_FAIL));
				throw new IOException("proxy request refused");
			}
			sp = new SocketPair(0);
			sp.registerChannels(sc, sc2);
			channels.put(sc, sp);
			channels.put(sc2, sp);
			key.attach(null);
			sc2.configureBlocking(false);
			writeAll(sc, ByteBuffer.wrap(ProxyUser.REPLY_OK));
			writeAll(sc2, ByteBuffer.wrap(data, end, data.length - end));
			sc2.register(selector, SelectionKey.OP_READ);
		} catch (IOException e) {
			key.cancel();
			if (sp != null) {
				closePair(sp);
				return;
			}
			try {
				sc.close();
				if (sc2 != null)
					sc2.close();
			} catch (IOException e1) {
			}
		}
	}

	private SocketChannel createClientChannel(String host, int port) {
		try {
			return SocketChannel.open(new InetSocketAddress(host, port));
		} catch (IOException e) {
			DebugCenter.putDebug("Proxy can not connect to " + host + ":" + port, 2);
			return null;
		}
	}

	private void writeAll(SocketChannel sc, ByteBuffer b) throws IOException {
		while (b.remaining() > 0) {
			sc.write(b);
			if (b.remaining() > 0)
				MyUtils.sleep(1);
		}
	}
}
