package jcc.manager;

/**
 * How a viewer reaches a device or generic server: VCT (0 direct, 1 proxy, 2 forward,
 * 3 bridge, 4 temp IP), the device address and the proxy hops (first/second/main server).
 */
public class ProxyParameter {
	int proxytype;		// result of NetworkManager.needProxy
	int vct;

	String szDIP;		// device
	int dpt;
	String szFSIP;		// first server
	int fspt;
	String szSSIP;		// second server
	int sspt;
	String szMSIP;		// main server
	int mspt;
	String szTempIP;
	String szHttpsIP;
	int httpsPort;
	String szDeviceSVID;

	ProxyParameter() {
	}
}
