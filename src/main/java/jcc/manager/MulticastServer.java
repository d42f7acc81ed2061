/*
 * Builds one fixed 37-byte settings datagram in the constructor and sends that same buffer by UDP
 * to one or more hosts. The constructor fills in the header, operation type, service address, port
 * and ID, then seals the buffer with a checksum. After that, multicast only reads the buffer, so
 * the payload stays the same for the object's lifetime. Each target gets the packet on port 18768,
 * one target after another, with a 300 ms pause between sends.
 */
package jcc.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MulticastServer extends Thread
{
	static final int MAX_CHARS = 37;

	private DatagramSocket socket = null;
	DatagramPacket dgram = null;
	/**
	 * Layout: bytes 0-3 are the header, 4 is the operation type, 5-8 the IPv4 address high byte
	 * first, 9-10 the port high byte first, 11-18 the service ID, 19-35 stay zero, and 36 is the
	 * checksum.
	 */
	byte[] buf = new byte[MAX_CHARS];

	private int DEST_PORT = 0;
	
	private byte Operatype = 0;
	private int svrIP = 0;
	private String svrID = "";
	private int devport = 0;
		
	public MulticastServer(int portnum, byte operatype, int serviceip, String serviceid) 
	{	
		this.Operatype = operatype;
		this.svrIP = serviceip;
		this.svrID = serviceid;
		this.devport = portnum;
		
		DEST_PORT = 18768;
		buf[0] = (byte) 0xff;
		buf[1] = (byte) 0xff;
		buf[2] = 'C';
		buf[3] = 'U';
		buf[4] = Operatype;
		buf[5] = (byte)(svrIP>>24&0xff);//svrIP高字节在前
		buf[6] = (byte)(svrIP>>16&0xff);
		buf[7] = (byte)(svrIP>>8&0xff);
		buf[8] = (byte)(svrIP>>0&0xff);
		buf[9] = (byte)(devport>>8&0xff);
		buf[10] = (byte)(devport>>0&0xff);

        // The ID must encode to at least 8 bytes in the platform charset, or the copies below
        // throw ArrayIndexOutOfBoundsException; bytes past the eighth are not sent.
        byte[] idbytes = svrID.getBytes();
		buf[11] = idbytes[0];
		buf[12] = idbytes[1];
		buf[13] = idbytes[2];
		buf[14] = idbytes[3];
		buf[15] = idbytes[4];
		buf[16] = idbytes[5];
		buf[17] = idbytes[6];
		buf[18] = idbytes[7];
		
		// checksum: byte sum of the first 36 bytes
		byte xor = 0;
		for (int i=0; i<36; i++)
			xor = (byte)(xor+buf[i]);
		// The byte cast wraps the sum modulo 256; a receiver can recompute it over bytes 0-35 and
		// compare.
		buf[36] = xor;
	}

	public boolean multicast(String serverip)
	{
        String[] iplist = null;
        // Targets are hosts or addresses separated by newlines; the first gets a new packet, and
        // the rest reuse it with only the address changed.
        iplist = serverip.split("\n");
 
    	if (iplist != null && iplist.length > 0)
    	{
		try 
		{
			socket = new DatagramSocket();

			dgram = new DatagramPacket(buf, buf.length, InetAddress.getByName(iplist[0]), DEST_PORT);

			socket.send(dgram);
			System.err.println("Multicast CC Settings to "+dgram.getAddress()+':'+dgram.getPort());
			Thread.sleep(300);

			for (int i=1; i<iplist.length; i++)
			{
				dgram.setAddress(InetAddress.getByName(iplist[i]));
				
				socket.send(dgram);
				System.err.println("Multicast CC Settings to "+dgram.getAddress()+':'+dgram.getPort());	
				Thread.sleep(300);				
			}
		} 
		catch (java.io.IOException ioe) 
		{
			System.err.println("Could not create datagram socket.");
			ioe.printStackTrace();
			return false;
		}
		catch (InterruptedException e)
		{
			System.err.println("Thread sleep exception.");
			e.printStackTrace();
			return false;
		}

		socket.close();
		return true;
    	}
		return false;
	}

	public static final void main(String argv[]) throws Exception
	{
		Integer ipx = new Integer((10 << 24) | (0 << 16) | (0 << 8) | 33);
		MulticastServer ms = new MulticastServer(8000, (byte)0x55, ipx, "KFJ4CU01");
		ms.multicast("10.0.0.201");
	}
}
