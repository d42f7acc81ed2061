/*
 * Stand-alone client that connects to port 8003 on the host given as the first argument, or on a
 * built-in default. It uses TLS unless sslFlag is cleared, sends a connect request, and answers
 * the server's reply. main sets the static host and port and starts run on a new thread. run opens
 * the socket and streams, sends the request through viewerConnectToCC2000, then makes one pass of
 * viewerDebugerRoutine. processData reassembles incoming frames in buffer and hands each complete
 * one to processProtocol, which replies through sendAck2CC2000 and sendData2CC2000. A frame is a
 * header flag, a big-endian two-byte count of the bytes after it, a command byte, a subcommand
 * byte, then the payload.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ViewerDebuger implements Runnable, X509TrustManager
{
    boolean sslFlag = true;
    private static String host;
    private static int port;

    public static int count = 0;
    public static Object syn = new Object();
    Socket agtsocket = null;
    private DataInputStream agtin;
    private OutputStream agtout;
    private byte[] agtbuffer;

    /**
     * Reassembly buffer; rlen counts the bytes in it not yet consumed, carried over between
     * processData calls.
     */
    private byte buffer[] = new byte[9216];
    private int rlen = 0;

    ViewerDebuger(String h, int p)
    {
    }

    public static void main(String args[])
    {
        // With no arguments a built-in host is used; the port is 8003 in both branches.
        if (args == null || (args != null && args.length == 0))
        {
            host = "10.0.0.31";
            port = 8003;
        }
        else
        {
            host = args[0];
            port = 8003;
        }
        ViewerDebuger c = new ViewerDebuger(host, port);
        new Thread(c).start();

    }
    
    @Override
	public void run() 
	{    	
    	// Connects only when no socket exists yet. sslFlag is initialised true, so the TLS branch
    	// runs unless the flag is changed.
    	if(agtsocket == null)
        {
        	try
            {
                if(!sslFlag)
                {
                	agtsocket = new Socket(host,port);
                }
                else
                {
                	// This object is the only trust manager given to the context, so its
                	// checkServerTrusted and getAcceptedIssuers govern the handshake.
                	TrustManager x509[] = new TrustManager[1];
                	x509[0] = this;
                	SSLContext sslcontext = null;
                	sslcontext = SSLContext.getInstance("TLS");
                	sslcontext.init(null, x509, null);
                	agtsocket = sslcontext.getSocketFactory().createSocket(host, port);
	        		// A read that waits more than 45 seconds throws SocketTimeoutException, an
	        		// IOException that viewerDebugerRoutine handles by closing. Forcing the
	        		// handshake here makes TLS failures land in the catch below rather than on the
	        		// first read.
	        		agtsocket.setSoTimeout(45000);
	        		((SSLSocket)agtsocket).startHandshake();
                }
                agtin = new DataInputStream(new BufferedInputStream(agtsocket.getInputStream()));
                agtout = agtsocket.getOutputStream();
                agtbuffer = new byte[8192];
            }
            catch(Exception e)
            {
            	// Any connection failure ends the whole JVM with status 1, so the connect request
            	// is never sent without a socket.
            	e.printStackTrace();
                agtsocket = null;
                Runtime.getRuntime().exit(1);
            }
            // The connect request goes out before anything is read.
            viewerConnectToCC2000();
        }

        viewerDebugerRoutine();
	}
    

    /**
     * Performs a single read of up to 8192 bytes into agtbuffer and passes it to processData. End
     * of stream (-1) or an IOException, including a read timeout, closes the socket. The method
     * does not loop, so one call handles one chunk.
     */
    private void viewerDebugerRoutine()
    {
        byte pending[] = null;
        if (agtout != null && pending != null) {
            synchronized (agtout) {
                try {
                    agtout.write(pending);
                    agtout.flush();
                } catch (IOException e) {
                    this.close();
                }
            }
        }

        try {
            if (agtin == null) {
                return;
            }
            int bread = agtin.read(agtbuffer);
            if (bread > 0) {
                processData(agtbuffer, 0, bread);
            } else {
                this.close();
            }
        } catch (IOException e) {
            this.close();
        }
    }
    
    /**
     * Returns quietly if the streams were never opened. Otherwise it closes while holding the
     * agtout lock, the same lock sendData2CC2000 writes under, so a close cannot cut into a write
     * in progress.
     */
    public void close() {
        if (agtout == null) {
            return;
        }
        synchronized (agtout) {
            this.processCloseSocket();
        }
    }

    /**
     * A second call finds agtsocket null and returns. If close throws, the trace is printed but
     * the field is still cleared, so isValid then reports false.
     */
    protected synchronized void processCloseSocket() {
        if(agtsocket == null)
        {
            return;
        }
        else
        {
            try
            {
            	agtsocket.close();
            }
            catch(IOException ioexception)
            {
            	ioexception.printStackTrace();
            }
            agtsocket = null;
            return;
        }
    }
    
    boolean isValid()
    {
        if(agtsocket == null)
            return false;
        else
            return true;
    }
    
    /**
     * Appends the new chunk after the rlen bytes already held, then extracts complete frames while
     * more than 6 unconsumed bytes remain.
     */
    public void processData(byte[] pbuf, int offset, int length)
    {
        System.arraycopy(pbuf, offset, buffer, rlen, length);
        rlen += length;

        int headerpos = 0, curpos = 0;

        while(rlen - curpos > 6)
        {
            headerpos = findHeader(curpos);
            if(headerpos < 0) //no header found
            {
                // With no flag after curpos, every buffered byte is dropped, including any partial
                // frame.
                rlen = 0;
                break;
            }
            else
            {
                curpos = headerpos + ProtocolConstants.HEADERFLAG.length;
                // The unsigned 16-bit length follows the flag and counts the bytes after itself.
                int plen = ((int)ProtocolData.ntohs(buffer, curpos)) & 0xFFFF;
                curpos += 2;

                if(rlen - curpos >= plen) //packet is all here; only change buffer pointer
                {
                    // processProtocol parses the frame in place in buffer, so it must finish
                    // before the compaction below moves bytes.
                    processProtocol(buffer, headerpos, plen);
                    curpos += plen;
                    headerpos = curpos;
                }
                else
                {
                    // For an incomplete frame, headerpos stays on its flag, so the compaction
                    // below keeps the frame whole for the next call.
                    break;
                }
            }
        }
        
        // Shifts the unconsumed bytes from headerpos to the front. Example with a four-byte flag:
        // rlen 20 holding one frame at 0 whose length field is 10 gives curpos 6; 14 >= 10, so the
        // frame is processed and headerpos becomes 16. The loop then stops with 4 bytes left,
        // which move to index 0, and rlen becomes 4. When headerpos is 0, nothing moves.
        if(headerpos > 0 && rlen > 0 && rlen >= headerpos)
        {
            System.arraycopy(buffer, headerpos, buffer, 0, rlen-headerpos);
            rlen -= headerpos;
    	}
        else if(rlen < headerpos)
        {
        }
        
        
    }
    
    /**
     * Returns the first offset at or after pos where the flag bytes match, or -1.
     */
    int findHeader(int pos)
    {
        for(int i=pos; i<rlen; i++)
        {
            if(ManagerConstants.memcmp(buffer, i, ProtocolConstants.HEADERFLAG, 0, ProtocolConstants.HEADERFLAG.length) == 0)
                return i;
        }
        return -1;
    }
    /**********************************************************************
     * Command Introduction:
     *  headerpos - header flag position in buffer
     *  curpos - current payload offset according to headerpos
     *
    /*********************************************************************/
    void processProtocol(byte[] processbuf, int headerpos, int len)
    {
        // Offsets are relative to the frame start: command at +6 and subcommand at +7, matching
        // createProtocolHead, with the payload from +8.
        ProtocolData pd = new ProtocolData();
        pd.headerpos = headerpos;
        pd.curpos = headerpos;
        pd.curpos += 6;

        pd.buf = processbuf;
        pd.len = len;

        //read basic information
        int curpos = pd.curpos;

        int cmdtype = ((int)processbuf[curpos]) & 0xFF;
        int subcmd = ((int)processbuf[curpos+1]) & 0xff;
        pd.cmdtype = (short)cmdtype;
        pd.subcmd = (short)subcmd;
        pd.curpos += 2;

        int iSysID =  0;
        int iEquipID =  0;
        String szServiceIP = null;
        int ack = 0;

        byte[] szKey = new byte[8];
        byte[] bDID = null;
        String szDID = null;
        String portid  = null;

        switch(cmdtype)
        {
            // 138 is the command the connect request uses. Subcommand 128 is subcommand 0 with the
            // 0x80 reply bit that sendAck2CC2000 also sets, so it is the server's answer to that
            // request. Other subcommands do nothing, and other commands return.
            case 138 :
                switch(subcmd)
                {
                case 128:
                   // The status byte: 0 means accepted, and any other value is printed as a
                   // uid/vid rejection.
                   ack = (int)pd.buf[pd.curpos++] & 0xFF;
                   if(ack == 0)
                   {
                       UserPreference up = new UserPreference();

                       // After the status come a language byte, a display-mode byte, three
                       // big-endian 16-bit values and 8 key bytes, 16 bytes in all.
                       up.languageID = pd.buf[pd.curpos++];
                       up.displayMode= pd.buf[pd.curpos++];
                       up.idDuration = ((int)ProtocolData.ntohs(pd.buf, pd.curpos))&0xFFFF;
                       pd.curpos += 2;
                       up.scanDuration = ((int)ProtocolData.ntohs(pd.buf, pd.curpos))&0xFFFF;
                       pd.curpos += 2;
                       up.initPortNum = ((int)ProtocolData.ntohs(pd.buf, pd.curpos))&0xFFFF;
                       pd.curpos += 2;
                       System.arraycopy(pd.buf, pd.curpos,szKey,0,8);
                       pd.curpos += 8;

                       // Acknowledges with ack value 0 and no extra payload.
                       sendAck2CC2000(pd,0,null);
                   }
                   else
                       System.out.println("Failed to connect to CC2000 because of wrong uid or vid");
                   break;
                }
                break;
                
             default:
                 return;
        }
    }
    
    /**
     * Returns the number of bytes written, or -1 after closing the socket on an IOException.
     * Holding both the instance lock and agtout keeps frames from different threads from
     * interleaving.
     */
    public synchronized int sendData2CC2000(byte[] data, int offset, int b)
    {
    	synchronized(agtout)
        {
            try
            {
                agtout.write(data, offset, b);
                agtout.flush();
                return b;
            }
            catch(IOException ioexception)
            {
            	this.close();
                return -1;
            }
        }
    }
    
    /**********************************************************************
     * Ack Data handle
     * payload added based on protocol type
     *
     * @param pd ProtocolData - the request being acknowledged
     * @param ackValue int - ack value
     * @param optdata byte[] - optional payload, may be null
     *********************************************************************/
    void sendAck2CC2000(ProtocolData pd, int ackValue, byte[] optdata)
    {
        // The reply reuses the request's first 8 bytes (flag, length, command, subcommand). It
        // sets 0x80 on the subcommand at index 7, puts ackValue at index 8 and any optdata after
        // it, then rewrites the length as alen - 6. Example: with no optdata, alen is 9 and the
        // length field is 3, covering the command, subcommand and ack bytes.
        int optlen = 0;
        if(optdata != null)
            optlen = optdata.length;

        int alen = 7+2+optlen;
        byte[] addata = new byte[alen];
        System.arraycopy(pd.buf, pd.headerpos, addata, 0, 8);
        int curpos = 7;
        addata[curpos++] |= 0x80;
        addata[curpos++] = (byte)ackValue; //ack Value
        if(optdata != null)
        {
            System.arraycopy(optdata, 0, addata, curpos, optdata.length);
            curpos += optdata.length;
        }

        int fixPlen = alen - 6;
        addata[4] = (byte) ((fixPlen>>8) & 0xFF);
        addata[5] = (byte) (fixPlen & 0xFF);

        sendData2CC2000(addata, 0, alen);
    }
    
    
    /**
     * Allocates the whole frame of len bytes. It writes the flag, puts len - 6 as the big-endian
     * length at offset 4, the command at 6 and the subcommand at 7, leaving offset 8 onward for
     * the caller's payload.
     */
    byte[] createProtocolHead(int cmdtype, int subcmdtype, int len)
    {

        byte[] data = new byte[len];

        int pos=0;
        System.arraycopy(ProtocolConstants.HEADERFLAG, 0, data, pos, ProtocolConstants.HEADERFLAG.length);
        pos += 4;

        ProtocolData.htons((short)(len - 6), data, pos);
        pos += 2;

        data[pos++] = (byte)cmdtype;
        data[pos++] = (byte)subcmdtype;
        return data;
    }
    
    /**
     * Builds a 138/0 request whose payload is uid and vid as big-endian 16-bit values (both 1), a
     * byte 4, the first four bytes of the address resolved from host, a length byte and the name
     * bytes. The 18 is 8 header bytes + 2 + 2 + 1 + 4 + 1. With the built-in 13-byte name, len is
     * 31 and the length field is 25. An unresolvable host prints a trace and sends nothing, and 0
     * is returned either way.
     */
    int viewerConnectToCC2000()
    {
        String szVN = "administrator";

        int len = 18+szVN.getBytes().length;
        byte pPackage[] = createProtocolHead(138, 0, len);
        int pos = 8;

        int uid = 1;
        pPackage[pos++] = (byte)((uid>>8)&0xFF);
        pPackage[pos++] = (byte)(uid&0xFF);

        int vid = 1;
        pPackage[pos++] = (byte)((vid>>8)&0xFF);
        pPackage[pos++] = (byte)(vid&0xFF);

        pPackage[pos++] = 4;
        try
        {
            System.arraycopy(InetAddress.getByName(host).getAddress(),0,pPackage,pos,4);
            pos+=4;
        }
        catch (UnknownHostException e)
        {
        	e.printStackTrace();
            return 0;
        }

        pPackage[pos++] = (byte)szVN.getBytes().length;
        System.arraycopy(szVN.getBytes(),0,pPackage,pos,szVN.getBytes().length);
        pos += szVN.getBytes().length;
        sendData2CC2000(pPackage,0,len);
        return 0;
    }
    
    /**
     * Big-endian assembly: b2int(0x01, 0x02) is 258, and the four-byte form of 0x01, 0x02, 0x03,
     * 0x04 is 16909060.
     */
    public static int b2int(byte b0, byte b1)
    {
        int i = (0xff & b0) << 8;
        i += (0xff & b1);
        return i;
    }

    public static int b2int(byte b0, byte b1, byte b2, byte b3)
    {
        int i = (0xff & b0) << 24;
        i += (0xff & b1) << 16;
        i += (0xff & b2) << 8;
        i += (0xff & b3);
        return i;
    }

    @Override
	public void checkClientTrusted(X509Certificate[] arg0, String arg1)
			throws CertificateException {
		
	}

	@Override
	public void checkServerTrusted(X509Certificate[] arg0, String arg1)
			throws CertificateException {
		
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

}
