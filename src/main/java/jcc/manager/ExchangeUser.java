/*
 * Serves one connection to a peer exchange server by decoding its frames and answering them.
 * processProtocol handles command type 5 and reads each sub-command field by field. Each read
 * advances the shared cursor data.curpos, so the order of reads must match the wire layout
 * exactly. Server reports (0x51) register or redirect the peer, and relayed packets (0x52) are
 * unwrapped into processExchangePacket, which turns session, device and viewer events into
 * listener calls and forwards the raw frame to the next server. Bulk requests with an empty body
 * are answered by the collectMaster methods, which stream records as frames built by
 * createProtocolHead and end with a zero-length block. szSlaveServerID is set by a 0x51 report and
 * read later by the collect methods, so a report must arrive before any of those run.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ExchangeUser extends ProtocolParser
{
	volatile int replycmd = 0;

	Object waitobj;
	/**
	 * ID of the peer on this connection, built from the 8 ID bytes of its 0x51 report with the
	 * default charset. It stays null until such a report is processed. The collectMaster methods
	 * call equals on it, so they need that report to have arrived first.
	 */
	String szSlaveServerID;

	ExchangeUser()
	{
		super(3);
		waitobj = new Object();
	}
	
	/**
	 * Returns null until a 0x51 report has been processed on this connection.
	 */
	String getServerID()
	{
		return szSlaveServerID;
	}

	/**
	 * Relays an internally produced frame unchanged: data.len bytes starting at data.headerpos go
	 * out through sendData, with no header rebuilt or length recomputed.
	 */
	@Override
	public void processDataFromInternal(ProtocolData data)
	{
		int replylen = data.len;
		sendData(data.buf, data.headerpos, replylen);
	}
	
	/**
	 * Decodes one received frame. The frame starts at headerpos with a 4-byte flag and a 2-byte
	 * length, as createProtocolHead writes them. The command and sub-command bytes sit 6 and 7
	 * bytes in, and the body starts after them. len counts the bytes after the 6-byte header, so
	 * end-of-frame tests compare curpos with len + 6. Most branches reply through sendAck. The
	 * request forms of 0x53 to 0x5A answer by streaming records instead, and the 0xD0 to 0xDF
	 * sub-commands send nothing.
	 */
	@Override
	void processProtocol(byte[] buf, int headerpos, int len)
	{
		ProtocolData data = new ProtocolData();
		data.socket = socket;
		data.headerpos = headerpos;
		// Skips the 4-byte flag and the 2-byte length, leaving curpos on the command byte.
		data.curpos = headerpos + 6;
		data.buf = buf;
		data.len = len;

		//Command Type
		int cmdtype = buf[data.curpos] & 0xFF;
		//Sub-command Type
		int subcmdtype = buf[data.curpos + 1] & 0xFF;
		data.cmdtype = (short) cmdtype;
		data.subcmd = (short) subcmdtype;
		// The body begins after the command and sub-command bytes; all offsets below are relative
		// to this point.
		data.curpos += 2;

		int i = 0;
		int result = 0;

		String szSerialNo = null;

		// Most sub-commands start with an 8-byte server ID; this buffer is reused for it in each
		// branch.
		byte[] id = new byte[8];
		byte[] replydata = null;

		// Only command type 5 is decoded; any other command type returns without a reply.
		switch (cmdtype)
		{
		case 5:
			switch (subcmdtype)
			{
			// Body layout: ID[8], IPv4[4], priority[1], management, HTTPS and proxy ports[2 each],
			// name and description with 2-byte lengths, and then optional parts. Those are the
			// version (1-byte length), address (2-byte length), latitude and longitude (1-byte
			// length each), map type[1], proxy flag[1] and IPv6 text (1-byte length). The reply
			// describes this server or its master, then every known remote exchange server, then
			// the server IDs held in the database.
			case 0x51: //Report server
			{
				int iExchangeSVs = 0;
				// Counted before parsing so the reply arrays below can be sized. A null list
				// counts as zero servers.
				Object retExchangeServerObj[] = listener.getRemoteExchangeServers();
				if (retExchangeServerObj != null)
					iExchangeSVs = retExchangeServerObj.length;
				
				ExchangeServerInfo esi = new ExchangeServerInfo();
				// The ID is copied raw and turned into text with the platform default charset,
				// unlike the name, description and address, which are decoded as UTF-8.
				System.arraycopy(data.buf, data.curpos, esi.serverid, 0, 8);
				data.curpos += 8;
				esi.m_ID = new String(esi.serverid);
		
				System.arraycopy(data.buf, data.curpos, esi.serverip_v4, 0, 4);
				esi.m_IPv4 = MyUtils.getIPString(esi.serverip_v4);
				data.curpos += 4;
		
				// The peer's address comes from the socket, not from the body. The reported IPv4
				// is kept only in serverip_v4 and m_IPv4, and the reply later sends serverip_v4
				// back out for each remote server.
				esi.serverip = getIP2();
				esi.m_IP = getRemoteIP();
				
				//Priority
				esi.m_priority = (data.buf[data.curpos++]&0xFF);
		
				//Port
				esi.m_managerport = ((int)ProtocolData.ntohs(data.buf, data.curpos))&0x0000FFFF;
				data.curpos += 2;
				esi.m_httpsport = ((int)ProtocolData.ntohs(data.buf, data.curpos))&0x0000FFFF;
				data.curpos += 2;
				esi.m_proxyport = ((int)ProtocolData.ntohs(data.buf, data.curpos))&0x0000FFFF;
				data.curpos += 2;
		
				//Name & Description
				try
				{
					byte[] retbuf;
					// getLNData reads a field with a 2-byte length prefix and a limit of 65535.
					// The cursor then moves 2 bytes for the prefix and the data length on top.
					// When retbuf is null, only the prefix is skipped and the field becomes an
					// empty string.
					retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 65535);
					data.curpos += 2;
					if (retbuf != null)
					{
						try
						{
							esi.m_Name = new String(retbuf,"UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						data.curpos += retbuf.length;
					}
					else
					{
						esi.m_Name = "";
					}
		
					retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 65535);
					data.curpos += 2;
					if (retbuf != null)
					{
						try
						{
							esi.m_despriction = new String(retbuf,"UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						data.curpos += retbuf.length;
					}
					else
					{
						esi.m_despriction = "";
					}
				}
				catch (Exception e)
				{
					// Any failure while reading the name or description is answered with code 3
					// and nothing is registered.
					sendAck(data, 3, null);
					return;
				}

				// A frame that ends right after the description carries no version. It is acked
				// with code 2 and the peer is recorded as an unsupported server under the text "No
				// Version Info".
				if (data.curpos < (data.len + 6))
				{
					try
					{
						//Version
						byte[] retbuf = ProtocolData.getLNData(data.buf, data.curpos, 1, 128);
						data.curpos += 1;
						if (retbuf != null)
						{
							data.curpos += retbuf.length;
							esi.sversion = retbuf;
							esi.szSVersion = new String(esi.sversion);
						}
						else
						{
							esi.szSVersion = "No Version Info";
							esi.sversion = esi.szSVersion.getBytes();
						}
					}
					catch (Exception e)
					{
						// A malformed version field is answered with code 1, the same code as an
						// unsupported version, but the peer is not added to the unsupported list.
						sendAck(data, 1, null);
						return;
					}
				}
				else
				{
					//No version information carried
					esi.szSVersion = "No Version Info";
					esi.sversion = esi.szSVersion.getBytes();
					sendAck(data, 2, null);
					listener.e2cAddUnsupportCCServer(esi, 1);
					return;
				}

				//Check if the server version is supported
				if (VersionManager.IsSupportCCServer(esi.szSVersion) == false )
				{
					// A version VersionManager rejects gets code 1, and the peer is added to the
					// unsupported list before returning.
					sendAck(data, 1, null);
					listener.e2cAddUnsupportCCServer(esi, 1);
					return;
				}
				else
				{
					// An accepted version removes any earlier unsupported entry for this ID.
					listener.e2cRemoveUnsupportCCServer(esi.m_ID);
				}
				
				try
				{
					// The address uses the same 2-byte length prefix as the name. A null result
					// leaves it empty and advances only past the prefix.
					byte[] tmpID = ProtocolData.getLNData(data.buf, data.curpos, 2, 65535);
					data.curpos += 2;
					if (tmpID != null)
					{
						try
						{
							esi.m_address = new String(tmpID,"UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						data.curpos += tmpID.length;
					}
					else
					{
						esi.m_address = "";
					}
					
					// Latitude and longitude each carry a 1-byte length, so each holds at most 255
					// bytes. They are decoded with the default charset, and a zero length stores
					// an empty string.
					int ilen;
					//latitude
					ilen = data.buf[data.curpos++]&0x000000FF;
					if (ilen > 0)
					{
						byte[] latitudedata = new byte[ilen];
						System.arraycopy(data.buf, data.curpos, latitudedata, 0, ilen);
						data.curpos += ilen;
						esi.m_latitude = new String(latitudedata);
					}
					else
					{
						esi.m_latitude = "";
					}
					//longitude
					ilen = data.buf[data.curpos++]&0x000000FF;
					if (ilen > 0)
					{
						byte[] longitudedata = new byte[ilen];
						System.arraycopy(data.buf, data.curpos, longitudedata, 0, ilen);
						data.curpos += ilen;
						esi.m_longitude = new String(longitudedata);
					}
					else
					{
						esi.m_longitude = "";
					}
					
					//MapType
					esi.m_maptype = (data.buf[data.curpos++]&0xFF);
					
					//SupportProxy
					esi.m_proxyflag = (data.buf[data.curpos++]&0xFF);
					
					// The IPv6 address arrives as text and is converted to bytes with
					// InetAddress.getByName. A string it cannot resolve throws, which the catch
					// below turns into an ack with code 3.
					ilen = (data.buf[data.curpos++]&0xFF);
					if (ilen > 0)
					{
						byte[] ipv6 = new byte[ilen];
						System.arraycopy(data.buf, data.curpos, ipv6, 0, ilen);
						esi.m_IPv6 = new String(ipv6);
						data.curpos += ilen;
						esi.serverip_v6 = InetAddress.getByName(esi.m_IPv6).getAddress();
					}
					else
					{
						esi.m_IPv6 = "";
					}
				}
				catch (Exception e)
				{
					// Any failure in the optional fields, including running past the buffer end,
					// rejects the report with code 3.
					sendAck(data, 3, null);
					return;
				}

				// Status 1 marks the peer online. setSocketUser ties the record to this connection
				// so later traffic for this server can be sent through it.
				esi.serverstatus = 1;

				//Save Remote Slave Server ID
				szSlaveServerID = new String(esi.serverid);
				esi.setSocketUser(this);

				// The local role picks the reply. Roles 0 and 2 register the peer and answer with
				// this server's own details. Role 1 answers with its master's details so the peer
				// connects there instead. Any other role is refused with code 2.
				int localrole = listener.getLocalServerRunningRole();
				ExchangeServerInfo localesi = null;

				switch (localrole)
				{
				case 0:
				case 2:
					localesi = listener.getLocalServerInfo();
					esi.m_ServerType = 1;
					esi.m_ServerRole = 1;

					// The registration result becomes the status code of the final reply. 2 aborts
					// with an empty ack, and 255 is only logged, so the full reply is still sent
					// with code 255.
					result = listener.e2cReportServerInfo(esi, true);
					if (result == 2)
					{
						sendAck(data, 2, null);
						return;
					}
					if (result == 255)
					{
						DebugCenter.putDebug("It's a pre-registered server on this server, IP: "+esi.m_IP, 3);
					}
					break;
				// In role 1 nothing is registered and result stays 0, so the reply carries code 0
				// and the master's details.
				case 1:
					//Redirect the slave server to its master
					localesi = listener.getMasterServerInfo();
					DebugCenter.putDebug("Inform slave server ["+esi.m_IP+"] to redirect to my master ["+localesi.m_IP+"]", 3);
					break;
				// Unknown roles leave localesi null; returning here keeps the encoding below from
				// running without it.
				default:
					sendAck(data, 2, null);
					return;
				}

				// Strings are encoded once here so that the lengths added to serverLen and the
				// bytes written later come from the same arrays. An encoding error sends code 2
				// and ends the branch.
				byte[] strbuf2 = "".getBytes();
				try
				{
					strbuf2 = localesi.m_Name.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					sendAck(data, 2, null);
					break;
				}
				int snamelen = strbuf2.length;
				byte[] sdesbuf = "".getBytes();
				try
				{
					sdesbuf = localesi.m_despriction.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					sendAck(data, 2, null);
					break;
				}
				int sdeslen = sdesbuf.length;
				byte[] saddrbuf = "".getBytes();
				try
				{
					saddrbuf = localesi.m_address.getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					sendAck(data, 2, null);
					break;
				}
				int saddrlen = saddrbuf.length;
				// Latitude, longitude, IPv6 and IP text use the default charset, unlike the UTF-8
				// name, description and address.
				byte[] saddrbuf2 = localesi.m_latitude.getBytes();
				int saddrlen2 = saddrbuf2.length;
				byte[] saddrbuf3 = localesi.m_longitude.getBytes();
				int saddrlen3 = saddrbuf3.length;
				byte[] saddrbuf4 = localesi.m_IPv6.getBytes();
				int saddrlen4 = saddrbuf4.length;
				byte[] saddrbuf5 = localesi.m_IP.getBytes();
				int saddrlen5 = saddrbuf5.length;
				//Role[1] + localServerID[8] + LocalServerIP4[4] + Priority[1] + ManagePort[2] + HttpsPort[2] + ProxyPort[2] + NamePush&NamePull[2] + NameLen[2] + Name[variable] + DesLen[2] + Des[variable]
				//+ AddressLen[2] + Address[variable] + LatitudeLen[1] + Latitude[variable] + LongitudeLen[1] + Longitude[variable] + MapType[1] + SupportProxy[1] + IPv6Len[1] + IPv6[variable] + IPLen[1] + IP[variable] + serverNum[1]
				int serverLen = 25 + snamelen + 2 + sdeslen + 2 + saddrlen + 1 + saddrlen2 + 1 + saddrlen3 + 1 + 1 + 1 + saddrlen4 + 1 + saddrlen5 + 1;
				// serverLen holds the size of the local entry, measured field by field as in the
				// layout comment above. The per-server loop and the database ID list add to it.
				// These parallel arrays are indexed like retExchangeServerObj, so the writing loop
				// copies exactly the bytes that were measured here.
				int slaveAddrLen[] = new int[iExchangeSVs];
				int snameLen[] = new int[iExchangeSVs];
				int sdesLen[] = new int[iExchangeSVs];
				int saddrlen4Bytes[] = new int [iExchangeSVs];
				int saddrlen5Bytes[] = new int [iExchangeSVs];
				byte[] sbyte[] = new byte[iExchangeSVs][];
				byte[] sdbyte[] = new byte[iExchangeSVs][];
				byte[] saddr[] = new byte[iExchangeSVs][];
				byte[] slatitude[] = new byte[iExchangeSVs][];
				int slatitudeLen[] = new int[iExchangeSVs];
				byte[] slongitude[] = new byte[iExchangeSVs][];
				int slongitudeLen[] = new int[iExchangeSVs];
				byte[] saddrv6[] = new byte[iExchangeSVs][];
				byte[] saddrv65[] = new byte[iExchangeSVs][];

				// Each remote entry adds 31 fixed bytes plus its variable fields. For example, a
				// 4-byte name, a 9-character IP string and all other strings empty add 31 + 4 + 9
				// = 44 bytes.
				for (i = 0 ; i < iExchangeSVs ; i++)
				{
					ExchangeServerInfo sesi = (ExchangeServerInfo)retExchangeServerObj[i];
					try
					{
						sbyte[i] = sesi.m_Name.getBytes("UTF-8");
						snameLen[i] = sbyte[i].length;
						sdbyte[i] = sesi.m_despriction.getBytes("UTF-8");
						sdesLen[i] = sdbyte[i].length;
						saddr[i] = sesi.m_address.getBytes("UTF-8");
						slaveAddrLen[i] = saddr[i].length;
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
						sendAck(data, 2, null);
						break;
					}
					slatitude[i] = sesi.m_latitude.getBytes();
					slatitudeLen[i] = slatitude[i].length;
					slongitude[i] = sesi.m_longitude.getBytes();
					slongitudeLen[i] = slongitude[i].length;
					saddrv6[i] = sesi.m_IPv6.getBytes();
					saddrlen4Bytes[i] = saddrv6[i].length;
					saddrv65[i] = sesi.m_IP.getBytes();
					saddrlen5Bytes[i] = saddrv65[i].length;
					//ServerID[8] + ServerIP[4] + Priority[1] + ManagePort[2] + HttpsPort[2] + ProxyPort[2] + NameLen[2] + Name[variable] + DesLen[2] + Des[variable]
					//+ AddressLen[2] + Address[variable] + LatitudeLen[1] + Latitude[variable] + LongitudeLen[1] + Longitude[variable]
					//+ MapType[1] + SupportProxy[1] + IPv6Len[1] + IPv6[variable] + IPLen[1] + IP[variable]
					serverLen = serverLen + 8 + 4 + 1 + 2 + 2 + 2 + 2 + snameLen[i] + 2 + sdesLen[i] + 2 + slaveAddrLen[i] + 1 + slatitudeLen[i] + 1 + slongitudeLen[i] + 1 + 1 + 1 + saddrlen4Bytes[i] + 1 + saddrlen5Bytes[i];
				}

				// Each database entry is written as exactly 8 bytes, so every ID must encode to at
				// least 8 bytes.
				String[] serversfromDB = listener.getAllExchangeServersFromDB();
				int iDBServers = serversfromDB.length;
				// 8 bytes per stored ID plus 1 count byte; three IDs add 25 bytes.
				serverLen += (iDBServers * 8 + 1);

				// i is reused as the write cursor into replydata; the writes below follow the
				// order in which serverLen was summed.
				replydata = new byte[serverLen];
				i = 0;
				// The role byte lets the receiver tell the cases apart. A 1 here means the entry
				// that follows describes the master, not this server.
				replydata[i++] = (byte)localrole;   //Role
				// Exactly 8 bytes of the default-charset ID are copied, so m_ID must encode to at
				// least 8 bytes.
				System.arraycopy(localesi.m_ID.getBytes(), 0, replydata, i, 8);
				i += 8;
				try
				{
					// The local IPv4 text is converted back to 4 bytes for the wire. If it cannot
					// be resolved, code 2 is sent without reply data.
					localesi.serverip_v4 = InetAddress.getByName(localesi.m_IPv4).getAddress();
					System.arraycopy(localesi.serverip_v4, 0, replydata, i, 4);
					i += 4;
				}
				catch (UnknownHostException e)
				{
					e.printStackTrace();
					sendAck(data, 2, null);
					break;
				}
				replydata[i++] = (byte)localesi.m_priority;
				// Ports are written big-endian, high byte first, matching the ntohs reads on the
				// other side. For example, port 8443 (0x20FB) becomes 0x20 then 0xFB.
				replydata[i++] = (byte)((localesi.m_managerport>>8)&0xFF);
				replydata[i++] = (byte)(localesi.m_managerport&0xFF);
				replydata[i++] = (byte)((localesi.m_httpsport>>8)&0xFF);
				replydata[i++] = (byte)(localesi.m_httpsport&0xFF);
				replydata[i++] = (byte)((localesi.m_proxyport>>8)&0xFF);
				replydata[i++] = (byte)(localesi.m_proxyport&0xFF);

				//generic device name push/pull settings
				byte[] tpp = listener.getNamePushPullSettings();
				// The settings array must hold at least two bytes: push first, then pull.
				replydata[i++] = (byte)(tpp[0]);     //push
				replydata[i++] = (byte)(tpp[1]);     //pull

				//Name field
				replydata[i++] = (byte)((snamelen>>8)&0xFF);
				// The 2-byte length keeps only the low 16 bits, so name, description and address
				// must each stay within 65535 bytes.
				replydata[i++] = (byte)(snamelen&0xFF);
				System.arraycopy(strbuf2, 0, replydata, i, snamelen);
				i += snamelen;
				//Description field
				replydata[i++] = (byte)((sdeslen>>8)&0xFF);
				replydata[i++] = (byte)(sdeslen&0xFF);
				System.arraycopy(sdesbuf, 0, replydata, i, sdeslen);
				i += sdeslen;
				//Address field
				replydata[i++] = (byte)((saddrlen>>8)&0xFF);
				replydata[i++] = (byte)(saddrlen&0xFF);
				System.arraycopy(saddrbuf, 0, replydata, i, saddrlen);
				i += saddrlen;
				//Latitude
				replydata[i++] = (byte)(saddrlen2);
				// These length fields are single bytes. Latitude, longitude, IPv6 and IP text must
				// each be under 256 bytes, or the written length wraps and the receiver misreads
				// every later field.
				System.arraycopy(saddrbuf2, 0, replydata, i, saddrlen2);
				i += saddrlen2;
				//Longitude
				replydata[i++] = (byte)(saddrlen3);
				System.arraycopy(saddrbuf3, 0, replydata, i, saddrlen3);
				i += saddrlen3;
				//Map type
				replydata[i++] = (byte)(localesi.m_maptype);
				//support proxy or not
				replydata[i++] = (byte)(localesi.m_proxyflag);
				replydata[i++] = (byte)(saddrlen4);
				System.arraycopy(saddrbuf4, 0, replydata, i, saddrlen4);
				i += saddrlen4;
				replydata[i++] = (byte)(saddrlen5);
				System.arraycopy(saddrbuf5, 0, replydata, i, saddrlen5);
				i += saddrlen5;

				// The server count is one byte, so only counts up to 255 are represented
				// correctly.
				replydata[i++] = (byte)iExchangeSVs;
				for (int a = 0 ; a < iExchangeSVs ; a++)
				{
					ExchangeServerInfo sesi = (ExchangeServerInfo)retExchangeServerObj[a];

					// Each remote entry repeats the local layout except the role byte and the push
					// and pull bytes. It reuses the byte arrays and lengths computed in the sizing
					// loop.
					System.arraycopy(sesi.serverid, 0, replydata, i, 8);
					i += 8;
					// serverip_v4 is the IPv4 the remote server reported about itself, not its
					// socket address.
					System.arraycopy(sesi.serverip_v4, 0, replydata, i, 4); //IPv4
					i += 4;
					//Priority
					replydata[i++] = (byte)sesi.m_priority;
					//Port
					replydata[i++] = (byte)((sesi.m_managerport>>8)&0xFF);
					replydata[i++] = (byte)(sesi.m_managerport&0xFF);
					replydata[i++] = (byte)((sesi.m_httpsport>>8)&0xFF);
					replydata[i++] = (byte)(sesi.m_httpsport&0xFF);
					replydata[i++] = (byte)((sesi.m_proxyport>>8)&0xFF);
					replydata[i++] = (byte)(sesi.m_proxyport&0xFF);

					//Name fields
					replydata[i++] = (byte)((snameLen[a]>>8)&0xFF);
					replydata[i++] = (byte)(snameLen[a]&0xFF);
					System.arraycopy(sbyte[a], 0, replydata, i, snameLen[a]);
					i += snameLen[a];
					//Description field
					replydata[i++] = (byte)((sdesLen[a]>>8)&0xFF);
					replydata[i++] = (byte)(sdesLen[a]&0xFF);
					System.arraycopy(sdbyte[a], 0, replydata, i, sdesLen[a]);
					i += sdesLen[a];
					//Address field
					replydata[i++] = (byte)((slaveAddrLen[a]>>8)&0xFF);
					replydata[i++] = (byte)(slaveAddrLen[a]&0xFF);
					System.arraycopy(saddr[a], 0, replydata, i, slaveAddrLen[a]);
					i += slaveAddrLen[a];
					//Latitude
					replydata[i++] = (byte)(slatitudeLen[a]);
					System.arraycopy(slatitude[a], 0, replydata, i, slatitudeLen[a]);
					i += slatitudeLen[a];
					//Longitude
					replydata[i++] = (byte)(slongitudeLen[a]);
					System.arraycopy(slongitude[a], 0, replydata, i, slongitudeLen[a]);
					i += slongitudeLen[a];
					//Map type
					replydata[i++] = (byte)(sesi.m_maptype);
					//Support proxy or not
					replydata[i++] = (byte)(sesi.m_proxyflag);
					replydata[i++] = (byte)(saddrlen4Bytes[a]);
					System.arraycopy(saddrv6[a], 0, replydata, i, saddrlen4Bytes[a]);
					i += saddrlen4Bytes[a];//IPv6
					replydata[i++] = (byte)(saddrlen5Bytes[a]);
					System.arraycopy(saddrv65[a], 0, replydata, i, saddrlen5Bytes[a]);
					i += saddrlen5Bytes[a];//IP
				}

				// The database ID list has its own one-byte count, after all server entries.
				replydata[i++] = (byte)iDBServers;
				for (int a = 0 ; a < iDBServers ; a++)
				{
					System.arraycopy(serversfromDB[a].getBytes(), 0, replydata, i, 8);
					i += 8;
				}

				// The reply's code is the registration result, or 0 in the redirect case.
				sendAck(data, result, replydata);
				break;
			}
			// Body: source server ID[8], then a 2-byte length that is skipped, then a complete
			// inner frame with its own 6-byte header. The inner frame's result becomes this ack's
			// code, and the outer len is passed through for forwarding.
			case 0x52: //Exchanged packet
			{
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				data.curpos += 8;
				//Skip the data length
				data.curpos += 2;
				sendAck(data, processExchangePacket(id, data.buf, data.curpos, len), null);
				break;
			}
			// A nonzero data length means the peer is sending a block of device records: it is
			// forwarded, stored and acked. A zero length is a request, answered by streaming this
			// server's records and sending no ack. curpos is left on the ID, so
			// setOnlineDeviceInformation sees the block from its start.
			case 0x53: //Report devices
			{
				//Forwarding to next server if has
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				int iOtherLen = ProtocolData.ntohs(data.buf, data.curpos + 8) & 0x0000FFFF;
				if (iOtherLen > 0)
				{
					// Forwarding uses offset 0 and len + 6, so the whole received frame, header
					// included, goes to the next server.
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len+6);

					result = 0;
					DeviceInformation di = listener.setOnlineDeviceInformation(data);
					if (di != null)
					{
						// If the stored record reports conflicting IDs, the previous install info
						// is restored and a 0x59 frame asks the peer to reset the device's dongle
						// IDs.
						if (di.szConflictIDs != null && di.szConflictIDs.length() > 0)
						{
							if (di.oldinstallinfo != null)
								di.installinfo = di.oldinstallinfo;
							resetDeviceDongleIDBySlave(di.szConflictIDs, di);
							DebugCenter.putDebug("+++++ Master inform slave to reset device(static) dongle ID: "+di.szConflictIDs.replace('\n', ' '), 2);
						}
					}
					else
					{
						result = 2;
					}
					sendAck(data, result, null);
				}
				else
				{
					collectMasterOnlineDeviceInfo();
				}
				break;
			}
			// The existing record is looked up among online servers first, then among known ones,
			// and a new one is made only if both miss. Its fields are overwritten in place, so
			// every holder of that record sees the update.
			case 0x54: //Server status update
			{
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				ExchangeServerInfo esi = exchangemanager.getOnlineExchangeServer(szSerialNo);
				if (esi == null)
				{
					esi = exchangemanager.getExchangeServer(szSerialNo);
					if (esi == null)
					{
						esi = new ExchangeServerInfo();
					}
				}
				System.arraycopy(data.buf, data.curpos, esi.serverid, 0, 8);
				data.curpos += 8;
				esi.m_ID = new String(esi.serverid);
				// Status 1 is followed by full server details. Any other status carries only the
				// ID and the status byte.
				esi.serverstatus = data.buf[data.curpos++]&0xFF;
				String szServerID = esi.m_ID;
				// A status update about this server itself is not applied; it is acked with code
				// 0.
				if (!szServerID.equals(listener.getLocalServerInfo().m_ID))
				{
					if (esi.serverstatus == 1)
					{
						try
						{
							System.arraycopy(data.buf, data.curpos, esi.serverip_v4, 0, 4);
							esi.m_IPv4 = MyUtils.getIPString(esi.serverip_v4);
							data.curpos += 4;
							//Priority
							esi.m_priority = (data.buf[data.curpos++]&0xFF);
							//Port
							esi.m_managerport = ((int)ProtocolData.ntohs(data.buf, data.curpos))&0x0000FFFF;
							data.curpos += 2;
							esi.m_httpsport = ((int)ProtocolData.ntohs(data.buf, data.curpos))&0x0000FFFF;
							data.curpos += 2;
							esi.m_proxyport = ((int)ProtocolData.ntohs(data.buf, data.curpos))&0x0000FFFF;
							data.curpos += 2;

							byte[] retbuf;
							retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 65535);
							data.curpos += 2;
							if (retbuf != null)
							{
								try
								{
									esi.m_Name = new String(retbuf,"UTF-8");
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
								data.curpos += retbuf.length;
							}
							else
							{
								esi.m_Name = "";
							}

							retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 65535);
							data.curpos += 2;
							if (retbuf != null)
							{
								try
								{
									esi.m_despriction = new String(retbuf,"UTF-8");
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
								data.curpos += retbuf.length;
							}
							else
							{
								esi.m_despriction = "";
							}

							retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 65535);
							data.curpos += 2;
							if (retbuf != null)
							{
								try
								{
									esi.m_address = new String(retbuf,"UTF-8");
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
								data.curpos += retbuf.length;
							}
							else
							{
								esi.m_address = "";
							}

							int ilen;
							//latitude
							ilen = data.buf[data.curpos++]&0x000000FF;
							if (ilen > 0)
							{
								byte[] latitudedata = new byte[ilen];
								System.arraycopy(data.buf, data.curpos, latitudedata, 0, ilen);
								data.curpos += ilen;
								esi.m_latitude = new String(latitudedata);
							}
							else
							{
								esi.m_latitude = "";
							}
							//longitude
							ilen = data.buf[data.curpos++]&0x000000FF;
							if (ilen > 0)
							{
								byte[] longitudedata = new byte[ilen];
								System.arraycopy(data.buf, data.curpos, longitudedata, 0, ilen);
								data.curpos += ilen;
								esi.m_longitude = new String(longitudedata);
							}
							else
							{
								esi.m_longitude = "";
							}

							//MapType
							esi.m_maptype = (data.buf[data.curpos++]&0xFF);
							//SupportProxy
							esi.m_proxyflag = (data.buf[data.curpos++]&0xFF);

							ilen = (data.buf[data.curpos++]&0xFF);
							if (ilen > 0)
							{
								byte[] ipv6 = new byte[ilen];
								System.arraycopy(data.buf, data.curpos, ipv6, 0, ilen);
								esi.m_IPv6 = new String(ipv6);
								data.curpos += ilen;
								esi.serverip_v6 = InetAddress.getByName(esi.m_IPv6).getAddress();
							}

							// The IP text in the body is parsed first. When parsing succeeds, both
							// fields are then replaced with the connection's address, as in the
							// 0x51 report. A parse error jumps to the catch and skips that
							// replacement.
							ilen = (data.buf[data.curpos++]&0xFF);
							if (ilen > 0)
							{
								byte[] ipdata = new byte[ilen];
								System.arraycopy(data.buf, data.curpos, ipdata, 0, ilen);
								esi.m_IP = new String(ipdata);
								data.curpos += ilen;
								esi.serverip = InetAddress.getByName(esi.m_IP).getAddress();
							}
							//The address of the connection is used
							esi.serverip = getIP2();
							esi.m_IP = getRemoteIP();
						}
						catch (Exception e)
						{
							// Parse errors are only logged. The record, possibly half updated, is
							// still passed to e2cUpdateServerInfo below.
							DebugCenter.putDebug("ExchangeUser exception at 0x54", 1);
						}
					}
					// Priority decides the stored role: any priority above zero gives role 1, zero
					// gives role 0.
					esi.m_ServerType = 1;
					if (esi.m_priority > 0)
					{
						esi.m_ServerRole = 1;
					}
					else
					{
						esi.m_ServerRole = 0;
					}
					result = listener.e2cUpdateServerInfo(esi, true);
				}
				sendAck(data, result, null);
				// Status 2 triggers promotion after the ack has been sent. This also happens when
				// the update names this server's own ID.
				if (esi.serverstatus == 2)
				{
					listener.promoteRole2Master(szServerID, true);
				}
				break;
			}
			// Same request/response pattern as 0x53, for active sessions: a nonzero length is
			// forwarded, stored and acked, and a zero length triggers
			// collectMasterActiveSessionInfo.
			case 0x55: //Report active sessions
			{
				//Forwarding to next server if has
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				int iOtherLen = ProtocolData.ntohs(data.buf, data.curpos + 8) & 0x0000FFFF;
				if (iOtherLen > 0)
				{
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len+6);

					result = 0;
					if (listener.setActiveSessionInformation(data) == null)
					{
						result = 2;
					}
					sendAck(data, result, null);
				}
				else
				{
					collectMasterActiveSessionInfo();
				}
				break;
			}
			// Same pattern for active viewers, answered by collectMasterActiveViewerInfo when the
			// length is zero.
			case 0x56: //Report active viewers
			{
				//Forwarding to next server if has
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				int iOtherLen = ProtocolData.ntohs(data.buf, data.curpos + 8) & 0x0000FFFF;
				if (iOtherLen > 0)
				{
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len+6);

					result = 0;
					if (listener.setActiveViewerInformation(data) == null)
					{
						result = 2;
					}
					sendAck(data, result, null);
				}
				else
				{
					collectMasterActiveViewerInfo();
				}
				break;
			}
			// A nonzero length is a reply block to an earlier request and is only acked; the data
			// is not stored here. A zero length asks for this server's generic device records.
			case 0x57: //Generic device information
			{
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				int iOtherLen = ProtocolData.ntohs(data.buf, data.curpos + 8) & 0x0000FFFF;

				if ( iOtherLen > 0)
				{
					//It's replying to the original Request. So do nothing
					sendAck(data, 0, null);
				}
				else
				{
					//It's new request
					collectMasterOnlineGDI(szSerialNo);
				}
				break;
			}
			// Same as 0x57, but the request is answered with the monitored generic device list for
			// the requesting server's ID.
			case 0x58: //Monitored generic device list
			{
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				int iOtherLen = (ProtocolData.ntohs(data.buf, data.curpos + 8)&0x0000FFFF);

				if ( iOtherLen > 0)
				{
					//It's replying to the original Request. So do nothing
					sendAck(data, 0, null);
				}
				else
				{
					//It's new request
					collectMasterMonitoringGDL(szSerialNo);
				}
				break;
			}
			// A nonzero length carries a locking port list, which is forwarded, stored and acked.
			// A zero length requests this server's list for the given ID.
			case 0x5A: //Locking port list
			{
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				szSerialNo = new String(id);
				int iOtherLen = ProtocolData.ntohs(data.buf, data.curpos + 8) & 0x0000FFFF;

				if ( iOtherLen > 0)
				{
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len+6);
					listener.setLockingPortInfo(data);
					sendAck(data, 0, null);
				}
				else
				{
					//It's new request
					collectMasterLockingPortList(szSerialNo);
				}
				break;
			}
			// Body: source ID[8], type[1], then a 2-byte length and payload. Data whose source ID
			// equals the local ID is acked and not applied. result is never changed in this
			// branch, so every path here acks with code 0, including unknown types.
			case 0x5F: //Generic exchange data
			{
				ExchangeServerInfo esi = new ExchangeServerInfo();
				System.arraycopy(data.buf, data.curpos, esi.serverid, 0, 8);
				data.curpos += 8;
				esi.m_ID = new String(esi.serverid);
				String szLocalID = new String(listener.getLocalServerID());
				//Ignore data originated from this server
				if (esi.m_ID.equals(szLocalID))
				{
					sendAck(data, 0, null);
					break;
				}
				int type = data.buf[data.curpos++]&0xFF;
				switch (type)
				{
				// Type 0 skips its length field and reads push and pull as single bytes.
				case 0:
				{
					//Skip the data length
					data.curpos += 2;
					esi.m_push = data.buf[data.curpos++]&0xFF;
					esi.m_pull = data.buf[data.curpos++]&0xFF;
					break;
				}
				case 1:
				{
					int dataLen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
					data.curpos += 2;
					byte[] payload = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, payload, 0, dataLen);
					data.curpos += dataLen;
					break;
				}
				// Types 2 to 6 each read a length-prefixed payload and hand it to a matching
				// listener call, together with a record holding only the source ID.
				case 2:
				{
					int dataLen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
					data.curpos += 2;
					byte[] payload = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, payload, 0, dataLen);
					data.curpos += dataLen;
					listener.e2cAddMonitorGenericDevice(esi, payload, true);
					break;
				}
				case 3:
				{
					int dataLen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
					data.curpos += 2;
					byte[] payload = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, payload, 0, dataLen);
					data.curpos += dataLen;
					listener.e2cReportGenericDevice(esi, payload, true);
					break;
				}
				case 4:
				{
					int dataLen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
					data.curpos += 2;
					byte[] payload = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, payload, 0, dataLen);
					data.curpos += dataLen;
					listener.e2cUpdateTaskStatus(esi, payload, false);
					break;
				}
				case 5:
				{
					int dataLen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
					data.curpos += 2;
					byte[] payload = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, payload, 0, dataLen);
					data.curpos += dataLen;
					listener.e2cLockUnlockPortStatus(esi, payload, true);
					break;
				}
				case 6:
				{
					int dataLen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
					data.curpos += 2;
					byte[] payload = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, payload, 0, dataLen);
					data.curpos += dataLen;
					listener.e2cChatMessageExchange(esi, payload, true);
					break;
				}
				default:
					break;
				}
				sendAck(data, result, null);
				break;
			}
			// Skips one byte and reads an 8-byte ID; no reply is sent for this sub-command.
			case 0xD0:
			{
				data.curpos++;
				System.arraycopy(data.buf, data.curpos, id, 0, 8);
				data.curpos += 8;
				break;
			}
			// These sub-commands only skip one byte and send no reply.
			case 0xD2:
			case 0xD3:
			case 0xD4:
			case 0xD5:
			case 0xD6:
			case 0xD7:
			case 0xD8:
			case 0xD9:
			case 0xDF:
			{
				data.curpos++;
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Decodes an inner frame relayed by a 0x52 packet and returns the code the caller puts in its
	 * ack: 0 for success, 2 for most failures. sid is the ID of the server the event came from.
	 * Most cases forward the whole outer frame to the next server before parsing, so forwarding
	 * happens even if the local handling then fails.
	 */
	int processExchangePacket(byte[] sid, byte[] buf, int headerpos, int len)
	{
		String szSerialNo = new String(sid);
		
		ProtocolData data = new ProtocolData();
		data.socket = socket;
		data.headerpos = headerpos;
		// headerpos points at the start of the inner frame; its 6-byte header is skipped like an
		// outer one.
		data.curpos = headerpos + 6;
		data.buf = buf;
		data.len = len;

		// Every forward uses offset 0 with len2, so the complete outer 0x52 frame is relayed, not
		// just the inner frame. With an outer len of 40, 46 bytes are sent.
		int len2 = len + 6;
		int i = 0;
		
		//Command Type
		int cmdtype = buf[data.curpos] & 0xFF;
		//Sub-command Type
		int subcmdtype = buf[data.curpos + 1] & 0xFF;
		data.cmdtype = (short) cmdtype;
		data.subcmd = (short) subcmdtype;
		data.curpos += 2;
		
		//Response code
		int result = 0;
		byte mac[] = new byte[6];

		// Reusable 8-byte buffer for server IDs read from the body.
		byte[] p2 = new byte[8];
	
		switch (cmdtype)
		{
		case 1:
			switch (subcmdtype)
			{
			// Layout: server IP[4], user IP[4], ut[1], port[2], unexpected port[2], lmt[1], then
			// user name, password, server IPv6 and user IPv6, each with a 1-byte length, and
			// finally the user ID[2].
			case 0x11: //User login
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				Session loginSession = new Session();
				System.arraycopy(data.buf, data.curpos, loginSession.sip, 0, 4); // Server IP
				data.curpos += 4;
				System.arraycopy(data.buf, data.curpos, loginSession.uip, 0, 4); // User IP
				data.curpos += 4;
				loginSession.ut = data.buf[data.curpos++]&0xFF;
				loginSession.setTP((int)ProtocolData.ntohs(buf, data.curpos)&0x0000FFFF);
				data.curpos += 2; // Switch port No
				loginSession.setUnexpectedTP((int)ProtocolData.ntohs(buf, data.curpos)&0x0000FFFF);
				data.curpos += 2; // UnexpectedPort
				loginSession.lmt = data.buf[data.curpos++]&0xFF;
				try
				{
					// Length bytes are read as signed values. A length of 128 or more becomes
					// negative, so the array allocation throws and the login ends with code 2.
					int iUNLen = data.buf[data.curpos++];
					loginSession.un = new byte[iUNLen];
					System.arraycopy(data.buf, data.curpos, loginSession.un, 0, iUNLen); // User Name
					data.curpos += iUNLen;
	
					int iPSWLen = data.buf[data.curpos++];
					loginSession.psw = new byte[iPSWLen];
					System.arraycopy(data.buf, data.curpos, loginSession.psw, 0, iPSWLen); // Password
					data.curpos += iPSWLen;
					
					int iLen = data.buf[data.curpos++];
					if (iLen > 0)
					{
						byte[] serveripv6 = new byte[iLen];
						System.arraycopy(data.buf, data.curpos, serveripv6, 0, iLen);
						data.curpos += iLen;
						loginSession.szServerIPv6 = new String(serveripv6);
					}
					iLen = data.buf[data.curpos++];
					if (iLen > 0)
					{
						byte[] useripv6 = new byte[iLen];
						System.arraycopy(data.buf, data.curpos, useripv6, 0, iLen);
						data.curpos += iLen;
						loginSession.szUserIPv6 = new String(useripv6);
					}
	
					loginSession.uid = (int)(ProtocolData.ntohs(buf, data.curpos)&0x0000FFFF); // User ID
					data.curpos += 2;
					result = listener.e2cUserLogin(loginSession, szSerialNo);
				}
				catch (Exception e)
				{
					// Any parse or listener failure gives code 2. The log line below still runs,
					// printing a uid of 0 if the failure came before the uid was read.
					result = 2;
				}
				DebugCenter.putDebug("+++++ ExchangeUser login uid="+loginSession.uid+" @ ServerID="+szSerialNo, 3);
				break;
			}
			case 0x15: //Kill session
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				// Body: user ID[2], session value[2], server ID[8]; the server ID is the one that
				// owns the session.
				int uid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				int usesession = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				System.arraycopy(data.buf, data.curpos, p2, 0, 8);
				data.curpos += 8;
				
				String csvg = new String(p2);
				result = listener.e2cKillSession(uid, usesession, csvg, szSerialNo);
				DebugCenter.putDebug("***** ExchangeSlave kill session uid="+uid+" @ SVID="+csvg, 3);
				break;
			}
			case 0x16: //User logout
			{		
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				int uid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				// The flag byte is passed through to the listener as read, sign included.
				byte useglobal = data.buf[data.curpos++];
				result = listener.e2cLogoutSession(uid, useglobal, szSerialNo);
				DebugCenter.putDebug("+++++ ExchangeUser logout uid="+uid+" @ ServerID="+szSerialNo, 3);
				break;
			}
			case 0x1C: //Logout device
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				System.arraycopy(data.buf, data.curpos , mac, 0, 6);
				data.curpos += 6;
				// Code 0 if the listener found and logged out the device with this MAC, code 2
				// otherwise.
				DeviceInformation _dinfor = listener.e2cLogoutDevice(mac, szSerialNo);
				if (_dinfor != null)
					{
						result = 0;
						DebugCenter.putDebug("+++++ ExchangeUser logout device " + _dinfor.toString() + " from server: "+szSerialNo, 3);
					}
				else
					{
						result = 2;
						DebugCenter.putDebug("+++++ ExchangeUser logout device failed from server: "+szSerialNo, 3);
					}
				break;
			}
			case 0x1D: //Update device status
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				byte[] dinstallinfo;
				//Mac Address
				System.arraycopy(data.buf, data.curpos , mac, 0, 6);
				data.curpos += 6;
				
				// The device must already be online for this MAC and source server; otherwise the
				// frame is refused with code 2 before the payload is read.
				DeviceInformation kd = listener.e2cGetOnlineDevice4PLC(mac, szSerialNo);
				if (kd == null)
				{
					result = 2;
					break;
				}
				
				try
				{
					// The status block has a 2-byte length and a limit of 8192 bytes. The cursor
					// is not advanced, since nothing follows it.
					dinstallinfo = ProtocolData.getLNData(data.buf, data.curpos, 2, 8192);
				}
				catch (Exception e)
				{
					result = 2;
					break;
				}	
				
				// The status is applied with mode 1 and source "MASTER".
				listener.updateDeviceStatus4PLC(mac, dinstallinfo, 1, "MASTER");
				result = 0;
				break;
			}
			case 0x21: //Update monitoring log
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				byte[] dinstallinfo;
				//Mac Address
				System.arraycopy(data.buf, data.curpos , mac, 0, 6);
				data.curpos += 6;
				
				DeviceInformation kd = listener.e2cGetOnlineDevice4PLC(mac, szSerialNo);
				if (kd == null)
				{
					result = 2;
					break;
				}
				
				try
				{
					dinstallinfo = ProtocolData.getLNData(data.buf, data.curpos, 2, 8192);
				}
				catch (Exception e)
				{
					result = 2;
					break;
				}	
				
				// Same checks as 0x1D; the payload goes to the monitoring update instead.
				listener.updateDeviceMonitoringInfo(mac, dinstallinfo,  1, "MASTER");
				result = 0;
				break;
			}
			default:
				break;
			}
			break;
		case 0x89:
			switch (subcmdtype)
			{
			case 0x00: //Report device information
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				// reportDeviceInfor returns null on any parse failure, which becomes code 2.
				DeviceInformation dinfor = reportDeviceInfor(data, szSerialNo);
				if (dinfor == null)
				{
					result = 2;
					break;
				}

				// The device record is tied to this connection before the listener stores it.
				dinfor.setSocketUser(this);
				result = listener.e2cReportDeviceInformation(data, dinfor);
				break;
			}
			// Parsed exactly like 0x00; only the listener call differs.
			case 0x01: //Update device information
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				DeviceInformation dinffinfor = reportDeviceInfor(data, szSerialNo);
				if (dinffinfor == null)
				{
					result = 2;
					break;
				}
				dinffinfor.setSocketUser(this);
				result = listener.e2cUpdateDeviceInformation(data, dinffinfor);
				break;
			}
			// Install info may arrive in several frames. Sequence 0 is a single frame, 1 is the
			// first, 2 is the last, and any other value is a middle frame. Chunks collect in
			// instInfoLst, and only a single or last frame assembles them into installinfo.
			case 0x40: //Device installation report
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);

				System.arraycopy(data.buf, data.curpos , mac, 0, 6);
				data.curpos += 6;
				//Packet sequence: 0 = alone, 1 = first, 2 = last
				byte spkts = data.buf[data.curpos];
				data.curpos++;
				
				// An unknown device, or a middle or last chunk with no first chunk seen, is
				// refused with code 2 and asks the listener to rebuild the network.
				DeviceInformation _d = listener.e2cGetOnlineDevice4PLC(mac, szSerialNo);
				if (_d == null)
				{
					result = 2;
					DebugCenter.putDebug("+++++ Master get device installation report(0x40), but not an online device yet - "+szSerialNo, 0);
					listener.e2cRebuildCCNetwork(0, 100);
					break;
				}
				
				if ((spkts == 1)||(spkts == 0))
				{
					// binstInfoUpdate stays false while chunks are collected and is set true only
					// after assembly. A first or single frame also discards chunks left from an
					// unfinished earlier sequence.
					_d.binstInfoUpdate = false;
					if (_d.instInfoLst == null)
					{
						//Allocate
						_d.instInfoLst = new ArrayList<ByteBuffer>();
					}
					else
					{
						//Cleanup
						_d.instInfoLst.clear();
					}
				}
				else
				{
					//Normal Packet and Last Packet
					if (_d.instInfoLst == null)
					{
						result = 2;
						DebugCenter.putDebug("+++++ Master get device installation report(0x40), but no first packet yet - "+szSerialNo, 0);
						listener.e2cRebuildCCNetwork(0, 100);
						break;
					}
				}

				try
				{
					byte[] retbuf;
					// Each chunk holds up to 4096 bytes after its 2-byte length.
					retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 4096);
					_d.instInfoLst.add(ByteBuffer.wrap(retbuf));
					result = 0;
				} catch (Exception e)
				{
					result = 2;
					DebugCenter.putDebug("+++++ Master get device installation report(0x40), but exception happen - "+szSerialNo, 0);
					break;
				}
				
				if ((spkts == 2) || (spkts == 0))
				{
					//Consist the install info
					int totalLen = 0;
					// The total size is the sum of all chunk lengths. For example, chunks of 4096,
					// 4096 and 1000 bytes give a 9192-byte installinfo, filled in arrival order.
					for (i = 0 ;i < _d.instInfoLst.size() ; i ++)
					{
						ByteBuffer bb = (ByteBuffer)_d.instInfoLst.get(i);
						totalLen += bb.array().length;
					}
					byte[] tmpInfo = null;
					// A copy of the previous install info is taken before installinfo is replaced.
					// It becomes oldinstallinfo only after e2cUpdateDevInstallInfo4PLC has run.
					if (_d.installinfo == null)
					{
						tmpInfo = null;
					}
					else
					{
						tmpInfo = new byte[_d.installinfo.length];
						System.arraycopy(_d.installinfo, 0, tmpInfo, 0, _d.installinfo.length);
					}
					_d.installinfo = new byte[totalLen];
					
					int zz = 0 ;
					for (i = 0 ;i < _d.instInfoLst.size() ; i ++)
					{
						ByteBuffer bb = (ByteBuffer)_d.instInfoLst.get(i);
						for (int ii = 0 ; ii < bb.array().length ; ii ++)
							_d.installinfo[zz ++] = bb.array()[ii];
					}
					_d.binstInfoUpdate = true;
					
					//Update Device Install Information
					listener.e2cUpdateDevInstallInfo4PLC(mac, szSerialNo);
					_d.oldinstallinfo = tmpInfo;
				}	
				break;
			}
			// Uses the same chunk scheme as 0x40, but the device must already have assembled
			// install info. portsync 0 means a full port sync, and any other value means a status
			// update only.
			case 0x41: //Device status report
			{
				System.arraycopy(data.buf, data.curpos , mac, 0, 6);
				data.curpos += 6;

				//Packet sequence: 0 = alone, 1 = first, 2 = last
				byte spkts = data.buf[data.curpos];
				data.curpos++;
				
				//Port Information Sync or Port Status Update Only
				byte portsync = data.buf[data.curpos];
				data.curpos++;
				DeviceInformation dev = listener.e2cGetOnlineDevice4PLC(mac, szSerialNo);
				if (dev == null || dev.installinfo == null)
				{
					result = 2;
					DebugCenter.putDebug("+++++ Master get device status report(0x41), but not an online device yet.", 2);
					break;
				}
				
				if ((spkts == 1)||(spkts == 0))
				{
					if (dev.sttsInfoLst == null)
					{
						//Allocate
						dev.sttsInfoLst = new ArrayList<ByteBuffer>();
					}
					else
					{
						//Cleanup
						dev.sttsInfoLst.clear();
					}
				}
				else
				{
					//Normal Packet and Last Packet
					if (dev.sttsInfoLst == null)
					{
						result = 2;
						DebugCenter.putDebug("+++++ Master get device status report(0x41), but no first packet yet.", 2);
						break;
					}
				}
				try
				{
					byte[] retbuf;
					retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 8192);
					dev.sttsInfoLst.add(ByteBuffer.wrap(retbuf));
					result = 0;
				} catch (Exception e)
				{
					result = 2;
					DebugCenter.putDebug("+++++ Master get device status report(0x41), but exception happen.", 2);
					break;
				}
			
				// Chunks are joined in arrival order into a new array; unlike 0x40, nothing is
				// kept on the device.
				if ((spkts == 2) || (spkts == 0))
				{					
					int totalLen = 0;
					for (i = 0 ;i < dev.sttsInfoLst.size() ; i ++)
					{
						ByteBuffer bb = (ByteBuffer)dev.sttsInfoLst.get(i);
						totalLen += bb.array().length;
					}
					
					byte[] tmpInfo = new byte[totalLen];
					int zz = 0 ;
					for (i = 0 ;i < dev.sttsInfoLst.size() ; i ++)
					{
						ByteBuffer bb = (ByteBuffer)dev.sttsInfoLst.get(i);
						for (int ii = 0 ; ii < bb.array().length ; ii ++)
							tmpInfo[zz ++] = bb.array()[ii];
					}
					
					// On a full sync, the old and new install info are compared. If conflicting
					// IDs come back, the previous install info is restored and the peer is told to
					// reset the dongle IDs.
					if (portsync == 0x00)
					{
						// All Data Sync
						DebugCenter.putDebug("+++++ Master get all device status report(0x41), and forward to slave online cc servers.", 2);
						String tmpConflictIDsString = listener.updateDeviceInstall4PLC(dev.oldinstallinfo, dev.installinfo, dev.getMAC(), dev.getIP(), dev.registeredServID, dev);
						if (tmpConflictIDsString != null && tmpConflictIDsString.length() > 0)
						{
							if (dev.oldinstallinfo != null)
								dev.installinfo = dev.oldinstallinfo;
							resetDeviceDongleIDBySlave(tmpConflictIDsString, dev);
							DebugCenter.putDebug("+++++ Master inform slave to reset device(real) dongle ID: "+tmpConflictIDsString.replace('\n', ' '), 2);
						}
					}
					
					listener.updateDeviceStatus4PLC(mac, tmpInfo,  portsync, "MASTER");
				}	
				
				// Only full-sync frames are forwarded, and only after local handling succeeded,
				// since each error path breaks out before this point. Each chunk of a sequence is
				// forwarded separately.
				if (portsync == 0x00)
				{
					//Forwarding the all data sync
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				}
								
				break;
			}			
			// Same chunk scheme as 0x41 for monitoring data, without the need for install info.
			// The joined data goes to updateDeviceMonitoringInfo.
			case 0x48: //Device monitoring report
			{
				System.arraycopy(data.buf, data.curpos , mac, 0, 6);
				data.curpos += 6;
				//Packet sequence: 0 = alone, 1 = first, 2 = last
				byte spkts = data.buf[data.curpos];
				data.curpos++;
				
				//Port Information Sync or Port Status Update Only
				byte portsync = data.buf[data.curpos];
				data.curpos++;
				DeviceInformation dev = listener.e2cGetOnlineDevice4PLC(mac, szSerialNo);
				if (dev == null)
				{
					result = 2;
					DebugCenter.putDebug("+++++ Master get device monitoring report(0x48), but not an online device yet.", 2);
					break;
				}
				
				if ((spkts == 1)||(spkts == 0))
				{
					if (dev.monitInfoLst == null)
					{
						//Allocate
						dev.monitInfoLst = new ArrayList<ByteBuffer>();
					}
					else
					{
						//Cleanup
						dev.monitInfoLst.clear();
					}
				}
				else
				{
					//Normal Packet and Last Packet
					if (dev.monitInfoLst == null)
					{
						result = 2;
						DebugCenter.putDebug("+++++ Master get device monitoring report(0x48), but no first packet yet.", 2);
						break;
					}
				}
				try
				{
					byte[] retbuf;
					retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, 8192);
					dev.monitInfoLst.add(ByteBuffer.wrap(retbuf));
					result = 0;
				} catch (Exception e)
				{
					result = 2;
					DebugCenter.putDebug("+++++ Master get device monitoring report(0x48), but exception happen.", 2);
					break;
				}
			
				if ((spkts == 2) || (spkts == 0))
				{					
					int totalLen = 0;
					for (i = 0 ;i < dev.monitInfoLst.size() ; i ++)
					{
						ByteBuffer bb = (ByteBuffer)dev.monitInfoLst.get(i);
						totalLen += bb.array().length;
					}
					
					byte[] tmpInfo = new byte[totalLen];
					int zz = 0 ;
					for (i = 0 ;i < dev.monitInfoLst.size() ; i ++)
					{
						ByteBuffer bb = (ByteBuffer)dev.monitInfoLst.get(i);
						for (int ii = 0 ; ii < bb.array().length ; ii ++)
							tmpInfo[zz ++] = bb.array()[ii];
					}
					
					//Update Device Monitoring Information
					listener.updateDeviceMonitoringInfo(mac, tmpInfo, portsync, "MASTER");
					if (portsync == 0x00)
					{
						DebugCenter.putDebug("+++++ Master get all device monitoring report(0x48), and forward to slave online cc servers.", 2);
					}
				}	
				
				if (portsync == 0x00)
				{
					//Forwarding the all data sync
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				}
				break;
			}
			default:
				break;
			}
			break;
		case 0x8A:
			switch (subcmdtype)
			{
			// Layout: user ID[2], viewer ID[2], IP text and UTF-8 user name with 1-byte lengths,
			// and a port count[2]. Each port follows as DID[16], four 1-byte-length strings, then
			// VT[1] and VCT[1]. Lengths are signed bytes, so values of 128 or more throw.
			case 0x00: //Viewer connect
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				Viewer vi = new Viewer();		
				vi.uid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				vi.vid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;				

				vi.connectedFlag = 1;

				//Viewer IP
				byte[] ipdata;
				int dataLen = data.buf[data.curpos++];
				vi.uip = new byte[dataLen];
				ipdata 	= new byte[dataLen];
				System.arraycopy(data.buf, data.curpos, ipdata, 0, dataLen);
				data.curpos += dataLen;
				vi.uip = ipdata;
				vi.szUIP = new String(vi.uip);
								
				//Viewer User Name
				dataLen = data.buf[data.curpos++];
				byte[] un = new byte[dataLen];
				System.arraycopy(data.buf, data.curpos, un, 0, dataLen);
				data.curpos += dataLen;
				vi.un = un;
				try
				{
					vi.szName = new String(vi.un,"UTF-8");
				} catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
					result = 2;
					break;
				}
								
				//Viewer Server ID
				vi.szSVID = szSerialNo;
				
				// The port count is unsigned 16-bit, and each port record is read in full before
				// the next.
				int portnum = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				PortInfo pi;
				for (i = 0; i < portnum ; i++)
				{
					pi = new PortInfo();
					//DID[16] + PortNameLen[1] + PortName[variable] + DeviceNameLen[1] + DeviceName[variable] + ModelNameLen[1] + ModelName[variable]
					//DeviceIPLen[1] + DeviceIP[variable] + VT[1] + iVCT[1]
					byte[] did = new byte[16];
					System.arraycopy(data.buf, data.curpos, did, 0, 16);//DID
					data.curpos += 16;
					pi.szDID = new String(did);

					dataLen = data.buf[data.curpos++];//Port Name
					byte[] portname = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, portname, 0, dataLen);
					data.curpos += dataLen;

					dataLen = data.buf[data.curpos++];//Device Name
					byte[] devicename = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, devicename, 0, dataLen);
					data.curpos += dataLen;

					dataLen = data.buf[data.curpos++];//Model Name
					byte[] modelname = new byte[dataLen];
					System.arraycopy(data.buf, data.curpos, modelname, 0, dataLen);
					data.curpos += dataLen;

					dataLen = data.buf[data.curpos++];//DeviceIP Length
					byte[] dip = new byte[dataLen];//Device IP
					System.arraycopy(data.buf, data.curpos, dip, 0, dataLen);
					data.curpos += dataLen;

					//VT
					pi.viewerType = (data.buf[data.curpos++]);
					//VCT
					pi.iVCT = (data.buf[data.curpos++]);
					
					// Model name and device IP use the default charset, while port and device
					// names are UTF-8. An encoding failure ends the loop and keeps the ports
					// already added.
					pi.szModelName = new String(modelname);
					pi.szDIP = new String(dip);
					try
					{
						pi.szPortName = new String(portname,"UTF-8");
						pi.szDeviceName = new String(devicename,"UTF-8");
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
						break;
					}
					
					//Add to Viewer
					vi.addPort(pi);
				}
				// The viewer's server ID is the source server from the outer 0x52 frame, not a
				// field of this body.
				result = listener.e2cViewerConnect(vi, szSerialNo);
				DebugCenter.putDebug("+++++ ExchangeUser viewer connect uid="+vi.uid+" vid="+vi.vid+" @ ServerID="+szSerialNo, 3);
				break;
			}
			case 0x04: //Viewer set status
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				int uid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				int vid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				System.arraycopy(data.buf, data.curpos, p2, 0, 8);
				data.curpos += 8;
				String csvg = new String(p2);
				// Body: user ID[2], viewer ID[2], server ID[8], status[1]. The result is always 0.
				byte viewer_status = data.buf[data.curpos];
				data.curpos += 1;
				
				listener.v2cViewerSetStatus(uid, vid, viewer_status, csvg);
				result = 0;
				break;
			}
			// Body: sender user, viewer and server ID, then receiver user, viewer and server ID,
			// then a message with a 2-byte length. The frame is forwarded only when the listener
			// returns a negative value, and the result is 0 either way.
			case 0x05: //Message board
			{
				int uid1 = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				int vid1 = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				System.arraycopy(data.buf, data.curpos, p2, 0, 8);//ServerID
				data.curpos += 8;
				
				String szSerialNo2 = new String(p2);
				
				int uid2 = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				int vid2 = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;

				System.arraycopy(data.buf, data.curpos, p2, 0, 8);//ServerID
				data.curpos += 8;
				String rid = new String(p2);
				
				int slen = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				
				byte[] str = new byte[slen];
				System.arraycopy(data.buf, data.curpos, str, 0, slen);
				data.curpos += slen;
				result = 0;
				
				//Forward to next server if not processed here
				if (listener.v2cViewerMessageBoard(uid1, vid1, szSerialNo2, uid2, vid2, rid, str) < 0)
					listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				break;
			}
			case 0x06: //Viewer disconnect
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);
				
				Viewer vo = new Viewer();
				vo.uid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				vo.vid = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				
				//ServerID
				System.arraycopy(data.buf, data.curpos, p2, 0, 8);
				data.curpos += 8;
				// The server ID comes from the body, while szSerialNo, the source server, is
				// passed to the listener separately.
				vo.szSVID = new String(p2);
						
				result = listener.e2cViewerDisconnect(vo, szSerialNo);
				DebugCenter.putDebug("+++++ ExchangeUser viewer disconnect uid="+vo.uid+" vid="+vo.vid+" @ ServerID="+szSerialNo, 3);
				break;
			}
			// Body: vsid[1], caller server ID[8], viewer[2], session[2], DID[16], status[1],
			// action count[1], then the actions. The count is a signed byte, so 128 or more
			// throws.
			case 0x0F: //Viewer set port status
			{
				listener.e2cFWD2NextServer(szSerialNo, buf, 0, len2);

				byte vsid = data.buf[data.curpos++];
				byte[] callerid = new byte[8];
				System.arraycopy(data.buf, data.curpos, callerid, 0, 8);//ServerID
				data.curpos += 8;
				String caller = new String(callerid);
				int viewer = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				int session = ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF;
				data.curpos += 2;
				byte[] did = new byte[16];
				System.arraycopy(data.buf, data.curpos, did, 0, 16);
				data.curpos += 16;
				String szDID = new String(did);
				byte viewstatus = data.buf[data.curpos++];
				byte actnum = data.buf[data.curpos++];
				byte[] action = new byte[actnum];
				System.arraycopy(data.buf, data.curpos, action, 0, actnum);
				data.curpos += actnum;

				result = listener.v2cViewerSetPortStatus(viewer, session, vsid, caller, szDID, viewstatus, action);
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Allocates a whole frame of datalen bytes and fills its first 8: the header flag, the length
	 * datalen - 6, the command and the sub-command. Callers write the body from offset 8. For
	 * example, the 18-byte end-of-stream frame gets a length field of 12: command 2, ID 8 and data
	 * length 2.
	 */
	byte[] createProtocolHead(int cmdtype, int subcmdtype, int datalen)
	{
		byte[] databuf = new byte[datalen];
		int i = 0;
		//Frame Header(4 Bytes)
		System.arraycopy(ProtocolConstants.HEADERFLAG, 0, databuf, i, ProtocolConstants.HEADERFLAG.length);
		// The cursor advances a fixed 4 bytes, so HEADERFLAG must be 4 bytes long.
		i += 4;
		//Data Length(2 Bytes)
		ProtocolData.htons((short) (datalen-6), databuf, i);
		// The length is written through htons and read by the receiver with ntohs.
		i += 2;
		//Command Type(1 Byte)
		databuf[i] = (byte) cmdtype;
		i++;
		//Sub-Command Type(1 Byte)
		databuf[i] = (byte) subcmdtype;
		i++;
		return databuf;
	}

	/**
	 * Reads a device report from curpos: MAC[6], IPv4[4], device type[1], HSP[2], then device
	 * name, model name and definition with 1-byte lengths, firmware version with a 2-byte length,
	 * an optional CC version and optional typed sub-blocks. at and hp are fixed values, not read
	 * from the body. Any exception makes it return null.
	 */
	DeviceInformation reportDeviceInfor(ProtocolData data, String serverid)
	{
		DeviceInformation info = new DeviceInformation();
		System.arraycopy(data.buf, data.curpos, info.mac, 0, 6); // MAC
		data.curpos += 6;
		System.arraycopy(data.buf, data.curpos, info.ip2, 0, 4); // IP
		data.curpos += 4;
		info.dt = (data.buf[data.curpos++]&0xFF);
		info.at = 1;
		info.hp = 8080;
		info.hsp = (ProtocolData.ntohs(data.buf, data.curpos)&0x0000FFFF); // HSP
		data.curpos += 2;		
		
		try
		{
			byte[] retbuf;
			//Device Name
			int maxSize = 32;
			// Name and model are capped at 32 bytes and the definition at 128; a null result skips
			// only the length byte.
			retbuf = ProtocolData.getLNData(data.buf, data.curpos, 1, maxSize);
			data.curpos += 1;
			info.dn = retbuf;
			if (retbuf != null)
			{
				data.curpos += retbuf.length;
			}
			//Model Name
			retbuf = ProtocolData.getLNData(data.buf, data.curpos, 1, maxSize);
			data.curpos += 1;
			info.mn = retbuf;
			if (retbuf != null)
			{
				data.curpos += retbuf.length;
			}
			
			//Device Definition
			maxSize = 128;
			retbuf = ProtocolData.getLNData(data.buf, data.curpos, 1, maxSize);
			data.curpos += 1;
			info.dd = retbuf;
			if (retbuf != null)
			{
				data.curpos += retbuf.length;
			}
			//Firmware Version
			try
			{
				maxSize = 1024;
				// Firmware version failures are caught here, logged and reported as null; the
				// version has a 2-byte length and a limit of 1024.
				retbuf = ProtocolData.getLNData(data.buf, data.curpos, 2, maxSize);
				data.curpos += 2;
				info.fwversion = retbuf;
				if (retbuf != null)
				{
					data.curpos += retbuf.length;
					info.szFWVersion = new String(info.fwversion);
				}
				else
					info.szFWVersion = "No Version Info";
			}
			catch (Exception e)
			{
				DebugCenter.putDebug("Exception when parse F/W Version device info", 1);
				return null;			
			}
			
			//CCVersion
			if (data.curpos < (data.len + 6))
			{
				// The CC version is read only if bytes remain in the frame; otherwise the fixed
				// text "No Version Info" is stored.
				maxSize = 128;
				retbuf = ProtocolData.getLNData(data.buf, data.curpos, 1, maxSize);
				data.curpos += 1;
				info.ccversion = retbuf;
				if (retbuf != null)
				{
					data.curpos += retbuf.length;
					info.szCCVersion = new String(info.ccversion);
				}
				else
					info.szCCVersion = "No Version Info";
			}
			else
			{
				info.szCCVersion = "No Version Info";
				info.ccversion = info.szCCVersion.getBytes();
			}

			//Check if extended information exists
			int iLen = (data.len + 6) - data.curpos;
			// Whatever is left is copied whole into extinfo and is also parsed as sub-blocks. Each
			// sub-block is a type byte and a 1-byte-length value: type 1 is IPv6 text, type 2 a
			// version string.
			if (iLen > 0)
			{
				info.extinfo = new byte[iLen];
				System.arraycopy(data.buf, data.curpos, info.extinfo, 0, iLen);
				//Sub-block for extinfo
				while (data.curpos < (data.len + 6))
				{
					int extinfotype = (data.buf[data.curpos++]&0xFF);
					switch (extinfotype)
					{
					case 1: //IPv6
						info.ip2_v6 = ProtocolData.getLNData(data.buf, data.curpos, 1, 128);
						data.curpos += 1;
						if (info.ip2_v6 != null)
						{
							data.curpos += info.ip2_v6.length;
							info.szIPv6 = new String(info.ip2_v6);
						}
						break;
					case 2: //Version
						byte[] ccversion = ProtocolData.getLNData(data.buf, data.curpos, 1, 128);
						data.curpos += 1;
						if (ccversion != null)
						{
							data.curpos += ccversion.length;
							info.szVer = new String(ccversion);
						}
						break;
					// An unknown type consumes only its type byte, so the next byte is read as a
					// new type.
					default:
						break;
					}
				}
			}

			InetAddress ia;
			ia = InetAddress.getByName(info.szIPv6);
			// The IPv6 text is resolved into bytes. If it cannot be resolved, the whole report
			// fails and null is returned.
			info.ip2_v6 = ia.getAddress();

			//Save Device is registered to the server
			info.registeredServID = serverid;
		} catch (Exception e)
		{
			// Any exception in the parse above returns null; the callers turn that into code 2.
			e.printStackTrace();
			info = null;
		}

		return info;
	}
	
	/**
	 * Streams online device records as 0x53 frames. This server's own records are sent first,
	 * tagged with its ID. Then come the records of every other remote server except the peer on
	 * this connection, each tagged with the server that owns it. A zero-length 0x53 frame tagged
	 * with the local ID ends the stream. Always returns 0.
	 */
	int collectMasterOnlineDeviceInfo()
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] packet = null;
		byte[] sendbuffer = null;
		
		byte[] szServerIP2 = listener.getLocalServerID();
		ArrayList<ByteBuffer> retDevices = listener.getStaticOnlineDeviceInfo(new String(szServerIP2));

		if (retDevices != null)
		{
			for (int i = 0; i < retDevices.size(); i++)
			{
				ByteBuffer bb = (ByteBuffer)retDevices.get(i);
				// The whole backing array of each ByteBuffer is copied, whatever its position and
				// limit.
				packet = new byte[bb.array().length];

				len = packet.length;
				for (int ii = 0; ii < bb.array().length; ii++)
					packet[ii] = bb.array()[ii];
	
				// The frame is 18 bytes plus the record: 6 header, 2 command, 8 ID and 2 length. A
				// 100-byte record gives a 118-byte frame.
				sendbuffer = createProtocolHead(5, 0x53, 18 + len);
				
				pos = 8;		
				//ServerID[8]
				System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
				pos += 8;
	
				//Data length[2]
				sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
				sendbuffer[pos++] = (byte) (len & 0xFF);
				System.arraycopy(packet, 0, sendbuffer, pos, len);
				pos += len;
	
				sendData(sendbuffer, 0, 18 + len);
					
				try
				{
					// The calling thread sleeps 100 ms after each frame, so streaming 20 records
					// takes at least 2 seconds.
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		Object[] retExchangeServerObj = listener.getRemoteExchangeServers();
		if (retExchangeServerObj != null)
		{
			for (int i = 0; i < retExchangeServerObj.length; i++)
			{
				// The peer's own records are skipped because they came from it; this needs
				// szSlaveServerID to be set.
				ExchangeServerInfo esi = (ExchangeServerInfo) retExchangeServerObj[i];
				
				//Skip current Remote Slave
				if (szSlaveServerID.equals(esi.m_ID))
				{
					continue;
				}
				
				ArrayList<ByteBuffer> dds = listener.getStaticOnlineDeviceInfo(esi.m_ID);		
				if (dds != null)
				{
					for (int k = 0; k < dds.size(); k++)
					{
						ByteBuffer bb = (ByteBuffer)dds.get(k);
						packet = new byte[bb.array().length];
		
						len = packet.length;
						for (int ii = 0; ii < bb.array().length; ii++)
							packet[ii] = bb.array()[ii];
			
						sendbuffer = createProtocolHead(5, 0x53, 18 + len);
						
						pos = 8;		
						//ServerID[8]
						System.arraycopy(esi.m_ID.getBytes(), 0, sendbuffer, pos, 8);
						// The ID is copied as 8 bytes from the default-charset form of m_ID, which
						// must be at least that long.
						pos += 8;
			
						//Data length[2]
						sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
						sendbuffer[pos++] = (byte) (len & 0xFF);
						System.arraycopy(packet, 0, sendbuffer, pos, len);
						pos += len;
			
						sendData(sendbuffer, 0, 18 + len);
							
						try
						{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		//An empty block marks the end
		sendbuffer = createProtocolHead(5, 0x53, 18);
		pos = 8;
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//Data length[2]
		sendbuffer[pos++] = 0;
		sendbuffer[pos++] = 0;
		
		// The end marker is also followed by a 100 ms pause.
		sendData(sendbuffer, 0, 18);
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return iRet;
	}
	
	/**
	 * Same stream as collectMasterOnlineDeviceInfo for active sessions, using 0x55 frames. The
	 * only pause is the 100 ms after the end marker, so record frames go out back to back. Always
	 * returns 0.
	 */
	int collectMasterActiveSessionInfo()
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] packet = null;
		byte[] sendbuffer = null;

		byte[] szServerIP2 = listener.getLocalServerID();
		ArrayList<ByteBuffer> retDevices = listener.getStaticActiveSessionInfo(new String(szServerIP2));

		if (retDevices != null)
		{
			for (int i = 0; i < retDevices.size(); i++)
			{
				ByteBuffer bb = (ByteBuffer)retDevices.get(i);
				packet = new byte[bb.array().length];

				len = packet.length;
				for (int ii = 0; ii < bb.array().length; ii++)
					packet[ii] = bb.array()[ii];
	
				sendbuffer = createProtocolHead(5, 0x55, 18 + len);
				
				pos = 8;		
				//ServerID[8]
				System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
				pos += 8;
	
				//Data length[2]
				sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
				sendbuffer[pos++] = (byte) (len & 0xFF);
				System.arraycopy(packet, 0, sendbuffer, pos, len);
				pos += len;
	
				sendData(sendbuffer, 0, 18 + len);
			}
		}
		
		Object[] retExchangeServerObj = listener.getRemoteExchangeServers();
		if (retExchangeServerObj != null)
		{
			for (int i = 0; i < retExchangeServerObj.length; i++)
			{
				ExchangeServerInfo esi = (ExchangeServerInfo) retExchangeServerObj[i];
				
				//Skip current Remote Slave
				if (szSlaveServerID.equals(esi.m_ID))
				{
					continue;
				}
					
				ArrayList<ByteBuffer> dds = listener.getStaticActiveSessionInfo(esi.m_ID);		
				if (dds != null)
				{
					for (int k = 0; k < dds.size(); k++)
					{
						ByteBuffer bb = (ByteBuffer)dds.get(k);
						packet = new byte[bb.array().length];
		
						len = packet.length;
						for (int ii = 0; ii < bb.array().length; ii++)
							packet[ii] = bb.array()[ii];
			
						sendbuffer = createProtocolHead(5, 0x55, 18 + len);
						
						pos = 8;		
						//ServerID[8]
						System.arraycopy(esi.m_ID.getBytes(), 0, sendbuffer, pos, 8);
						pos += 8;
			
						//Data length[2]
						sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
						sendbuffer[pos++] = (byte) (len & 0xFF);
						System.arraycopy(packet, 0, sendbuffer, pos, len);
						pos += len;
			
						sendData(sendbuffer, 0, 18 + len);
					}
				}
			}
		}
		
		//An empty block marks the end
		sendbuffer = createProtocolHead(5, 0x55, 18);
		pos = 8;
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//Data length[2]
		sendbuffer[pos++] = 0;
		sendbuffer[pos++] = 0;
		
		sendData(sendbuffer, 0, 18);
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return iRet;
	}
	
	/**
	 * Same stream for active viewers, using 0x56 frames. It has the same layout and skip rule,
	 * pausing only after the end marker. Always returns 0.
	 */
	int collectMasterActiveViewerInfo()
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] packet = null;
		byte[] sendbuffer = null;

		byte[] szServerIP2 = listener.getLocalServerID();
		ArrayList<ByteBuffer> retDevices = listener.getStaticActiveViewerInfo(new String(szServerIP2));

		if (retDevices != null)
		{
			for (int i = 0; i < retDevices.size(); i++)
			{
				ByteBuffer bb = (ByteBuffer)retDevices.get(i);
				packet = new byte[bb.array().length];

				len = packet.length;
				for (int ii = 0; ii < bb.array().length; ii++)
					packet[ii] = bb.array()[ii];
	
				sendbuffer = createProtocolHead(5, 0x56, 18 + len);
				
				pos = 8;		
				//ServerID[8]
				System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
				pos += 8;
	
				//Data length[2]
				sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
				sendbuffer[pos++] = (byte) (len & 0xFF);
				System.arraycopy(packet, 0, sendbuffer, pos, len);
				pos += len;
	
				sendData(sendbuffer, 0, 18 + len);
			}
		}
		
		Object[] retExchangeServerObj = listener.getRemoteExchangeServers();
		if (retExchangeServerObj != null)
		{
			for (int i = 0; i < retExchangeServerObj.length; i++)
			{
				ExchangeServerInfo esi = (ExchangeServerInfo) retExchangeServerObj[i];
				
				//Skip current Remote Slave
				if (szSlaveServerID.equals(esi.m_ID))
				{
					continue;
				}
					
				ArrayList<ByteBuffer> dds = listener.getStaticActiveViewerInfo(esi.m_ID);		
				if (dds != null)
				{
					for (int k = 0; k < dds.size(); k++)
					{
						ByteBuffer bb = (ByteBuffer)dds.get(k);
						packet = new byte[bb.array().length];
		
						len = packet.length;
						for (int ii = 0; ii < bb.array().length; ii++)
							packet[ii] = bb.array()[ii];
			
						sendbuffer = createProtocolHead(5, 0x56, 18 + len);
						
						pos = 8;		
						//ServerID[8]
						System.arraycopy(esi.m_ID.getBytes(), 0, sendbuffer, pos, 8);
						pos += 8;
			
						//Data length[2]
						sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
						sendbuffer[pos++] = (byte) (len & 0xFF);
						System.arraycopy(packet, 0, sendbuffer, pos, len);
						pos += len;
			
						sendData(sendbuffer, 0, 18 + len);
					}
				}
			}
		}
		
		//An empty block marks the end
		sendbuffer = createProtocolHead(5, 0x56, 18);
		pos = 8;
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//Data length[2]
		sendbuffer[pos++] = 0;
		sendbuffer[pos++] = 0;
		
		sendData(sendbuffer, 0, 18);
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return iRet;
	}
	
	/**
	 * Streams only this server's generic device records as 0x57 frames, with a 100 ms pause after
	 * each, and then a zero-length end frame. Always returns 0.
	 */
	int collectMasterOnlineGDI(String mid)
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] packet = null;
		byte[] sendbuffer = null;

		byte[] szServerIP2 = listener.getLocalServerID();
		ArrayList<ByteBuffer> retDevices = listener.getStaticOnlineGenericDevInfo(new String(szServerIP2));

		if (retDevices != null)
		{
			for (int i = 0; i < retDevices.size(); i++)
			{
				ByteBuffer bb = (ByteBuffer)retDevices.get(i);
				packet = new byte[bb.array().length];

				len = packet.length;
				for (int ii = 0; ii < bb.array().length; ii++)
					packet[ii] = bb.array()[ii];
	
				sendbuffer = createProtocolHead(5, 0x57, 18 + len);
				
				pos = 8;		
				//ServerID[8]
				System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
				pos += 8;
	
				//Data length[2]
				sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
				sendbuffer[pos++] = (byte) (len & 0xFF);
				System.arraycopy(packet, 0, sendbuffer, pos, len);
				pos += len;
	
				sendData(sendbuffer, 0, 18 + len);

				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
			
		//An empty block marks the end
		sendbuffer = createProtocolHead(5, 0x57, 18);
		pos = 8;
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//Data length[2]
		sendbuffer[pos++] = 0;
		sendbuffer[pos++] = 0;
		
		sendData(sendbuffer, 0, 18);
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return iRet;
	}
	
	/**
	 * Streams the monitored generic device list that the listener returns for the requesting
	 * server's ID. Each 0x58 frame is nonetheless tagged with the local ID, followed by the usual
	 * zero-length end frame. Always returns 0.
	 */
	int collectMasterMonitoringGDL(String mid)
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] packet = null;
		byte[] sendbuffer = null;

		byte[] szServerIP2 = listener.getLocalServerID();
		ArrayList<ByteBuffer> retDevices = listener.getStaticMonitorGenericDevice(mid);

		if (retDevices != null)
		{
			for (int i = 0; i < retDevices.size(); i++)
			{
				ByteBuffer bb = (ByteBuffer)retDevices.get(i);
				packet = new byte[bb.array().length];

				len = packet.length;
				for (int ii = 0; ii < bb.array().length; ii++)
					packet[ii] = bb.array()[ii];
	
				sendbuffer = createProtocolHead(5, 0x58, 18 + len);
				
				pos = 8;		
				//ServerID[8]
				System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
				pos += 8;
	
				//Data length[2]
				sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
				sendbuffer[pos++] = (byte) (len & 0xFF);
				System.arraycopy(packet, 0, sendbuffer, pos, len);
				pos += len;
	
				sendData(sendbuffer, 0, 18 + len);

				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
			
		//An empty block marks the end
		sendbuffer = createProtocolHead(5, 0x58, 18);
		pos = 8;
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//Data length[2]
		sendbuffer[pos++] = 0;
		sendbuffer[pos++] = 0;
		
		sendData(sendbuffer, 0, 18);
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		return iRet;
	}
	
	/**
	 * Sends the locking port list for the given ID as a single 0x5A block when it is non-empty,
	 * then a zero-length end frame. A null or empty list sends only the end frame. Always returns
	 * 0.
	 */
	int collectMasterLockingPortList(String mid)
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] sendbuffer = null;

		byte[] szServerIP2 = listener.getLocalServerID();
		byte[] padinfo = listener.getStaticLockingPortList(mid);
		if (padinfo != null && padinfo.length > 0)
		{
			len = padinfo.length;

			sendbuffer = createProtocolHead(5, 0x5A, 18 + len);
			
			pos = 8;		
			//ServerID[8]
			System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
			pos += 8;

			//Data length[2]
			sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
			sendbuffer[pos++] = (byte) (len & 0xFF);
			System.arraycopy(padinfo, 0, sendbuffer, pos, len);
			pos += len;

			sendData(sendbuffer, 0, 18 + len);
				
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
			
		//An empty block marks the end
		sendbuffer = createProtocolHead(5, 0x5A, 18);
		pos = 8;
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//Data length[2]
		sendbuffer[pos++] = 0;
		sendbuffer[pos++] = 0;
		
		sendData(sendbuffer, 0, 18);
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return iRet;
	}
	
	/**
	 * Sends one 0x59 frame asking the peer to reset a device's dongle IDs. The body is the local
	 * ID[8], the device MAC[6], and the conflict text with a 2-byte length in the default charset.
	 * The 24 fixed bytes are header 6, command 2, ID 8, MAC 6 and length 2. A 20-byte conflict
	 * list gives a 44-byte frame whose length field reads 38. Always returns 0.
	 */
	int resetDeviceDongleIDBySlave(String conflictIDs, DeviceInformation di)
	{
		int iRet = 0;
		int len = 0;
		int pos = 0;
		byte[] sendbuffer = null;

		byte[] szServerIP2 = listener.getLocalServerID();
		byte[] padinfo = conflictIDs.getBytes();
		len = padinfo.length;

		sendbuffer = createProtocolHead(5, 0x59, 24 + len);
		
		pos = 8;		
		//ServerID[8]
		System.arraycopy(szServerIP2, 0, sendbuffer, pos, 8);
		pos += 8;
		//MAC[6]
		System.arraycopy(di.mac, 0, sendbuffer, pos, 6);
		pos += 6;
		//Conflict IDs length[2] + Conflict IDs[variable]
		sendbuffer[pos++] = (byte) ((len >> 8) & 0xFF);
		sendbuffer[pos++] = (byte) (len & 0xFF);
		System.arraycopy(padinfo, 0, sendbuffer, pos, len);
		pos += len;

		// The thread then sleeps 100 ms before returning to the caller, which is still inside
		// frame processing.
		sendData(sendbuffer, 0, 24 + len);
			
		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
			
		return iRet;
	}
}
