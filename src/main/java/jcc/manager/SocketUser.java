/*
 * Base for a connection handler. init captures the socket's addresses and streams, run reads
 * framed packets and passes each complete one to the subclass's processData, and sendData writes
 * replies. A packet is a 6-byte header, whose start must match the protocol header flag and whose
 * bytes 4 and 5 give the body length in network order, followed by the body. Closing clears the
 * socket, tells the listener and releases the mutex; acquire checks the socket, so waiters fail
 * once the connection is gone.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 抽象类，控制客户单收到数据，协议处理。
 * 
 * 
 */
public abstract class SocketUser implements Runnable {
	/**
	 * Buffer capacity; init lowers it to 8 KB for every user type except 3, which keeps 32 KB.
	 */
	int MaxBufferSize = 32 * 1024;

	Socket socket = null;

	private DataInputStream din = null;

	private OutputStream os = null;

	private byte[] buffer = null;

	MainEventListener listener = null; // 事件监听器

	int id;
	MyMutex mutex;
	
	int ip;
	byte ip2[];
	int remoteport;
	String szRemoteIP;
	String szLocalIP;

	DeviceUser iDUser;
	InternalUser iIUser;
	ExchangeUser iEUser;
	ViewerUser iVUser;
	ExchangeManager exchangemanager;
	
	SocketUser(int id) {
		this.id = id;
		mutex = new MyMutex();
	}

	public int getIP() {
		return ip;
	}

	public byte[] getIP2() {
		return ip2;
	}

	public String getRemoteIP() {
		return szRemoteIP;
	}

	public int getRemotePort() {
		return remoteport;
	}

	public String getLocalIP() {
		return szLocalIP;
	}
	
	public int init(Socket s, MainEventListener listener, int userID) {
		if (userID != 3)
			MaxBufferSize = 8 * 1024;

		this.exchangemanager = ExchangeManager.getInstance();
		this.socket = s;
		this.listener = listener;

		try {
			byte remoteIP[] = s.getInetAddress().getAddress();
			ip = ((remoteIP[0] & 0xFF) << 24) | ((remoteIP[1] & 0xFF) << 16)
					| ((remoteIP[2] & 0xFF) << 8) | ((remoteIP[3] & 0xFF));
			ip2 = remoteIP;

			this.remoteport = s.getPort();
			szRemoteIP = s.getInetAddress().getHostAddress();
			szLocalIP = s.getLocalAddress().getHostAddress();
			din = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			os = s.getOutputStream();
			buffer = new byte[MaxBufferSize];
		} catch (IOException ie) {
			ie.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Synchronized and guarded by the null check, so repeated close or exceptionclose calls notify
	 * the listener only once per handler.
	 */
	protected synchronized void processCloseSocket() {
		if (socket == null) return; 
			try {
				socket.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			// Remove From socketmanager
			listener.closedConnection(SocketUser.this);
			socket = null;
			mutex.release();
	}

	public void close() {
		if (os == null) return;
		processCloseSocket();
	}

	public void exceptionclose() {
		if (os == null) return;
		processCloseSocket();
	}

	/**
	 * Closes the socket and releases the mutex like processCloseSocket, but does not notify the
	 * listener.
	 */
	public void closeDeviceConnection() {
		if (socket == null) return;

		try {
			socket.close();
		} catch (IOException ie) {
			ie.printStackTrace();
		}

		socket = null;
		mutex.release();
	}

	/**
	 * 循环读取对端发过来的包
	 */
	public void run() {
		// Polls every 300 ms until the main service reports ready before reading anything.
		while (Main.getReadyFlag() != 1) {
			// 等待服务就绪
			MyUtils.sleep(300);
		}

		while (true) {
			int len = 0, synLen = 0, receiveLen = 0, totalLen = 0, pos = 0, packLen = 0;
			try {
				// 读取6字节包头
				synLen = din.read(buffer, pos, 6);
				if (synLen > 0) {
					// 数据流不完整 补全
					while (synLen != 6) {
						receiveLen = din.read(buffer, synLen, 6 - synLen);
						if (receiveLen < 0) {
							this.close();
							break;
						}
						synLen += receiveLen;
					}
				}

				// 包头完整
				if (synLen == 6) {
					// 判断包头标志，第4、5字节为包体长度
					if (0 == ManagerConstants.memcmp(buffer, 0,
							ProtocolConstants.HEADERFLAG, 0,
							ProtocolConstants.HEADERFLAG.length)) {
						// Only reached when the header flag matches; a header with any other flag
						// is discarded and reading resumes with the next 6 bytes.
						int dataLength = ProtocolData.ntohs(buffer, 4) & 0xFFFF;
						// Rejects bodies that would not fit after the header; with the 8 KB
						// buffer, any length above 8186 closes the connection.
						if (dataLength > MaxBufferSize - 6) {// 包头加包体超过缓冲区大小
							this.close();
							return;
						}

						// 读取包体
						receiveLen = din.read(buffer, 6, dataLength);
						if (receiveLen > 0) {
							len = receiveLen;
						} else {
							// 异常 关闭
							this.close();
							return;
						}

						// Loops because one read can return only part of the body; each pass
						// appends at offset 6 + len.
						while (len != dataLength) {
							receiveLen = din.read(buffer, 6 + len, dataLength - len);
							if (receiveLen < 0) {
								this.close();
								return;
							}
							len += receiveLen;
						}

						// 数据流完整，处理
						processData(buffer, 0, 6 + dataLength);
					}

				} else if (synLen < 0) {
					this.close();
					break;
				}
			} catch (IOException e) {
				this.close();
				break;
			}
		}
		return;
	}

	/**
	 * Locks both this handler and the output stream, flushes every write and then pauses 100 ms;
	 * returns len on success, or closes the connection and returns -1 on failure.
	 */
	public synchronized int sendData(byte data[], int pos, int len) {
		
		synchronized (os) {
			try {
				os.write(data, pos, len);
				os.flush();
				MyUtils.sleep(100);
				return len;
			} catch (IOException e) {
				this.close();
				return -1;
			}
		}
	}

	public abstract void processDataFromInternal(ProtocolData data);

	public abstract void processData(byte data[], int pos, int len);

	public int getID() {
		return id;
	}

	boolean isValid() {

		if (socket == null)
			return false;

		return true;
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Checks the socket both before and after blocking, so a caller woken by the release in a
	 * close gets InterruptedException instead of using a dead connection.
	 */
	public void acquire() throws InterruptedException {
		if (socket == null)
			throw new InterruptedException();
		mutex.acquire();
		if (socket == null) {
			throw new InterruptedException();
		}
	}

	public void release() {
		mutex.release();
	}
	
	public void setDeviceUser(DeviceUser iDUser){
		this.iDUser = iDUser;
	}
	
	public void setInternalUser(InternalUser iIUser){
		this.iIUser = iIUser;
	}
	
	public void setExchangeUser(ExchangeUser iEUser){
		this.iEUser = iEUser;
	}
	
	public void setViewerUser(ViewerUser iVUser){
		this.iVUser = iVUser;
	}
}
