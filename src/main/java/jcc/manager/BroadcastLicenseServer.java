/*
 * Background thread that listens on UDP port 37213 and handles each datagram according to its
 * first five bytes. Those bytes mark a license announcement from another installation, a gateway
 * request for this server's info, or a gateway update that carries remote servers' info. Packets
 * from a local address or shorter than 16 bytes are dropped. Each sender's announcements reach the
 * listener at most once per 3 minutes, using per-IP times kept in mapservers, and setIPFilter
 * supplies this server's own ID for comparison. The loop runs until a receive fails.
 */
package jcc.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;

public class BroadcastLicenseServer extends Thread {

	protected DatagramSocket socket = null;
	static final int CMD_HEADER = 5;	
	static final int KEY_SN_LEN = 20;
	static final int SERV_ID_LEN = 8;
	static final int TM_STAMP_LEN = 8;
	
	// header + server id + key sn + timestamp + flag/role bytes + checksum
	static final int CMD_PACKET_LEN = SERV_ID_LEN + KEY_SN_LEN + TM_STAMP_LEN + 2 + CMD_HEADER + 1;	
	/**
	 * Maps a sender's IP string to the time of its last forwarded license check, in milliseconds,
	 * stored as a decimal string.
	 */
	HashMap mapservers = new HashMap();
	/**
	 * Reused for every packet, so arrays passed to the listener are overwritten by the next
	 * announcement.
	 */
	byte[] remoteSVID = new byte[SERV_ID_LEN];
	byte[] remoteKeySN = new byte[KEY_SN_LEN];
	byte[] remoteTStamp = new byte[TM_STAMP_LEN];
	int illegalflag = 0;
	int serverrole = 0;
	protected boolean legalLicense = true;

	protected MainEventListener listener;
	protected String szMySVID,szRemoteSVID;
	
