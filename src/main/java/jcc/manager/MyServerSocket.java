/*
 * Opens a plain or TLS listening socket on a port and hands accepted connections, tagged with this
 * object's id, to a MainEventListener. init must run before run(). run blocks until Main reports
 * ready, then loops on accept and starts a short-lived thread per connection to run doAccept. The
 * accepted socket passes from the loop to that thread through the shared socktmp field. close
 * shuts the listening socket, which ends the accept loop, and waits briefly for the loop's thread.
 */
package jcc.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class MyServerSocket implements Runnable
{
	private int port;
	ServerSocket ssocket;
	int id;
	MainEventListener listener;
	boolean usessl;
	Socket socktmp;
	Thread acceptThread;	// holds the port until its accept() returns
	
	MyServerSocket(int id, MainEventListener listener)
	{
		this.id=id;
		this.listener=listener;
	}
	
	/**
	 * Returns 0 on success and -1 if the port cannot be bound; errors while loading the keystore
	 * on the TLS path are thrown rather than mapped to -1.
	 */
	int init(int port, boolean usessl) throws Exception
	{
		this.usessl=usessl;
		this.port=port;
		if (!usessl)
		{
			try
			{
				ssocket=new ServerSocket(port);
			}
			catch (IOException e)
			{
				DebugCenter.putDebug("Create server socket exception, port="+this.port, 0);
				return -1;
			}
		}
		else
		{
			if (initSSLServer() < 0)
				return -1;
		}
		DebugCenter.putDebug("Listening socket was opened, port="+this.port, 3);
		
		return 0;
	}
	
	int initSSLServer() throws Exception 
	{
   		char[] passphrase = "changeit".toCharArray();
   		char[] keyPassword = "changeit".toCharArray();

        KeyStore ks = KeyStore.getInstance("JKS");
                
        String dir = System.getProperty("user.dir");
        // The keystore path is resolved from the working directory as
        // user.dir/../security/.keystore, in JKS format, opened with the passphrase and key
        // password set above.
        String keyStoreFile = dir+File.separator+".."+File.separator+"security"+File.separator+".keystore";
        
        ks.load(new FileInputStream(keyStoreFile), passphrase);
                
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, keyPassword);
        SSLContext sslContext = SSLContext.getInstance("SSLv3");
        // Only key managers are supplied, so the server presents its own certificate; the null
        // trust managers and random source fall back to provider defaults.
        sslContext.init(kmf.getKeyManagers(), null, null);
                
        ServerSocketFactory ssf = sslContext.getServerSocketFactory();
        
		try 
		{
			ssocket=ssf.createServerSocket(port);
		} 
		catch (IOException e)
		{
			DebugCenter.putDebug("Create server socket exception, port="+this.port, 0);
			return -1;
		}

		return 0;
	}


	void doAccept() throws IOException
	{
		// Takes its own reference first, because the accept loop overwrites socktmp on the next
		// connection.
		Socket socktmp2=socktmp;

		if (usessl)
		{
			SSLSocket sslsocktmp=(SSLSocket)socktmp2;
			// Server mode must be set before the handshake starts.
			sslsocktmp.setUseClientMode(false);
			String sip = sslsocktmp.getInetAddress().getHostAddress(); 
			int sport = sslsocktmp.getPort(); 

			try
			{
				// The handshake runs on this per-connection thread and is bounded by the 60 s
				// timeout set in run; a failure or timeout closes the socket and drops the
				// connection.
				sslsocktmp.startHandshake();
				if (ssocket.isClosed()) 
				{
					DebugCenter.putDebug("Listening socket has been closed, port="+this.port, 3);
					socktmp2.close();
					return;
				}
			}
			catch (IOException e)
			{
				DebugCenter.putDebug("Listening socket handshake exception, port="+this.port+". RemoteIP="+sip+" RemotePort="+sport, 0);
				socktmp2.close();
				return;
			}
			DebugCenter.putDebug("Listening socket get accept, port="+this.port+". RemoteIP="+sip+" RemotePort="+sport, 2);
		}

		// Checked for plain sockets too, so a connection accepted just before close() is closed
		// instead of handed on.
		if (ssocket.isClosed()) 
		{
			DebugCenter.putDebug("Listening socket has been closed, port="+this.port, 3);
			socktmp2.close();
			return;
		}
		// From here the listener owns socktmp2.
		listener.acceptConnection(id, socktmp2);
	}
	
	public void run()
	{
		Socket socket;
		// Recorded so close() can join this thread.
		acceptThread=Thread.currentThread();
		// wait until Main reports ready
		while(Main.getReadyFlag()!=1) MyUtils.sleep(1000);

		try
		{
			while(true)
			{
				socket=ssocket.accept();
				socktmp=socket;
				socktmp.setSoTimeout(60000);
				Thread t = new Thread(new java.lang.Runnable() {
					public void run(){
						try{doAccept();}catch(IOException e){DebugCenter.putDebug("MySocketServer doAccept exception", 0);e.printStackTrace();}
					}
				});
				t.start();
				// The one-second pause gives the handler thread time to copy socktmp before the
				// next accept replaces it; it also limits acceptance to about one connection per
				// second.
				MyUtils.sleep(1000);
			}
		}
		catch (IOException e)
		{
			// accept throws once close() has closed ssocket, which is how this loop normally ends.
			DebugCenter.putDebug("Service was closed, port="+port+". Message: "+e.getMessage(), 3);
		}
	}
	
	public void close()
	{
		try
		{
			DebugCenter.putDebug("Listening socket was closed, port="+port, 3);
			ssocket.close();
			// Waits at most 3 s; if the loop thread has not finished by then, close returns
			// anyway.
			if (acceptThread!=null) acceptThread.join(3000);
		}
		catch(IOException | InterruptedException e)
		{
			DebugCenter.putDebug("MySocketServer close error, port="+port+". Message: "+e.getMessage(), 0);
		}		
	}

	class MyHandshakeListener implements HandshakeCompletedListener
	{
	      public void handshakeCompleted(HandshakeCompletedEvent event)
	      {
	         System.out.println("Handshake succesful!");
	         System.out.println("Using cipher suite: " + event.getCipherSuite());
	      }
    }
}
