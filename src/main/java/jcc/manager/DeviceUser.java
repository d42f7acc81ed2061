/*
 * Serves one device connection. processProtocol reads each frame: a 6-byte header, then a command
 * type and subtype. It handles only type 137, dispatching on the subtype to parse device reports,
 * update DeviceInformation records through the listener, acknowledge the device and forward some
 * frames to the next server. Outgoing requests are built with createProtocolHead and sent with
 * sendData. Most then block in waitCmd on waitobj until the matching reply handler, called from
 * processProtocol, sets replycmd/replyack and notifies. Reply payloads reach the waiting caller
 * through the shared fields pi, tmpdir, tmpupc, tmpusc and devDirectURL. Since replycmd is a
 * single field, only one awaited reply per connection can be tracked at a time.
 */
package jcc.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jcc.webapp.admin.ApplicationServlet;

/**
 * Builds on ProtocolParser, constructed with argument 1. It relies on the inherited socket,
 * listener, sendData, sendAck and remote/local address getters.
 */
public class DeviceUser extends ProtocolParser
{
	private DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Device-reported time, in seconds, of the previous time-sync frame on this connection. 0
	 * means none has been seen yet, so the first sync never triggers the late-interval log.
	 */
	private int synctime = 0;
	/**
	 * Sequence byte passed with each session-history frame and incremented after each use. It
	 * wraps within the byte range, so 127 is followed by -128.
	 */
	byte historysequence = 0;
	/**
	 * Filled only by reportDeviceInfor, and only after a whole report has parsed without an
	 * exception.
	 */
	byte[] myMAC = new byte[6];
	DeviceInformation mydevinfo;

	DeviceUser()
	{
		super(1);
		// The single monitor that waitCmd sleeps on and that every reply handler notifies. It must
		// exist before any request is sent.
		waitobj = new Object();
	}

	@Override
	public void processDataFromInternal( ProtocolData obj )
	{
		// Frames coming from inside the server are relayed to the device unchanged, starting at
		// headerpos and covering len bytes.
		sendData(obj.buf, obj.headerpos , obj.len);
		return;
	}
	
	public void setDeviceInformation(DeviceInformation devinfo)
	{
		mydevinfo = devinfo;
	}

	public DeviceInformation getDeviceInformation()
	{
		return mydevinfo;
	}
	
	byte[] getMac()
	{
		return myMAC;
	}

	/**
	 * Parses a device-information body starting at obj.curpos, which is just after the two command
	 * bytes. The body holds: 6-byte MAC, 4-byte IP, 1-byte type, 2-byte network-order port, three
	 * fields with 1-byte length prefixes, a firmware version with a 2-byte prefix, an optional
	 * version field with a 1-byte prefix, then tagged extension items. obj.len + 6 is treated as
	 * the end offset. Any exception makes it return null; callers answer null with ack 2.
	 */
	DeviceInformation reportDeviceInfor(ProtocolData obj, String registeredServID )
	{
		DeviceInformation devinfo = new DeviceInformation();
		// The address fields come from the live connection, not from the payload.
		devinfo.usingIP = getIP2();
		devinfo.szUsingIP = getRemoteIP();
		devinfo.szCCSevIP = getLocalIP();  
		System.arraycopy(obj.buf, obj.curpos, devinfo.mac, 0, 6);
		obj.curpos += 6;
		System.arraycopy(obj.buf, obj.curpos, devinfo.ip2, 0, 4);
		obj.curpos += 4;
		devinfo.dt = (obj.buf[obj.curpos++] & 0xff);
		// These two values are fixed to 1 and 80 whatever the device sends.
		devinfo.at = 1;
		devinfo.hp = 80;
		devinfo.hsp = (ProtocolData.ntohs(obj.buf,obj.curpos) & 0xffff);
		obj.curpos += 2;
		try{
			// getLNData reads a field with a 1-byte length prefix (at most 32 here). The cursor
			// first skips the prefix, then skips the data only when the call returned bytes, so a
			// null result consumes just the prefix.
			devinfo.dn = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 32);
			obj.curpos++;
			if (devinfo.dn != null)
				obj.curpos += devinfo.dn.length;

			devinfo.mn = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 32);
			obj.curpos++;
			if (devinfo.mn != null)
				obj.curpos += devinfo.mn.length;
			
