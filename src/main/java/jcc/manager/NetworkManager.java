package jcc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KInternalConfig;
import jcc.config.api.CC1KServerConfig;

public class NetworkManager {
	//1: ServerSocket; 0: NIOServerSocket
	private int proxysockettype = 1;
	
	//Socket
	MyServerSocket	dsockets;
	MyServerSocket	isockets;
	MyServerSocket	esockets;
	MyServerSocket	vsockets;

	//ServerSocketChannel
	ProxyEngine proxy;
	ProxyServer proxyserver;

	
	Vector nics = new Vector();
	Vector addrs = new Vector();
	int[] myips;
	String[] szMyIPs;
	byte[][] myips_v4;		//All of the IPv4 addresses in the local host
	
	Vector addrs_v6 = new Vector();
	byte[][] myips_v6;		//All of the IPv6 addresses in the local host
	String[] szMyIPs_v6;
	
	int runningnicnum = 2;
	CC1KServerConfig config;
	MainEventListener listener;
	LogCenter logcenter;
	
	private static NetworkManager network = new NetworkManager();
	
	static NetworkManager getInstance() {
		return network;
	}
	
	class NicSettings
	{
		String	szDisplayName = "";
		String 	szMacAddress = "";
		byte[] macaddress = new byte[6];		//NIC's mac address
		byte[][] ip_v4 = new byte[4][];			//for IPv4 address
		String szIP_v4[] = new String[4];		//for display on screen;
		int prefix_v4[] = new int[4];			//Prefix length
		byte[][] ip_v6 = new byte[16][];		//for IPv6 address
		String szIP_v6[] = new String[16];
		int prefix_v6[] = new int[16];
		int iv6 = 0;							//iv6 nr of IPv6 address configured;
		int iv4 = 0;							//iv4 nr of IPv4 address configured;
		
		NicSettings() {}
		
		void addIPv4(InetAddress ip, int prefix){
			ip_v4[iv4] = ip.getAddress();
			szIP_v4[iv4] = ip.getHostAddress();
			prefix_v4[iv4] = prefix;
			iv4++;
		}
		
		void addIPv6(InetAddress ip, int prefix){
			ip_v6[iv6] = ip.getAddress();
			szIP_v6[iv6] = ip.getHostAddress();
			prefix_v6[iv6] = prefix;
			iv6++;
		}
		
		void setMacAddress(byte[] addr, String displayName) {
			macaddress = addr;
			szDisplayName = displayName;
			if (macaddress != null) {
				for (int i = 0; i < macaddress.length; i++) {
					szMacAddress += String.format("%02X%s", macaddress[i], (i < macaddress.length - 1) ? "-" : "");
				}
				System.out.println("================ Hardware address: " + szMacAddress);
			}
		}
	}
	
	int loadNics() throws SocketException
	{
			nics.clear();
			addrs.clear();
			addrs_v6.clear();
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
			    NetworkInterface ni = (NetworkInterface) e.nextElement();
				if (ni.isLoopback() || ni.isPointToPoint()) continue;
				NicSettings settings = new NicSettings();
			    for (InterfaceAddress address: ni.getInterfaceAddresses()) {
			    	InetAddress ip = address.getAddress();
			    	short prefix = address.getNetworkPrefixLength();
					if (ip.getAddress().length != 4){
						addrs_v6.add(ip);
						settings.addIPv6(ip, prefix);
						System.out.println("---------------- The v6 IP: " + ip.getHostAddress() + " / " + prefix);
					}
					else {
						addrs.add(ip);
						settings.addIPv4(ip, prefix);
						System.out.println("++++++++++++++++ The v4 IP: " + ip.getHostAddress() + " / " + prefix);
					}
			    }
			    if (settings.iv4 > 0 || settings.iv6 > 0)
			    {
			    	settings.setMacAddress(ni.getHardwareAddress(), ni.getDisplayName());
			    	nics.add(settings);
			    }
			}

			myips = new int[addrs.size()];
			myips_v4 = new byte[addrs.size()][];
			szMyIPs = new String[addrs.size()];		//For check when a already connected
			for (int i = 0; i < addrs.size(); i++) {
				InetAddress ip = (InetAddress)addrs.toArray()[i];
				myips_v4[i] = ip.getAddress();
				myips[i] = ProtocolData.ntohi(myips_v4[i], 0);
				szMyIPs[i] = ip.getHostAddress();
			}
			
