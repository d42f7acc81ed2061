package jcc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import jcc.webapp.admin.common.devStatusMgr;

/**
 * 系统管理器
 */
public class Manager extends TimerTask implements MainEventListener{
	SessionManager sessionmanager;
	ExchangeManager exchangemanager;
	GenericManager genericmanager;
	NetworkManager network;

	String szLocalServerID = "";
	
	HashMap lockportmap = new HashMap();		//所有被加锁的端口
	
	
		//--------Internet to Center MainEventListener---------->
		//进群请求，获得本地需要的代理连接参数
		// vct: 0 直连, 1 代理转发, 2 桥接直连, 3 桥接隧道, 4 任意地址转发
		@Override
		public ProxyParameter	i2cGetGenericDeviceViewerParameters(int uid, String gdid, String gdip, int gdport, String webappsvid, int forceproxy){

			if( gdip == null || gdip.length() <= 0 || gdport <= 0 )
				return null;
			
			ProxyParameter proxyv4 = new ProxyParameter();
			
			proxyv4  = null;
			ProxyParameter proxyparameter = null;

			//获得设备信息
			GenericDevInfo gd = genericmanager.getOnlineGenericDevice(gdid);

			//获得浏览用户信息
			Session session = sessionmanager.getSession(uid);
			if( session == null )
				return null;
			
			String webChoseSvid = webappsvid;
			if( gd != null && gd.m_iStatus > 0 ){	//如果在线
				webChoseSvid = gd.m_SVID;
				if( webChoseSvid.equals("00000000") ){
					webChoseSvid = exchangemanager.getMasterServerInfo().m_ID;
				}
				
			}else{									//如果不在线
				gd = new GenericDevInfo();
			}
			
			try {
				gd.dip = InetAddress.getByName(gdip).getAddress();		//被监控设备的IP
			} catch (IOException e) {
				e.printStackTrace();
			}


			//如果被监视设备所在交换服务器是本实例的服务器
			if( exchangemanager.isLocalExchangeServer(webChoseSvid) ){

				ExchangeServerInfo workServer = exchangemanager.getLocalServerInfo();
				String strclientip = MyUtils.getIPString(session.sip);
				String strclientip_v6 = session.szServerIPv6;
				proxyv4  = network.needProxy(session.sip, gd.dip, session.sip_v6, gd.dip,  workServer.m_proxyflag);

				switch(proxyv4.proxytype){
				
				// 	A>	同外网：Client(www)单IP --> CC(hk) --> Server(www)单IP
				case 0:
					{	proxyv4.vct = 0;	}	//服务端直连客户端IP
					break;

				//	B>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 1:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV4连接，就对用户的IPV4地址做直接应答，让服务端代理
							proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						
						int[]  laddr  = null;
						laddr = network.getMyIPs();
						
						if( laddr != null){
							int cnt = 0;

							for( cnt = 0; cnt < laddr.length; cnt++ ){
								String straddr = MyUtils.getIPString(MyUtils.int2bytearray(laddr[cnt]));

								// 连接的客户端IP 等同于一个本地地址：
								// Client(内) --> 客户端内网地址 --> CC(内) --> Server(内)
								if( strclientip.equals(straddr ) ){	
									proxyv4.vct = 0;	//服务端直连客户端IP
									break;
								}
							}

							// 如果连接的客户端IP 不等于 任何一个本地地址
							if( cnt == laddr.length ){
								int cnt2;
								for( cnt2 = 0; cnt2 < laddr.length; cnt2++ ){
									byte[] addr = MyUtils.int2bytearray(laddr[cnt2]);

									//连接的目标IP  不等于  任何一个本地地址（利用直连）
									// Client(内) --> 目标IP(直连) --> CC(内) --> Server(内)	
									if( !network.needProxyV4(addr, gd.dip) ){
										proxyv4.szTempIP  	= MyUtils.getIPString(session.sip);
										proxyv4.szFSIP 		= proxyv4.szTempIP;
										proxyv4.vct 		= 4;
										break;
									}
								}

								//否则利用中转
								// Client(内) --> 目标IP（中转）	--> CC(内) --> Server(内)	
								if( cnt2 == laddr.length )
									proxyv4.vct = 0;
							}
						}
						
					}
					break;
				//	C>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 2:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV4连接，就对用户的IPV4地址做直接应答
							proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
					break;
				//	A1>	同外网：Client(www)单IP --> CC(hk) --> Server(www)单IP
				case 3:
					{	proxyv4.vct = 0;	}	//服务端直连客户端IP
					break;
				//	B2>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 4:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV6连接，就对用户的IPV6地址做直接应答
							proxyv4.szFSIP  	= session.szServerIPv6;
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						
						byte[][]  laddr_v6  = null;
						String[] sladdr_v6 = null;
						
						laddr_v6 = network.getMyIPs_v6();
						sladdr_v6 = network.getMyLocalIP_v6();
						
						if( laddr_v6 != null){
							
							 int cnt = 0;

							for( cnt = 0; cnt < laddr_v6.length; cnt++ ){
								String straddr_v6 = sladdr_v6[cnt];

								// 连接的客户端IP 等同于一个本地地址：
								// Client(内) --> 客户端内网地址 --> CC(内) --> Server(内)
								if( strclientip_v6.equals(straddr_v6) ){	
									proxyv4.vct = 0;	//服务端直连客户端IP
									break;
								}
							}

							// 如果连接的客户端IP 不等于 任何一个本地地址
							if( cnt == laddr_v6.length ){
								int cnt2;
								for( cnt2 = 0; cnt2 < laddr_v6.length; cnt2++ ){
									byte[] addr_v6 = laddr_v6[cnt2];
									String straddr_v6 = sladdr_v6[cnt2];

									//连接的目标IP  不等于  任何一个本地地址（利用直连）
									// Client(内) --> 目标IP(直连) --> CC(内) --> Server(内)	
									if( !network.needProxyV6(addr_v6, gd.dip) ){
										proxyv4.szTempIP  	= session.szServerIPv6;
										proxyv4.szFSIP 		= proxyv4.szTempIP;
										proxyv4.vct 		= 4;
										break;
									}
								}

								//否则利用中转
								// Client(内) --> 目标IP（中转）	--> CC(内) --> Server(内)	
								if( cnt2 == laddr_v6.length )
									proxyv4.vct = 0;
							}
						}
					}
					break;
				
				//	C3>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 5:
					{
						if( workServer.m_proxyport != 0 ){	//如果用户建立的是IPV6连接，就对用户的IPV6地址做直接应答
							proxyv4.szFSIP  	= session.szServerIPv6;
							proxyv4.fspt 		= workServer.m_proxyport;
							proxyv4.vct 		= 1;
							break;
						}
						proxyv4.szFSIP  	= session.szServerIPv6;
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
					break;
					
				default:
					break;
				}

				proxyv4.httpsPort 	= workServer.m_httpsport;
				proxyv4.szHttpsIP 	= proxyv4.szFSIP;

				//如果强制代理
				if( forceproxy > 0 && proxyv4.vct == 0 ) 
				{
					if(proxyv4.proxytype == 0)
					{
						proxyv4.szFSIP  	= MyUtils.getIPString(session.sip);
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
					else if(proxyv4.proxytype == 3)
					{
						proxyv4.szFSIP  	= session.szServerIPv6;
						proxyv4.fspt 		= workServer.m_proxyport;
						proxyv4.vct 		= 1;
					}
				}

				proxyparameter = proxyv4;
			}
			else{			//如果被监视设备所在交换服务器不是本实例的服务器，则需要考虑桥接

				//获得被监视设备所连接到的交换服务器信息
				ExchangeServerInfo monisvrinfo = exchangemanager.getOnlineExchangeServer(webChoseSvid);
				if( monisvrinfo == null ){
					return null;
				}

				String chksip = MyUtils.getIPString(session.sip);
				String chksip1 = MyUtils.getIPString(monisvrinfo.serverip);
				proxyparameter  = network.needProxy(session.sip, monisvrinfo.serverip, session.sip_v6, monisvrinfo.serverip_v6,  0);
				
				switch(proxyparameter.proxytype){
				
				// 	A>	同外网：Client(www)单IP --> CC(hk) --> Server(www)单IP
				case 0:
					{
						boolean berp = network.needProxyV4(monisvrinfo.serverip, gd.dip );
						if( monisvrinfo.m_proxyflag == 1 ) berp = true;
						if( berp ){	
							proxyparameter.szFSIP  	= monisvrinfo.m_IP;
							proxyparameter.fspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 1;
						}else
							proxyparameter.vct = 0;	//服务端直连客户端IP

					}
					break;

				//	B>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 1:
				//	C>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 2:
					{
						ExchangeServerInfo workServer = exchangemanager.getLocalServerInfo();
					
						proxyparameter.szFSIP  	= session.szServerIP;		// 		前置服务器
						proxyparameter.fspt 	= workServer.m_proxyport;	// 		前置服务器
						if( !network.needBridge(monisvrinfo.serverip) ){    //      客户端连接的的服务器与 后置服务器是否要桥接
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		// 		Socks服务器在外B时 被监控的交换服务器IP --> Direct
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 2;	//Socks Direct
							
						}else{		//需要桥接
							//获得总控服务器
							ExchangeServerInfo	ms = exchangemanager.getMasterServerInfo();
							if( ms.serverstatus == 0 ) 	//如果总控服务器不在线
								ms = exchangemanager.getSubstituteMasterServerInfo(); //则找接管服务器
							
							proxyparameter.szMSIP  	= ms.m_IP;				//        MasterServer        HCC(隧道模式Divided)     	
							proxyparameter.mspt 	= ms.m_proxyport;
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		//         CC(国内:XXX) --> WWW-Reverse --> Socks(国外：被监控的交换服务器）
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 3;	//Socks Direct，隧道模式Divided

						}
					}
					break;
				case 3:
					{
						boolean berp = network.needProxyV6(monisvrinfo.serverip, gd.dip);
						if( monisvrinfo.m_proxyflag == 1 ) berp = true;
						if( berp ){		//如果需要通过代理
							proxyparameter.szFSIP  	= monisvrinfo.m_IP;
							proxyparameter.fspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 1;
						}else{
							proxyparameter.vct = 0;	//服务端直连客户端IP
						}
						
					}
					break;
					
				//	B2>	同内网：Client(内/外) --> CC(内) --> Server(内)
				case 4:
				//	C3>	内 到外：Client(内) --> CC(外) --> Server(外)
				case 5:
					{
						ExchangeServerInfo workServer = exchangemanager.getLocalServerInfo();
					
						proxyparameter.szFSIP  	= session.szServerIPv6;		// 		前置服务器
						proxyparameter.fspt 	= workServer.m_proxyport;	// 		前置服务器
						if( !network.needBridge(monisvrinfo.serverip) ){    //      客户端连接的的服务器与 后置服务器是否要桥接
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		// 		Socks服务器在外B时 被监控的交换服务器IP --> Direct
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 2;	//Socks Direct
							
						}else{		//需要桥接
							//获得总控服务器
							ExchangeServerInfo	ms = exchangemanager.getMasterServerInfo();
							if( ms.serverstatus == 0 ) 	//如果总控服务器不在线
								ms = exchangemanager.getSubstituteMasterServerInfo(); //则找接管服务器
							
							proxyparameter.szMSIP  	= ms.m_IP;				//        MasterServer        HCC(隧道模式Divided)     	
							proxyparameter.mspt 	= ms.m_proxyport;
							proxyparameter.szSSIP  	= monisvrinfo.m_IP;		//         CC(国内:XXX) --> WWW-Reverse --> Socks(国外：被监控的交换服务器）
							proxyparameter.sspt 	= monisvrinfo.m_proxyport;
							proxyparameter.vct 		= 3;	//Socks Direct，隧道模式Divided

						}
					}
					break;

				default:
					break;
				}

				proxyparameter.httpsPort 	= monisvrinfo.m_httpsport;
				proxyparameter.szHttpsIP 	= monisvrinfo.m_IP;
				
				//如果强制代理
				if( forceproxy > 0 && proxyparameter.vct == 0 ) 
				{
					if(proxyparameter.proxytype == 0)
					{
						proxyparameter.szFSIP  	= monisvrinfo.m_IP;
						proxyparameter.fspt 	= monisvrinfo.m_proxyport;
						proxyparameter.vct 		= 1;
					}
					else if(proxyparameter.proxytype == 3)
					{
						proxyparameter.szFSIP  	= monisvrinfo.m_IP;
						proxyparameter.fspt 	= monisvrinfo.m_proxyport;
						proxyparameter.vct 		= 1;
					}
				}
	
			}
			
			return proxyparameter;
		}
		
