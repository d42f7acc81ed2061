package jcc.manager;

import java.net.Socket;

public class ProtocolData 
{
	public static short ntohs(byte[] buf,int off)
	{
		return(short)(((buf[off]&0xFF)<<8)|(buf[off+1]&0xFF));
	}
	
	public static int ntohi(byte[] buf,int offset)
	{
    	return((buf[offset]&0xFF)<<24)|((buf[offset+1]&0xFF)<<16)|
    			((buf[offset+2]&0xFF)<<8)|(buf[offset+3]&0xFF);
	}
	

	public static void htons(short data,byte[] buf,int off)
	{
		buf[off]=(byte)((data>>8)&0xFF);
		buf[off+1]=(byte)(data&0xFF);
	}
	
	public static void htoni(int data,byte[] buf,int off)
	{
		buf[off]=(byte)((data>>24)&0xFF);
		buf[off+1]=(byte)((data>>16)&0xFF);
		buf[off+2]=(byte)((data>>8)&0xFF);
		buf[off+3]=(byte)(data&0xFF);
	}
	
	public static byte[] getLNData(byte[] buf,int offset,int lensize,int maxlen) throws Exception
	{
		byte[] data=null;
		int len=0;
		for (int i=0;i<lensize;i++)
		{
			len|=(buf[offset++]&0xFF)<<(lensize-1-i)*8;
		}
		if (len<0||len>maxlen) throw new Exception();
		if (len==0) return(null);
		data=new byte[len];
	    System.arraycopy(buf,offset,data,0,len);
	    return(data);
	}
	
	public static int putLNData(byte[] data,int lensize,byte[] buf,int offset)
	{
		int size=0;
		int len=0;
		if (data!=null) len=data.length;
		for (int i=0;i<lensize;i++)
		{
			buf[offset++]=(byte)(len>>(lensize-i-1)*8&0xFF);
			size++;
		}
		if (data==null) return size;
		System.arraycopy(data,0,buf,offset,data.length);
		size+=data.length;
		return size;
	}
	
	public static int calcLPNLength(byte[] data,int prelength)
	{
		if (data==null) return prelength;
		return(prelength+data.length);
	}
	
	public static int calcLPNLength(short[] data,int prelength)
	{
		if (data==null) return prelength;
		return(prelength+data.length*2);
	}
	
	public static int putLNData(byte[] data,int dataoffset,byte[] buf,int offset,int len,int lensize)
	{
		int size=0;
		for (int i=0;i<lensize;i++)
		{
			buf[offset++]=(byte)(len>>(lensize-i-1)*8&0xFF);
			size++;
		}
		if (data==null) return size;
		System.arraycopy(data,dataoffset,buf,offset,len);
		size+=len;
		return size;
	}
	

	Socket socket;
	byte[] buf;
	int headerpos;
	int curpos;
	int len;
	SocketUser sentuser;
	short cmdtype;
	short subcmd;
}
