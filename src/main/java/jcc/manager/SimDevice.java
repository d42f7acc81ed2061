/*
 * Simulates devices: main opens args[1] connections to host args[0] on port 9000, each served by
 * its own SimDevice thread, and every thread writes each received block straight back. Connections
 * use TLS with MyTrustManager when usessl is true, which is the default, or a plain socket
 * otherwise. The static count tallies echoed blocks across all threads under the shared syn lock.
 * An IOException in any thread ends the whole process with status 1.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SimDevice implements Runnable 
{
	int    id;
	String host;

	public static int count;


	SimDevice(String host,int id)
	{
		this.id = id;
		this.host = host;
	}
	
	public static Object syn = new Object();
	
	Socket socket;
	DataInputStream din;
	OutputStream os;
	
	public static void main(String[] args) 
	{
		count = 0;
		
		int c = Integer.parseInt(args[1]);
		
		for(int i=0;i<c;i++)
		{
			SimDevice dv = new SimDevice(args[0],i);
			
			dv.init();
			
			Thread kt = new Thread(dv);
			
			kt.start();
		}
	}
	
	byte[] buffer = new byte[2048];

	boolean usessl = true;
		
	void init()
	{
		try
		{
			if(usessl)
			{
				MyTrustManager tm = new MyTrustManager();

			    TrustManager[] mytrustmanager; 
			    mytrustmanager = new TrustManager[] { tm };
			    
			    SSLContext ctx = SSLContext.getInstance("TLS");
			        
				ctx.init(null, mytrustmanager, null);
			    
				SSLSocketFactory sf = ctx.getSocketFactory();
			      
			    SSLSocket s = (SSLSocket)sf.createSocket(host, 9000);
			      
			    s.startHandshake();
			    
			    socket = s;
			}
			else
			{
				socket = new Socket(host, 9000);
			}
			
			
			din = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			os = socket.getOutputStream();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run() 
	{

		try
		{
			int r;
			
			System.out.println("Device Thread "+id+" Ready to receive");
			
			// echo every received block back to the sender
			while(true)
			{
				// Reads as many bytes as have arrived, up to 2048, and echoes back exactly that
				// count.
				r = din.read(buffer);
				System.out.println(count+" Device Thread "+id+" Received "+r+" bytes");
							
				os.write(buffer, 0, r);
							
				synchronized(syn)
				{
					count++;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			
			System.exit(1);
		}
							
	}

}
