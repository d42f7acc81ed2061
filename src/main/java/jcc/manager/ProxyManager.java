package jcc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Shared state of the proxies: free listening ports and the bandwidth budget.
 */
public class ProxyManager {
	static final int MAX_BW = 1024;		// total bandwidth units of all relayed connections

	private static ProxyManager proxymanager = new ProxyManager();

	private int usedbw = 0;

	static ProxyManager getInstance() {
		return proxymanager;
	}

	// len free ports on addr, null on failure
	synchronized int[] generatePorts(int len, InetAddress addr) {
		int[] ports = new int[len];
		ServerSocket[] ss = new ServerSocket[len];
		try {
			for (int i = 0; i < len; i++) {
				ss[i] = new ServerSocket(0, 50, addr);
				ports[i] = ss[i].getLocalPort();
			}
		} catch (IOException e) {
			DebugCenter.putDebug("Proxy can not find free ports: " + e.getMessage(), 0);
			ports = null;
		}
		for (int i = 0; i < len; i++) {
			try {
				if (ss[i] != null)
					ss[i].close();
			} catch (IOException e) {
			}
		}
		return ports;
	}

	// -1 if the budget is exhausted
	synchronized int acquireBW(int bw) {
		if (usedbw + bw > MAX_BW)
			return -1;
		usedbw += bw;
		return bw;
	}

	synchronized void releaseBW(int bw) {
		usedbw = Math.max(0, usedbw - bw);
	}
}
