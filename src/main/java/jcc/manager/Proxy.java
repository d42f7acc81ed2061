package jcc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Proxy implements Runnable 
{
	synchronized void close()
	{
		running=false;
		try
		{
			Object[] pairs=channels.values().toArray();
			for (int i=0;i<pairs.length;i++)
			{
				SocketPair sp=(SocketPair)pairs[i];
				sp.close();
			}
			Object[] servers=sscs.toArray();
			for (int i=0;i<servers.length;i++)
			{
				ServerSocketChannel ssc=(ServerSocketChannel)servers[i];
				ssc.close();
			}
			channels.clear();
			selector.close();
			sscs.clear();
			sss.clear();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	InetAddress bindaddr;
	int[] sportlist;
	int[] cportlist;
	int[] bw;
	DeviceInformation devinfo;
	
	private void generatePortList()
	{
		int len=devinfo.lp.length+2;
		cportlist=new int[len];
		bw=new int[len];
		cportlist[0]=devinfo.hp;
		cportlist[1]=devinfo.hsp;
		bw[0]=3;
		bw[1]=3;
		if (devinfo.lp.length>0)
		{
			System.arraycopy(devinfo.lp,0,cportlist,2,devinfo.lp.length);
		}
		for (int i=0;i<devinfo.bw.length;i++)
		{
			int bwpair=devinfo.bw[i]&0xFF;
			bw[i+2]=bwpair;
		}
		sportlist=ProxyManager.getInstance().generatePorts(len,bindaddr);
	}
	
	int[] getPortList()
	{
		return sportlist;
	}
	
	
	Vector sscs=new Vector();
	Vector sss=new Vector();
	Selector selector;
	HashMap channels=new HashMap();
	static final int BUFFER_SIZE=4096;
	
	int initServers() throws IOException
	{
		ServerSocketChannel ssc=null;
		ServerSocket ss=null;
		selector=Selector.open();
		for (int i=0;i<sportlist.length;i++)
		{
			if (cportlist[i]==0) continue;
			ssc=ServerSocketChannel.open();
			ssc.configureBlocking(false);
			ss=ssc.socket();
			ss.bind(new InetSocketAddress(bindaddr,sportlist[i]));
			ssc.register(selector,SelectionKey.OP_ACCEPT);
			sscs.add(ssc);
			sss.add(ss);
		}
		return 0;
	}
	
	int init(DeviceInformation info,byte[] net)
	{
		try
		{
			if (info.lp==null) return -1;
			bindaddr=InetAddress.getByAddress(net);
			devinfo=info;
			generatePortList();
			initServers();
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	
	SocketChannel createClientChannel(int port)
	{
		try
		{
			InetAddress ia=InetAddress.getByAddress(devinfo.ip2);
			InetSocketAddress isa=new InetSocketAddress(ia,port);
			return(SocketChannel.open(isa));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	synchronized void processAccept(SelectionKey key)
	{
		ServerSocketChannel ssc=(ServerSocketChannel)key.channel();
		SocketChannel sc1=null;
		SocketPair sp=null;
		SocketChannel sc2=null;
		try
		{
			sc1=ssc.accept();
			int port=ssc.socket().getLocalPort();
			int index=0;
			while (sportlist[index]!=port) index++;
			int rbw=ProxyManager.getInstance().acquireBW(bw[index]);
			if (rbw==-1)
			{
				sc1.close();
				return;
			}
			sc1.socket().setReceiveBufferSize(BUFFER_SIZE);
			sc1.socket().setSendBufferSize(BUFFER_SIZE*2);
			sc1.configureBlocking(false);
			sc1.register(selector,SelectionKey.OP_READ);
			sc2=createClientChannel(cportlist[index]);
			if (sc2==null)
			{
				ProxyManager.getInstance().releaseBW(bw[index]);
				sc1.close();
				return;
			}
			sc2.socket().setReceiveBufferSize(BUFFER_SIZE);
			sc2.socket().setSendBufferSize(BUFFER_SIZE*2);
			sc2.configureBlocking(false);
			sc2.register(selector,SelectionKey.OP_READ);
			sp=new SocketPair(index);
			sp.registerChannels(sc1,sc2);
			channels.put(sc1,sp);
			channels.put(sc2,sp);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	
	private ByteBuffer buffer=ByteBuffer.allocateDirect(BUFFER_SIZE*2);

	void closePair(SocketPair pair)
	{
		if (pair!=null)
		{
			ProxyManager.getInstance().releaseBW(bw[pair.index]);
			channels.remove(pair.sc1);
			channels.remove(pair.sc2);
			pair.close();
		}
	}
	
	synchronized void processRead(SelectionKey key)
	{
		SocketChannel sc=(SocketChannel) key.channel();
		int r=0;
		SocketPair sp=null;
		buffer.clear();
		try
		{
			r=sc.read(buffer);
			buffer.flip();
		    sp=(SocketPair)channels.get(sc);
		    if (r<0)
			{
				key.cancel();
				closePair(sp);
				return;
			}
		    SocketChannel pair=sp.getPair(sc);
			while (running&&buffer.remaining()>0)
			{
				pair.write(buffer);
				MyUtils.sleep(1);
			}			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			key.cancel();
			closePair(sp);
		}		
	}

	
	boolean running=false;

	public void run()
	{
		running=true;
		int count;
		while (running)
		{
			try
			{
				count=selector.select();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				continue;
			}
			if (count==0) continue;
			Set set=selector.selectedKeys();
			Iterator it=set.iterator();
			while (running&&it.hasNext())
			{
				SelectionKey key=(SelectionKey)it.next();
				it.remove();
				if (!key.isValid())
				{
					key.cancel();
					continue;
				}
				try
				{
					if (key.isAcceptable())
					{
						processAccept(key);					
					}
					else if (key.isReadable())
					{
						processRead(key);
					}
					continue;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			}
			set.clear();
		}
	}
}
