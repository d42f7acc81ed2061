/*
 * Runs the master side of the server exchange on a fixed timer. Each tick sends the local exchange
 * data to every online server and relays each server's remote data to all the others; every third
 * tick also sends an idle command. init must run before any other call, because it binds the
 * ExchangeManager singleton and the server records that ticks read. The start methods share one
 * Timer and cancel any earlier one; the stop methods cancel it and close each online server's
 * socket.
 */
package jcc.manager;

import java.util.Timer;
import java.util.TimerTask;

public class ExchangeMaster extends TimerTask
{
	Timer timer;
	/**
	 * Delay before the first tick and the interval between ticks, in milliseconds; it is read only
	 * when a timer is scheduled.
	 */
	public static long CHECK_PERIOD = 1000;
	private MainEventListener listener;
	private ExchangeManager exchangemanager;
	private ExchangeServerInfo localServerInfo = new ExchangeServerInfo();
	private ExchangeServerInfo masterServerInfo = new ExchangeServerInfo();
	private String szMasterServerID;
	private int timeCount = 0;
	private boolean substituteMasterRunning=false;
	
	int init(MainEventListener listener){
		this.listener = listener;
		exchangemanager = ExchangeManager.getInstance();
		localServerInfo = exchangemanager.getLocalServerInfo();
		masterServerInfo = exchangemanager.getMasterServerInfo();
		szMasterServerID = new String(masterServerInfo.m_ID);
		
		return 0;
	}
	