			myips_v6 = new byte[addrs_v6.size()][];
			szMyIPs_v6 = new String[addrs_v6.size()];		//For check when a already connected
			for (int i = 0; i < addrs_v6.size(); i++) {
				InetAddress ip = (InetAddress)addrs_v6.toArray()[i];
				myips_v6[i] = ip.getAddress();
				szMyIPs_v6[i] = ip.getHostAddress();
			}
			
			runningnicnum = addrs.size();
			return runningnicnum;
	}
	
	int init(MainEventListener listener) {
		logcenter = LogCenter.getInstance();
		try {
			this.listener = listener;
			if (loadNics() <= 0) {
				DebugCenter.putDebug("No running network card in your computer");
				return -1;
			}
			
			config = Main.getServerConfig();
			int port4Device = config.m_wPort4Device;
			int port4Admin = config.m_wPort4Admin;
			int port4Proxy = config.m_wPort4Proxy;
			int port4Viewer = config.m_wPort4Viewer;
			
			int iport = getInternalPort(port4Device, port4Admin, port4Proxy, port4Viewer);
			if (iport == -1) return iport;
			
			isockets = new MyServerSocket(2, listener);
			if (isockets.init(iport, false) < 0) {
				return -1;
			}
			new Thread(isockets).start();

			//Port listen for device
			if (!listenPortConflictCheck(port4Device))
			{
				dsockets = new MyServerSocket(1, listener);
				if (dsockets.init(port4Device, true) < 0) {
					dsockets = null;
				}
				else {
					new Thread(dsockets).start();
				}
			}
			else {
				logcenter.putServerPortConflictLog(port4Device + "");
				DebugCenter.putDebug("Listen port conflict - " + port4Device, 0);
			}
			
			//Port listen for other CC servers (exchange)
			if (!listenPortConflictCheck(port4Admin))
				resetExchangeService(port4Admin);
			else {
				logcenter.putServerPortConflictLog(port4Admin + "");
				DebugCenter.putDebug("Listen port conflict - " + port4Admin, 0);
			}
			
			//Port listen for Proxy list
			if (port4Proxy > 0) {
				if (proxysockettype == 0) {
					if (!listenPortConflictCheck(port4Proxy))
					{
						proxy = new ProxyEngine();
						if(proxy.init(port4Proxy) < 0)
							proxy = null;
						else
							new Thread(proxy).start();
					}
					else {
						logcenter.putServerPortConflictLog(port4Proxy + "");
						DebugCenter.putDebug("Listen port conflict - " + port4Proxy, 0);
					}
				}
				else {
					if (!listenPortConflictCheck(port4Proxy))
					{
						proxyserver = new ProxyServer();
						if(proxyserver.init(port4Proxy, false) < 0)	{
							proxyserver = null;
						}
						else {
							new Thread(proxyserver).start();
						}
					}
					else {
						logcenter.putServerPortConflictLog(port4Proxy + "");
						DebugCenter.putDebug("Listen port conflict - " + port4Proxy, 0);
					}
					
				}
			}
			
			if (!listenPortConflictCheck(port4Viewer))
			{
				vsockets = new MyServerSocket(4, listener);
				if (vsockets.init(port4Viewer, true) < 0) {
					vsockets = null;
				}
				else {
					new Thread(vsockets).start();
				}
			}
			else {
				logcenter.putServerPortConflictLog(port4Viewer + "");
				DebugCenter.putDebug("Listen port conflict - " + port4Viewer, 0);
			}
			return 0;
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	void close() {
		nics.clear();
		addrs.clear();
		if(isockets != null)
			isockets.close();
		if (dsockets != null)
			dsockets.close();
		if (esockets != null)
			esockets.close();
		if (proxysockettype == 0){
			if (proxy != null)
				proxy.close();
		}
		else {
			if (proxyserver !=null)
				proxyserver.close();
		}
		if (vsockets != null)
			vsockets.close();
	}
	
	int resetDeviceService(int port) {
		if (dsockets != null)
			dsockets.close();
		try {
			dsockets = new MyServerSocket(1, listener);
			if (dsockets.init(port, true) < 0)
			{
				return -1;
			}
			new Thread(dsockets).start();
		}
		catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	int resetExchangeService(int port) {
		if (esockets != null)
			esockets.close();
		try {
			esockets = new MyServerSocket(3, listener);
			if (esockets.init(port, true) < 0)
			{
				esockets = null;
				return -1;
			}
			new Thread(esockets).start();
		}
		catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	int resetProxyService(int port) {
		if (proxysockettype == 0) {
			if (proxy != null)
			{
				proxy.close();
				proxy = null;
			}
			if (port > 0)
			{
				try {
					proxy = new ProxyEngine();
					if (proxy.init(port) < 0)
					{
						return -1;
					}
					else
					{
						new Thread(proxy).start();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return -1;
				}
			}
		}
		else {
			if (proxyserver != null)
			{
				proxyserver.close();
				proxyserver = null;
			}
			if (port > 0)
			{
				try {
					proxyserver = new ProxyServer();
					if (proxyserver.init(port, false) < 0)
					{
						return -1;
					}
					else
					{
						new Thread(proxyserver).start();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return -1;
				}
			}
		}
		return 0;
	}
	
	int resetViewerService(int port) {
		if (vsockets != null)
			vsockets.close();
		try {
			vsockets = new MyServerSocket(4, listener);
			if (vsockets.init(port, true) < 0)
			{
				return -1;
			}
			new Thread(vsockets).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	int getNicNumber() {
		return runningnicnum;
	}
	
	int getInternalPort(int p1, int p2, int p3, int p4)
	{
		CC1KInternalConfig internal = Main.getInternalConfig();
		internal.m_szInternalMngrIP = "127.0.0.1";
		
		for (int port = 60000; port > 1024; port--)
		{
			if (port == p1 || port == p2 || port == p3 || port == p4)
				continue;
			
			ServerSocket server = null;
			try
			{
				server = new ServerSocket(port);
				server.close();
				internal.m_wInternalMngrPort = port;
				CC1KConfigApi.SetInternalConfig(internal);
				return port;
			}
			catch(IOException e)
			{}
		}
		
		return -1;
	}
	
	private int getMask(byte[] addr)
	{
		int mask;
		if ((addr[0]&0xff) < 128)
			mask = 0xff000000;
		else if ((addr[0]&0xff) < 192)
			mask = 0xffff0000;
		else
			mask = 0xffffff00;
		
		return mask;
	}
	
	boolean needProxy(byte[] myip, byte[] ip)
	{
		
		int mask = getMask(myip);
		
		int myipi = ProtocolData.ntohi(myip, 0);
		int ipi = ProtocolData.ntohi(ip, 0);
		if ((myipi&mask) == (ipi&mask))
			return false;
		return true;
	}
	
	boolean needProxyV4(byte[] myip, byte[] ip)
	{
		if (myip.length != ip.length || myip.length != 4 || ip.length != 4 )
		{
			return true;
		}
		
		int mask = getMask(myip);
		
		int myipi = ProtocolData.ntohi(myip, 0);
		int ipi = ProtocolData.ntohi(ip, 0);
		if ((myipi&mask) == (ipi&mask))
			return false;
		return true;
	}
	
	boolean needProxyV6(byte[] addr1, byte[] addr2)
	{
		if (addr1.length != addr2.length || addr1.length == 4 || addr2.length == 4 )
		{
			return true;
		}

		int prefix = getIPv6PrefixLength(addr1);
		BitSet b1 = new BitSet();
		BitSet b2 = new BitSet();
		for (int i = 0; i < prefix; i++)
			if ((addr1[i/8] & (1<<(i%8))) > 0)
				b1.set(i);
		for (int i = 0; i < prefix; i++)
			if ((addr2[i/8] & (1<<(i%8))) > 0)
				b2.set(i);
		
		if (b1.equals(b2))
			return false;
		return true;
	}

	/**
	 *
	 * @param madd	My IPv4 address, null if not set;
	 * @param addr	User's IPv4 address from login packet
	 * @param mavd6	My IPv6 address, null if not set;
	 * @param avd6	User's IPv6 address from login packet
	 * @param flag	Flag set in login packet
	 * @return ProxyParameter object, used by proxy
	 */
	ProxyParameter needProxy(byte[] madd, byte[] addr, byte[] mavd6, byte[] avd6, int flag)
	{
		ProxyParameter para = new ProxyParameter();

		if (mavd6 != null && mavd6.length > 4)
		{	//if has valid IPv6 address, then check that CCC and CCS are in same scope
			if (avd6 != null && avd6.length > 4) {
				if (flag > 0)
					para.proxytype = 4;	//with forced proxy flag, ignore the check
				else
				{
					if (needProxyV6(mavd6, avd6))	//Needn't proxy check between CCC and CCS
						para.proxytype = 4;
					else
						para.proxytype = 3;
				}
			}
			else
			{
				para.proxytype = 5;
			}
		}
		else if (addr != null && addr.length == 4 && !MyUtils.getIPString(addr).equals("127.0.0.1"))
		{	// If no valid IPv6 address, use IPv4 connection;
			if (flag > 0)
				para.proxytype = 1;	//with forced proxy flag, ignore the check
			else
			{
				if (needProxyV4(madd, addr))	//Needn't proxy check between CCC and CCS
					para.proxytype = 1;
				else
					para.proxytype = 0;
			}
		}
		else
		{
			para.proxytype = 2;
		}
		
		return para;
	}
	
	boolean needBridge(byte[] addr)
	{
		if (addr.length != 4)
		{
			if (myips_v6 != null)
			{
				for (int i = 0; i < myips_v6.length; i++)
				{
					if (!needProxyV6(addr, myips_v6[i]))	//If any address not need proxy, so needn't bridge;
						return false;
				}
			}
		}
		else {
			if (myips_v4 != null)
			{
				for (int i = 0; i < myips_v4.length; i++)
				{
					if (!needProxyV4(addr, myips_v4[i]))	//If any address not need proxy, so needn't bridge;
						return false;
				}
			}
		}
		return true;
	}
	
	int[] getMyIPs() {
		return myips;
	}
	
	byte[][] getMyIPs_v4() {
		return this.myips_v4;
	}
	
	String getMyLocalIPv4() {
		if (myips.length <= 0)
			return "127.0.0.1";
		return MyUtils.getIPString(MyUtils.int2bytearray(myips[0]));
	}

	String getMyLocalIPv6(String v4) {
		if (myips.length <= 0 || nics == null)
			return "127.0.0.1";
		if (v4 == null || v4.length() <= 0)
			return "";

		int index = 0;
		for (int i = 0; i < nics.size(); i++)
		{
			NicSettings ar = (NicSettings)nics.get(i);
			for (index = 0; index < ar.iv4; index++)
			{
				if (ar.szIP_v4[index].indexOf(v4) >= 0)
					break;
			}
			if (index < ar.iv4 && ar.iv6 > 0)
				return ar.szIP_v6[0];
		}

		return "";
	}

	String getMyLocalIPv4(String v6) {
		if (myips.length <= 0 || nics == null)
			return "127.0.0.1";
		if (v6 == null || v6.length() <= 0)
			return MyUtils.getIPString(MyUtils.int2bytearray(myips[0]));

		int index = 0;
		for (int i = 0; i < nics.size(); i++)
		{
			NicSettings ar = (NicSettings)nics.get(i);
			for (index = 0; index < ar.iv6; index++)
			{
				if (ar.szIP_v6[index].indexOf(v6) >= 0)
					break;
			}
			if (index < ar.iv6 && ar.iv4 > 0)
				return ar.szIP_v4[0];
		}

		return MyUtils.getIPString(MyUtils.int2bytearray(myips[0]));
	}
	
	byte[][] getMyIPs_v6() {
		return this.myips_v6;
	}
	
	String[] getMyLocalIP_v6() {
		return szMyIPs_v6;
	}
	
	//Get prefix length of addr, -1 failed
	int getIPv6PrefixLength(byte[] addr)
	{
		if (nics != null)
		{
			for (int i = 0; i < nics.size(); i++)
			{
				NicSettings ar = (NicSettings)nics.get(i);
				for (int j = 0; j < ar.iv6; j++)
				{
					if (Arrays.equals(ar.ip_v6[j], addr))
						return ar.prefix_v6[j];
				}
			}
		}
		
		return -1;
	}
	
	private boolean listenPortConflictCheck(int port)
	{
		ServerSocket socket;
		try {
			socket = new ServerSocket(port);
			socket.close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}
	
	public boolean isLocalHost(String host) {
		if (szMyIPs != null) {
			for (int i = 0; i < szMyIPs.length; i++) {
				if (szMyIPs[i].equals(host))
					return true;
			}
		}

		if (szMyIPs_v6 != null) {
			for (int i = 0; i < szMyIPs_v6.length; i++) {
				if (szMyIPs_v6[i].equals(host))
					return true;
			}
		}

		return false;
	}
	
	public int localHostMonitor() {
		int v4Count = 0;
		int v6Count = 0;
		
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
			    NetworkInterface ni = (NetworkInterface) e.nextElement();
				if (ni.isLoopback() || ni.isPointToPoint()) continue;
			    for (InterfaceAddress address: ni.getInterfaceAddresses()) {
			    	InetAddress ip = address.getAddress();
					if (ip.getAddress().length != 4){
						v6Count++;
						String host = ip.getHostAddress();
						int i = 0;
						for (i = 0; i < szMyIPs_v6.length; i++) {
							if (host.equalsIgnoreCase(szMyIPs_v6[i]))
								break;
						}
						if (i >= szMyIPs_v6.length) {
							DebugCenter.putDebug("Get New v6 IP: " + host, 2);
							return 1;
						}
					}
					else {
						v4Count++;
						String host = ip.getHostAddress();
						int i = 0;
						for (i = 0; i < szMyIPs.length; i++) {
							if (host.equalsIgnoreCase(szMyIPs[i]))
								break;
						}
						if (i >= szMyIPs.length) {
							DebugCenter.putDebug("Get New v4 IP: " + host, 2);
							return 1;
						}
					}
			    }
			}
			
			if (v4Count != szMyIPs.length || v6Count != szMyIPs_v6.length) {
				DebugCenter.putDebug("Some IP was disabled or lost, reload network settings.", 2);
				return 2;
			}
			return 0;
		} catch (SocketException e) {
			e.printStackTrace();
			DebugCenter.putDebug("Exception happened when monitoring local host settings", 2);
		}
		return 0;
	}
	
	public static void main(String[] args) {
		
        NetworkManager.getInstance();
        try {
        	Enumeration el = NetworkInterface.getNetworkInterfaces();
            NetworkInterface ni;
            while (el.hasMoreElements ()) {
                ni = (NetworkInterface) el.nextElement ();
                if(ni.isLoopback() || ni.isPointToPoint())
                	continue;
                System.out.println("Network Interface name is :" + ni.getName());
                System.out.println("Display name of network interface is :" + ni.getDisplayName());
                System.out.println("Network Interface is up and running :" + ni.isUp());
                System.out.println("Network Interface is loopback :" + ni.isLoopback());
                System.out.println("Network Interface is point to point interface :" + ni.isPointToPoint());
                System.out.println("Network Interface support multicasting :" + ni.supportsMulticast());
                System.out.println("Network Interface MTU value is :" + ni.getMTU());
                System.out.println("Network Interface is virtual interface :" + ni.isVirtual());
                System.out.println("Network Interface has any Paren :" + ni.getParent());

                byte[] hd = ni.getHardwareAddress();
                if (hd != null) {
                	String str = "";
                	System.out.print("  Hardware address = ");
	                for (int i = 0; i < hd.length; i++) {
	                	str += String.format("%02X%s", hd[i], (i < hd.length - 1) ? "-" : "");
	                }
	                System.out.println(str);
                }
                 
                for (InterfaceAddress ia: ni.getInterfaceAddresses()) {
                	InetAddress ip = ia.getAddress();
                	if (ip.getAddress().length != 4){
                		System.out.println("------ V6 IP: " + ip.getHostAddress() + ", " + ip.isLinkLocalAddress() + ", " + ip.isLoopbackAddress() + ", " + ip.isMulticastAddress());
                	}
                	else {
                		System.out.println("++++++ V4 IP: " + ip.getHostAddress() + ", " + ip.isLinkLocalAddress() + ", " + ip.isLoopbackAddress() + ", " + ip.isMulticastAddress());
                	}
                    System.out.println("Interface Address   -");
                    System.out.println("InetAddress of the Interface Address :" + ia.getAddress());
                    System.out.println("Broadcast Addres of the Interface Address :" + ia.getBroadcast());
                    System.out.println("Network Prefix Length of the Interface Address :" + ia.getNetworkPrefixLength());
                }
                 
                System.out.println();
            }
        } catch (SocketException e) {
			e.printStackTrace();
		}
	}
}