		//提供给CC取得被监视设备的安装信息
		@Override
		public GenericDevInfo i2cGetGenericDeviceInstallInfo( String gdid ){
			return genericmanager.getOnlineGenericDevice(gdid);
		}
		
		//提供给CC取得被监视设备实例对象
		@Override
		public GenericDevInfo i2cGetMonitorGenericDevice( String gdid ){
			return genericmanager.getMonitGenericDevice(gdid);
		}
		
		//获得指定的在线设备
		@Override
		public GenericDevInfo i2cGetOnlineGenericDevice( String gdid ){
			return genericmanager.getOnlineGenericDevice(gdid);
		}
		//获得全部在线设备
		@Override
		public Object[] i2cGetOnlineGenericDevices(  ){
			return genericmanager.getOnlineGenericDevices();
		}
		
		
		
		//获得全部在线会话（包含本地和远程CC及节点）
		@Override
		public ArrayList<Session> i2cGetAllOnlineSessions(int uid){
			Session session1 = null;
			ArrayList<Session> retarr = new ArrayList<Session>();
			session1 = sessionmanager.getSession( uid );
			if(session1 == null){		//当前session已经过期或已被注销
				DebugCenter.putDebug( "Current session is timed out or logged out when get online sessions - uid: " + uid, 1 );
				return null;
			}
			
			session1.szServerID = this.szLocalServerID;
			retarr.add(session1);
			
			//1.获取当前实例可见的session
			 Object[] sessionlist = sessionmanager.getActiveSessions();
			if( sessionlist!=null && sessionlist.length > 0 ){
				for( int i=0; i<sessionlist.length; i++ ){
					session1 = (Session) sessionlist[i];
					if( session1.ut == 0 || session1.uid == uid ) continue;		//跳过无效会话和当前用户
					session1.szServerID = this.szLocalServerID;
					retarr.add(session1);
				}
			}else;
			
			//2.获取其余实例可见的session
			Object[] svrlst = exchangemanager.getOnlineExchangeServers();
			ExchangeServerInfo svr = null;
			if( svrlst != null && svrlst.length > 0 ){
				for( int pt=0; pt<svrlst.length; pt++ ){
					svr = (ExchangeServerInfo) svrlst[pt];
					//获得对端的会话列表
					Object[] sessionlist1 = svr.getActiveSessions();
					if( sessionlist1 != null && sessionlist1.length > 0 ){
						for( int i=0; i<sessionlist1.length; i++ ){
							session1 = (Session) sessionlist1[i];
							if( session1 != null && session1.ut != 0	){		//有效
								session1.szServerID = svr.m_ID;
								retarr.add(session1);
							}
						}
					}else;
				}
			}else;
			
			return retarr;
		}
		