			devinfo.dd = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 128);
			obj.curpos++;
			if (devinfo.dd != null)
				obj.curpos += devinfo.dd.length;
			
			try{
				// The firmware version has a 2-byte prefix and a 1024 limit. A failure here logs
				// and returns at once instead of reaching the outer catch.
				devinfo.fwversion = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 1024);
				obj.curpos += 2;
				if (devinfo.fwversion != null) {
					obj.curpos += devinfo.fwversion.length;
					devinfo.szFWVersion = new String(devinfo.fwversion);
				}
				else
					devinfo.szFWVersion = "No Version Info";
			}catch(Exception e)
			{
				DebugCenter.putDebug("Exception when parse F/W Version device info", 2);
				return null;
			}
			
			// The version field is optional. If the frame ends after the firmware version, a
			// placeholder is stored both as the string and as its bytes, so later code can read
			// either without a null check.
			if (obj.curpos < obj.len + 6)
			{
				devinfo.ccversion = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 128);
				obj.curpos++;
				if (devinfo.ccversion != null) {
					obj.curpos += devinfo.ccversion.length;
					devinfo.szCCVersion = new String(devinfo.ccversion);
				}
				else
					devinfo.szCCVersion = "No Version Info";
			}
			else
			{
				devinfo.szCCVersion = "No Version Info";
				devinfo.ccversion = devinfo.szCCVersion.getBytes();
			}
			
			//save extension information
			int extinfolen = obj.len + 6 -obj.curpos;
			if (extinfolen > 0) {
				devinfo.extinfo = new byte[extinfolen];
				System.arraycopy(obj.buf, obj.curpos, devinfo.extinfo, 0, extinfolen);
				//parse them
				while (obj.curpos < obj.len + 6) {
					int eitype = obj.buf[obj.curpos++] & 0xff;
					switch( eitype ) {
					case 1:
						devinfo.ip2_v6 = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 128);
						obj.curpos++;
						if (devinfo.ip2_v6 != null) {
							obj.curpos += devinfo.ip2_v6.length;
							devinfo.szIPv6 = new String(devinfo.ip2_v6);
						}
						break;
					case 2:
						byte[] cc_in_version = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 128);
						obj.curpos++;
						if (cc_in_version != null) {
							obj.curpos += cc_in_version.length;
							devinfo.szVer = new String(cc_in_version);
						}
						break;
					default:
						break;
					}
				}
			}
			
			// Replaces the text bytes with the address resolved from szIPv6: 4 bytes for IPv4
			// text, 16 for IPv6. If szIPv6 is still null, getByName returns a loopback address.
			// The login methods check this array's length against 4.
			devinfo.ip2_v6 = InetAddress.getByName(devinfo.szIPv6).getAddress();
			
			// The MAC is copied into myMAC only once every earlier step has succeeded, so a failed
			// report leaves the previous MAC in place.
			System.arraycopy(devinfo.mac, 0, myMAC, 0, 6);
			
			devinfo.registeredServID = registeredServID;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return devinfo;
	}
	
	@Override
	void processProtocol(byte data[], int headerpos, int totallen)
	{
		ProtocolData obj = new ProtocolData();
		obj.socket = socket;
		obj.headerpos =	headerpos;
		obj.curpos = headerpos + 6;
		obj.buf	= data;
		obj.len = totallen;

		int curpos = obj.curpos;
		int headtype = data[curpos] & 0xff;
		int headsubtype = data[curpos + 1] & 0xff;
		
		obj.cmdtype = (short)headtype;
		obj.subcmd = (short)headsubtype;
		obj.curpos += 2;
		
		byte mac[] = new byte[6];
		byte pi[] = new byte[32];
		
		DeviceInformation di = null;
		byte[] logseq =	null;
		// Remembers the last subtype received. It appears only in the debug messages written by
		// waitCmd.
		currentcmd = headsubtype; 
		
		switch (headtype) {
		case 137:
			switch (headsubtype) {
			case 0: //report device information
				{
					// Waits three seconds before parsing. This holds up the thread running
					// processProtocol for that time.
					MyUtils.sleep(3000);
					// The frame is snapshotted before the listener sees obj, and that snapshot
					// (offset 0, totallen + 6 bytes) is what gets forwarded.
					byte bak_data[] = new byte[data.length];
					System.arraycopy(data, 0, bak_data, 0, data.length);
					byte[] localServerID = listener.getLocalServerID();
					di = reportDeviceInfor(obj,new String(localServerID));
					if( di == null )
					{
						sendAck(obj, 2, null);
						break;
					}
					// A report whose model name VersionManager rejects gets ack 2 and is never
					// passed to the listener.
					if( !VersionManager.IsSupportModelName(di.getModelName()))
					{
						sendAck(obj, 2, null);
						break;
					}
					// Listener result 0 means registered, and 3 earns exactly one retry. A
					// supported version gets ack 0 with extra reply data and is forwarded. An
					// unsupported version gets ack 1 whatever the result, after a single unchecked
					// retry on 3.
					int ret = listener.d2cReportDeviceInformation( obj, di, this );
					if( listener.isSupportDevice(di.szCCVersion))
					{
						//Send to next server
						if( ret == 0)
						{
							sendAck(obj, 0, getDeviceAdditionalReplyInfo(di) );
							listener.d2cFWD2NextServer( bak_data, 0, totallen + 6 );
						}
						else if( ret == 3 ){
							//report once more
							ret = listener.d2cReportDeviceInformation(obj, di, this);
							if (ret == 0) {
								sendAck(obj, 0,getDeviceAdditionalReplyInfo(di));
								listener.d2cFWD2NextServer( bak_data, 0, totallen + 6 );
							}
							else {
								sendAck(obj, ret, null);
							}
						}
						else
						{
							sendAck(obj, 2, null);
						}
						// Supported devices have the monitor flag cleared and unsupported ones
						// have it set. The flag is not touched on the model-rejection path above.
						di.setMonitorFlag(false);
						break;
					}
					else
					{
						if( ret == 3 )
							listener.d2cReportDeviceInformation(obj, di, this);
						sendAck( obj, 1, null);
						di.setMonitorFlag(true); 
						break;
					}
				}
			// No fall-through from case 0 reaches here, because every path inside it ends with
			// break.
			case 1: //update device information
				{
					byte bak_data[] = new byte[data.length];
					System.arraycopy(data, 0, bak_data, 0, data.length);
					byte[] localServerID2 = listener.getLocalServerID();
					di = reportDeviceInfor(obj, new String(localServerID2));
					if( di == null )
					{
						//FAILED!
						sendAck(obj, 2, null);
						break;
					}
					int ret2 = listener.d2cUpdateDeviceInformation(obj, di, this);
					// Forwarding happens only for a supported version with result 0. Any other
					// nonzero result is sent back to the device as the ack value.
					if( listener.isSupportDevice(di.szCCVersion))
					{
						if( ret2== 0 )
						{
							sendAck(obj, 0, null);
							//forward
							listener.d2cFWD2NextServer( bak_data, 0, totallen + 6 );
						}
						else
						{
							sendAck(obj, ret2, null);	
						}
					}
					else
						sendAck(obj, 1, null);
					break;
				}
			case 32: //time sync
				// Payload: a 6-byte MAC, then a 4-byte device time in seconds.
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				int systimesec = ProtocolData.ntohi(obj.buf, obj.curpos);
				obj.curpos += 4;
				di =listener.d2cTimeSync(mac, systimesec);
				if(di != null){
					// Logs when more than 30 s have passed since the previous sync on this
					// connection. For example, previous 1000 and current 1045 gives a logged
					// interval of 45. Skipped when synctime is still 0.
					if( systimesec - synctime > 30 && synctime != 0)
					{
						System.out.println(di.toString() + " - Timesync command comes too late, interval=" + (systimesec - synctime) + "s");
					}else if(synctime > 0){
					}
				}
				// Updated even when the listener did not find the device.
				synctime = systimesec;
				
				if (di == null)
					sendAck(obj, 2, null);
				else {
					if( listener.isSupportDevice(di.szCCVersion) )
					{
						// Reply payload: 4 bytes holding System.currentTimeMillis truncated to
						// int, i.e. its low 32 bits, then a 2-byte dsr value.
						byte[] rtbuf = new byte[6];
						int ntime = (int) System.currentTimeMillis();
						ProtocolData.htoni(ntime, rtbuf, 0);
						ProtocolData.htons((short) di.dsr, rtbuf, 4);
						sendAck(obj, 0, rtbuf);
						// The update flag is cleared only for device type 2 and only after a
						// successful ack.
						if (di.getDeviceType() == 2
								&& di.updateFlag == 1) {
							di.updateFlag = 0;
						}
					}
					else
						sendAck(obj, 1, null);
				}
				break;
			// Layout: MAC, 16-byte sequence, 4-byte time, log text with a 2-byte prefix (at most
			// 256), then two optional flag bytes. The flags default to 255 when the frame ends
			// before them.
			case 33: //send log
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				if( !listener.isSupportDevice(mac) )
				{
					sendAck(obj, 1, null);
				}				
				else
				{
					logseq = new byte[16];
					System.arraycopy(obj.buf, obj.curpos, logseq, 0, 16);
					obj.curpos += 16;
					int logtime = ProtocolData.ntohi(obj.buf, obj.curpos);
					obj.curpos += 4;
					byte[] logdata = null;
					try {
						logdata = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 256);
						obj.curpos += 2; 
						if (logdata != null)
							obj.curpos += logdata.length;
					} catch (Exception e) {
						sendAck(obj, 2, null);
						break;
					}
					int rss_flag = 255;
					int usb_flag = 255;
					if (obj.curpos < obj.len + 6) {
						rss_flag = obj.buf[obj.curpos++] & 0xff;
						usb_flag = obj.buf[obj.curpos++] & 0xff;
					}
						
					// An empty log is acknowledged as success without calling the listener.
					if (logdata == null) {
						sendAck(obj, 0, null);
					}
					else {
						int ret = listener.d2cSendLog(mac, logtime, logdata,logseq, rss_flag,usb_flag);
						sendAck(obj, ret, null);
					}
				}
				break;
				
			// Same header as a log, but the text may reach 1024 bytes, no trailing flags are read
			// and the cursor is not advanced past the text. The connection's history sequence byte
			// goes to the listener.
			case 34: //send session history
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				if( !listener.isSupportDevice(mac) )
				{
					sendAck(obj, 1, null);
				}		
				else
				{
					logseq = new byte[16];
					System.arraycopy(obj.buf, obj.curpos, logseq, 0, 16);
					obj.curpos += 16;
					int logtime = ProtocolData.ntohi(obj.buf, obj.curpos);
					obj.curpos += 4;
					byte[] logdata = null;
					try {
						logdata = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 1024);

						if (logdata == null) {
							sendAck(obj, 0, null);
						}
						else {
							int ret = listener.d2cSendSessionHistory(mac,
									logtime,
									logdata,
									logseq, (byte)(historysequence++));
							sendAck(obj, ret, null);
						}
					} catch (Exception e) {
						sendAck(obj, 2, null);
						break;
					}
				}
				break;
				
			// Two blocks, each with a 2-byte prefix (at most 256 and 512), then the optional flag
			// bytes. Whatever the listener returns becomes the ack value.
			case 48: //event trap
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				if( !listener.isSupportDevice(mac) )
				{
					sendAck(obj, 1, null);
				}	
				else{
					logseq = new byte[16];
					System.arraycopy(obj.buf, obj.curpos, logseq, 0, 16);
					obj.curpos += 16;
					int traptime = ProtocolData.ntohi(obj.buf, obj.curpos);
					obj.curpos += 4;
					byte[] trapdata = null;
					try {
						trapdata = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 256);
						obj.curpos += 2;
						if (trapdata != null)
							obj.curpos += trapdata.length;
					} catch (Exception e) {
						sendAck(obj, 2, null);
						break;
					}
	
					byte[] trapdata2 = null;
					try {
						trapdata2 = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 512);
						obj.curpos += 2;
						if (trapdata2 != null)
							obj.curpos += trapdata2.length;
					}catch(Exception e)
					{
						sendAck(obj, 2, null);
						break;
					}
	
					int rss_flag = 255;
					int usb_flag = 255;
					if (obj.curpos < obj.len + 6) {
						rss_flag = obj.buf[obj.curpos++] & 0xff;
						usb_flag = obj.buf[obj.curpos++] & 0xff;
					}
						
					sendAck(
							obj,
							listener.d2cEventTrap(mac, traptime,
									trapdata,trapdata2, logseq,rss_flag,usb_flag), null);
				}
				break;
			// Install info may arrive in several packets. Sequence 0 or 1 starts a new list, and
			// any packet is appended. On 0 or 2, all chunks are joined into installinfo.
			case 64: //update device install information
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				if( !listener.isSupportDevice(mac) )
				{
					sendAck(obj, 1, null);
				}	
				else{
					// The original frame is forwarded as soon as the device passes the support
					// check, before its content is parsed or acknowledged.
					listener.d2cFWD2NextServer( data, 0, totallen + 6 );
					int deviceinfo_sequencenum = obj.buf[obj.curpos++] & 0xff;
					
					di = listener.d2cGetOnlineDevice4PLC(mac);
					if (di == null)
						sendAck(obj, 2, null);
					else {
						
						// Records whether the previous install info was complete before this
						// series resets binstInfoUpdate; the listener receives it.
						boolean installinfoupdatedbeforeflag = di.binstInfoUpdate;
						//0: single packet, 1: first packet, 2: last packet
						if( deviceinfo_sequencenum==0 || deviceinfo_sequencenum==1 )
						{
							di.binstInfoUpdate = false;
							if( di.instInfoLst == null )
							{
								di.instInfoLst = new ArrayList<ByteBuffer>();
							}else
							{
								di.instInfoLst.clear();
							}
						}
						try {
							byte[] result = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 4096);
							
							// Appends to the list created or cleared by the last sequence 0 or 1
							// packet. An exception while reading the block gets ack 2.
							di.instInfoLst.add(ByteBuffer.wrap(result));
							sendAck(obj, 0, null);
						}catch(Exception e)
						{
							sendAck(obj, 2, null);
						}
						
						if(deviceinfo_sequencenum==0 || deviceinfo_sequencenum==2 )
						{
							// Chunks are joined in arrival order. For example, chunks of 100 and
							// 40 bytes yield a 140-byte installinfo.
							int totalLen = 0;
							for(int i=0; i<di.instInfoLst.size(); i++)
							{
								totalLen += ((ByteBuffer) di.instInfoLst.get(i)).array().length;
							}
							byte[] oldinstallinfo =null;
							// Snapshot of the previous install info. Case 65 restores it when the
							// listener asks for a dongle reset.
							if( di.installinfo == null )
								oldinstallinfo = null;
							else
							{
								oldinstallinfo = new byte[di.installinfo.length];
								System.arraycopy(di.installinfo, 0, oldinstallinfo, 0, di.installinfo.length);
							}
							di.installinfo = new byte[totalLen];
							int formPos = 0;
							for(int i=0; i<di.instInfoLst.size(); i++)
							{
								ByteBuffer buffer = (ByteBuffer) di.instInfoLst.get(i);
								for(int j=0; j<buffer.array().length; j++)
								{
									di.installinfo[formPos++] = buffer.array()[j];
								}
							}
							di.binstInfoUpdate = true;
							//Save install information to DB immediately and notify SelfDetect
							listener.d2cUpdateDevInstallInfo4PLC(mac, di, installinfoupdatedbeforeflag);
							DebugCenter.putDebug(di.toString()+"InstallInfo: "+(new String(di.installinfo)).replace('\n', ' '), 2);
							// The snapshot is attached only after the listener update and the
							// debug log.
							di.oldinstallinfo = oldinstallinfo;
						}
					}
				}
				break;
				
			// Requires install info already present for this device; otherwise the ack is 2. The
			// first byte is a sequence flag like the one for install info. childstatus 0 triggers
			// the install-info check and forwarding.
			case 65: //update device status
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				
				if( !listener.isSupportDevice(mac) )
				{
					sendAck(obj, 1, null);
				}		
				else
				{
					String UID = "DEVICE";
					
					byte device_status = obj.buf[obj.curpos++];
					byte childstatus = obj.buf[obj.curpos++];
					
					di = listener.d2cGetOnlineDevice4PLC(mac);
					if( di!=null && di.installinfo != null )
					{
						if( device_status==0 || device_status==1 )
						{
							if( di.sttsInfoLst == null )
							{
								di.sttsInfoLst = new ArrayList<ByteBuffer>();
							}else
							{
								di.sttsInfoLst.clear();
							}
						}
						try {
							byte[] result = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 4096);
							
							String result_str = new String( result );
							// Null characters become '0' and line breaks become spaces in the
							// logged text only. The stored buffer keeps the raw bytes.
							result_str = result_str.replace( '\000', '0');
							result_str = result_str.replace( '\n', ' ');
							result_str = result_str.replace( '\r', ' ');
							// Without a list created by a first packet, the chunk is rejected.
							// This break leaves case 65, so neither aggregation nor forwarding
							// happens.
							if( di.sttsInfoLst == null)
							{
								DebugCenter.putDebug("##### DeviceUser StatusInfo(no first packet yet) - " + di.toString() +": " + result_str, 0);
								sendAck(obj, 2, null);
								
								break;
							}
							di.sttsInfoLst.add(ByteBuffer.wrap(result));
							sendAck(obj, 0, null);

							DebugCenter.putDebug("##### DeviceUser StatusInfo: " + result_str, 2);
						}catch(Exception e)
						{
							sendAck(obj, 2, null);
						}
						
						if( device_status==0 || device_status==2 )
						{
							int totalLen = 0;
							for(int i=0; i<di.sttsInfoLst.size(); i++)
							{
								totalLen += ((ByteBuffer) di.sttsInfoLst.get(i)).array().length;
							}
							byte[] total_statusinfo = new byte[totalLen];
							int formPos = 0;
							for(int i=0; i<di.sttsInfoLst.size(); i++)
							{
								ByteBuffer buffer = (ByteBuffer) di.sttsInfoLst.get(i);
								for(int j=0; j<buffer.array().length; j++)
								{
									total_statusinfo[formPos++] = buffer.array()[j];
								}
							}
							
							// The listener compares the old and new install info. A non-empty
							// returned id restores the previous install info. Unless the local
							// server's running role is 1, it also sends that id to the device
							// through resetDeviceDongleID.
							if( childstatus == 0 )
							{
								DebugCenter.putDebug( "##### DeviceUser get all device status report(0x41), and forward to master cc server.", 2);
								String reset_dongleid = listener.updateDeviceInstall4PLC( di.oldinstallinfo, di.installinfo, di.getMAC(), di.getIP(), 
																							di.registeredServID, di );
								//If no dongleid in the device, reset it
								if( reset_dongleid != null && reset_dongleid.length() > 0 )
								{
									if( di.oldinstallinfo != null )
										di.installinfo = di.oldinstallinfo;
									if( listener.getLocalServerRunningRole() != 1 )
									{
										resetDeviceDongleID( reset_dongleid );
										DebugCenter.putDebug( "##### DeviceUser reset device dongle ID: " + reset_dongleid.replace('\n',' '), 2);
									}
								}
							}
							// The status is stored whatever childstatus is. Only the dongle check
							// above depends on childstatus being 0.
							listener.updateDeviceStatus4PLC(mac, total_statusinfo, childstatus, UID);
						}
						if( childstatus == 0 )
						{
							// Forwards 6 + obj.len bytes of the original buffer from offset 0.
							listener.d2cFWD2NextServer( data, 0, 6 + obj.len);
						}
					}
					else
						sendAck(obj, 2, null);
				}
				break;
			// Same chunk handling as device status, but it does not require install info and has
			// no dongle handling.
			case 72: //update device monitoring information
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				
				if( !listener.isSupportDevice(mac) )
				{
					sendAck(obj, 1, null);
				}
				else
				{
					String UID = "DEVICE";
					byte device_status = obj.buf[obj.curpos++];
					byte childstatus = obj.buf[obj.curpos++];
					
					di = listener.d2cGetOnlineDevice4PLC(mac);
					if (di == null)
						sendAck(obj, 2, null);
					else {
						
						if( device_status==0 || device_status==1 )
						{
							if( di.monitInfoLst == null )
							{
								di.monitInfoLst = new ArrayList<ByteBuffer>();
							}else
							{
								di.monitInfoLst.clear();
							}
						}
						try {
							byte[] result = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 4096);
							
							di.monitInfoLst.add(ByteBuffer.wrap(result));
							sendAck(obj, 0, null);
							String result_str = new String( result );
							result_str = result_str.replace( '\000', '0');
							result_str = result_str.replace( '\n', ' ');
							DebugCenter.putDebug( "##### DeviceUser MonitInfo: " + result_str, 2);
						}catch(Exception e)
						{
							sendAck(obj, 2, null);
						}
						
						if( device_status==0 || device_status==2 )
						{
							int totalLen = 0;
							for(int i=0; i<di.monitInfoLst.size(); i++)
							{
								totalLen += ((ByteBuffer) di.monitInfoLst.get(i)).array().length;
							}
							byte[] total_statusinfo = new byte[totalLen];
							int formPos = 0;
							for(int i=0; i<di.monitInfoLst.size(); i++)
							{
								ByteBuffer buffer = (ByteBuffer) di.monitInfoLst.get(i);
								for(int j=0; j<buffer.array().length; j++)
								{
									total_statusinfo[formPos++] = buffer.array()[j];
								}
							}
							listener.updateDeviceMonitoringInfo(mac, total_statusinfo, childstatus, UID);
						}
						
						if( childstatus == 0 )
						{
							//Forward message to next server
							listener.d2cFWD2NextServer( data, 0, 6 + obj.len);
						}
					}
				}
				break;
			case 67: //send template files
				System.arraycopy(obj.buf, obj.curpos, mac, 0, 6);
				obj.curpos += 6;
				// This value goes to the listener and also serves as the byte budget in
				// sendTemplateFiles2Device.
				int templateTS = ProtocolData.ntohi(obj.buf, obj.curpos);
				obj.curpos += 4;
				
				try{
					di =listener.d2cGetTemplateFiles(mac, templateTS);
					if (di == null)
						sendAck(obj, 2, null);
					else {
						
						// Success sends no ack here; only a failure is acknowledged, with 2. The
						// monitor flag is set in both cases.
						if( sendTemplateFiles2Device(di,templateTS) < 0)
							sendAck(obj, 2, null);

						di.setMonitorFlag(true);
					}
				}catch(Exception e)
				{
					sendAck(obj, 2, null);
				}
				break;
			// Layout: ack byte, 32-byte pi, 4 bytes that are read and discarded, then three fields
			// with 1-byte prefixes. These are stored in instance fields before loginPLCReply wakes
			// the caller of loginUser2Device4PLC, which copies them.
			case 196: //PLC login reply
				{
						byte ack = obj.buf[obj.curpos++];
						if( ack !=0 )
						{
							loginPLCReply(2,null);
							DebugCenter.putDebug("Failed to login to device for PLC (0xC4), ack="+ack, 2);
							break;
						}
						System.arraycopy(obj.buf, obj.curpos, pi, 0, 32);
						obj.curpos += 32;
						
						byte[] plc_dir = new byte[4];
						System.arraycopy(obj.buf, obj.curpos, plc_dir, 0, 4);
						obj.curpos += 4;
						try{
							tmpdir = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 32);
							if( tmpdir == null )
								obj.curpos++;
							else
								obj.curpos += 1 + tmpdir.length;
							
							tmpupc = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 32);
							if( tmpupc == null )
								obj.curpos++;
							else
								obj.curpos += 1 + tmpupc.length;
							
							tmpusc = ProtocolData.getLNData(obj.buf, obj.curpos, 1, 32);
							if( tmpusc == null )
								obj.curpos++;
							else
								obj.curpos += 1 + tmpusc.length;
						}catch(Exception e)
						{
							// A parse failure signals status 2 while still handing over the 32
							// bytes already read.
							loginPLCReply(2,pi);
							DebugCenter.putDebug("Exception when parse 0xC4 from device", 2);
							break;
						}

						loginPLCReply(ack, pi);
						break;
				}
			case 197: //kill PLC login reply
				{
						byte dev_ack = obj.buf[obj.curpos++];
						// killPLCLoginReply has an empty body, so this reply changes no state and
						// wakes no waiter.
						killPLCLoginReply(dev_ack);
	
						break;
				}
			case 194: //set device status reply
				{
					byte dev_ack = obj.buf[obj.curpos++];
					setDeviceStatusByPLCReply(dev_ack);
					break;
				}
			case 198: //direct web access login reply
				{
					byte dev = obj.buf[obj.curpos++];
					try{
					// The URL has a 2-byte prefix (at most 512) and is left in devDirectURL for
					// loginDeviceDirectAccess to copy.
					devDirectURL = ProtocolData.getLNData(obj.buf, obj.curpos, 2, 512);
					if (devDirectURL == null)
						obj.curpos += 2;
					else
						obj.curpos += 2+ devDirectURL.length;
					}catch(Exception e)
					{
						loginDeviceDirectAccessReply(2);
						DebugCenter.putDebug("Exception when parse 0xC6 from device", 2);
					}
					loginDeviceDirectAccessReply(dev);
					break;
				}
			case 199: //redundant port status reply
				{
					byte dev_ack = obj.buf[obj.curpos++];
					setDevRedundantPortStatusReply(dev_ack);
					break;
				}
			case 201: //port property reply
				{
					byte dev_ack = obj.buf[obj.curpos++];
					setDevPortPropertyReply(dev_ack);
					break;
				}
			// Subtypes 202 to 204 read one status byte and take no further action.
			case 202:
				{
					byte res = obj.buf[obj.curpos++];
					break;
				}
			case 203:
				{
					byte res = obj.buf[obj.curpos++];
					break;
				}
			case 204:
				{
					byte res = obj.buf[obj.curpos++];
					break;
				}
			default:
				break;
			}
			// Every subtype that set di also refreshes the device's online state, including the
			// report and time-sync cases.
			if( di !=null )
				listener.d2cOnlineRefresh(di);
			break;
		default:
			break;
		}

		return;
	}

	/**
	 * Allocates the whole packet and writes a 4-byte HEADERFLAG, a 2-byte network-order length
	 * equal to totallen - 6, then cmd1 and cmd2. The body starts at offset 8. For example,
	 * totallen 40 gives a length field of 34.
	 */
	byte[] createProtocolHead(int cmd1, int cmd2, int totallen) {
		byte rt[] = new byte[totallen];
		int curpos = 0;
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, rt, curpos,
				ProtocolConstants.HEADERFLAG.length);
		curpos += 4;
		ProtocolData.htons((short) (totallen - 6), rt,
				curpos);
		curpos += 2;
		rt[curpos++] = (byte) cmd1;
		rt[curpos++] = (byte) cmd2;
		return rt;
	}
	
	Object waitobj;
	/**
	 * These are volatile so the waiting thread sees the reader thread's writes. Requesters clear
	 * replycmd to 0 before sending and after waiting, and reply handlers set it to the reply's
	 * subtype.
	 */
	volatile int currentcmd = 0;
	volatile int replycmd = 0;
	volatile int replyack = 0;
	/**
	 * The 32-byte value from the last successful 196 reply; it is null after a failed one.
	 */
	byte[] pi;
	byte[] tmpdir;
	byte[] tmpupc;
	byte[] tmpusc;
	byte[] devDirectURL;
	
	//Waits for the reply of the given command, extending the wait while no reply has arrived
	private int waitCmd(int flag)
	{
		try{
			synchronized(waitobj)
			{
				if( replycmd != flag )
				{
					waitobj.wait(1000);
					
					if( replycmd != flag )
					{
						if( replycmd == 0 )
						{
							waitobj.wait(3000); 
							DebugCenter.putDebug("##### 2nd waiting: 0x"+Integer.toHexString(flag) + ", reply: 0x"+Integer.toHexString(replycmd) + ", cmd: 0x"+Integer.toHexString(currentcmd), 2); 
							if( replycmd != flag )
							{
								if( replycmd == 0 )
								{
									
									waitobj.wait(5000);
									DebugCenter.putDebug("##### 3rd waiting: 0x"+Integer.toHexString(flag) + ", reply: 0x"+Integer.toHexString(replycmd) + ", cmd: 0x"+Integer.toHexString(currentcmd), 2); 
									if( replycmd != flag )
									{
										if( replycmd == 0 )
										{
											waitobj.wait(7000);
											DebugCenter.putDebug("##### 4th waiting: 0x"+Integer.toHexString(flag) + ", reply: 0x"+Integer.toHexString(replycmd) + ", cmd: 0x"+Integer.toHexString(currentcmd), 2); 
								
										}
									}
								}
							}
						}
					}
				}
			}
			
			// Read outside the lock; volatile keeps this read current.
			if( replycmd == flag )
			{
				if( replyack == 0 )
					return 0;
				else
					return -1;
			}
			else
			{
				DebugCenter.putDebug("##### Wait reply 0x"+Integer.toHexString(flag)+" time out"
						 +", cmd: 0x"+Integer.toHexString(currentcmd) , 2); 
				return -1;
			}
		}catch(InterruptedException exp)
		{
			DebugCenter.putDebug("##### Wait reply 0x"+Integer.toHexString(flag)+" time out because of exception"
					+", cmd: 0x"+Integer.toHexString(currentcmd) , 2);
		}
		return -1;
	}
	
	/**
	 * Sends subcommand 69 with the 32-byte pi. It waits for no reply, so ack stays 0 and the
	 * result is always 0.
	 */
	public int killUserPLCLogin( byte[] pi_ptr )
	{
		byte pkg[] = createProtocolHead(137, 69, 8 + 32);
		int curpos = 8;
		System.arraycopy(pi_ptr, 0, pkg, curpos, 32);
		curpos += 32;

		replycmd = 0;
		sendData(pkg, 0, curpos);
		int ack = 0;
		replycmd = 0;
		
		if( ack == -1 )
			return 2;
		else
			return 0;
	}
	
	void killPLCLoginReply( int dev_ack )
	{
	}
	
	/**
	 * The IPv6 extension is added only when neither the session address nor the device's ip2_v6 is
	 * 4 bytes long. The reply is recorded by processProtocol, so this must not run on the thread
	 * that reads this connection, or waitCmd would always time out.
	 */
	public int loginUser2Device4PLC( Session se, DeviceInformation plcinfo )
	{
		int len = 0;
		if( se.uip_v6.length != 4 && plcinfo.ip2_v6.length != 4 )  //IPv6 extension needed
		{
			//EI + IPV6Length + IPV6 byte array
			len = 1 + 1 + se.uip_v6.length;
		}
				
		// Body: 4-byte time, 4-byte IPv4 address, 128-byte se.ei, user and password with 1-byte
		// prefixes, then the optional IPv6 item (tag 1, length, address bytes).
		byte pkg[] = createProtocolHead(137, 68, 8 
				+ 4 + 4 + 128
				+ ProtocolData.calcLPNLength(se.un, 1)
				+ ProtocolData.calcLPNLength(se.psw, 1) + len);
		int curpos = 8;
		//low 32 bits of the system time in milliseconds
		long systime = System.currentTimeMillis();
		// Written least significant byte first, unlike the network-order fields elsewhere in this
		// packet.
		pkg[curpos++] = (byte) ((systime) & 0xff);
		pkg[curpos++] = (byte) ((systime >> 8) & 0xff);
		pkg[curpos++] = (byte) ((systime >> 16) & 0xff);
		pkg[curpos++] = (byte) ((systime >> 24) & 0xff);
		System.arraycopy(se.uip, 0, pkg, curpos, 4);
		curpos += 4;
		System.arraycopy(se.ei, 0, pkg, curpos, 128);
		curpos += 128;
		curpos += ProtocolData.putLNData(se.un, 1,
				pkg, curpos);
		curpos += ProtocolData.putLNData(se.psw, 1,
				pkg, curpos);
		if( len > 0 )
		{
			//Put EI
			pkg[curpos++] = 1;
			
			pkg[curpos++] = (byte)(se.uip_v6.length);
			System.arraycopy(se.uip_v6, 0, pkg, curpos, se.uip_v6.length);
			curpos += se.uip_v6.length;

		}
		
		replycmd = 0;
		sendData(pkg, 0, curpos);
		
		int ack = waitCmd(196);
		replycmd = 0;
		listener.d2cOnlineRefresh(plcinfo);
		// Success needs a matching 196 reply with ack 0 and a non-null pi. The reply fields are
		// copied so later replies on this connection cannot change plcinfo's arrays.
		if( ack == -1 )
			plcinfo.ack = 2;
		else if( pi == null )
			plcinfo.ack = 2;
		else
		{
			plcinfo.pi = new byte[32];
			System.arraycopy( pi, 0, plcinfo.pi, 0, 32 );
			if( tmpdir == null )
				plcinfo.tmpdir = null;
			else
			{
				plcinfo.tmpdir = new byte[tmpdir.length];
				System.arraycopy( tmpdir, 0, plcinfo.tmpdir, 0, tmpdir.length );
			}
			if( tmpupc == null )
				plcinfo.tmpupc = null;
			else
			{
				plcinfo.tmpupc = new byte[tmpupc.length];
				System.arraycopy( tmpupc, 0, plcinfo.tmpupc, 0, tmpupc.length );
			}
			if( tmpusc == null )
				plcinfo.tmpusc = null;
			else
			{
				plcinfo.tmpusc = new byte[tmpusc.length];
				System.arraycopy( tmpusc, 0, plcinfo.tmpusc, 0, tmpusc.length );
			}
			plcinfo.ack = 0;
		}
		return plcinfo.ack;
	}		
	
	/**
	 * Publishes the reply to waitCmd. pi is nulled on failure so the requester treats it as failed
	 * even if the ack check passes.
	 */
	void loginPLCReply( int dev_ack, byte[] pi_ptr )
	{
		replycmd = 196;
		replyack = dev_ack;
		if( dev_ack != 0 )
			pi = null;
		else
			pi = pi_ptr;
		synchronized( waitobj ){
			waitobj.notify();
		}
		
	}
	
	/**
	 * Body: 32-byte pi, 2-byte big-endian length, then se. When se begins with "DELCN=", no reply
	 * is awaited and the result is 0.
	 */
	public int setDeviceStatusByPLC( DeviceInformation plcinfo, byte []se )
	{
		int len = se.length;
		
		byte pkg[] = createProtocolHead(137, 66, 8 + 32 
				+ 2 + len);
		int curpos = 8;

		System.arraycopy(plcinfo.pi, 0, pkg, curpos, 32);
		curpos += 32;
		pkg[curpos++] = (byte) (((len) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((len) & 0xff );
		System.arraycopy(se, 0, pkg, curpos, len);
		curpos += len;
		replycmd = 0;
		sendData(pkg, 0, curpos);
		int ack = 0;
		//No reply is awaited for a "DELCN=" command
		if( (se[0] != 'D') || (se[1] != 'E') || (se[2] != 'L') || (se[3] != 'C') || (se[4] != 'N')|| (se[5] != '=') )
			ack = waitCmd(194);
		replycmd = 0;
		listener.d2cOnlineRefresh(plcinfo);
		if( ack == -1 )
			plcinfo.ack = 2;
		else
			plcinfo.ack = 0;
		return plcinfo.ack;
	}

	void setDeviceStatusByPLCReply( int dev_ack )
	{
		replycmd = 194;
		replyack = dev_ack;
		if( dev_ack != 0 )
		{
			DebugCenter.putDebug("##### ??? Failed to set device status, ack="+dev_ack, 2);
		}
		synchronized( waitobj ){
			waitobj.notify();
		}
	}
	
	/**
	 * Port, status and the data length are each written as 2 bytes, high byte first, after the
	 * 32-byte pi. The method then waits for reply 199.
	 */
	public int setDevRedundantPortStatus( DeviceInformation plcinfo, byte []se, int port, int status )
	{
		int len = se.length;
		
		byte pkg[] = createProtocolHead(137, 71, 8 + 32 
				+ 2 + 2 + 2 + len);
		int curpos = 8;

		System.arraycopy(plcinfo.pi, 0, pkg, curpos, 32);
		curpos += 32;		
		pkg[curpos++] = (byte) (((port) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((port) & 0xff );
		pkg[curpos++] = (byte) (((status) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((status) & 0xff );
		pkg[curpos++] = (byte) (((len) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((len) & 0xff );
		System.arraycopy(se, 0, pkg, curpos, len);
		curpos += len;
		replycmd = 0;
		sendData(pkg, 0, curpos);
		
		int ack = waitCmd(199);
		replycmd = 0;
		listener.d2cOnlineRefresh(plcinfo);
		if( ack == -1 )
			plcinfo.ack = 2;
		else
			plcinfo.ack = 0;
		return plcinfo.ack;
	}

	void setDevRedundantPortStatusReply( int dev_ack )
	{
		replycmd = 199;
		replyack = dev_ack;
		if( dev_ack != 0 )
		{
			DebugCenter.putDebug("##### ??? Failed to set device(PN9108) redundant port status, ack="+dev_ack, 2);
		}
		synchronized( waitobj ){
			waitobj.notify();
		}
	}
	
	/**
	 * pid takes one byte, and brate and bits two bytes each, high byte first. For example, brate
	 * 9600 becomes 0x25, 0x80. Reply 201 is awaited.
	 */
	public int setDevPortProperty( DeviceInformation plcinfo, int pid, int brate, int bits, byte []se )
	{
		int len = se.length;
		
		byte pkg[] = createProtocolHead(137, 73, 8 + 32 
				+ 1 + 2 + 2 + 2 + len);
		int curpos = 8;

		System.arraycopy(plcinfo.pi, 0, pkg, curpos, 32);
		curpos += 32;
		pkg[curpos++] = (byte) ((pid ) & 0xff );	
		pkg[curpos++] = (byte) (((brate) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((brate) & 0xff );
		pkg[curpos++] = (byte) (((bits) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((bits) & 0xff );
		pkg[curpos++] = (byte) (((len) >> 8) & 0xff);
		pkg[curpos++] = (byte) ((len) & 0xff );
		System.arraycopy(se, 0, pkg, curpos, len);
		curpos += len;
		replycmd = 0;
		sendData(pkg, 0, curpos);
		
		int ack = waitCmd(201);
		replycmd = 0;
		listener.d2cOnlineRefresh(plcinfo);
		if( ack == -1 )
			plcinfo.ack = 2;
		else
			plcinfo.ack = 0;
		return plcinfo.ack;
	}
	
	void setDevPortPropertyReply( int dev_ack )
	{
		replycmd = 201;
		replyack = dev_ack;
		if( dev_ack != 0 )
		{
			DebugCenter.putDebug("##### ??? Failed to set device port property, ack="+dev_ack, 2);
		}
		synchronized( waitobj ){
			waitobj.notify();
		}
	}
	
	/**
	 * Body: 32-byte pi, protocol byte, port via htons, 4-byte IPv4 address, user name with a
	 * 1-byte prefix, then the optional IPv6 item. Success needs ack 0 from reply 198 and a URL in
	 * devDirectURL, which is copied into plcinfo.
	 */
	public int loginDeviceDirectAccess( Session se, DeviceInformation plcinfo, int proto, int port )
	{
		int len = 0;
		if( se.uip_v6.length != 4 && plcinfo.ip2_v6.length != 4 )  //IPv6 extension needed
		{
			//EI + IPV6Length + IPV6 byte array
			len = 1 + 1 + se.uip_v6.length;
		}
		
		byte pkg[] = createProtocolHead(137, 70, 8 + 32 
				+ 1+ 2
				+ 4 
				+ ProtocolData.calcLPNLength(se.un, 1) + len);
		int curpos = 8;

		System.arraycopy(plcinfo.pi, 0, pkg, curpos, 32);
		curpos += 32;
		pkg[curpos++] = (byte) ((proto) & 0xff);
		ProtocolData.htons((short) (port), pkg, curpos);
		curpos += 2;
		System.arraycopy(se.uip, 0, pkg, curpos, 4);
		curpos += 4;
		curpos += ProtocolData.putLNData(se.un, 1,
				pkg, curpos);

		if( len > 0 )
		{
			//Put EI
			pkg[curpos++] = 1;
			
			pkg[curpos++] = (byte)(se.uip_v6.length);
			System.arraycopy(se.uip_v6, 0, pkg, curpos, se.uip_v6.length);
			curpos += se.uip_v6.length;
			
		}
		
		replycmd = 0;
		sendData(pkg, 0, curpos);
		
		int ack = waitCmd(198);
		replycmd = 0;
		listener.d2cOnlineRefresh(plcinfo);
		if( ack == -1 || devDirectURL == null )
			plcinfo.ack = 2;
		else
		{
			plcinfo.webDirectURL = new byte[devDirectURL.length];
			System.arraycopy(devDirectURL, 0, plcinfo.webDirectURL, 0, devDirectURL.length);
			plcinfo.ack = 0;
		}
		return plcinfo.ack;
	}
	
	void loginDeviceDirectAccessReply( int dev_ack )
	{
		replycmd = 198;
		replyack = dev_ack;
		if( dev_ack != 0 )
		{
			DebugCenter.putDebug("##### ??? Failed to login device for direct web access, ack="+dev_ack, 2);
		}
		synchronized( waitobj ){
			waitobj.notify();
		}
	}
	
	/**
	 * Looks in <parent of user.dir>/Web/template/<template name for the device's mn>. Each regular
	 * file directly inside that is smaller than the remaining budget is sent in blocks of at most
	 * 1024 bytes. Returns -1 if the folder is missing or not a directory, or on an I/O error or
	 * interrupt, and 0 otherwise. listFiles returns files in no guaranteed order.
	 */
	int sendTemplateFiles2Device(DeviceInformation plcinfo,int checkTS)
	{
		int remain_len = checkTS;
		
		String catalinapath = System.getProperty( "user.dir" );
		int position = catalinapath.lastIndexOf( File.separator );
		String catheadpath = catalinapath.substring( 0, position );
		String cur_tem_folder_name = ApplicationServlet.getGlobalType().getTemplateName(new String(plcinfo.mn));
		
		String tempath = catheadpath + File.separator + "Web" + File.separator + "template" + File.separator + cur_tem_folder_name ;
		File tem = new File (tempath);

		if( !tem.exists() )
			return -1;
		
		if( tem.isDirectory() )
		{
			File [] list = tem.listFiles();
			for (int i=0; i<list.length; i++) 
			{
				if (list[i].isFile()) 
				{
					int packet_flag = 14;
					long len = list[i].length();
					//only files smaller than the remaining size are sent
					if( len < remain_len )
					{
						String filename = list[i].getName();
						byte[] filename_bytes = filename.getBytes();
						packet_flag += ProtocolData.calcLPNLength(filename_bytes, 1);
						
						BufferedReader br = null;
						FileReader fr = null;
						
						try{
							String fullfilename = tempath + File.separator + filename;
							
							fr = new FileReader(fullfilename);
							br = new BufferedReader(fr);
							
							String line;
							//lines are sent with \r\n endings
							String update_filecontent = new String();
							while( (line = br.readLine())!= null)
							{
								// Content is rebuilt line by line with \r\n endings, so the bytes
								// sent can differ in count from the on-disk length written in the
								// size field.
								update_filecontent += (line +"\r\n");
							}
							byte[] datas = update_filecontent.getBytes();
							
							int file_len_temp = datas.length;
							int cur_pos = 0;
							int block_len = (file_len_temp<1024?file_len_temp:1024);
							
							// First packet: flag byte 0, part byte, 4-byte file size least
							// significant byte first, the name with a 1-byte prefix, a 2-byte
							// block length low byte first, then the block. Its 14 + name + 2 bytes
							// fit that layout exactly.
							byte pkg[] = createProtocolHead(137, 195, packet_flag + block_len + 2);
							int curpos = 8;
							pkg[curpos++] = 0;
							//0: single packet, 1: first of several packets
							if(block_len == file_len_temp)
								pkg[curpos++] = 0;
							else
								pkg[curpos++] = 1;
							pkg[curpos++] = (byte) ((len) & 0xff);
							pkg[curpos++] = (byte) (((len) >> 8) & 0xff);
							pkg[curpos++] = (byte) (((len) >> 16) & 0xff);
							pkg[curpos++] = (byte) ((len >> 24) & 0xff);
							curpos += ProtocolData.putLNData(filename_bytes, 1, pkg, curpos);
							pkg[curpos++] = (byte) ((block_len) & 0xff);
							pkg[curpos++] = (byte) (((block_len) >> 8) & 0xff);
							System.arraycopy(datas, cur_pos, pkg, curpos, block_len);
							curpos += block_len;
							cur_pos += block_len;
							sendData(pkg, 0, curpos);
							MyUtils.sleep(250);
							remain_len = (int) (remain_len - len);
							
							// Remaining content goes out in blocks of up to 1024 bytes with part
							// byte 3, and the last with 2. For example, 2500 bytes give blocks of
							// 1024 (part 1), 1024 (part 3) and 452 (part 2).
							for (int real_len = file_len_temp - block_len; real_len > 0; real_len -= block_len)
							{
								int packet_flag_mid = 10;
								try{
									Thread.sleep(100);
								}catch(InterruptedException e)
								{
									e.printStackTrace();
									return -1;
								}
								block_len = (real_len<1024)?real_len:1024;
									
								byte pkg_mid[] = createProtocolHead(137, 195, packet_flag_mid + block_len + 2);
								curpos = 8;
								pkg_mid[curpos++] = 0;
								//2: last packet, 3: continuation packet
								if(block_len == real_len)
									pkg_mid[curpos++] = 2;
								else
									pkg_mid[curpos++] = 3;
								pkg_mid[curpos++] = (byte)((block_len) &0xff);
								pkg_mid[curpos++] =(byte)(((block_len)>>8)&0xff);

								System.arraycopy(datas, cur_pos, pkg_mid, curpos, block_len);
								curpos += block_len;
								cur_pos += block_len;
								sendData(pkg_mid,0, curpos);
								MyUtils.sleep(250);
							}
						}catch (IOException e) 
						{
							DebugCenter.putDebug("##### Uh oh, got an IOException error!", 2);
							e.printStackTrace();
							return -1;
						}
						// The readers are closed only on the normal path; the IOException path
						// returns before reaching this.
						if( br!=null && fr !=null)
						{
							try{
								br.close();
								fr.close();
							} catch( IOException el) 
							{
								el.printStackTrace();
								return -1;
							}
						}
					}
				}
			}
			return 0;
		}
		return -1;
	}
	
	/**
	 * Sends subcommand 74 with the macro bytes as the whole body. No reply is awaited. Returns the
	 * packet length, or 0 without sending when the macro is null or empty.
	 */
	int setSystemMacro2Device(DeviceInformation plcinfo, byte[] macrobyte)
	{
		int pkt_len = 0;
		if( macrobyte == null || macrobyte.length == 0)
			return pkt_len;
		else
		{
			pkt_len = 8 + macrobyte.length;
			byte pkt[] = createProtocolHead(137, 74, pkt_len);
			int curpos = 8;
			System.arraycopy(macrobyte, 0, pkt, curpos, macrobyte.length);
			curpos += macrobyte.length;
			sendData(pkt, 0, curpos);
		}
		return pkt_len;
	}
	
	/**
	 * Body: 32-byte pi, a 1-byte port-data length, the port bytes, a 2-byte big-endian name length
	 * and the name in the platform default charset. Returns 0 without sending when any argument is
	 * null or the name encodes to no bytes. A port array longer than 255 would not fit its length
	 * byte.
	 */
	public int setBroadcastPort2Device( byte[] pi_ptr, byte[] portbyte, String aliasname )
	{
		int pkt_len = 0;
		if( portbyte == null || pi_ptr == null || aliasname == null )
			return pkt_len;
		else
		{
			if( aliasname.getBytes().length == 0 )
				return pkt_len;
			
			int curpos = 0;
			int port_len = portbyte.length;
			int namelen = aliasname.getBytes().length;
			
			pkt_len = 8 + 32 + 1 + port_len + 2 + namelen;
			byte pkt[] = createProtocolHead(137, 75, pkt_len);
			curpos = 8;
			System.arraycopy(pi_ptr,0,pkt,curpos,32);
			curpos += 32;
			pkt[curpos++] = (byte)port_len;
			System.arraycopy(portbyte, 0, pkt, curpos, port_len);
			curpos += port_len;
			pkt[curpos++] = (byte)((namelen>>8) & 0xff);
			pkt[curpos++] = (byte)(namelen & 0xff);
			System.arraycopy(aliasname.getBytes(), 0, pkt, curpos, namelen);
			curpos = curpos + namelen;
			sendData(pkt, 0, curpos);
		}
		return pkt_len;
		
	}
	
	/**
	 * Sends subcommand 76 with the id, behind a 2-byte big-endian length. No reply is awaited, so
	 * ack stays 0 and the result is always 0.
	 */
	public int resetDeviceDongleID( String extra_dongleid )
	{
		int curpos = 0;
		int extra_id_len = extra_dongleid.getBytes().length;
		int pkt_len = 8 + 2 + extra_id_len;
		byte pkt[] = createProtocolHead(137, 76, pkt_len);
		curpos = 8;
		
		pkt[curpos++] = (byte)((extra_id_len>>8) & 0xff);
		pkt[curpos++] = (byte)(extra_id_len & 0xff);
		System.arraycopy(extra_dongleid.getBytes(), 0, pkt, curpos, extra_id_len);
		curpos += extra_id_len;
		
		replycmd = 0;
		sendData(pkt, 0, curpos);
		
		int ack = 0;
		replycmd = 0;
		
		if( ack == -1 )
			return 2;
		else
			return 0;
	}
	
	/**
	 * Always starts with the first 8 bytes of the local server ID, which must therefore be at
	 * least 8 bytes long. For model names in the list, a 12-byte block follows: "EXTF", a 2-byte
	 * length of 6, item byte 1, a 4-byte value 1 and a trailing zero, 20 bytes in total.
	 */
	byte[] getDeviceAdditionalReplyInfo( DeviceInformation info )
	{
		final String Obj_Nonsupport 	  	= "Others";
	    	
		String[] kn_support_0xD2 = {"KN4140v","KN4124v","KN2140v","KN2124v","KN4132","KN4116","KN2132","KN2116A","KVM2116P","KVM2132P","KVM1116P"};
		String szVersionInfo = Obj_Nonsupport;
		String szModelName = info.getModelName();
		for( int i = 0; i<kn_support_0xD2.length; i++ )
		{
			
			if( (kn_support_0xD2[i]).equals(szModelName) )
			{
				szVersionInfo = "KN4140";
				break;
			}
		}
		byte[] serviceID = listener.getLocalServerID();
		byte[] additionalMsg =  null;
		int pos = 0;
		if( szVersionInfo.equals("KN4140") )
		{
			additionalMsg = new byte[8 + 4 + 2 + 1 + 4 + 1];
			System.arraycopy(serviceID, 0, additionalMsg, 0, 8);
			pos += 8;
			System.arraycopy("EXTF".getBytes(),0,additionalMsg,pos, 4);
			pos += 4;
			ProtocolData.htons((short)6, additionalMsg, pos );
			pos += 2;
			additionalMsg[pos++] = 0x01;
			ProtocolData.htoni(1, additionalMsg, pos );
			pos += 4;
			additionalMsg[pos] = 0;
		}
		else
		{
			 additionalMsg = new byte[8];
			 System.arraycopy(serviceID, 0, additionalMsg, 0, 8);
		}
		return additionalMsg;
	}
	
}
