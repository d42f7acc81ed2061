/*
 * Runs the slave side of a master/slave server link: on each timer tick it connects to a master
 * over TLS, announces itself, pushes queued local exchange data and reads framed packets back. run
 * drives connection and failover through exchangeConnect and exchangeClientRoutine. processData
 * reassembles frames from each read, and processProtocol and processExchangePacket decode them and
 * hand the results to the MainEventListener. Every frame is a 4-byte flag, a 2-byte big-endian
 * count of the bytes that follow, then command and subcommand bytes. The boolean flags and the
 * agtout lock are shared by these paths, and init must run before start.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Acts both as the scheduled task and, through exchangeConnect, as the trust manager handed to the
 * TLS context. The connection state below belongs to one connection at a time and is reset by
 * processCloseSocket.
 */
public class ExchangeSlave extends TimerTask implements X509TrustManager
{
	/**
	 * Replaced on every start because a cancelled java.util.Timer can never schedule again.
	 */
	Timer timer;
	/**
	 * Both the first delay and the repeat period of the timer, in milliseconds.
	 */
	static long CHECK_PERIOD = 1000L;

	/**
	 * Exchange rounds since the last keep-alive (subcommand 80); exchangeClientRoutine restarts
	 * the link once the count passes 30.
	 */
	int connectionWaitCount = 0;
	/**
	 * Chooses a TLS socket when true and a plain socket otherwise; it is only assigned here.
	 */
	boolean sslFlag = true;
	/**
	 * True from a successful exchangeConnect until processCloseSocket; run only opens a new
	 * connection while it is false.
	 */
	boolean bconnect = false;
	/**
	 * Set once a login reply of sync type 0 or 2 is fully handled. Until then queued local data is
	 * discarded instead of sent, and run keeps waiting in its connect loop.
	 */
	boolean bready2exchange = false;
	/**
	 * Set by a login reply with flag 1 or 2 so that run drops this master and moves on to the next
	 * candidate.
	 */
	boolean bconnectdeny = false;
	/**
	 * Rounds spent connected but not yet ready; the seventh such round (value 6 > 5) makes run
	 * give up on the current master.
	 */
	int timercount = 0;
	/**
	 * Live connection to the master; null when not connected, which is what isValid reports.
	 */
	Socket agtsocket = null;
	private DataInputStream agtin;
    private OutputStream agtout ;
	/**
	 * Receive buffer allocated fresh for each connection; one read fills at most its 8192 bytes.
	 */
	private byte [] agtbuffer;
	/**
	 * Reassembly buffer holding bytes that do not yet form a whole frame; processData grows it to
	 * fit but never shrinks it.
	 */
	private byte [] buffer = new byte[9216];
	/**
	 * Number of unconsumed bytes at the front of buffer between processData calls.
	 */
	private int rlen = 0;
	private MainEventListener listener;

	private ExchangeManager exchangemanager;
	private ExchangeServerInfo localServerInfo = new ExchangeServerInfo();
	private ExchangeServerInfo masterServerInfo = new ExchangeServerInfo();
	/**
	 * Current connection target. run moves it through the ranked master list, and a login redirect
	 * can overwrite it.
	 */
	private String szMasterID;
	private String szMasterIP;
	private int iMasterPort;
	/**
	 * True while this process has asked the manager for a substitute master. It keeps the
	 * substitute from being started twice in one failover cycle, and it is cleared when a real
	 * master accepts the login or on restart.
	 */
	private boolean substituteMasterRunning = false;
	/**
	 * Index passed to getNextMasterServer. It rises after each failed or rejected master and goes
	 * back to 0 when the list runs out or a connection succeeds.
	 */
	private int priority = 0;
	private ExchangeServerInfo nextMasterInfo = null;
	/**
	 * Cleared by stop so that run, exchangeConnect and exchangeClientRoutine stop at their next
	 * check.
	 */
	private boolean startFlag = false;

	public ExchangeSlave()
	{

	}

	/**
	 * Binds the listener and copies the configured master address into the current target. start
	 * depends on this having run, since run calls both the manager and the listener. Always
	 * returns 0.
	 */
	int init(MainEventListener listener)
	{
		this.listener = listener;
		exchangemanager = ExchangeManager.getInstance();

		// The manager supplies these records; init and restart both fetch them fresh.
		localServerInfo = exchangemanager.getLocalServerInfo();
		masterServerInfo = exchangemanager.getMasterServerInfo();

		szMasterID = new String(masterServerInfo.m_ID);
		szMasterIP = masterServerInfo.m_IP;
		iMasterPort = masterServerInfo.m_managerport;
		startFlag = false;
		return 0;
	}

	/**
	 * Schedules run every CHECK_PERIOD after an initial CHECK_PERIOD delay. Any earlier timer is
	 * cancelled first, so only one schedule stays active.
	 */
	public void start()
	{
		startFlag = true;
		if(timer!=null)
		{
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD, CHECK_PERIOD);
	}

	/**
	 * Ends the link for good. The flag is cleared before the timer is cancelled and the socket
	 * closed, so a run already inside its loops leaves at its next check. Only start brings the
	 * link back.
	 */
	public void stop()
	{
		startFlag = false;
		if(timer!=null) timer.cancel();
		close();
		DebugCenter.putDebug("----- Exchange Slave was closed", 3);
	}

	/**
	 * Unlike stop, this leaves the timer running. It reloads the configured master, stops any
	 * substitute master and closes the socket, so the next run reconnects from scratch to the
	 * configured master. The priority counter is not reset here.
	 */
	public void restart()
	{
		startFlag = true;
		localServerInfo = exchangemanager.getLocalServerInfo();
		masterServerInfo = exchangemanager.getMasterServerInfo();
		szMasterID = new String(masterServerInfo.m_ID);
		szMasterIP = masterServerInfo.m_IP;
		iMasterPort = masterServerInfo.m_managerport;
		exchangemanager.stopSubstituteMaster();
		substituteMasterRunning = false;
		close();
		DebugCenter.putDebug("----- Exchange Slave was restarted", 3);
	}

	public void exit()
	{

	}

	/**
	 * Used when the listener answers a reported server with code 3; it stops the timer as well,
	 * not just the socket.
	 */
	private void disconnect2Master()
	{
		stop();
	}

	/**
	 * Per-tick body. While the link is not ready, it waits for Main's ready flag, keeps trying to
	 * connect, announces itself with sendExchangeServerInfo on success, and runs exchange rounds
	 * until the login reply marks it ready. Once the link is ready, each tick skips straight to a
	 * single exchangeClientRoutine. Exceptions are logged here rather than thrown out of the timer
	 * task.
	 */
	public void run()
	{
        try
        {
        	while(!bready2exchange)
        	{
        		// Repeats this check, without sleeping, until the rest of the program reports
        		// ready value 1.
        		if(Main.getReadyFlag()!=1)
        			continue;
        		// stop clears the flag; leaving the loop here lets the final exchangeClientRoutine
        		// return at once.
        		if(!startFlag)
        			break;
        		while(!bconnect && startFlag)
        		{
	        		// A successful connect sends the server-info packet that the master answers
	        		// with a login reply (subcommand 209), and clears the failover state for this
	        		// master.
	        		if(exchangeConnect(szMasterIP, iMasterPort))
	        		{
	        			sendExchangeServerInfo();
	        			priority = 0;
	        			bconnectdeny = false;
	        			break;
	        		}

	        		// Failover: each failure advances to the next ranked master. When the list is
	        		// exhausted, a substitute master is started unless one is already running
	        		// locally, and the target falls back to the configured master with priority 0.
	        		// For example, if getNextMasterServer returns servers for 0 and 1 and null for
	        		// 2, the attempts go: configured, first, second, configured.
	        		nextMasterInfo = exchangemanager.getNextMasterServer(priority++);
	        		if(nextMasterInfo==null)
	        		{
	        			if(!substituteMasterRunning && !exchangemanager.isLocalMasterRunning())
	        			{
	        				exchangemanager.startSubstituteMaster();
	        				substituteMasterRunning = true;
	        			}
	        			szMasterIP = masterServerInfo.m_IP;
	        			iMasterPort = masterServerInfo.m_managerport;
	        			szMasterID = masterServerInfo.m_ID;
	        			priority = 0;
	        		}
	        		else
	        		{
	        			szMasterIP = nextMasterInfo.m_IP;
	            		iMasterPort = nextMasterInfo.m_managerport;
	            		szMasterID = nextMasterInfo.m_ID;
	        		}
	        		DebugCenter.putDebug("----- Try to connect to master/substitute master, ip= "+szMasterIP+" port= "+iMasterPort, 2);
	        		// Each failed attempt blocks this tick for 60 seconds before the next try.
	        		MyUtils.sleep(60000);
        		}
        		// While not ready, this round sends nothing but reads the master's reply, which
        		// may set bready2exchange or bconnectdeny.
        		exchangeClientRoutine();
        		if(bready2exchange)
        			break;
        		// Gives up on a master that neither confirms nor denies within a few rounds
        		// (counter values 0 to 5 pass, 6 triggers) or that denied the login. The socket is
        		// closed directly and bconnect cleared, so the inner loop connects next to the
        		// candidate chosen below.
        		if(timercount++ > 5 || bconnectdeny )
        		{
        			if(agtsocket != null)
            		{
            			try
            			{
                			agtsocket.close();
            			}
						catch (IOException e)
						{
							e.printStackTrace();
						}
            		}
            		bconnect = false;
        			timercount = 0;
        			nextMasterInfo = exchangemanager.getNextMasterServer(priority++);
            		if(nextMasterInfo==null)
            		{
            			if(!substituteMasterRunning && !exchangemanager.isLocalMasterRunning())
            			{
            				exchangemanager.startSubstituteMaster();
            				substituteMasterRunning = true;
            			}
            			szMasterIP = masterServerInfo.m_IP;
            			iMasterPort = masterServerInfo.m_managerport;
            			szMasterID = masterServerInfo.m_ID;
            			priority = 0;
            		}
            		else
            		{
            			szMasterIP = nextMasterInfo.m_IP;
                		iMasterPort = nextMasterInfo.m_managerport;
                		szMasterID = nextMasterInfo.m_ID;
            		}
            		bconnectdeny = false;
        			DebugCenter.putDebug("----- Try to connect to master/substitute master, ip= "+szMasterIP+" port= "+iMasterPort, 2);
        			MyUtils.sleep(60000);
        		}
        	}
        	// Reached once the link is ready, either just after login or on every later tick, to
        	// push data and read one batch.
        	exchangeClientRoutine();
        }
        catch(Exception e)
        {
        	DebugCenter.putDebug("Exception in ExchangeSlave Running Timer ......", 2);
        	e.printStackTrace();
        }
	}