		//获取当前登录用户的消息版数据
		@Override
		public ArrayList<MessageRecord> i2cGetMyMessageBoard(int uid){
			ArrayList<MessageRecord> mybo = new ArrayList<MessageRecord>();
			Session session = sessionmanager.getSession(uid);
			if( session != null )
				mybo = session.getMessageBoard();
			else
				DebugCenter.putDebug( "Current session is timed out or logged out when get message board - uid: " + uid, 1 );
			
			return mybo;
		}
		
		//清空当前登录用户的消息板
		@Override
		public void i2cClearMyMessageBoard(int uid){
			Session session = sessionmanager.getSession(uid);
			if( session != null )
				session.clearMessageBoard();
		}
		
		//获取当前消息板是否有新消息标志
		@Override
		public int i2cGetNewMessageFlag(int uid){
			int messageflag = 0;
			Session session = sessionmanager.getSession(uid);
			if( session != null )
				messageflag = session.getNewMessageFlag();
			
			return messageflag;
		}
		
		//发送消息给在线用户
		@Override
		public ArrayList<MessageRecord> i2cSendMessage2OnineUser(String fromuid, String touids, String content){
			String[] token1 = fromuid.split("@");
			String[] touids1 = touids.split(","); 
			String[] token2 = content.split( String.valueOf( '\u007f' ) );
			
			int uid = Integer.parseInt( token1[0] );
			String svrid = token1[1];
			int i;
			boolean remote = false;
			String sourceIP="";
			ArrayList<MessageRecord> mybo = new ArrayList<MessageRecord>();
			Session session = sessionmanager.getSession(uid);
			if( session == null )
			{
				DebugCenter.putDebug( "Current session is timed out or logged out when send message board - uid: " + uid, 1 );
				return mybo;
			}

			MessageRecord tempmsg = new MessageRecord( fromuid, touids, token2[1], token2[0] );
			sourceIP = session.getUsername() + "@" + session.getClientIP();
			tempmsg.ownerflag = true;
			tempmsg.senderinfo = sourceIP; 
			session.appendOneMessage(tempmsg, 0);
			mybo = session.getMessageBoard();
			
			tempmsg = new MessageRecord( fromuid, touids, token2[1], token2[0]  );
			tempmsg.senderinfo = sourceIP; 
			for( i = 0; i < touids1.length; i++ )
			{
				String[] token = touids1[i].split("@");
				int touid = Integer.parseInt( token[0] );
				String tosvrid = token[1];

				//发给全部在线用户
				if( tosvrid.equals("00000000") ){
					Object[] sessionlist1 = sessionmanager.getActiveSessions();
					if( sessionlist1 != null )
					{
						for( int pt=0; pt < sessionlist1.length; pt++ )
						{
							Session session1 = (Session) sessionlist1[pt];
							if( session1.uid != uid )
								session1.appendOneMessage(tempmsg, 1);
						}
					}
					remote = true;
					break;
				}
				
				if( exchangemanager.isLocalExchangeServer(tosvrid) )
				{
					session = (Session)sessionmanager.getSession( touid );
					if( session != null )
					{
						session.appendOneMessage(tempmsg, 1);
					}
				}
				else
				{
					remote = true;
				}
			}				

			if( remote == true )
			{
				Object[] svrlist = exchangemanager.getOnlineExchangeServers();
				
				if( svrlist!=null )
				{
					ExchangeServerInfo self = exchangemanager.getLocalServerInfo();
					
					byte msg_data[] = new byte[content.getBytes().length];
					int msg_data_len = msg_data.length;
					
					// 发出实时消息
					byte uidfromstr[] = new byte[ fromuid.getBytes().length ];
					byte[] buidfrom = fromuid.getBytes();
					int uidfromstr_len = uidfromstr.length;
					
					byte uidtostr[] = new byte[touids.getBytes().length];
					byte[] buidto = touids.getBytes();
					int uidtostr_len = uidtostr.length;
					
					try {
						msg_data = content.getBytes("UTF-8");	
						msg_data_len = msg_data.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//copy信息
					byte[] realdata = new byte[ 2+uidfromstr_len+2+uidtostr_len+2+msg_data_len];	//  2 + 发送人员长度 + 发送人员 + 2 + 接收人员长度 + 接收人员 + 2 + 消息内容长度 + 消息内容
					byte[] sdata = realdata;
					int index = 0;
					sdata[index++] = (byte) ((uidfromstr_len >> 8) & 0xFF);
					sdata[index++] = (byte) (uidfromstr_len & 0xFF);
					System.arraycopy(buidfrom, 0, sdata, index, uidfromstr_len);
					index += uidfromstr_len;
					
					// 添加用户列表
					sdata[index++] = (byte) ((uidtostr_len >> 8) & 0xFF);
					sdata[index++] = (byte) (uidtostr_len & 0xFF);
					System.arraycopy(buidto, 0, sdata, index, uidtostr_len);
					index += uidtostr_len;
					
					//获取消息内容
					sdata[index++] = (byte) ((msg_data_len >> 8) & 0xFF);
					sdata[index++] = (byte) (msg_data_len & 0xFF);
					System.arraycopy(msg_data, 0, sdata, index, msg_data_len);
					index += msg_data_len;

					// 更新（6：聊天消息）
					exchangemanager.updateRealtimeData2CCServers( self, 6, realdata.length, realdata);
					
				}
			}
			
			return mybo;
		}
		
		//从其他交换服务器过来的聊天消息
		@Override
		public void e2cChatMessageExchange(ExchangeServerInfo source, byte data[], boolean broadcast){
			// 2 + 发送人员长度 + 发送人员 + 2 + 接收人员长度 + 接收人员 + 2 + 消息内容长度 + 消息内容
			int index=0;
			if( data == null || data.length < index + 2 )
				return;
			int len = (ProtocolData.ntohs(data, index))&0xFFFF;		//聊天人员源数据
			index += 2;
			if( len > data.length - index )
				return;
			byte[] cudata = new byte[len];				//获取聊天人员源数据
			System.arraycopy(data, index, cudata, 0, len);
			index += len;
			
			String curuid="";
			curuid = new String(cudata);				//发送人员UID
			
			if( data.length < index + 2 )
				return;
			len = (ProtocolData.ntohs(data, index))&0xFFFF;		//接收人员源数据
			index += 2;
			if( len > data.length - index )
				return;
			byte[] uidto1 = new byte[len];				//获取接收人员源数据
			System.arraycopy(data, index, uidto1, 0, len);
			index += len;
			
			String uidto="";
			uidto = new String(uidto1);					//接收人员列表
			
			String content="";
			if( data.length < index + 2 )
				return;
			len = (ProtocolData.ntohs(data, index))&0xFFFF;		//消息内容源数据
			index += 2;
			if( len > data.length - index )
				return;
			byte[] content1 = new byte[len];					//获取消息内容源数据
			System.arraycopy(data, index, content1, 0, len);
			
			try {
				content = new String(content1, "UTF-8");//消息内容
				index += len;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String[] token2 = content.split( String.valueOf( '\u007f' ) );
			String[] token = curuid.split("@");
			String[] touids1 = uidto.split(","); 
			
			if( token2.length < 2 || token.length < 2 )
				return;
			int uid;
			try {
				uid = Integer.parseInt( token[0] );
			} catch (NumberFormatException e) {
				return;
			}
			String svrid = token[1];
			int i;		

			MessageRecord tempmsg = new MessageRecord( curuid, uidto, token2[1], token2[0] );

			ExchangeServerInfo trueServer = exchangemanager.getOnlineExchangeServer(svrid);
			if( trueServer != null ){
				Session session = trueServer.getSession(uid);
				if( session !=null )
					tempmsg.senderinfo = session.getUsername() + "@" + session.getClientIP();
			}
			
			Session session = null;
			for( i = 0; i < touids1.length; i++ )
			{
				token = touids1[i].split("@");
				if( token.length < 2 )
					continue;
				int touid;
				try {
					touid = Integer.parseInt( token[0] );
				} catch (NumberFormatException e) {
					continue;
				}
				String tosvrid = token[1];

				//发给全部在线用户
				if( tosvrid.equals("00000000") ){
					Object[] sessionlist1 = sessionmanager.getActiveSessions();
					if( sessionlist1 != null )
					{
						for( int pt=0; pt < sessionlist1.length; pt++ )
						{
							Session session1 = (Session) sessionlist1[pt];
							session1.appendOneMessage(tempmsg, 1);
						}
					}
					break;
				}
				
				if( exchangemanager.isLocalExchangeServer(tosvrid) ){
					session = sessionmanager.getSession( touid );
					if( session != null )
						session.appendOneMessage(tempmsg, 1);
				}
			}			
			
			//如果需要广播
			if( broadcast )
				this.exchangemanager.updateRealtimeData2CCServers( source, 6, data.length, data );
				
		}


		@Override
		//锁定端口
		public int i2cLockPortStatus(String devices, int devstatus) {
			LockPortInfo lpinfo;
			
			String devInfo = "";
			
			String[] dinfo = devices.split("\n");
			if( dinfo != null && dinfo.length > 0 ){
				for( int pt = 0; pt < dinfo.length; pt++ ){
					if( dinfo[pt].length() <= 0 ) continue;
					
					lpinfo = new LockPortInfo( dinfo[pt], devstatus );
					if( lockportmap.get( dinfo[pt] )!= null  ){
						//已经被锁定了，失败
						return -1;
					}
					else{
						lockportmap.put( dinfo[pt], lpinfo );
						
						//锁定
						devStatusMgr.WaitStChange(dinfo[pt], 1);
						
						devInfo += dinfo[pt] + "\n" + devstatus + "\n";
						
					}
				}
			}
			
			if( devInfo.length() > 0 ){
				DebugCenter.putDebug( "***Lock Port: " + devInfo.replace( "\n", " " ), 2 );
				
				//全局发送（5：端口锁定数据）
				ExchangeServerInfo self = exchangemanager.getLocalServerInfo();
				int sdlen = 1 + devInfo.getBytes().length;
				byte[] rsdata = new byte[sdlen];
				
				int offset = 0;
				rsdata[offset++] = 0x01;
				System.arraycopy(devInfo.getBytes(), 0, rsdata, offset, devInfo.getBytes().length );
					
				exchangemanager.updateRealtimeData2CCServers(self, 5, sdlen, rsdata);
			}
			
			return 0;
		}

		@Override
		public int i2cUnlockPortStatus(String devices) {
			String devInfo = "";
			
			String[] dinfo = devices.split("\n");
			if( dinfo != null && dinfo.length > 0 ){
				for( int pt = 0; pt < dinfo.length; pt++ ){
					if( dinfo[pt].length() <= 0 ) continue;
					lockportmap.remove(dinfo[pt]);					
					
					//解锁
					devStatusMgr.WaitStChange(dinfo[pt], 0);
					
					devInfo += dinfo[pt] + "\n" + 0 + "\n";
				}
			}
			
			if( devInfo.length() > 0 ){
				DebugCenter.putDebug( "***Unlock Port: " + devInfo.replace( "\n", " " ), 2 );
				
				//全局发送（5：端口锁定数据）
				ExchangeServerInfo self = exchangemanager.getLocalServerInfo();
				int sdlen = 1 + devInfo.getBytes().length;
				byte[] rsdata = new byte[sdlen];
				int offset = 0;
				rsdata[offset++] = 0x00;
				System.arraycopy(devInfo.getBytes(), 0, rsdata, offset, devInfo.getBytes().length );
					
				exchangemanager.updateRealtimeData2CCServers(self, 5, sdlen, rsdata);
			}
			
			return 0;
			
		}

		@Override
		public boolean i2cCheckPortLockStatus(String devicename) {
			if( lockportmap.get( devicename )!= null  ){
				return true;
			}
			
			return false;
		}
};
