/*
 * Announces a device service over UDP broadcast. The constructor binds a socket to the given local
 * address on a random free port. broadcast then builds one 37-byte packet with a header, the
 * operation type, the address, the device port, 8 server ID bytes and a checksum. It sends the
 * packet to port 18768 at the configured broadcast address and closes the socket, so each instance
 * broadcasts once.
 */
package jcc.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jcc.config.api.CC1KConfig;

public class BroadcastServer extends Thread {

	private DatagramSocket socket = null;
	
	static final int MAX_CHARS = 37;
	private byte Operatype;
	private byte[] svrIP;
	private String svrID;
	private int devport;
	private int broadcasting_port = 0;
	
	public BroadcastServer(int port, byte opeatype, byte[] addr, String szSvrID) throws IOException {
		super("MulticastServerThread");
		
		InetAddress host = InetAddress.getByAddress(addr);
		
		InetSocketAddress socketAddress = null;
		
		int brdcstport = 0;
		do {
			// Gives 2048 to 65047; a new port is drawn while a TCP listen on the candidate fails.
			brdcstport = (int) (2048 + Math.random() * 63000);
		} while( listenPortConflictCheck(brdcstport+"") );

		socketAddress = new InetSocketAddress(host, brdcstport);
		
		// Logs the device port, not the bound port.
		System.out.println("Broadcast IP: " + host.getHostAddress() + " Port: " + port);
		
		try {
			socket = new DatagramSocket(socketAddress);
			broadcasting_port = 18768;
			Operatype = opeatype;
			svrIP = (byte[])addr.clone();
			svrID = szSvrID;
			devport = port;
		} catch (IOException e) {
			System.err.println("Could not create datagram socket.");
			e.printStackTrace();
		}
	}

	public void broadcast(int pkttype) {
		if (socket == null) {
			return;
		}
		try {
			byte[] szSvcID = svrID.getBytes();
			byte[] buf = new byte[MAX_CHARS];	
			int pkt_idx = 0;

			switch( pkttype )
			{
			// Type 0 fills 19 bytes (4 header, 1 type, 4 address, 2 port, 8 ID) and needs at least
			// 4 address bytes and 8 ID bytes; the remaining bytes stay zero.
			case 0:
				// IPv4 packet
				buf[pkt_idx++] = (byte) 0xFF;
				buf[pkt_idx++] = (byte) 0xFF;
				buf[pkt_idx++] = 'C';
				buf[pkt_idx++] = 'U';

				buf[pkt_idx++] = Operatype;
				for (int i = 0; i < 4; i++) {
					buf[pkt_idx++] = svrIP[i];
				}
				// The port is written big-endian: 8080 (0x1F90) gives 0x1F, then 0x90.
				buf[pkt_idx++] = (byte) ((devport >> 8) & 0xff);
				buf[pkt_idx++] = (byte) ((devport >> 0) & 0xff);
				for (int i = 0; i < 8; i++) {
					buf[pkt_idx++] = szSvcID[i];
				}
				break;
				
			// Type 1 fills 31 bytes with a 16-byte address; any other type sends a zero body.
			case 1:
				// IPv6 packet
				buf[pkt_idx++] = (byte) 0xFF;
				buf[pkt_idx++] = (byte) 0xFF;
				buf[pkt_idx++] = 'C';
				buf[pkt_idx++] = 'V';

				buf[pkt_idx++] = Operatype;
				for (int i = 0; i < 16; i++) {
					buf[pkt_idx++] = svrIP[i];
				}
				buf[pkt_idx++] = (byte) ((devport >> 8) & 0xff);
				buf[pkt_idx++] = (byte) ((devport >> 0) & 0xff);
				for (int i = 0; i < 8; i++) {
					buf[pkt_idx++] = szSvcID[i];
				}
				break;
			}
			
			int cksum = 0;
			// Signed bytes are summed as an int, and only the low byte is kept as the last byte.
			for (int i = 0; i < MAX_CHARS-1; i++) {
				cksum += buf[i];
			}
			buf[MAX_CHARS-1] = (byte)(cksum & 0xff);
			
			InetAddress group = InetAddress.getByName(new CC1KConfig("SystemConfig", "Broadcast Address").getCfg("255.255.255.255"));
			DatagramPacket packet = new DatagramPacket(buf, buf.length, group, broadcasting_port);
			socket.send(packet);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		socket.close();
	}

	/**
	 * Returns true when a TCP server socket cannot be opened on the port, for instance because it
	 * is already taken.
	 */
	public boolean listenPortConflictCheck(String socketPort){
		ServerSocket tmplistenSocket;
		try {
			tmplistenSocket = new ServerSocket(Integer.parseInt(socketPort));
			tmplistenSocket.close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

}