    /**
     * Opens the connection and its streams and records the peer address. It returns false without
     * trying when stopped or when the target is this host, and on any failure it resets the
     * connection flags.
     */
    private boolean exchangeConnect(String ip, int nport)
    {
    	if(!startFlag)
    		return false;
    	if(NetworkManager.getInstance().isLocalHost(ip))
    	{
    		DebugCenter.putDebug("----- I am a slave server, my master can not be myself.", 0);
    		return false;
    	}
    	try
    	{
	    	if(!sslFlag)
	    	{
	    		agtsocket = new Socket(ip, nport);
	    	}
	    	else
	    	{
	    		TrustManager[] trustAllCerts = new TrustManager[] {this};
		        SSLContext	 sc = SSLContext.getInstance("TLS");
		        sc.init(null, trustAllCerts, null);
		        agtsocket = sc.getSocketFactory().createSocket(ip, nport);
		        // The 45-second read timeout is set only on the TLS socket; it bounds each
		        // blocking read in exchangeClientRoutine. Starting the handshake here makes TLS
		        // failures surface inside this try, so they count as a failed connect rather than
		        // a later read error.
		        agtsocket.setSoTimeout(45000);
     			((SSLSocket)agtsocket).startHandshake();
	    	}
    		agtin = new DataInputStream(new BufferedInputStream(agtsocket.getInputStream()));
    		agtout = agtsocket.getOutputStream();
    		agtbuffer = new byte[8192];
    	}
    	catch (Exception e) {
    		System.err.println(e);
    		agtsocket = null;
    		bconnect = false;
    		bready2exchange = false;
    		return false;
    	}
    	// The address actually reached is kept because the login reply replaces the master's
    	// advertised IP with it, unless the reply is a redirect.
    	remoteport = agtsocket.getPort();
    	szRemoteIP = agtsocket.getInetAddress().getHostAddress();
    	bconnect = true;
    	return true;
    }
    int remoteport;
    String szRemoteIP;
	/**
	 * One exchange round: check the keep-alive watchdog, send queued local data if ready, then do
	 * one blocking read and feed whatever arrives to processData. End of stream or any read error,
	 * including a socket timeout, closes the link so that run reconnects.
	 */
	private void exchangeClientRoutine()
    {
		if(!startFlag)
			return;
		// Post-increment: 31 is the first value to exceed 30, so the restart comes on the 32nd
		// round without a keep-alive, and the message reports 32.
		if(connectionWaitCount++ > 30)
		{
			DebugCenter.putDebug("No keep alive command from Master over "+connectionWaitCount+" seconds", 2);
			connectionWaitCount = 0;
			restart();
			return;
		}
    	byte [] outdata = null;
    	// Before login completes, the manager's queue is emptied rather than sent, so the master
    	// only receives data produced after this server is ready.
    	if(bready2exchange)
    		outdata = exchangemanager.getLocalExchangeData();
    	else
    		exchangemanager.clearLocalExchangeData();
    	if(agtout!=null && outdata != null )
    	{
			// agtout is also the lock taken by close and sendData2Master, so a write never
			// overlaps a close or another packet.
			synchronized (agtout)
			{
		        try {
		             agtout.write(outdata);
		             agtout.flush();
		        }
		        catch (IOException e) {
		        	close();
		        }
			}
		}
		int count = 0;
        try {
        	// agtin is null until the first connection; in that case the round ends without
        	// reading.
        	if(agtin==null) return;
        	// read returns -1 at end of stream, which falls into the close branch.
        	count = agtin.read(agtbuffer);

        	if (count > 0) {
        		processData(agtbuffer, 0, count);
        	}else {
        		close();
        	}
        }
        catch (IOException e) {
        	close();
        }
    }

    //=============== Handle the socket connection to the master ========================================================

	public void close()
	{
		// Does nothing before the first connection, since there is no stream to lock. Taking the
		// agtout lock first keeps a close from cutting into a packet being written.
		if(agtout==null)
			return;
		synchronized (agtout)
		{
			processCloseSocket();
		}
	}

