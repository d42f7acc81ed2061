package jcc.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jcc.config.api.CC1KConfig;

public class BroadcastLicenseClient {

	static final int CMD_HEADER = 5;	
	static final int KEY_SN_LEN = 20;
	static final int SERV_ID_LEN = 8;
	static final int TM_STAMP_LEN = 8;
	
	// header + server id + key sn + timestamp + flag/role bytes + checksum
	static final int CMD_PACKET_LEN = SERV_ID_LEN + KEY_SN_LEN + TM_STAMP_LEN + 2 + CMD_HEADER + 1;
	
	private DatagramSocket socket = null;
	
	/**
	 * If the socket cannot be created, the error is only printed; socket stays null and
	 * broadcastLicenseAutoDetect then sends nothing.
	 */
	public BroadcastLicenseClient() throws IOException {	
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			System.err.println("Could not create datagram socket.");
		}	
	}
	
	/**
	 * szServerID and tStamp need at least 8 bytes and KeySN at least 20; the masks work on copies,
	 * so the caller's arrays are left as they were.
	 */
	public void broadcastLicenseAutoDetect(int serverport, byte[] szServerID, byte[] KeySN, byte[] tStamp, int illegalflag, int serverrole) {
		byte[] szServerID_caled = new byte[szServerID.length];
		byte[] KeySN_caled = new byte[KeySN.length];
		System.arraycopy(szServerID, 0, szServerID_caled, 0, szServerID.length);
		System.arraycopy(KeySN, 0, KeySN_caled, 0, KeySN.length);
		
		for (int j = 0; j < SERV_ID_LEN; j++) {
			szServerID_caled[j] ^= tStamp[j];
		}

		for (int j = 0; j < KEY_SN_LEN; j++) {
			KeySN_caled[j] ^= (byte) j;
		}
		
		if (socket == null) {
			return;
		}
		try {
			int pkt_idx = 0;
			
			byte[] pkt = new byte[CMD_PACKET_LEN];			
			pkt[pkt_idx++] = (byte) 0xFF;
			pkt[pkt_idx++] = (byte) 0xFF;
			pkt[pkt_idx++] = 'C';
			pkt[pkt_idx++] = 'C';				
			pkt[pkt_idx++] = 'U';
			
			System.arraycopy(szServerID_caled, 0, pkt, pkt_idx, SERV_ID_LEN);
			pkt_idx += SERV_ID_LEN;				
			System.arraycopy(KeySN_caled, 0, pkt, pkt_idx, KEY_SN_LEN);
			pkt_idx += KEY_SN_LEN;
			System.arraycopy(tStamp, 0, pkt, pkt_idx, TM_STAMP_LEN);
			pkt_idx += TM_STAMP_LEN;
			pkt[pkt_idx++] = (byte)(illegalflag & 0xff);
			pkt[pkt_idx++] = (byte)(serverrole & 0xff);

			byte cksum = 0;
			// Wrapping byte sum of the first 43 bytes, stored as byte 44.
			for (int j = 0; j < CMD_PACKET_LEN-1; j++) {
				cksum += pkt[j];
			}
			pkt[pkt_idx++] = cksum;		

			InetAddress group = InetAddress.getByName(new CC1KConfig("SystemConfig", "Broadcast Address").getCfg("255.255.255.255"));
			DatagramPacket packet = new DatagramPacket(pkt, pkt.length, group, serverport);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The socket is closed after a single send, so each instance broadcasts once.
		socket.close();
	}

}