	public BroadcastLicenseServer(MainEventListener listener) {
		this.listener = listener;

		try {
			socket = new DatagramSocket(37213);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setIPFilter( String SvrID )
	{
		szMySVID = SvrID;
	}

	public void run() {
		while (legalLicense) {
			try {
				byte[] buf = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				socket.receive(packet);

				String szRemoteIPAddr = packet.getAddress().getHostAddress();
				byte[] data = packet.getData();
				int packetSize = packet.getLength();
				
				// Ignore all msgs from myself
				if( NetworkManager.getInstance().isLocalHost( szRemoteIPAddr) )
					continue;
				
				// Ignore packets too short to carry any command
				if( packetSize < 16 )
					continue;
				
				// License announcement from another installation
				if ((data[0]&0xff) == 0xFF && (data[1]&0xff) == 0xFF && (data[2]&0xff) == 'C' && (data[3]&0xff) == 'C' && (data[4]&0xff) == 'U') {
					
					int pkt_idx = CMD_HEADER;
					System.arraycopy(data, pkt_idx, remoteSVID, 0, SERV_ID_LEN);
					pkt_idx += SERV_ID_LEN;
					System.arraycopy(data, pkt_idx, remoteKeySN, 0, KEY_SN_LEN);
					pkt_idx += KEY_SN_LEN;
					System.arraycopy(data, pkt_idx, remoteTStamp, 0, TM_STAMP_LEN);
					pkt_idx += TM_STAMP_LEN;
					// The byte is sign-extended, so a flag or role of 0x80 or above arrives as a
					// negative int.
					illegalflag = data[pkt_idx++];
					serverrole = data[pkt_idx++];
					
					// Undo the client's masks: the server ID is XOR-ed with the first 8 timestamp
					// bytes, and the key serial with each byte's index.
					for (int i = 0; i < SERV_ID_LEN; i++) {
						remoteSVID[i] ^= remoteTStamp[i];
					}
					
					for (int i = 0; i < KEY_SN_LEN; i++) {
						remoteKeySN[i] ^= (byte) i;
					}
					
					szRemoteSVID = new String(remoteSVID, 0, remoteSVID.length);

					long currentTM = System.currentTimeMillis();
					// An unseen sender yields 0, so its first announcement always passes the
					// 180000 ms test; a repeat 100 s later (100000 ms) is dropped.
					long lastTM = getLastTimestamp(szRemoteIPAddr);
	
					// first compare the Server ID
					if( !szRemoteSVID.equalsIgnoreCase(szMySVID) )
					{	
						// announce at most every 3 minutes per remote host
						if( currentTM-lastTM > 180000L )
						{
							listener.i2cLicenseLegalityCheck(remoteSVID, remoteKeySN, remoteTStamp, illegalflag, szRemoteIPAddr, serverrole);							
							setCurrentTimestamp(szRemoteIPAddr, currentTM);
						}
					}
					else
					{
						// Same Server ID from a remote host, checked at most every 3 minutes
						if( !NetworkManager.getInstance().isLocalHost( szRemoteIPAddr) && (currentTM-lastTM > 180000L) )
						{
							listener.i2cLicenseLegalityCheck(remoteSVID, remoteKeySN, remoteTStamp, illegalflag, szRemoteIPAddr, serverrole);
							setCurrentTimestamp(szRemoteIPAddr, currentTM);
					
							System.out.println( "??? Warning, there may be a copy of my installation running, ServerID: " + szRemoteSVID + ", RemoteIP: " + szRemoteIPAddr );
						}
					}
					continue;				
				}
				
				// Gateway request: report the local server info
				if ((data[0]&0xff) == 0xFF && (data[1]&0xff) == 0xFF && (data[2]&0xff) == 'G' && (data[3]&0xff) == 'C' && (data[4]&0xff) == 1 ) {
					
					if( !VersionManager.IsOEMVersion() )
					{	
						int pkt_idx = CMD_HEADER;
						System.arraycopy(data, pkt_idx, remoteTStamp, 0, TM_STAMP_LEN);
						pkt_idx += TM_STAMP_LEN;
						// The payload length is the 16-bit field after the timestamp, masked to
						// 0..65535.
						int nServersInfoSize = ProtocolData.ntohs(data, pkt_idx) & 0x0000ffff;
						pkt_idx += 2;
						
						byte[] serversinfoSerialize = new byte[nServersInfoSize];
						System.arraycopy(data, pkt_idx, serversinfoSerialize, 0, nServersInfoSize);
						pkt_idx += nServersInfoSize;
				
						byte cksum = 0;
						// The checksum is the wrapping byte sum of every received byte except the
						// last, compared with that last byte.
						for (int j = 0; j < packetSize - 1; j++) {
							cksum += data[j];
						}
	
						for (int j = 0; j < serversinfoSerialize.length; j++) {
							serversinfoSerialize[j] ^= (byte) j;
						}
	
						String msg = new String(serversinfoSerialize);
						// A reply goes back to the sender's IP on port 37213 only when the
						// checksum matches and the unmasked payload equals the fixed gateway
						// string.
						if (cksum == data[packetSize - 1] && msg.equals("Gateway Center 2011")) {
							byte[] localserverslist = listener.g2cGetLocalServerInfo();
							GatewayCenter gc = new GatewayCenter(
									szRemoteIPAddr, 37213, 1);
							gc.reportServerInfo(localserverslist);
						}
					}
				}else
				// Remote servers info update
				if ((data[0]&0xff) == 0xFF && (data[1]&0xff) == 0xFF && (data[2]&0xff) == 'G' && (data[3]&0xff) == 'C' && (data[4]&0xff) == 0x81 ) {
					
					// Same layout and checksum as the gateway request, but the unmasked payload
					// itself is passed on as the remote servers' data.
					int pkt_idx = CMD_HEADER;
					System.arraycopy(data, pkt_idx, remoteTStamp, 0, TM_STAMP_LEN);
					pkt_idx += TM_STAMP_LEN;
					
					int nServersInfoSize = ProtocolData.ntohs(data, pkt_idx) & 0x0000ffff;
					pkt_idx += 2;					
					byte[] serversinfoSerialize = new byte[nServersInfoSize];
					System.arraycopy(data, pkt_idx, serversinfoSerialize, 0, nServersInfoSize);
					pkt_idx += nServersInfoSize;
			
					byte cksum = 0;
					for (int j = 0; j < packetSize - 1; j++) {
						cksum += data[j];
					}

					for (int j = 0; j < serversinfoSerialize.length; j++) {
						serversinfoSerialize[j] ^= (byte) j;
					}

					if( cksum == data[packetSize - 1] )
						listener.g2cAddRemoteServerInfo(szRemoteIPAddr, serversinfoSerialize);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// Clearing the flag ends the loop, so the socket is closed below.
				legalLicense = false;
			}
		}
		socket.close();
	}

	private long getLastTimestamp(String szRemoteIPAddr) {
		long lastTM = 0;
		String strValue = (String)mapservers.get(szRemoteIPAddr);
		if( strValue != null )
			lastTM = Long.parseLong(strValue);
		
		return lastTM;
	}

	private void setCurrentTimestamp(String szRemoteIPAddr, long currentTM) {
		mapservers.put( szRemoteIPAddr, currentTM+"" );
	}

}