	/**
	 * Closes the socket and clears every connection flag. The listener hears masterDisconnect only
	 * if the link had reached the ready state, so failed or refused logins are not reported.
	 */
	protected synchronized void processCloseSocket()
	{
		if (agtsocket != null)
		{
			try {
				agtsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bready2exchange)
				listener.masterDisconnect(localServerInfo.m_ID);
		}
		agtsocket = null;
		bconnect = false;
		bready2exchange = false;
	}
	/**
	 * True while a socket is held, whether or not login has completed.
	 */
	boolean isValid()
	{
		if (agtsocket == null) {
			return false;
		}else {
			return true;
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

    //=============== Handle the data from the master ========================================================
    public void processData(byte [] buf, int offset, int len)
    {
		// Appends each read to the reassembly buffer and cuts out whole frames. Bytes before a
		// header flag are dropped, and a frame is handled only once all the bytes its length field
		// announces have arrived. Example: a 20-byte read holding one frame with length field 14
		// gives rlen 20, header at 0, and body check 20-6 = 14 >= 14, so the frame is processed
		// and rlen ends at 0. Had only the first 10 bytes come, 10-6 = 4 < 14 would stop the loop
		// and the 10 bytes would wait for the next read.
		int headpos,curpos;
		int reallen;

		// Grows the buffer to exactly the needed size, keeping the rlen unconsumed bytes at the
		// front.
		if (rlen + len > buffer.length) {
			byte [] nbuf = new byte[rlen + len];
			System.arraycopy(buffer, 0, nbuf, 0, rlen);
			buffer = nbuf;
		}
		System.arraycopy(buf, offset, buffer, rlen, len);

		rlen += len;
		curpos = headpos = 0;
		 while (rlen > 6) {
			 if (rlen < 6) {
				 break;
			 }
			headpos = findHeader(curpos);
			// No flag anywhere in the data: everything held is discarded.
			if(headpos < 0) {
				rlen = 0;
				break;
			}
			// Removes the bytes skipped before the flag from the count.
			rlen -= (headpos - curpos);
			curpos = headpos + ProtocolConstants.HEADERFLAG.length;
			reallen = ProtocolData.ntohs(buffer, curpos) & 0xFFFF;
			curpos += 2;
			// Incomplete body: stop and keep the frame's bytes, header included, from headpos on.
			if((rlen-(curpos-headpos)) < reallen) {
				break;
			}
			// Consumes the flag and length field, then, after the frame is handled, its body.
			rlen -= (curpos-headpos);
			processProtocol(buffer, headpos, reallen);
			curpos += reallen;
			headpos = curpos;
			rlen -= reallen;
		}
		// Moves the leftover partial frame to the front so the next read is appended right after
		// it.
		if ((headpos > 0) && (rlen > 0)) {
			System.arraycopy(buffer, headpos, buffer, 0, rlen);
		} else if (rlen < headpos) {
		}
    }
    /**
     * Returns the absolute index of the first header flag at or after offset within the rlen held
     * bytes, or -1 if there is none.
     */
    int findHeader(int offset)
    {
		for(int i = offset; i< offset + rlen ; ++i)
		{
			if (ManagerConstants.memcmp(buffer, i, ProtocolConstants.HEADERFLAG, 0, ProtocolConstants.HEADERFLAG.length) == 0)
				return i;
		}
		return -1;
	}
    /**
     * Decodes one frame from the master. len is the frame's length field, so the command byte is
     * at headerpos+6 and the subcommand at headerpos+7; fields are then read by advancing
     * protocol.curpos. Only command 5 is handled; other commands are ignored without a reply.
     */
    void processProtocol(byte [] buf, int headerpos, int len)
    {
    	int i;
    	byte [] bytes, bytesmac;
    	ProtocolData protocol = new ProtocolData();
    	protocol.headerpos = headerpos;
    	protocol.curpos = headerpos + 6;
    	protocol.buf = buf;
    	protocol.len = len;
    	int curpos = protocol.curpos;
    	int icType = (int)(buf[curpos] & 0xFF);
    	int scType = (int)(buf[curpos+1] & 0xFF);
    	protocol.cmdtype = (short)icType;
    	protocol.subcmd = (short)scType;
    	protocol.curpos += 2;

    	int ack = 0;

    	int flag;
    	bytes = new byte[8];
    	bytesmac = new byte[6];
    	switch (icType){
    	case 5:
    		switch (scType){
    		case 80:	// keep alive
    			// Copies the 8-byte server ID, then reads a 2-byte count that, if nonzero, asks
    			// for a network rebuild. The ack carries this server's ID, and the watchdog in
    			// exchangeClientRoutine is reset.
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			protocol.curpos += 8;
    			int onlineuserNumber = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;
    			sendAck2Master(protocol, ack, localServerInfo.m_ID.getBytes());
    			connectionWaitCount = 0;
    			if(onlineuserNumber>0)
    			{
    				DebugCenter.putDebug("Slave got master's rebuild cc network command - "+onlineuserNumber, 2);
    				listener.e2cRebuildCCNetwork(1, onlineuserNumber);
    			}
    			break;
    		case 82:	// exchange data
    			// The 8-byte ID names the originating server and is passed on. After the 2-byte
    			// type, a nested packet with its own 6-byte header starts at curpos and is decoded
    			// by processExchangePacket; its ack code is returned to the master.
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			protocol.curpos += 8;
    			int exchangetype = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;
    			ack=processExchangePacket(bytes, protocol.buf, protocol.curpos, len);
    			sendAck2Master(protocol, ack, null);
    			break;
    		case 83:
    			// Online device info from the master: an 8-byte server ID, then a 2-byte size read
    			// without moving curpos, so the listener parses from the ID. A nonzero size is
    			// handed over and acked 0, or 2 when the listener returns null. An empty packet
    			// ends the master's list and is answered with this server's active sessions (85).
    			// The same pattern chains 85 to 86, 86 to 87, 87 to 88 and 88 to 90.
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			String serverid = new String(bytes);
    			int size = ProtocolData.ntohs(protocol.buf,protocol.curpos+8) & 0xFFFF;
    			if(size>0)
    			{
	    			if(listener.setOnlineDeviceInformation(protocol)!=null)
	    				sendAck2Master(protocol, 0, null);
	    			else
	    				sendAck2Master(protocol, 2, null);
    			}
    			else
    				collectSlaveActiveSessionInfo();
    			break;
    		case 84:	// exchange server status
    			// Status of one server. The online or known record for the ID is reused, otherwise
    			// a new one is made, so fields not read below keep their earlier values.
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			ExchangeServerInfo onlineserver = exchangemanager.getOnlineExchangeServer(serverid);
    			if(onlineserver==null)
    			{
    				onlineserver = exchangemanager.getExchangeServer(serverid);
    				if(onlineserver==null)
    					onlineserver = new ExchangeServerInfo();
    			}
    			System.arraycopy(protocol.buf, protocol.curpos, onlineserver.serverid, 0, 8);
    			protocol.curpos += 8;
    			onlineserver.m_ID = new String(onlineserver.serverid);
    			// The status byte decides the rest. Status 1 for another server carries a full
    			// record, status 3 for this server means it was deleted and promotes itself, and
    			// status 2 for any server leads to promoteRole2Master after a 3-second pause.
    			onlineserver.serverstatus = protocol.buf[protocol.curpos++] & 0xFF;
    			String onlineID = onlineserver.m_ID;
    			if(!onlineID.equals(localServerInfo.m_ID))
    			{
    				// Record layout: 4-byte IPv4, priority, three 2-byte ports, three
    				// 2-byte-length UTF-8 texts (name, description, address), 1-byte-length
    				// latitude and longitude, map type, proxy flag, then 1-byte-length IPv6 and IP
    				// texts.
    				if(onlineserver.serverstatus==1)
    				{
    					// The 4 IPv4 bytes are always stepped over, but they are stored only when
    					// the record already has role 1.
    					if(onlineserver.m_ServerRole==1)
    					{
    						System.arraycopy(protocol.buf, protocol.curpos, onlineserver.serverip_v4, 0, 4);
    						onlineserver.m_IPv4 = MyUtils.getIPString(onlineserver.serverip_v4);
    					}
    					protocol.curpos += 4;
    					onlineserver.m_priority = protocol.buf[protocol.curpos++] & 0xFF;
    					onlineserver.m_managerport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    					protocol.curpos += 2;
    					onlineserver.m_httpsport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    					protocol.curpos += 2;
    					onlineserver.m_proxyport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    					protocol.curpos += 2;
    					try {
    						// getLNData reads a 2-byte length and its data. curpos moves past the
    						// length even when the result is null, and past the data only when it
    						// is not.
    						bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
    						protocol.curpos += 2;
    						if(bytes!=null)
    						{
    							try {
    								onlineserver.m_Name = new String(bytes, "UTF-8");
    							} catch (UnsupportedEncodingException e) {
    								e.printStackTrace();
    							}
    							protocol.curpos+=bytes.length;
    						}
    						else
    							onlineserver.m_Name = "";
    						bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
    						protocol.curpos += 2;
    						if(bytes!=null)
    						{
    							try {
    								onlineserver.m_despriction = new String(bytes, "UTF-8");
    							} catch (UnsupportedEncodingException e) {
    								e.printStackTrace();
    							}
    							protocol.curpos+=bytes.length;
    						}
    						else
    							onlineserver.m_despriction = "";
    						bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
    						protocol.curpos += 2;
    						if(bytes!=null)
    						{
    							try {
    								onlineserver.m_address = new String(bytes, "UTF-8");
    							} catch (UnsupportedEncodingException e) {
    								e.printStackTrace();
    							}
    							protocol.curpos+=bytes.length;
    						}
    						else
    							onlineserver.m_address = "";
    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
    						protocol.curpos += 1;
    						if(size>0)
    						{
    							byte []temp = new byte[size];
    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
    							protocol.curpos += size;
    							onlineserver.m_latitude = new String(temp);
    						}
    						else
    							onlineserver.m_latitude = "";
    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
    						protocol.curpos += 1;
    						if(size>0)
    						{
    							byte []temp = new byte[size];
    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
    							protocol.curpos += size;
    							onlineserver.m_longitude = new String(temp);
    						}
    						else
    							onlineserver.m_longitude = "";
    						onlineserver.m_maptype = (int)(protocol.buf[protocol.curpos++]&0xFF);
    						onlineserver.m_proxyflag = (int)(protocol.buf[protocol.curpos++]&0xFF);
    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
    						protocol.curpos += 1;
    						if(size>0)
    						{
    							byte []temp = new byte[size];
    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
    							onlineserver.m_IPv6 = new String(temp);
    							protocol.curpos += size;
    							onlineserver.serverip_v6 = InetAddress.getByName(onlineserver.m_IPv6).getAddress();
    						}
    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
    						protocol.curpos += 1;
    						if(size>0)
    						{
    							byte []temp = new byte[size];
    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
    							onlineserver.m_IP = new String(temp);
    							protocol.curpos += size;
    							onlineserver.serverip = InetAddress.getByName(onlineserver.m_IP).getAddress();
    						}
    						// the master keeps the address it is configured with
    						if(onlineID.equals(masterServerInfo.m_ID))
    						{
    							onlineserver.m_IP = masterServerInfo.m_IP;
    							onlineserver.serverip = InetAddress.getByName(onlineserver.m_IP).getAddress();
    						}
    					} catch (Exception e) {
    						// A parse failure keeps the fields read so far, and the record is
    						// still reported below.
    						DebugCenter.putDebug("----- ExchangeSlave exception at 0x54", 1);
    					}
    				}
    				// Role follows priority: any priority above 0 gives role 1, and 0 gives role
    				// 0. The update is acked and followed by this server's active session list.
    				onlineserver.m_ServerType = 1;
    				if(onlineserver.m_priority > 0)
    					onlineserver.m_ServerRole = 1;
    				else
    					onlineserver.m_ServerRole = 0;
    				listener.e2cUpdateServerInfo(onlineserver, false);
    				sendAck2Master(protocol, 0, null);
    				collectSlaveActiveSessionInfo();
    			}
    			else if(onlineserver.serverstatus==3)
    			{
    				DebugCenter.putDebug("----- ExchangeSlave myself was deleted by master, so promote myself to master.", 3);
    				// Deleted by the master: this server takes over the master role and stops
    				// handling the packet.
    				listener.promoteMyself2Master(onlineID);
    				break;
    			}
    			if(onlineserver.serverstatus==2)
    			{
    				// Waits 3 seconds before promoting the named server's role. This also runs
    				// after the update above when another server reports status 2.
    				MyUtils.sleep(3000);
    				listener.promoteRole2Master(onlineID, false);
    			}
    			break;
    		case 85:
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			size = ProtocolData.ntohs(protocol.buf,protocol.curpos+8) & 0xFFFF;
    			if(size>0)
    			{
	    			if(listener.setActiveSessionInformation(protocol)!=null)
	    				sendAck2Master(protocol, 0, null);
	    			else
	    				sendAck2Master(protocol, 2, null);
    			}
    			else
    				collectSlaveActiveViewerInfo();
    			break;
    		case 86:
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			size = ProtocolData.ntohs(protocol.buf,protocol.curpos+8) & 0xFFFF;
    			if(size>0)
    			{
	    			if(listener.setActiveViewerInformation(protocol)!=null)
	    				sendAck2Master(protocol, 0, null);
	    			else
	    				sendAck2Master(protocol, 2, null);
    			}
    			else
    			{
    				// An empty viewer packet clears the generic device info before answering with
    				// an empty 87, since this server sends no entries of its own.
    				listener.clearOnlineGenericeDeviceInfo();
    				collectSlaveOnlineGDI();
    			}
    			break;
    		case 87:
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			size = ProtocolData.ntohs(protocol.buf,protocol.curpos+8) & 0xFFFF;
    			if(size>0)
    			{
	    			if(listener.setOnlineGenericDevInfo(protocol)!=null)
	    				sendAck2Master(protocol, 0, null);
	    			else
	    				sendAck2Master(protocol, 2, null);
    			}
    			else
    			{
    				// Likewise clears the monitored generic device list and answers with an empty
    				// 88.
    				listener.clearMonitorGenericeDeviceList();
    	    		collectSlaveMonitoringGDL();
    			}
    			break;
    		case 88:
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			size = ProtocolData.ntohs(protocol.buf,protocol.curpos+8) & 0xFFFF;
    			if(size>0)
    			{
	    			if(listener.setMonitorGenericDevice(protocol)!=null)
	    				sendAck2Master(protocol, 0, null);
	    			else
	    				sendAck2Master(protocol, 2, null);
    			}
    			else
    				collectSlaveLockingPortList();
    			break;
    		// Locking ports are stored and acked 0 only when the packet is nonempty; an empty
    		// packet gets no reply.
    		case 90:
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			size = ProtocolData.ntohs(protocol.buf,protocol.curpos+8) & 0xFFFF;
    			if(size>0)
    			{
    				listener.setLockingPortInfo(protocol);
    				sendAck2Master(protocol, 0, null);
    			}
    			break;
    		case 89:	// reset device dongle id
    			// Layout: 8-byte server ID, 6-byte device MAC, 2-byte length, then that many bytes
    			// of dongle ID text. Newlines are replaced only in the log line.
    			System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 8);
    			serverid = new String(bytes);
    			protocol.curpos += 8;
				System.arraycopy(protocol.buf, protocol.curpos, bytesmac, 0, 6);
    			protocol.curpos += 6;
    			size = ProtocolData.ntohs(protocol.buf,protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;

    			byte [] bDongleID = new byte[size];
    			System.arraycopy(protocol.buf, protocol.curpos, bDongleID, 0, size);
    			protocol.curpos += size;
    			String szDongleID = new String(bDongleID);
    			listener.e2cResetDeviceDongleID(bytesmac, szDongleID);
    			DebugCenter.putDebug("Slave got master's instruction to reset device dongle id: "+szDongleID.replace('\n', ' '), 2);
    			sendAck2Master(protocol, 0, null);
    			break;
    		case 95:	// exchange sync command
    			// Sync command: 8-byte origin ID, 1-byte command ID, then, per command, a 2-byte
    			// size and its payload. A command that originated from this server is acked at
    			// once and not applied again.
    			ExchangeServerInfo exchangeserver = new ExchangeServerInfo();
    			System.arraycopy(protocol.buf, protocol.curpos, exchangeserver.serverid, 0, 8);
    			protocol.curpos += 8;
    			exchangeserver.m_ID = new String(exchangeserver.serverid);
    			if(exchangeserver.m_ID.equals(localServerInfo.m_ID))
    			{
    				sendAck2Master(protocol, 0, null);
    				break;
    			}
    			// Command 0 carries push and pull bytes, command 1's payload is stepped over, and
    			// commands 2 to 6 hand the payload to the listener; an unknown ID is read no
    			// further. Every command not from this server is acked with 0.
    			int synccommandid = protocol.buf[protocol.curpos++] & 0xFF;
    			int synccommandseq = 0;
    			byte [] bdata;
    			switch (synccommandid)
    			{
	    			case 0:
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				exchangeserver.m_push = protocol.buf[protocol.curpos++] & 0xFF;
	    				exchangeserver.m_pull = protocol.buf[protocol.curpos++] & 0xFF;
	    				break;
	    			case 1:
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				bdata = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, bdata, 0, size);
	    				protocol.curpos += size;
	    				break;
	    			case 2:	//add cc monitoring device
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				bdata = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, bdata, 0, size);
	    				protocol.curpos += size;
	    				listener.e2cAddMonitorGenericDevice(exchangeserver, bdata, false);
	    				break;
	    			case 3:
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				bdata = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, bdata, 0, size);
	    				protocol.curpos += size;
	    				listener.e2cReportGenericDevice(exchangeserver, bdata, false);
	    				break;
	    			case 4:
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				bdata = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, bdata, 0, size);
	    				protocol.curpos += size;
	    				listener.e2cUpdateTaskStatus(exchangeserver, bdata, false);
	    				break;
	    			case 5:
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				bdata = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, bdata, 0, size);
	    				protocol.curpos += size;
	    				listener.e2cLockUnlockPortStatus(exchangeserver, bdata, false);
	    				break;
	    			case 6:
	    				size = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    				protocol.curpos += 2;
	    				bdata = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, bdata, 0, size);
	    				protocol.curpos += size;
	    				listener.e2cChatMessageExchange(exchangeserver, bdata, false);
    				break;
    			}
    			sendAck2Master(protocol, ack, null);
    			break;
    		case 209:	// login reply from master
    			// 209 is 81 with the 0x80 reply bit, so this answers sendExchangeServerInfo. Flag
    			// 2 refuses the login; flag 1 also refuses it and records the master as an
    			// unsupported server. Both set bconnectdeny, which makes run move on. Any other
    			// flag clears that state and the record that follows is parsed; flag 255 then only
    			// triggers auto-registration.
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			if(flag==2)
    			{
    				bconnectdeny = true;
    				break;
    			}
    			else if(flag==1)
    			{
    				bconnectdeny = true;
    				ExchangeServerInfo xsi = new ExchangeServerInfo();
    				xsi.m_ID = szMasterID;
    				xsi.m_IP = szMasterIP;
    				xsi.m_Name = szMasterID;
    				listener.e2cAddUnsupportCCServer(xsi, 0);
    				break;
    			}
    			listener.e2cRemoveUnsupportCCServer(szMasterID);
    			bconnectdeny = false;
    			// Sync type 0 or 2 accepts this server, 1 redirects it to the master described in
    			// the record, and any other value is ignored.
    			int synctype = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			int numberonline = 0;

    			// The master's record has the same layout as the subcommand 84 record after its ID
    			// and status, plus push and pull bytes after the ports.
    			ExchangeServerInfo exchangeserverinfo = new ExchangeServerInfo();
    			System.arraycopy(protocol.buf, protocol.curpos, exchangeserverinfo.serverid, 0, 8);
    			protocol.curpos += 8;
    			exchangeserverinfo.m_ID = new String(exchangeserverinfo.serverid);

    			System.arraycopy(protocol.buf, protocol.curpos, exchangeserverinfo.serverip_v4, 0, 4);
    			exchangeserverinfo.m_IPv4 = MyUtils.getIPString(exchangeserverinfo.serverip_v4);
    			protocol.curpos += 4;

    			exchangeserverinfo.m_priority = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			exchangeserverinfo.m_managerport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;

    			exchangeserverinfo.m_httpsport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;

    			exchangeserverinfo.m_proxyport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;

    			exchangeserverinfo.m_push = protocol.buf[protocol.curpos++] & 0xFF;
    			exchangeserverinfo.m_pull = protocol.buf[protocol.curpos++] & 0xFF;

    			try {
	    			bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
	    			protocol.curpos += 2;
	    			if(bytes!=null)
	    			{
	    				try {
	    					exchangeserverinfo.m_Name = new String(bytes, "UTF-8");
	    				} catch (UnsupportedEncodingException e) {
	    					e.printStackTrace();
	    				}
	    				protocol.curpos+=bytes.length;
	    			}
	    			else
	    				exchangeserverinfo.m_Name = "";
	    			bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
	    			protocol.curpos += 2;
	    			if(bytes!=null)
	    			{
	    				try {
	    					exchangeserverinfo.m_despriction = new String(bytes, "UTF-8");
	    				} catch (UnsupportedEncodingException e) {
	    					e.printStackTrace();
	    				}
	    				protocol.curpos+=bytes.length;
	    			}
	    			else
	    				exchangeserverinfo.m_despriction = "";
	    			bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
	    			protocol.curpos += 2;
	    			if(bytes!=null)
	    			{
	    				try {
	    					exchangeserverinfo.m_address = new String(bytes, "UTF-8");
	    				} catch (UnsupportedEncodingException e) {
	    					e.printStackTrace();
	    				}
	    				protocol.curpos+=bytes.length;
	    			}
	    			else
	    				exchangeserverinfo.m_address = "";
	    			size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    			protocol.curpos += 1;
	    			if(size>0)
	    			{
	    				byte []temp = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    				protocol.curpos += size;
	    				exchangeserverinfo.m_latitude = new String(temp);
	    			}
	    			else
	    				exchangeserverinfo.m_latitude = "";
	    			size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    			protocol.curpos += 1;
	    			if(size>0)
	    			{
	    				byte []temp = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    				protocol.curpos += size;
	    				exchangeserverinfo.m_longitude = new String(temp);
	    			}
	    			else
	    				exchangeserverinfo.m_longitude = "";

	    			exchangeserverinfo.m_maptype = (int)(protocol.buf[protocol.curpos++]&0xFF);
	    			exchangeserverinfo.m_proxyflag = (int)(protocol.buf[protocol.curpos++]&0xFF);
	    			size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    			protocol.curpos += 1;
	    			if(size>0)
	    			{
	    				byte []temp = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    				exchangeserverinfo.m_IPv6 = new String(temp);
	    				protocol.curpos += size;
	    				exchangeserverinfo.serverip_v6 = InetAddress.getByName(exchangeserverinfo.m_IPv6).getAddress();
	    			}
	    			size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    			protocol.curpos += 1;
	    			if(size>0)
	    			{
	    				byte []temp = new byte[size];
	    				System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    				exchangeserverinfo.m_IP = new String(temp);
	    				protocol.curpos += size;
	    				exchangeserverinfo.serverip = InetAddress.getByName(exchangeserverinfo.m_IP).getAddress();
	    			}
	    			// use the address actually connected to, unless redirected
	    			try {
	    				if(synctype!=1)
	    				{
	    					exchangeserverinfo.serverip = InetAddress.getByName(szRemoteIP).getAddress();
	    					exchangeserverinfo.m_IP = szRemoteIP;
	    				}
	    			} catch (UnknownHostException e) {
	    				e.printStackTrace();
	    			}
    			}
				catch (Exception e1) {
					// A malformed record abandons the reply; run's round counter then eventually
					// moves on to another master.
					e1.printStackTrace();
					break;
				}

    			if(flag==255)
    			{
    				listener.e2cAutoRegisteration(exchangeserverinfo);
    				break;
    			}
    	    	switch (synctype){
	    			case 0:
	    			case 2:
	    				// An accepting master replaces any substitute master this server had
	    				// started.
	    				if(substituteMasterRunning)
	    				{
	    					exchangemanager.stopSubstituteMaster();
	    					substituteMasterRunning = false;
	    				}
	    				exchangeserverinfo.serverstatus = 1;
	    				exchangeserverinfo.m_ServerType = 1;
	    				exchangeserverinfo.m_ServerRole = synctype;
	    				// Listener code 3 stops the whole slave, timer included, through
	    				// disconnect2Master.
	    				if(listener.e2cReportServerInfo(exchangeserverinfo, false)==3)
	    				{
	    					disconnect2Master();
	    					return;
	    				}
	    				// A count byte is followed by that many server records in the same layout,
	    				// without push and pull, each reported with role 1. A parse error ends the
	    				// list early, but the steps after the loop still run.
	    				numberonline = (int)(protocol.buf[protocol.curpos++]&0xFF);
	    				for(i=0; i< numberonline; i++)
	    				{
	    					ExchangeServerInfo info = new ExchangeServerInfo();
	    					System.arraycopy(protocol.buf, protocol.curpos, info.serverid, 0, 8);
	    					protocol.curpos += 8;
	    					info.m_ID = new String(info.serverid);

	    					System.arraycopy(protocol.buf, protocol.curpos, info.serverip_v4, 0, 4);
	    					info.m_IPv4 = MyUtils.getIPString(info.serverip_v4);
	    					protocol.curpos += 4;

	    					info.m_priority = (int)protocol.buf[protocol.curpos++] & 0xFF;
	    					info.m_managerport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    					protocol.curpos += 2;

	    					info.m_httpsport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    					protocol.curpos += 2;

	    					info.m_proxyport = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
	    					protocol.curpos += 2;

	    					try {
	    						bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
	    						protocol.curpos += 2;
	    						if(bytes!=null)
	    						{
	    							try {
	    								info.m_Name = new String(bytes, "UTF-8");
	    							} catch (UnsupportedEncodingException e) {
	    								e.printStackTrace();
	    							}
	    							protocol.curpos+=bytes.length;
	    						}
	    						else
	    							info.m_Name = "";
	    						bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
	    						protocol.curpos += 2;
	    						if(bytes!=null)
	    						{
	    							try {
	    								info.m_despriction = new String(bytes, "UTF-8");
	    							} catch (UnsupportedEncodingException e) {
	    								e.printStackTrace();
	    							}
	    							protocol.curpos+=bytes.length;
	    						}
	    						else
	    							info.m_despriction = "";
	    						bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 65535);
	    						protocol.curpos += 2;
	    						if(bytes!=null)
	    						{
	    							try {
	    								info.m_address = new String(bytes, "UTF-8");
	    							} catch (UnsupportedEncodingException e) {
	    								e.printStackTrace();
	    							}
	    							protocol.curpos+=bytes.length;
	    						}
	    						else
	    							info.m_address = "";
	    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    						protocol.curpos += 1;
	    						if(size>0)
	    						{
	    							byte []temp = new byte[size];
	    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    							protocol.curpos += size;
	    							info.m_latitude = new String(temp);
	    						}
	    						else
	    							info.m_latitude = "";
	    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    						protocol.curpos += 1;
	    						if(size>0)
	    						{
	    							byte []temp = new byte[size];
	    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    							protocol.curpos += size;
	    							info.m_longitude = new String(temp);
	    						}
	    						else
	    							info.m_longitude = "";

	    						info.m_maptype = (int)(protocol.buf[protocol.curpos++]&0xFF);
	    						info.m_proxyflag = (int)(protocol.buf[protocol.curpos++]&0xFF);
	    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    						protocol.curpos += 1;
	    						if(size>0)
	    						{
	    							byte []temp = new byte[size];
	    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    							info.m_IPv6 = new String(temp);
	    							protocol.curpos += size;
	    							info.serverip_v6 = InetAddress.getByName(info.m_IPv6).getAddress();
	    						}
	    						size = (int)(protocol.buf[protocol.curpos]&0xFF);
	    						protocol.curpos += 1;
	    						if(size>0)
	    						{
	    							byte []temp = new byte[size];
	    							System.arraycopy(protocol.buf, protocol.curpos, temp, 0, size);
	    							info.m_IP = new String(temp);
	    							protocol.curpos += size;
	    							info.serverip = InetAddress.getByName(info.m_IP).getAddress();
	    						}
	    					}catch (Exception e1) {
	    						break;
	    					}
	    					info.serverstatus = 1;
	    					info.m_ServerType = 1;
	    					info.m_ServerRole = 1;
	    					if(listener.e2cReportServerInfo(info, false)==3)
	    					{
	    						disconnect2Master();
	    						return;
	    					}
	    				}
	    				if(protocol.curpos < len+6)
	    				{
	    					// Optional tail, read when bytes remain: a count byte and that many
	    					// 8-byte IDs joined into one string for the listener; for example, a
	    					// count of 3 reads 24 bytes.
	    					numberonline = (int)(protocol.buf[protocol.curpos++]&0xFF);
	    					byte [] data = new byte[numberonline*8];
	    					System.arraycopy(protocol.buf, protocol.curpos, data, 0, numberonline*8);
	    					protocol.curpos += numberonline*8;
	    					String CCList = new String(data);
	    					listener.e2cCCServersSynchronization(CCList, numberonline);
	    				}
	    				// This server's device list goes out (subcommand 83) before the link is
	    				// marked ready, so queued exchange data is only sent in a later round.
	    				collectSlaveOnlineDeviceInfo();
	    				bready2exchange = true;
	    				break;
	    			case 1:
	    				// redirected to another master
	    				szMasterIP = exchangeserverinfo.m_IP;
	    				iMasterPort = exchangeserverinfo.m_managerport;
	    				szMasterID = exchangeserverinfo.m_ID;
	    				// Closing clears bconnect, so run's inner loop connects to the new target
	    				// next, with the failover priority unchanged.
	    				close();
	    				return;
	    			default:
	    				return;
	    		}
    			break;
    		// Codes 210 to 216 and 223 are 82 to 88 and 95 with the 0x80 reply bit, i.e. the
    		// master's acks of this server's own packets; their result byte is read and otherwise
    		// not used here.
    		case 210:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 211:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 212:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 213:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 214:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 215:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 216:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
    		case 223:
    			flag = (int)protocol.buf[protocol.curpos++] & 0xFF;
    			break;
	    	}
    	}
    }
    /**
     * Decodes a packet that the master forwards from another server, named by serverID, and
     * returns its ack code. The code is 0 on success, 2 on failure in the branches handled here,
     * or the listener's own code. headerpos is where the nested packet's header starts, so its
     * command byte is at headerpos+6. Unknown commands return 0.
     */
    int processExchangePacket(byte [] serverID, byte [] buf,int headerpos, int len)
    {
    	byte [] bytes, bytesmac;
    	int ack = 0;
    	String szSVID = new String(serverID);
    	ProtocolData protocol = new ProtocolData();
    	protocol.headerpos = headerpos;
    	protocol.curpos = headerpos + 6;
    	protocol.buf = buf;
    	protocol.len = len;
    	int curpos = protocol.curpos;
    	int icType = (int)(buf[curpos] & 0xFF);
    	int scType = (int)(buf[curpos+1] & 0xFF);
    	protocol.cmdtype = (short)icType;
    	protocol.subcmd = (short)scType;
    	protocol.curpos += 2;
    	bytes = null;

    	Session session;
    	DeviceInformation deviceInfo;
    	Viewer viewer;
    	PortInfo portinfo;
    	int ut, un, ui;
    	byte [] mac_b = new byte[6];
    	byte [] svid_b = new byte[8];
		String svid_s;
    	switch (icType){
    	case 1:
    		switch (scType){
    		case 17:	// user login
				session = new Session();
				// Layout: 4-byte server IP, 4-byte user IP, user type, two 2-byte values, one
				// byte, then 1-byte-length user name, password and optional server and user IPv6
				// texts, and finally a 2-byte user ID.
				System.arraycopy(protocol.buf, protocol.curpos, session.sip, 0, 4);
				protocol.curpos += 4;
				System.arraycopy(protocol.buf, protocol.curpos, session.uip, 0, 4);
				protocol.curpos += 4;

				int usertype = protocol.buf[protocol.curpos++] & 0xFF;
				session.ut = usertype;

				int lan = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				session.setTP(lan);

				lan = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				session.setUnexpectedTP(lan);

				session.lmt = protocol.buf[protocol.curpos++] & 0xFF;
				// Any exception while reading the variable part, or from the listener, turns into
				// ack 2.
				try {
					len = protocol.buf[protocol.curpos++];
					session.un = new byte[len];
					System.arraycopy(protocol.buf, protocol.curpos, session.un, 0, len);
					protocol.curpos += len;

					len = protocol.buf[protocol.curpos++];
					session.psw = new byte[len];
					System.arraycopy(protocol.buf, protocol.curpos, session.psw, 0, len);
					protocol.curpos += len;

					len = protocol.buf[protocol.curpos++];
					if(len>0)
					{
						bytesmac = new byte[len];
						System.arraycopy(protocol.buf, protocol.curpos, bytesmac, 0, len);
						protocol.curpos += len;
						session.szServerIPv6 = new String(bytesmac);
					}
					len = protocol.buf[protocol.curpos++];
					if(len>0)
					{
						bytesmac = new byte[len];
						System.arraycopy(protocol.buf, protocol.curpos, bytesmac, 0, len);
						protocol.curpos += len;
						session.szUserIPv6 = new String(bytesmac);
					}
					lan = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
					protocol.curpos += 2;
					session.uid = lan;
					ack = listener.e2cUserLogin(session, szSVID);
				}
				catch (Exception e) {
					ack = 2;
				}
				svid_s = szSVID;
				DebugCenter.putDebug("----- ExchangeSlave login uid=" + session.uid + " @ ServerID=" + svid_s, 3);
				break;
    		case 22:	// user logout
    		    ui = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    		    protocol.curpos += 2;
				byte logouttype = protocol.buf[protocol.curpos++];
				ack = listener.e2cLogoutSession(ui, logouttype, szSVID);
				DebugCenter.putDebug("----- ExchangeSlave logout uid=" + ui + " @ ServerID=" + szSVID, 3);
				break;
    		case 21:	// kill session
    			// Layout: two 2-byte values (ut, un), then the 8-byte ID of a server; the
    			// listener's result becomes the ack.
    			ut = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
				protocol.curpos += 2;
    			un = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
				protocol.curpos += 2;
				System.arraycopy(protocol.buf, protocol.curpos, svid_b, 0, 8);
				protocol.curpos += 8;
				svid_s = new String(svid_b);
				ack = listener.e2cKillSession(ut, un, svid_s, szSVID);
				DebugCenter.putDebug("----- ExchangeSlave kill session uid=" + un + " @ SVID="+svid_s, 3);
				break;
    		case 28:	// device logout
    			System.arraycopy(protocol.buf, protocol.curpos, mac_b, 0, 6);
				protocol.curpos += 6;
				// The device is looked up by its 6-byte MAC; the ack is 2 when the listener finds
				// none.
				deviceInfo = listener.e2cLogoutDevice(mac_b, szSVID);
				if(deviceInfo==null)
				{
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave logout device failed from server: " + szSVID, 3);
				}
				else {
					ack = 0;
					DebugCenter.putDebug("----- ExchangeSlave logout device " + deviceInfo.toString() + " from server: " + szSVID, 3);
				}
				break;
    		case 29:
				// Device info: a 6-byte MAC, then a 2-byte-length block with 8192 as getLNData's
				// bound. The ack is 2 if the device is not online here or the block cannot be
				// read. Case 33 does the same for monitoring info; both pass mark 1.
				System.arraycopy(protocol.buf, protocol.curpos, mac_b, 0, 6);
				protocol.curpos += 6;
				deviceInfo = listener.e2cGetOnlineDevice4PLC(mac_b, szSVID);
				if(deviceInfo==null)
				{
					ack = 2;
					break;
				}
				byte [] instinfo;
				try {
			        instinfo = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 8192);
				} catch (Exception e) {
					ack = 2;
					break;
				}
		        listener.updateDeviceStatus4PLC(mac_b, instinfo, 1, "SLAVE");
		        ack = 0;
		        break;
    		case 33:
				System.arraycopy(protocol.buf, protocol.curpos, mac_b, 0, 6);
				protocol.curpos += 6;
				deviceInfo = listener.e2cGetOnlineDevice4PLC(mac_b, szSVID);
				if(deviceInfo==null)
				{
					ack = 2;
					break;
				}
				byte [] monitorinfo;
				try {
					monitorinfo = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 8192);
				} catch (Exception e) {
					ack = 2;
					break;
				}
		        listener.updateDeviceMonitoringInfo(mac_b, monitorinfo, 1, "SLAVE");
		        ack = 0;
		        break;
    		}
    		break;
    	case 137:
    		switch (scType){
    		case 0:
    			// Report and update both parse with reportDeviceInfor; a parse failure is acked 2
    			// without calling the listener.
    			deviceInfo = reportDeviceInfor(protocol, szSVID);
    			if(deviceInfo==null) {
    				ack = 2;
    			}
    			else {
    				ack = listener.e2cReportDeviceInformation(protocol, deviceInfo);
    			}
    			break;
    		case 1:
    			deviceInfo = reportDeviceInfor(protocol, szSVID);
    			if(deviceInfo==null) {
    				ack = 2;
    			}
    			else {
    				ack = listener.e2cUpdateDeviceInformation(protocol, deviceInfo);
    			}
    			break;
    		case 64:	// device installation report, may come in several parts
				System.arraycopy(protocol.buf, protocol.curpos, mac_b, 0, 6);
				protocol.curpos += 6;

				// Part byte: 0 is a single-packet report, 1 starts a series, 2 ends it, and any
				// other value is a middle piece. Parts 0 and 1 reset the device's chunk list, and
				// parts 0 and 2 assemble it. For example, parts 1, 3 and 2 of 300, 200 and 100
				// bytes yield a 600-byte installinfo.
				int part = protocol.buf[protocol.curpos];
				protocol.curpos ++;

				deviceInfo = listener.e2cGetOnlineDevice4PLC(mac_b, szSVID);
				if(deviceInfo==null){
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave get device installation report(0x40), but not an online device yet - " + szSVID, 0);
					break;
				}
				if(part==0x00 || part==0x01)
				{
					deviceInfo.binstInfoUpdate = false;
		        	if(deviceInfo.instInfoLst==null)
		        		deviceInfo.instInfoLst= new ArrayList<ByteBuffer>();
		        	else
		        		deviceInfo.instInfoLst.clear();
				}
				else
				{
					// A middle or last piece with no series started is refused with ack 2.
					if(deviceInfo.instInfoLst==null)
		        	{
		        		ack = 2;
						DebugCenter.putDebug("----- ExchangeSlave get device installation report(0x40), but no first packet yet - " + szSVID, 0);
		        		break;
		        	}
				}
				try {
					byte [] instinfo = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 4096);
					deviceInfo.instInfoLst.add(ByteBuffer.wrap(instinfo));
					ack = 0;
				} catch (Exception e) {
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave get device installation report(0x40), but exception happen - " + szSVID, 0);
					break;
				}
				// On completion, the previous installinfo is copied aside, the chunks are
				// concatenated in order, and the listener is told. Only then is the copy stored as
				// oldinstallinfo, where the status report's conflict check finds it.
				if(part==0x00 || part==0x02)
				{
			        len = 0;
			        for(int i=0; i<deviceInfo.instInfoLst.size(); i++)
			        {
			        	len += ((ByteBuffer) deviceInfo.instInfoLst.get(i)).array().length;
			        }
			        byte [] oldinfo;
			        if(deviceInfo.installinfo==null)
			        	oldinfo = null;
			        else
			        {
			        	oldinfo = new byte[deviceInfo.installinfo.length];
			        	System.arraycopy(deviceInfo.installinfo, 0, oldinfo, 0, deviceInfo.installinfo.length);
			        }
			        deviceInfo.installinfo = new byte[len];
			        int point = 0;
			        for(int i=0; i<deviceInfo.instInfoLst.size(); i++)
			        {
			        	byte [] array = ((ByteBuffer) deviceInfo.instInfoLst.get(i)).array();
			        	for(int j=0; j< array.length; j++)
			        		deviceInfo.installinfo[point++] = array[j];
			        }
			        deviceInfo.binstInfoUpdate = true;
			        listener.e2cUpdateDevInstallInfo4PLC(mac_b, szSVID);
			        deviceInfo.oldinstallinfo = oldinfo;
				}
		        break;
    		case 65:	// device status report, may come in several parts
    			int mark;
				// Status report: the same part scheme, plus a mark byte passed to the listener. It
				// requires an installinfo from an earlier installation report.
				System.arraycopy(protocol.buf, protocol.curpos, mac_b, 0, 6);
				protocol.curpos += 6;

				part = protocol.buf[protocol.curpos];
				protocol.curpos ++;

				mark = protocol.buf[protocol.curpos];
				protocol.curpos ++;

				deviceInfo = listener.e2cGetOnlineDevice4PLC(mac_b, szSVID);
				if(deviceInfo==null || deviceInfo.installinfo==null){
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave get device status report(0x41), but not an online device yet.", 0);
					break;
				}
				if(part==0x00 || part==0x01)
				{
		        	if(deviceInfo.sttsInfoLst==null)
		        		deviceInfo.sttsInfoLst= new ArrayList<ByteBuffer>();
		        	else
		        		deviceInfo.sttsInfoLst.clear();
				}
				else
				{
					if(deviceInfo.sttsInfoLst==null)
		        	{
		        		ack = 2;
						DebugCenter.putDebug("----- ExchangeSlave get device status report(0x41), but no first packet yet.", 0);
		        		break;
		        	}
				}
				try {
					byte [] instinfo = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 8192);
					deviceInfo.sttsInfoLst.add(ByteBuffer.wrap(instinfo));
					ack = 0;
				} catch (Exception e) {
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave get device status report(0x41), but exception happen.", 0);
					break;
				}
				if(part==0x00 || part==0x02)
				{
			        len = 0;
			        for(int i=0; i<deviceInfo.sttsInfoLst.size(); i++)
			        {
			        	len += ((ByteBuffer) deviceInfo.sttsInfoLst.get(i)).array().length;
			        }
			        byte [] temp = new byte[len];
			        int point = 0;
			        for(int i=0; i<deviceInfo.sttsInfoLst.size(); i++)
			        {
			        	byte [] array = ((ByteBuffer) deviceInfo.sttsInfoLst.get(i)).array();
			        	for(int j=0; j< array.length; j++)
			        		temp[point++] = array[j];
			        }
			        // Mark 0 means the full status set has arrived. The new installation is
			        // checked against the old one, and a returned conflict ID rolls installinfo
			        // back to the previous copy when there is one.
			        if(mark == 0)
			        {
			        	DebugCenter.putDebug("----- ExchangeSlave get all device status report(0x41).", 2);
			        	String conflictdevice = listener.updateDeviceInstall4PLC(deviceInfo.oldinstallinfo, deviceInfo.installinfo, deviceInfo.getMAC(), deviceInfo.getIP(), deviceInfo.registeredServID, deviceInfo);
			        	if(conflictdevice!=null && conflictdevice.length()>0)
			        	{
			        		if(deviceInfo.oldinstallinfo!=null)
			        			deviceInfo.installinfo = deviceInfo.oldinstallinfo;
			        		DebugCenter.putDebug("----- ExchangeSlave recover old installation info to current, conflict id: "+conflictdevice.replace('\n', ' '), 2);
			        	}
			        }
			        listener.updateDeviceStatus4PLC(mac_b, temp, mark, "SLAVE");
				}
		        break;
    		case 72:	// device monitoring report, may come in several parts
    			int smallmark;

    			// Monitoring report: the same part scheme under the name smallmark, with mark
    			// passed to the listener; no installation info is needed.
    			System.arraycopy(protocol.buf, protocol.curpos, mac_b, 0, 6);
    			protocol.curpos += 6;
				smallmark = protocol.buf[protocol.curpos];
				protocol.curpos ++;

				mark = protocol.buf[protocol.curpos];
				protocol.curpos ++;

				deviceInfo = listener.e2cGetOnlineDevice4PLC(mac_b, szSVID);
				if(deviceInfo==null){
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave get device monitoring report(0x48), but not an online device yet.", 0);
					break;
				}

				if(smallmark==0x00 || smallmark==0x01)
				{
		        	if(deviceInfo.monitInfoLst==null)
		        		deviceInfo.monitInfoLst= new ArrayList<ByteBuffer>();
		        	else
		        		deviceInfo.monitInfoLst.clear();
				}
				else
				{
					if(deviceInfo.monitInfoLst==null)
		        	{
		        		ack = 2;
						DebugCenter.putDebug("----- ExchangeSlave get device monitoring report(0x48), but no first packet yet.", 0);
		        		break;
		        	}
				}

				try {
					byte [] monitorinfo = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 8192);
					deviceInfo.monitInfoLst.add(ByteBuffer.wrap(monitorinfo));
					ack = 0;
				} catch (Exception e) {
					ack = 2;
					DebugCenter.putDebug("----- ExchangeSlave get device monitoring report(0x48), but exception happen.", 0);
					break;
				}

				if(smallmark==0x00 || smallmark==0x02)
				{
			        len = 0;
			        for(int i=0; i<deviceInfo.monitInfoLst.size(); i++)
			        {
			        	len += ((ByteBuffer) deviceInfo.monitInfoLst.get(i)).array().length;
			        }
			        byte [] temp = new byte[len];
			        int point = 0;
			        for(int i=0; i<deviceInfo.monitInfoLst.size(); i++)
			        {
			        	byte [] array = ((ByteBuffer) deviceInfo.monitInfoLst.get(i)).array();
			        	for(int j=0; j< array.length; j++)
			        		temp[point++] = array[j];
			        }
			        listener.updateDeviceMonitoringInfo(mac_b, temp, mark, "SLAVE");
			        if(mark==0)
						DebugCenter.putDebug("----- ExchangeSlave get all device monitoring report(0x48).", 2);
				}
		        break;
    		}
    		break;
    	case 138:
    		switch (scType) {
    		case 0:	// viewer connect
    			viewer = new Viewer();
    			// Layout: 2-byte user ID and viewer ID, 1-byte-length user IP text and UTF-8 name,
    			// and a 2-byte port count. Each port then has a 16-byte device ID, four
    			// 1-byte-length texts (port name, device name, model, IP), and viewer type and VCT
    			// bytes.
    			viewer.uid = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
    			viewer.vid = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
    			viewer.connectedFlag = 1;
    			len = protocol.buf[protocol.curpos++];
    			viewer.uip = new byte[len];
    			System.arraycopy(protocol.buf, protocol.curpos, viewer.uip, 0, len);
    			protocol.curpos+=len;
    			viewer.szUIP = new String(viewer.uip);
    			len = protocol.buf[protocol.curpos++];
    			viewer.un = new byte[len];
    			System.arraycopy(protocol.buf, protocol.curpos, viewer.un, 0, len);
    			protocol.curpos+=len;
        		// UTF-8 is supported on every Java platform, so this decode does not fail in
        		// practice. A failure inside the port loop would only stop the loop, keeping the
        		// ports added so far.
        		try {
					viewer.szName = new String(viewer.un, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					ack = 2;
	    			break;
				}
    			viewer.szSVID = szSVID;
        		int portnumber = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
				for(int i=0; i<portnumber; i++)
				{
					portinfo = new PortInfo();

		        	bytes = new byte[16];
		        	System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, 16);
		        	protocol.curpos += 16;
		        	String did = new String(bytes);
		        	portinfo.szDID = did;

		        	len = protocol.buf[protocol.curpos++];
		        	byte [] portname = new byte[len];
		        	System.arraycopy(protocol.buf, protocol.curpos, portname, 0, len);
		        	protocol.curpos += len;

		        	len = protocol.buf[protocol.curpos++];
		        	byte [] username = new byte[len];
		        	System.arraycopy(protocol.buf, protocol.curpos, username, 0, len);
		        	protocol.curpos += len;

		        	len = protocol.buf[protocol.curpos++];
		        	byte [] modelname = new byte[len];
		        	System.arraycopy(protocol.buf, protocol.curpos, modelname, 0, len);
		        	protocol.curpos += len;

		        	len = protocol.buf[protocol.curpos++];
		        	byte [] ip = new byte[len];
		        	System.arraycopy(protocol.buf, protocol.curpos, ip, 0, len);
		        	protocol.curpos += len;

		        	portinfo.viewerType = protocol.buf[protocol.curpos++];
		        	portinfo.iVCT = protocol.buf[protocol.curpos++];
		        	portinfo.szModelName = new String(modelname);
		        	portinfo.szDIP = new String(ip);
		        	try {
						portinfo.szPortName = new String(portname, "UTF-8");
						portinfo.szDeviceName = new String(username, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
		    			break;
					}
					viewer.addPort(portinfo);
				}
				ack = listener.e2cViewerConnect(viewer, szSVID);
				DebugCenter.putDebug("+++++ ExchangeSlave viewer connect uid=" + viewer.uid + " vid=" + viewer.vid + " @ ServerID=" + szSVID, 3);
				break;
    		case 6:	// viewer disconnect
    			viewer = new Viewer();
    			viewer.uid = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
    			viewer.vid = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
    			// The packet's 8-byte ID becomes the viewer's server ID, while the listener also
    			// gets the ID of the server that forwarded it.
    			System.arraycopy(protocol.buf, protocol.curpos, svid_b, 0, 8);
				protocol.curpos += 8;
			    viewer.szSVID = new String(svid_b);
				ack = listener.e2cViewerDisconnect(viewer, szSVID);
				DebugCenter.putDebug("+++++ ExchangeSlave viewer disconnect uid=" + viewer.uid + " vid=" + viewer.vid + " @ ServerID=" + szSVID, 3);
				break;
    		case 15:	// viewer port status
    			// Layout: status byte, 8-byte server ID, 2-byte user and viewer IDs, 16-byte
    			// device ID, port status byte, and a 1-byte-length structure block.
    			byte iStatus = protocol.buf[protocol.curpos++];

				System.arraycopy(protocol.buf, protocol.curpos, svid_b, 0, 8);
				protocol.curpos += 8;
			    svid_s = new String(svid_b);

    			int iUID = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
    			int iVID = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos+=2;
    			byte [] did_b = new byte[16];
    			System.arraycopy(protocol.buf, protocol.curpos, did_b, 0, 16);
				protocol.curpos += 16;
			    String did = new String(did_b);
			    byte portstatus = protocol.buf[protocol.curpos++];

		    	len = protocol.buf[protocol.curpos++];
		    	byte [] bytestructure = new byte[len];
		    	System.arraycopy(protocol.buf, protocol.curpos, bytestructure, 0, len);
		    	protocol.curpos += len;

				ack = listener.v2cViewerSetPortStatus(iUID, iVID, iStatus, svid_s, did, portstatus, bytestructure);
				break;
    		case 4:	// viewer status
    			int iUserID = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;
    			int iViewerID = ProtocolData.ntohs(protocol.buf, protocol.curpos) & 0xFFFF;
    			protocol.curpos += 2;
    			System.arraycopy(protocol.buf, protocol.curpos, svid_b, 0, 8);
    			protocol.curpos += 8;
    			svid_s = new String(svid_b);
    			byte dstatus = protocol.buf[protocol.curpos++];

    			// Acked 0 whatever the listener does with the status.
    			listener.v2cViewerSetStatus(iUserID, iViewerID, dstatus, svid_s);
    			ack = 0;
    			break;
    		case 5:	// message board
    			// Layout: two groups of 2-byte user ID, 2-byte viewer ID and 8-byte server ID,
    			// then a 2-byte message length and the message bytes, which are passed raw to the
    			// listener; always acked 0.
    			int ui_1 = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				int vi_1 = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				byte [] svrid_1 = new byte[8];
				System.arraycopy(protocol.buf, protocol.curpos, svrid_1, 0, 8);
				protocol.curpos += 8;
				String szSVID_1 = new String(svrid_1);
				int ui_2 = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				int vi_2 = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				byte [] svrid_2 = new byte[8];
				System.arraycopy(protocol.buf, protocol.curpos, svrid_2, 0, 8);
				protocol.curpos += 8;
				String szSVID_2 = new String(svrid_2);
				len = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
				protocol.curpos += 2;
				byte [] bmsg = new byte[len];
				System.arraycopy(protocol.buf, protocol.curpos, bmsg, 0, len);
				protocol.curpos += len;
				String msg = new String(bmsg);
    			ack = 0;
				listener.v2cViewerMessageBoard(ui_1, vi_1, szSVID_1, ui_2, vi_2, szSVID_2, bmsg);
    			break;
    		}
    		break;
    	}
    	// Every branch above leaves ack at 0 unless it set another code.
    	return ack;
    }
    /**
     * Sends this server's description (command 5, subcommand 81) right after connecting, and the
     * master answers with subcommand 209. Fields go out in this order: ID, IPv4, priority, three
     * ports, name, description, version, address, latitude, longitude, map type, proxy flag and
     * IPv6 text. Returns 0 in every case; an encoding or address failure returns before anything
     * is sent.
     */
    int sendExchangeServerInfo()
    {
    	 // address holds the UTF-8 name and name holds the description; each goes out with a
    	 // 2-byte length.
    	 byte []address =  "".getBytes();
    	 int addressL = 0;
		 try {
			 address = localServerInfo.m_Name.getBytes("UTF-8");
			 addressL = address.length;
		 } catch (UnsupportedEncodingException e1) {
			 e1.printStackTrace();
	 		 return 0;
		 }
		 byte []name =  "".getBytes();
	     int nameL = 0;
		 try {
			 name = localServerInfo.m_despriction.getBytes("UTF-8");
			 nameL = name.length;
	     } catch (UnsupportedEncodingException e1) {
	    	 e1.printStackTrace();
		     return 0;
		 }
		 byte [] ccversion = VersionManager.GetCCServerVersion().getBytes();
		 int ccversionL = ccversion.length;

		 byte []address2 =  "".getBytes();
		 int address2L = 0;
		 try {
			 address2 = localServerInfo.m_address.getBytes("UTF-8");
			 address2L = address2.length;
	     } catch (UnsupportedEncodingException e1) {
	    	 e1.printStackTrace();
		     return 0;
		 }
		 byte []address3 =  localServerInfo.m_latitude.getBytes();
		 int b_length3 = address3.length;
		 byte []address4 =  localServerInfo.m_longitude.getBytes();
		 int b_length4 = address4.length;
		 byte []address6 =  localServerInfo.m_IPv6.getBytes();
		 int b_length6 = address6.length;
		 // 29 covers the 8-byte header, 8-byte ID, 4-byte IPv4, priority, three 2-byte ports and
		 // the name's 2-byte length. The rest are texts and their length bytes, plus map type and
		 // proxy flag. With every text empty and a 3-byte version: 29+2+1+3+2+1+1+1+1+1 = 42
		 // bytes, so the header's length field is 36.
		 int length = 29 + addressL + 2 + nameL + 1 + ccversionL + 2 + address2L + 1 + b_length3 + 1 + b_length4 + 1 + 1 + 1 + b_length6;
    	 byte [] data = createProtocolHead(5, 81, length);
    	 int curpos = 8;
    	 // Copies exactly 8 bytes of the ID, so the ID must encode to at least 8 bytes.
    	 System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos, 8);
    	 curpos += 8;

    	 try {
 			// Takes the first 4 bytes of the address that m_IP resolves to.
 			System.arraycopy(InetAddress.getByName(localServerInfo.m_IP).getAddress(), 0, data, curpos, 4);
 			curpos += 4;
    	 } catch (UnknownHostException e) {
 			e.printStackTrace();
 		 	return 0;
 		 }
    	 data[curpos++] = (byte)(localServerInfo.m_priority & 0xFF);
    	 int tport = localServerInfo.m_managerport;
    	 data[curpos++] = (byte) (tport>>8 & 0xFF);
    	 data[curpos++] = (byte) (tport & 0xFF);
    	 tport = localServerInfo.m_httpsport;
    	 data[curpos++] = (byte) (tport>>8 & 0xFF);
    	 data[curpos++] = (byte) (tport & 0xFF);
    	 tport = localServerInfo.m_proxyport;
    	 data[curpos++] = (byte) (tport>>8 & 0xFF);
    	 data[curpos++] = (byte) (tport & 0xFF);
    	 data[curpos++] = (byte) ((addressL>>8) & 0xFF);
    	 data[curpos++] = (byte) (addressL & 0xFF);
    	 System.arraycopy(address, 0, data, curpos, addressL);
    	 curpos += addressL;
    	 data[curpos++] = (byte) ((nameL>>8) & 0xFF);
    	 data[curpos++] = (byte) (nameL & 0xFF);
    	 System.arraycopy(name, 0, data, curpos, nameL);
    	 curpos += nameL;
    	 // The version length is a single byte, unlike the 2-byte lengths of the texts around it.
    	 data[curpos++] = (byte) (ccversionL & 0xFF);
    	 System.arraycopy(ccversion, 0, data, curpos, ccversionL);
    	 curpos += ccversionL;

    	 data[curpos++] = (byte) ((address2L >>8) & 0xFF);
    	 data[curpos++] = (byte) (address2L & 0xFF);
    	 System.arraycopy(address2, 0, data, curpos, address2L);
    	 curpos += address2L;

    	 data[curpos++] = (byte) (b_length3 & 0xFF);
    	 System.arraycopy(address3, 0, data, curpos, b_length3);
    	 curpos += b_length3;

    	 data[curpos++] = (byte) (b_length4 & 0xFF);
    	 System.arraycopy(address4, 0, data, curpos, b_length4);
    	 curpos += b_length4;

    	 data[curpos++] = (byte) (localServerInfo.m_maptype & 0xFF);

    	 data[curpos++] = (byte) (localServerInfo.m_proxyflag & 0xFF);

    	 data[curpos++] = (byte) (b_length6 & 0xFF);
    	 System.arraycopy(address6, 0, data, curpos, b_length6);
    	 curpos += b_length6;

    	 sendData2Master(data, 0, length);
    	 return 0;
    }
    /**
     * Sends this server's online devices as subcommand 83 packets, one per chunk the listener
     * returns, each 18+n bytes: 8-byte header, 8-byte ID, 2-byte n, then the chunk. For example, a
     * 100-byte chunk makes a 118-byte packet with length field 112. A final packet with n = 0
     * marks the end, and a null list sends only that terminator.
     */
    int collectSlaveOnlineDeviceInfo()
    {
    	int offset = 0;
    	int length=0;
    	ByteBuffer bb;
    	byte []buffer;
    	ArrayList<ByteBuffer> onlineDeviceInfo = listener.getStaticOnlineDeviceInfo(localServerInfo.m_ID);
    	if(onlineDeviceInfo==null)
    	{
    		byte [] data2 = createProtocolHead(5, 83, 18);
    		int curpos2 = 8;
    		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data2, curpos2, 8);
    		curpos2 += 8;
			length=0;
    		data2[curpos2++] = (byte) ((length >> 8) & 0xFF);
			data2[curpos2++] = (byte) (length & 0xFF);
	    	sendData2Master(data2, 0, 18);
	        return 0;
    	}
		for(int i=0; i< onlineDeviceInfo.size(); i++)
		{
	        bb = (ByteBuffer) onlineDeviceInfo.get(i);
	        // Copies the chunk's whole backing array, regardless of the buffer's position or
	        // limit.
	        buffer = new byte[bb.array().length];
	        length = buffer.length;
	        for(int j=0; j< bb.array().length; j++)
	        	buffer[j] = bb.array()[j];
	    	byte [] data = createProtocolHead(5, 83, 18+length);
	    	int curpos1 = 8;
	    	System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos1, 8);
	    	curpos1 += 8;
	    	data[curpos1++] = (byte) ((length >> 8) & 0xFF);
			data[curpos1++] = (byte) (length & 0xFF);
			System.arraycopy(buffer, 0, data, curpos1, length);
			curpos1 += length;
			offset += length;
	    	sendData2Master(data, 0, 18+length);
    	}
    	// The zero-length packet tells the master that the list is complete.
    	byte [] data1 = createProtocolHead(5, 83, 18);
		int curpos1 = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data1, curpos1, 8);
		curpos1 += 8;
		length=0;
		data1[curpos1++] = (byte) ((length >> 8) & 0xFF);
		data1[curpos1++] = (byte) (length & 0xFF);
    	sendData2Master(data1, 0, 18);
    	return 0;
    }
	/**
	 * Same chunked scheme as collectSlaveOnlineDeviceInfo, with subcommand 85 for active sessions;
	 * the master's empty 85 then leads to the viewer list.
	 */
	int collectSlaveActiveSessionInfo()
    {
    	int offset = 0;
    	int length=0;
    	ByteBuffer bb;
    	byte []buffer;
    	ArrayList<ByteBuffer> activeSessionInfo = listener.getStaticActiveSessionInfo(localServerInfo.m_ID);
    	if(activeSessionInfo==null)
    	{
    		byte [] data2 = createProtocolHead(5, 85, 18);
    		int curpos2 = 8;
    		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data2, curpos2, 8);
    		curpos2 += 8;
			length=0;
    		data2[curpos2++] = (byte) ((length >> 8) & 0xFF);
			data2[curpos2++] = (byte) (length & 0xFF);
	    	sendData2Master(data2, 0, 18);
	        return 0;
    	}
		for(int i=0; i< activeSessionInfo.size(); i++)
		{
	        bb = (ByteBuffer) activeSessionInfo.get(i);
	        buffer = new byte[bb.array().length];
	        length = buffer.length;
	        for(int j=0; j< bb.array().length; j++)
	        	buffer[j] = bb.array()[j];
	    	byte [] data = createProtocolHead(5, 85, 18+length);
	    	int curpos1 = 8;
	    	System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos1, 8);
	    	curpos1 += 8;
	    	data[curpos1++] = (byte) ((length >> 8) & 0xFF);
			data[curpos1++] = (byte) (length & 0xFF);
			System.arraycopy(buffer, 0, data, curpos1, length);
			curpos1 += length;
			offset += length;
	    	sendData2Master(data, 0, 18+length);
    	}
    	byte [] data1 = createProtocolHead(5, 85, 18);
		int curpos1 = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data1, curpos1, 8);
		curpos1 += 8;
		length=0;
		data1[curpos1++] = (byte) ((length >> 8) & 0xFF);
		data1[curpos1++] = (byte) (length & 0xFF);
    	sendData2Master(data1, 0, 18);
    	return 0;
    }
	/**
	 * Same chunked scheme, with subcommand 86 for active viewers.
	 */
	int collectSlaveActiveViewerInfo()
    {
    	int offset = 0;
    	int length=0;
    	ByteBuffer bb;
    	byte []buffer;
    	ArrayList<ByteBuffer> activeViewerInfo = listener.getStaticActiveViewerInfo(localServerInfo.m_ID);
    	if(activeViewerInfo==null)
    	{
    		byte [] data2 = createProtocolHead(5, 86, 18);
    		int curpos2 = 8;
    		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data2, curpos2, 8);
    		curpos2 += 8;
			length=0;
    		data2[curpos2++] = (byte) ((length >> 8) & 0xFF);
			data2[curpos2++] = (byte) (length & 0xFF);
	    	sendData2Master(data2, 0, 18);
	        return 0;
    	}
		for(int i=0; i< activeViewerInfo.size(); i++)
		{
	        bb = (ByteBuffer) activeViewerInfo.get(i);
	        buffer = new byte[bb.array().length];
	        length = buffer.length;
	        for(int j=0; j< bb.array().length; j++)
	        	buffer[j] = bb.array()[j];
	    	byte [] data = createProtocolHead(5, 86, 18+length);
	    	int curpos1 = 8;
	    	System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos1, 8);
	    	curpos1 += 8;
	    	data[curpos1++] = (byte) ((length >> 8) & 0xFF);
			data[curpos1++] = (byte) (length & 0xFF);
			System.arraycopy(buffer, 0, data, curpos1, length);
			curpos1 += length;
			offset += length;
	    	sendData2Master(data, 0, 18+length);
    	}
    	byte [] data1 = createProtocolHead(5, 86, 18);
		int curpos1 = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data1, curpos1, 8);
		curpos1 += 8;
		length=0;
		data1[curpos1++] = (byte) ((length >> 8) & 0xFF);
		data1[curpos1++] = (byte) (length & 0xFF);
    	sendData2Master(data1, 0, 18);
    	return 0;
    }
    /**
     * Sends only the empty subcommand 87 terminator, an 18-byte packet with length 0.
     */
    int collectSlaveOnlineGDI()
    {
    	int length = 0;
    	byte [] data = createProtocolHead(5, 87, 18);
    	int curpos = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos, 8);
		curpos += 8;
    	data[curpos++] = (byte) ((length >> 8) & 0xFF);
		data[curpos++] = (byte) (length & 0xFF);
    	sendData2Master(data, 0, 18);
    	return 0;
    }
    /**
     * Sends only the empty subcommand 88 terminator.
     */
    int collectSlaveMonitoringGDL()
    {
	    int length = 0;
	    byte [] data = createProtocolHead(5, 88, 18);
    	int curpos = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos, 8);
		curpos += 8;
	    data[curpos++] = (byte) ((length >> 8) & 0xFF);
		data[curpos++] = (byte) (length & 0xFF);
	    sendData2Master(data, 0, 18);
	    return 0;
    }
    /**
     * Sends the locking port list as one subcommand 90 packet when the listener returns a nonempty
     * array, then the empty terminator in all cases.
     */
    int collectSlaveLockingPortList()
    {
    	int length=0;
    	byte []buffer;
    	buffer = listener.getStaticLockingPortList(localServerInfo.m_ID);
    	if(buffer!=null && buffer.length>0)
    	{
    		length = buffer.length;
    		byte [] data = createProtocolHead(5, 90, 18+length);
	    	int curpos = 8;
	    	System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data, curpos, 8);
	    	curpos += 8;
	    	data[curpos++] = (byte) ((length >> 8) & 0xFF);
			data[curpos++] = (byte) (length & 0xFF);
			System.arraycopy(buffer, 0, data, curpos, length);
			curpos += length;
	    	sendData2Master(data, 0, 18+length);
    	}

    	byte [] data1 = createProtocolHead(5, 90, 18);
    	int curpos1 = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, data1, curpos1, 8);
		curpos1 += 8;
		length=0;
    	data1[curpos1++] = (byte) ((length >> 8) & 0xFF);
		data1[curpos1++] = (byte) (length & 0xFF);
    	sendData2Master(data1, 0, 18);
    	return 0;
    }
    /**
     * Allocates a packet of length bytes in total and fills its first 8: the flag, the 2-byte
     * count of bytes after the first 6, the command and the subcommand. Callers write their own
     * fields from offset 8. For example, length 18 gives a count of 12.
     */
    byte [] createProtocolHead(int icv, int scv, int length)
    {
    	int len = length-6;
    	byte [] data = new byte[length];
    	int curpos = 0;
    	System.arraycopy(ProtocolConstants.HEADERFLAG, 0, data, curpos, ProtocolConstants.HEADERFLAG.length);
    	curpos += 4;
    	ProtocolData.htons((short)len, data, curpos);
    	curpos += 2;
    	data[curpos++] = (byte)icv;
    	data[curpos++] = (byte)scv;
    	return data;
    }

    /**
     * Parses a device report at protocol.curpos: 6-byte MAC, 4-byte IP, dt byte, 2-byte hsp, then
     * 1-byte-length dn (bound 32), mn (32) and dd (128), a 2-byte-length firmware version (1024),
     * an optional 1-byte-length version when bytes remain, and a tail of tagged fields. Returns
     * null on any parse error, which callers ack with 2.
     */
    DeviceInformation reportDeviceInfor(ProtocolData protocol, String szSVID)
    {
    	int len = 0;
    	byte [] bytes;
    	DeviceInformation deviceInfo = new DeviceInformation();

    	System.arraycopy(protocol.buf, protocol.curpos, bytes = deviceInfo.mac, 0, 6);
    	protocol.curpos += 6;

    	System.arraycopy(protocol.buf, protocol.curpos, bytes = deviceInfo.ip2, 0, 4);
		protocol.curpos += 4;

		deviceInfo.dt = protocol.buf[protocol.curpos++]&0xFF;
		// at and hp are fixed here rather than read from the packet.
		deviceInfo.at = 1;
		deviceInfo.hp = 8080;

		deviceInfo.hsp = ProtocolData.ntohs(protocol.buf, protocol.curpos)& 0xFFFF;
		protocol.curpos += 2;

		try {
			bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 1, 32);
			deviceInfo.dn = bytes;
			protocol.curpos++;
			// The length prefix is always stepped over, and the data only when getLNData returned
			// some.
			if(bytes!=null)
				protocol.curpos+=len = bytes.length;

			bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 1, 32);
			deviceInfo.mn = bytes;
			protocol.curpos++;
			if(bytes!=null)
				protocol.curpos+=bytes.length;

			bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 1, 128);
			deviceInfo.dd = bytes;
			protocol.curpos++;
			if(bytes!=null)
			protocol.curpos+=bytes.length;

			try {
				bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 2, 1024);
				deviceInfo.fwversion = bytes;
				protocol.curpos += 2;
				if(bytes!=null)
				{
					protocol.curpos+=bytes.length;
					deviceInfo.szFWVersion = new String(deviceInfo.fwversion);
				}
				else
					deviceInfo.szFWVersion = "No Version Info";
			} catch (Exception e) {
				DebugCenter.putDebug("Exception when parse F/W Version device info", 1);
				return null;
			}

			if(protocol.curpos < protocol.len + 6)
			{
				bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 1, 128);
				deviceInfo.ccversion = bytes;
				protocol.curpos++;
				if(bytes!=null)
				{
					protocol.curpos+=bytes.length;
					deviceInfo.szCCVersion = new String(deviceInfo.ccversion);
				}
				else
					deviceInfo.szCCVersion = "No Version Info";
			}
			else
			{
				deviceInfo.szCCVersion = "No Version Info";
				deviceInfo.ccversion = deviceInfo.szCCVersion.getBytes();
			}
			// Whatever follows is kept raw in extinfo and also walked as tag/length entries: tag 1
			// is IPv6 text and tag 2 a version text, while any other tag byte is passed over by
			// itself.
			len = protocol.len + 6 - protocol.curpos;
			if(len>0)
			{
				bytes = new byte[len];
				deviceInfo.extinfo = bytes;
				System.arraycopy(protocol.buf, protocol.curpos, bytes, 0, len);
				// optional tagged fields follow
				while(protocol.curpos < protocol.len + 6)
				{
					int tag = protocol.buf[protocol.curpos++]&0xFF;
					switch(tag)
					{
						case 1:
							bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 1, 128);
							deviceInfo.ip2_v6 = bytes;
							protocol.curpos++;
							if(bytes!=null)
							{
								protocol.curpos+=bytes.length;
								deviceInfo.szIPv6 = new String(deviceInfo.ip2_v6);
							}
						break;
						case 2:
							bytes = ProtocolData.getLNData(protocol.buf, protocol.curpos, 1, 128);
							protocol.curpos++;
							if(bytes!=null)
							{
								protocol.curpos+=bytes.length;
								deviceInfo.szVer = new String(bytes);
							}
							break;
						default:
							break;
						}
				}
			}
			// The IPv6 text from tag 1 is turned into address bytes here, after the tag walk.
			deviceInfo.ip2_v6 = InetAddress.getByName(deviceInfo.szIPv6).getAddress();
			deviceInfo.registeredServID = szSVID;
			return deviceInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    /**
     * Writes and flushes one packet under the agtout lock shared with close. It returns len, or -1
     * after closing the link on a write error. agtout must be non-null, so a connection must have
     * been opened before.
     */
    public int sendData2Master(byte[] data, int offset, int len)
    {
		synchronized (agtout)
		{
	        try {
	             agtout.write(data, offset, len);
	             agtout.flush();
	             return len;
	        }
	        catch (IOException e) {
	        	close();
	        	return -1;
	        }
		}
    }
    /**
     * Builds a reply by copying the received frame's first 8 bytes, setting bit 0x80 on the
     * subcommand, adding the ack byte and an optional payload, then rewriting the length field as
     * the total minus 6. For example, a keep-alive (80) ack with an 8-byte ID is 17 bytes long,
     * carries length 11 and has subcommand 208.
     */
    void sendAck2Master(ProtocolData protocol, int ack, byte [] szSVID)
    {
    	int len = 9;
    	if(szSVID!=null)
    		len += szSVID.length;
    	byte [] data = new byte[len];
    	System.arraycopy(protocol.buf, protocol.headerpos, data, 0, 8);
    	data[7] |= 0x80;
    	data[8] = (byte) ack;
    	if(szSVID!=null)
    		System.arraycopy(szSVID, 0, data, 9, szSVID.length);
    	int instinfolen = len-6;
		data[4] = (byte) ((instinfolen >> 8) & 0xFF);
		data[5] = (byte) (instinfolen & 0xFF);
    	sendData2Master(data, 0, len);
    }
    //===================== Common Functions ===========================================
    public static int b2int(byte high, byte low)
    {
    	// Combines two bytes big-endian into 0..65535; for example, 0x12, 0x34 gives 4660.
    	return ((high & 0xFF) << 8) + (low & 0xFF);
    }
    public static int b2int(byte p1,byte p2,byte p3,byte p4)
    {
    	// Four bytes big-endian. The 0xFFFFFFFF mask leaves an int unchanged, so a first byte of
    	// 0x80 or more gives a negative result; 0, 0, 1, 0 gives 256.
    	return ( (((p1 & 0xFF)<<24)&0xFFFFFFFF) + ((p2&0xFF)<<16) + ((p3&0xFF)<<8) + (p4&0xFF));
    }
}
