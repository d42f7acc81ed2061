package jcc.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ProxyClient implements X509TrustManager, Runnable 
{
    final static int SOCKETBUFFERSIZE=4096; 

    
    Object lockClient=new Object();
    Socket userSocket=null;
    int myProxyID=0;
    

    Socket mysocket;
    DataInputStream mydin;
    OutputStream myos;
    OutputStream useros;
    byte[] buffer;
    
    ProxyUser proxyuser;
    boolean usessl=false;
    boolean bconnect=false;

    int localPort;
    
    public OutputStream init(ProxyUser user,OutputStream uos,boolean ussl,
    		String desip,int desport,String cert)
    {
    	proxyuser=user;
    	useros=uos;
		usessl=ussl;
		try
		{
			if (!ussl)
			{
				mysocket=new Socket(desip,desport);
				mysocket.setTcpNoDelay(true);
			}
			else
			{
				TrustManager[] tm={this};
				SSLContext context=SSLContext.getInstance("TLS");
				context.init(null,tm,null);
				SSLSocketFactory socketFactory=context.getSocketFactory();
				mysocket=socketFactory.createSocket(desip,desport);
				mysocket.setSoTimeout(45000);
				mysocket.setTcpNoDelay(true);
				((SSLSocket)mysocket).startHandshake();
				mysocket.setSoTimeout(0);
			}
			mydin=new DataInputStream(new BufferedInputStream(mysocket.getInputStream()));
			myos=mysocket.getOutputStream();
			buffer=new byte[SOCKETBUFFERSIZE*2];
			localPort=mysocket.getLocalPort();
		}
		catch (Exception e)
		{
			System.err.print(e);
			System.out.println(" ========= host: "+desip+" por: "+desport+" =========");
			mysocket=null;
			bconnect=false;
		    return null;
		}
		bconnect=true;
		synchronized(lockClient)
		{
			uplinkDone=false;
		}
		return myos;
    }
    
    
    public void setUserSocket(Socket sock)
    {
    	synchronized(lockClient)
    	{
    		userSocket=sock;
    	}
    }


    public void setProxyID(int proxyid)
    {
    	synchronized(lockClient)
    	{
    		myProxyID=proxyid;
    	}
    }
    
    public Socket getSocket()
    {
    	synchronized(lockClient)
    	{
    		return(mysocket);
    	}
    }
    
    boolean uplinkDone=true;
    

	boolean isClientDone() 
	{
		synchronized(lockClient)
		{
			return(uplinkDone);
		}
	}
	
	public synchronized int sendData(byte[] data,int offset,int size)
	{
		if (useros==null) return(-1);
		synchronized (useros)
		{
			try
			{
				useros.write(data,offset,size);
				return(size);
			}
			catch (IOException e)
			{
			}
		}
		return(-1);
	}
	
	
	
    public void run()
    {
    	int r;
    	do
    	{
    		try
    		{
    			r=mydin.read(buffer);
    			if (r<=0) break;
    			if (sendData(buffer,0,r)<0)
    			{
    				mysocket.shutdownInput();
    				break;
    			}
    		}
    		catch (IOException e)
    		{
    			break;
    		}
    	} while (true);
		if (userSocket!=null)
		{
			try
			{
				if (userSocket!=null) userSocket.shutdownOutput();
			}
			catch (IOException e)
			{
			}
		}
		synchronized(lockClient)
		{
			uplinkDone=true;
		}
    }

    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,String authType) throws CertificateException 
    {
    }
    
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,String authType) throws CertificateException 
    {
    }
    
    public X509Certificate[] getAcceptedIssuers()
    {
    	return null;
    }

}
