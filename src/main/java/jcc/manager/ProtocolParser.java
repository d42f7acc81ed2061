package jcc.manager;

public abstract class ProtocolParser extends SocketUser
{
	ProtocolParser(int sendertype)
	{
		super(sendertype);
	}


	byte[] buffer=new byte[36864];
	int rlen=0;

	int findHeader(int offset)
	{
		int start=-1;
		for (int i=offset;i<rlen;i++)
		{
			if (ManagerConstants.memcmp(buffer,i,ProtocolConstants.HEADERFLAG,0,ProtocolConstants.HEADERFLAG.length)==0)
			{
				start=i;
				break;
			}
		}
		return start;
	}

	public void processData(byte[] buf,int offset,int len)
	{
		System.arraycopy(buf,offset,buffer,rlen,len);
		rlen+=len;
		int start=0;
		int curpos=0;
		while (rlen>=6)
		{
			int size=0;
			curpos=findHeader(start);
			if (curpos<0)
			{
				rlen=0;
				break;
			}
			rlen-=curpos;
			int pos=start+ProtocolConstants.HEADERFLAG.length;
			size=ProtocolData.ntohs(buffer,pos);
			size&=0xFFFF;
			pos+=2;
			if (rlen-pos<size) break;
			rlen-=pos-curpos;
			processProtocol(buffer,curpos,size);
			start=pos+size;
			curpos=start;
			rlen-=size;
		}
		if (curpos>0&&rlen>0)
		{
			System.arraycopy(buffer,curpos,buffer,0,rlen-curpos);
		}
	}

	void sendAck(ProtocolData sentdata,int result,byte[] data)
	{
		int reslen=9;
		if (data!=null) reslen+=data.length;
		byte[] resbuf=new byte[reslen];
		System.arraycopy(sentdata.buf,sentdata.headerpos,resbuf,0,8);
		int off=7;
		// mark the copied command as a reply
		resbuf[off++]|=0x80;
		resbuf[off++]=(byte)result;
		if (data!=null)
		{
			System.arraycopy(data,0,resbuf,off,data.length);
			off+=data.length;
		}
		off=reslen-6;
		resbuf[4]=(byte)((off>>8)&0xFF);
		resbuf[5]=(byte)(off&0xFF);
		sendData(resbuf,0,reslen);
	}

	abstract void processProtocol(byte[] buffer,int offset,int len);
}
