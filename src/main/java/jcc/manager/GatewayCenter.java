/*
 * Builds and sends single UDP datagrams, either a server-discovery probe or a server-information
 * report. The constructor picks the mode. rtype 0 binds a random free local port on ip and targets
 * the configured broadcast address. Any other value sends directly to ip from an unbound socket.
 * Both send methods frame the payload the same way and then close the socket, so each instance
 * sends only once.
 */
package jcc.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jcc.config.api.CC1KConfig;

public class GatewayCenter {

	/*
	 * 本类功能：
	 * 1：发送服务器发现包（local广播）
	 * 2：上报服务器信息
	 */
	
	private DatagramSocket socket	= null;
	private DatagramPacket packet	= null;
	private InetAddress group;
	private String ip;
	private int	port;	
	
	public GatewayCenter (String ip, int port, int rtype )
	{
		this.ip = ip;
		this.port = port;
		if( rtype == 0 )		//发现服务器，绑定随机端口并广播
		{
			int randomP;
			int count =0;
    		do
    		{
    			// Math.random()*63000 truncates to 0..62999, so ports fall in 2048..65047. The
    			// loop retries while listenPortConflictCheck reports the port taken.
    			randomP= (int) 2048 + (int)(Math.random() * 63000.0);
    		}while( listenPortConflictCheck( randomP ) );
			
    		try
    		{
    			InetAddress iaddress = InetAddress.getByName( ip );
    			InetSocketAddress loc = new InetSocketAddress( iaddress, randomP );
    			//允许广播信息
    			group = InetAddress.getByName(new CC1KConfig("SystemConfig", "Broadcast Address").getCfg("255.255.255.255"));
    			socket = new DatagramSocket( loc );
    		}catch (Exception e){
    			// On failure socket stays null, and both send methods then return without sending.
    			e.printStackTrace();
    		}
			
		}else{					//直接发送到指定地址
			try {
		    	group = InetAddress.getByName( this.ip );
		    	socket = new DatagramSocket();
		        }
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void enumerateServers()
	{
		if( socket == null )
			return;
		
		long ktime = System.currentTimeMillis();
		byte[] btime = MyUtils.long2bytearray( ktime );
		String suuid = "Gateway Center 2011";
		byte[] buuid = suuid.getBytes();
		int char_len = buuid.length;
		for( int i=0; i<char_len; i++ )
		{
			// Each payload byte is XORed with its index; only the low 8 bits of i matter. For
			// example, byte 3 is XORed with 3.
			buuid[i] = (byte)( buuid[i] ^i );
		}
		// The layout is 5 header bytes, 8 time bytes and 2 length bytes (15 in all), then the
		// payload, then 1 checksum byte. A 19-byte payload gives 35 bytes.
		byte[] tcpcontent = new byte[ 15 + char_len + 1 ];
		
		tcpcontent[ 0 ] = (byte)0xFF;
		tcpcontent[ 1 ] = (byte)0xFF;
		tcpcontent[ 2 ] = (byte)0x47;
		tcpcontent[ 3 ] = (byte)0x43;
		tcpcontent[ 4 ] = (byte)1;		//服务器查找相关
		int bpos = 5;
		System.arraycopy(btime, 0, tcpcontent, bpos, 8);
		bpos += 8;
		// The payload length is stored high byte first, so lengths up to 65535 fit.
		tcpcontent[ bpos++ ] = (byte)( char_len>>8 & 0xFF );
		tcpcontent[ bpos++ ] = (byte)( char_len & 0xFF );
		System.arraycopy(buuid, 0, tcpcontent, bpos, char_len );
		bpos += char_len;
		// The checksum is the sum of all preceding bytes, wrapping at 8 bits.
		byte crc = 0x00;
		for( int i=0; i<tcpcontent.length-1; i++ )
			crc += (byte)tcpcontent[i];
		tcpcontent[tcpcontent.length-1] = crc;
		try {
	    	packet = new DatagramPacket( tcpcontent, tcpcontent.length, group, port );
	    	socket.send(packet);
	    	Thread.sleep(300);
	        } catch (Exception e) {
	    	e.printStackTrace();
	        }
		// The socket is closed after a 300 ms pause, so a later send on this instance throws
		// inside the try, and the error is printed.
		socket.close();
	}

	
	public void reportServerInfo( byte[] gwinfo  )
	{
		if( socket == null || gwinfo == null )
			return;
		
		long ktime = System.currentTimeMillis();				//时间信息
		byte[] btime = MyUtils.long2bytearray( ktime );
		// The payload is copied so the XOR below leaves the caller's gwinfo array unchanged.
		byte[] buuid = new byte[ gwinfo.length ];				//服务器信息
		System.arraycopy(gwinfo, 0, buuid, 0, gwinfo.length);
		int char_len = buuid.length;
		for( int i=0; i<char_len; i++ )			//XOR
		{
			buuid[i] = (byte)( buuid[i] ^i );
		}
		byte[] tcpcontent = new byte[ 15 + char_len + 1 ];
		
		tcpcontent[ 0 ] = (byte)0xFF;
		tcpcontent[ 1 ] = (byte)0xFF;
		tcpcontent[ 2 ] = (byte)0x47;
		tcpcontent[ 3 ] = (byte)0x43;
		tcpcontent[ 4 ] = (byte)0x81;		//发现服务器 的反馈
		int bpos = 5;
		System.arraycopy(btime, 0, tcpcontent, bpos, 8);
		bpos += 8;
		tcpcontent[ bpos++ ] = (byte)( char_len>>8 & 0xFF );
		tcpcontent[ bpos++ ] = (byte)( char_len & 0xFF );
		System.arraycopy(buuid, 0, tcpcontent, bpos, char_len );
		bpos += char_len;
		byte crc = 0x00;
		for( int i=0; i<tcpcontent.length-1; i++ )
			crc += (byte)tcpcontent[i];
		tcpcontent[tcpcontent.length-1] = crc;
		try {
	    	packet = new DatagramPacket( tcpcontent, tcpcontent.length, group, port );
	    	socket.send(packet);
	    	Thread.sleep(300);
	        } 
		catch (Exception e) {
	    	e.printStackTrace();
	        }
		socket.close();
		return;
	}
	
	/**
	 * Binds a TCP ServerSocket on all local addresses. It returns true if the bind fails or the
	 * test socket cannot be closed. UDP use of the port is not checked.
	 */
	private boolean listenPortConflictCheck(int myPort)
    {
		ServerSocket ss;

		try {
			ss = new ServerSocket(myPort);
		} catch (IOException ex) {
			return true;
		}

		try
		{
			ss.close();
		}
		catch (IOException ex)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Sends one discovery packet to port 37213 from a fixed local address.
	 */
	public static final void main(String[] args) throws Exception
	{
		
		String thisIp = "10.0.0.212";	/* 本机服务器地址 */

		/* -------------- 发送enumerating servers包 ---------------begin*/
		GatewayCenter sm = new GatewayCenter( thisIp,37213,0);
		sm.enumerateServers();
		/* -------------- 发送enumerating servers包 ---------------end*/
		
		return;
	}
	
	
}