	public void start() {
		if(timer!=null){
			timer.cancel();
		}
		// A cancelled Timer cannot schedule again, so every start builds a new one.
		timer = new Timer();
		timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD, CHECK_PERIOD);
		DebugCenter.putDebug("Exchange Master was started." , 3);
	}
	
	public void stop(){
		DebugCenter.putDebug("Exchange Master was stopped, and disconnect all online slave cc servers." , 3);
		if(timer!=null){
			timer.cancel();
		}
		// Cancelling first means no later tick is scheduled while connections close; a tick
		// already running is not interrupted.
		Object[] servers = exchangemanager.getOnlineExchangeServers();
		if(servers==null){
			return;
		}
		for(int i=0;i<servers.length;i++){
			ExchangeServerInfo onlineServerInfo = (ExchangeServerInfo)servers[i];  
			SocketUser socketUser = onlineServerInfo.getSocketUser();
			if(socketUser!=null){
				socketUser.close();
			}
		}
	}
	
	public void restart(){
		localServerInfo = exchangemanager.getLocalServerInfo();
		masterServerInfo = exchangemanager.getMasterServerInfo();
		szMasterServerID = new String(masterServerInfo.m_ID);
		// The records are reloaded first, so the rebuild commands carry the current local server
		// ID.
		informSlavesRebuildCCNetwork();
		DebugCenter.putDebug("Exchange Master was restarted, and inform slaves to rebuild cc network." , 3);
	}
	
	public void startSubstituteMaster() {
		substituteMasterRunning = true;
		if(timer!=null){
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(MyUtils.newTimerTask(this), CHECK_PERIOD, CHECK_PERIOD);
		DebugCenter.putDebug("Substitute Master was started." , 3);
	}
	
	public void stopSubstituteMaster() {
		DebugCenter.putDebug("Substitute Master was stopped, and disconnect all online slave cc servers." , 3);
		substituteMasterRunning = false;
		if(timer!=null){
			timer.cancel();
		}
		Object[] servers = exchangemanager.getOnlineExchangeServers();
		if(servers==null){
			return;
		}
		for(int i=0;i<servers.length;i++){
			ExchangeServerInfo onlineServerInfo = (ExchangeServerInfo)servers[i];  
			SocketUser socketUser = onlineServerInfo.getSocketUser();
			if(socketUser!=null){
				socketUser.close();
			}
		}
	}
	
	public void exit(){
		
	}

	public void run()
	{
		// Any exception from a tick is logged and swallowed, so run never throws it to its caller.
		try{
			exchangeServerRoutine();
			// The post-increment compares the old value, so counts 0, 1 and 2 give false, false
			// and true. idleProcess therefore runs every third tick (about 3 seconds at the
			// default period), and the counter then restarts at 0.
			if(timeCount++>1){
				idleProcess();
				timeCount = 0;
			}
		}catch(Exception e){
			DebugCenter.putDebug("Exception in ExchangeMaster Running Timer ......", 2);
			e.printStackTrace();
		}
	}

	private void exchangeServerRoutine(){
		//全局路由更新
		Object[] servers = exchangemanager.getOnlineExchangeServers();
		// With no online servers the manager's local exchange data is cleared and nothing is sent.
		if(servers==null){
			exchangemanager.clearLocalExchangeData();
			return;
		}
		byte[] localExchangeData=exchangemanager.getLocalExchangeData();
		if(localExchangeData!=null){
			for(int i=0;i<servers.length;i++){
				ExchangeServerInfo onlineServerInfo = (ExchangeServerInfo)servers[i];  
				SocketUser socketUser = onlineServerInfo.getSocketUser();
				if(socketUser!=null){
					socketUser.sendData(localExchangeData,0,localExchangeData.length);
				}
			}
		}
		// Relay step: with online servers A, B and C, remote data from A reaches B and C only,
		// because the source is skipped by m_ID; servers with null sockets are passed over.
		for(int i=0;i<servers.length;i++){
			ExchangeServerInfo onlineServerInfo = (ExchangeServerInfo)servers[i];  
			byte[] remoteExchangeData=exchangemanager.getRemoteExchangeData(onlineServerInfo);
			if(remoteExchangeData!=null){
				for(int j=0;j<servers.length;j++){
					ExchangeServerInfo onlineServerInfo2 = (ExchangeServerInfo)servers[j];
					if(!onlineServerInfo.m_ID.equals(onlineServerInfo2.m_ID)){
						SocketUser socketUser = onlineServerInfo2.getSocketUser();
						if(socketUser!=null){							
							socketUser.sendData(remoteExchangeData,0,remoteExchangeData.length);
						}
					}
				}
			}
		}
	}
	
	private void idleProcess(){
		Object[] servers = exchangemanager.getOnlineExchangeServers();
		if(servers==null){
			return;
		}
		byte[] output = getIdleCommand(0);
		for(int i=0;i<servers.length;i++){
			ExchangeServerInfo onlineServerInfo = (ExchangeServerInfo)servers[i];
			SocketUser socketUser = onlineServerInfo.getSocketUser();
			if(socketUser!=null){
				socketUser.sendData(output,0,output.length);
			}
		}
	}
	
	/**
	 * Builds an 18-byte command: an 8-byte head (command 5, type 80), the first 8 bytes of the
	 * local ID at offsets 8–15, then the status high byte first at 16–17. For example, status 2000
	 * gives 0x07, 0xD0. The ID's bytes must number at least 8 or the copy throws.
	 */
	byte[] getIdleCommand(int status)
	{
		byte[] bhead;
		bhead = createProtocolHead(5, 80, 10 + 8); //8 是 server id

		int p = 8;
		System.arraycopy(localServerInfo.m_ID.getBytes(), 0, bhead, p, 8);
		p += 8;
		
		bhead[p++]=(byte)(status>>8&0xff);
		bhead[p++]=(byte)(status&0xff);				
		
		return bhead;
	}
	
	/**
	 * Fills the first 8 bytes of a len-byte array: the header flag, the length len - 6 (12 for an
	 * idle command), then command and type cut to their low 8 bits. Callers write from offset 8
	 * on.
	 */
	byte[] createProtocolHead(int command, int commandtype, int len)
	{
		byte[] head;
		int p=0;

		head = new byte[len];
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, head, p, ProtocolConstants.HEADERFLAG.length); //4
		p += 4;
		
		ProtocolData.htons((short) (len - 6), head, p); //len
		p += 2;
		
		head[p++] = (byte) command;     //command
		head[p++] = (byte) commandtype; //command type
		
		return head;
	}

	/**
	 * The status grows with array position: indices 0, 1, 2 get 2000, 4000, 6000. A server with a
	 * null socket still uses up its index.
	 */
	private void informSlavesRebuildCCNetwork(){
		Object[] servers = exchangemanager.getOnlineExchangeServers();
		if(servers==null){
			return;
		}
		byte[] output;
		for(int i=0;i<servers.length;i++){
			ExchangeServerInfo onlineServerInfo = (ExchangeServerInfo)servers[i];  
			SocketUser socketUser = onlineServerInfo.getSocketUser();
			if(socketUser!=null){
				output = getIdleCommand(i*2000+2000);
				socketUser.sendData(output,0,output.length);
			}
		}
	}
	
}
