/*
 * Talks to a USB licence key over HID-style control transfers. `init` or `FindHidDevices` walks
 * the USB tree, finds the key by its manufacturer and product strings, and sets the shared static
 * state (`key`, `bKeyExist`) that every later call depends on. Each `Key*` operation builds a
 * packet: a six-byte header from `PrepareSetProcHeader`, a little-endian body filled with
 * `NumToArray`, and a two-byte body checksum. It sends the packet with `UsbSetProc`, waits 50 ms,
 * reads the reply with `UsbGetProc`, and checks it with `ProcessReply` before copying fields out.
 * Public operations return 0 on success and -1 on any failure, including when no key has been
 * found.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbServices;

import jcc.CC_def;

public class CC1KJLnxUsbKeyApi
{
	//디바이스 핸들
	private static boolean        		bKeyExist = false;
	/**
	 * Set once the first matching device's interfaces have been claimed during a scan, so later
	 * matches in the same scan skip claiming; `init` and `FindHidDevices` reset it before each
	 * scan.
	 */
	private static boolean				bFoundDev = false;
	/**
	 * Device every transfer goes to; set by `listDevices` and read by `writeCmd` without a null
	 * check, so a successful scan must come first.
	 */
	private static UsbDevice			key;
	
	//사설 모듈 상수
	private static short 		USBPKTHEADER	              =0x9B;	//패킷 헤더모출
	/**
	 * Six header bytes (request code, marker, request code, 2-byte length, header checksum) plus
	 * the 2-byte body checksum after the body; every send buffer is bodyLen + 8 and every reply
	 * buffer is dataLen + 8.
	 */
	private static short	    PKTFIXED_HEAD_TAIL_LEN	      =8;		//헤더, 테일 합
	private static short 		MODEL_NAME_LEN	              =16;   	
	private static short 		DEVICE_DESC_LEN	              =44;
	private static short 		USERNAMELEN	                  =48;
	private static short 		PSPTLEN		                  =32;
	/**
	 * Number of data bytes in the connection-login reply: one key-number byte followed by a
	 * 128-byte block.
	 */
	private static short 		ENCODE_CONN_LEN	              =129;
	/**
	 * Each reply code is its request code with bit 7 set, e.g. 0x21 becomes 0xA1 and 0x41 becomes
	 * 0xC1; all request codes stay below 0x80, so they fit a signed byte unchanged.
	 */
	private static short		REQ_START					  =0x21;
	private static short		REP_START					  =0xA1;
	private static short		REQ_STOP					  =0x22;
	private static short		REP_STOP					  =0xA2;
	private static short		REQ_SYNC					  =0x23;
	private static short		REP_SYNC					  =0xA3;
	private static short		REQ_SESSON					  =0x31;
	private static short		REP_SESSON					  =0xB1;
	private static short		REQ_SESSOFF					  =0x32;
	private static short		REP_SESSOFF					  =0xB2;
	private static short		REQ_CNTON					  =0x41;
	private static short		REP_CNTON					  =0xC1;
	private static short		REQ_CNTCFM					  =0x42;
	private static short		REP_CNTCFM					  =0xC2;
	private static short		REQ_CNTOFF					  =0x43;
	private static short		REP_CNTOFF					  =0xC3;
	private static short		REQ_FWUP					  =0x61;
	private static short		REP_FWUP					  =0xE1;		
	
	/*********************************************************************************
	*	Fuction Name	: void listDevices(UsbHub hub)
	*	Param			: 
	*		-@hub     Usb Hub
	*
	*	Discription	:   디바이스 리스트를 만든다.
	* ******************************************************************************/	
	@SuppressWarnings("unchecked")
	private static void listDevices(UsbHub hub) throws UsbException, UnsupportedEncodingException
	{
		// Walks the hub tree depth first; nested hubs are handled by recursion before the loop
		// moves on to the next sibling.
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices())
		{
			// Hubs are never matched against the key strings themselves, only searched.
			if (device.isUsbHub())
			{
			    listDevices((UsbHub) device);
			}
			else 
			{
				UsbConfiguration    config      = device.getActiveUsbConfiguration();

			    String              ven_str     = new String();
			    String              prd_str     = new String();

				
				UsbInterface    interFace = null;
				
				ven_str = device.getManufacturerString();
				prd_str = device.getProductString();

				// 사설 제품 찾음.
				if (ven_str.equals(CC_def.keyCompany) && prd_str.equals(CC_def.keyName))
				{
					// Every match reassigns `key`, so a later matching device seen in the same
					// scan replaces an earlier one as the transfer target, while interface
					// claiming below runs only for the first.
					bKeyExist = true;
					key = device;
					
					// `bFoundDev` is reset only by `init` and `FindHidDevices`, so claiming
					// happens at most once per scan.
					if(!bFoundDev)
					{
						List usbInterfaces = config.getUsbInterfaces();
						
						for (int i=0; i< usbInterfaces.size(); i++)
						{
							interFace = (UsbInterface)usbInterfaces.get(i);
							
							try 
							{
								// Every interface of the active configuration is claimed; a
								// `UsbClaimException` is swallowed so the loop goes on, but any
								// other `UsbException` leaves the method and reaches the caller's
								// catch.
								interFace.claim();
							}
							catch (UsbClaimException ex) 
							{
								//클레임 실패는 무시한다.
							}
						}
						
						// The break ends only this hub's loop; parent hubs reached through
						// recursion keep iterating over their remaining devices.
						bFoundDev = true;
						break;
					}
				}			

			}
		}
	}
	
	/*********************************************************************************
	*	Fuction Name	: boolean writeCmd(byte bmRequestType, byte bRequest, short wValue, short wIndex,  byte[] sData)
	*	Param			: 
	*		-@bmRequestType  
	*		-@bRequest       
	*		-@wValue          
	*		-@wIndex        
	*		-@sData          
	*
	*	Discription   :   Usb 명령을 날린다. 
	* ******************************************************************************/
	private static boolean writeCmd(byte bmRequestType, byte bRequest, short wValue, short wIndex,  byte[] sData)
	{							
		// Every exchange with the key is a control transfer on the default pipe; direction and
		// meaning come only from `bmRequestType`, `bRequest`, `wValue` and `wIndex`.
		UsbControlIrp irp = key.createUsbControlIrp(bmRequestType, bRequest,				
		                                                     wValue, wIndex);
		// The same array is used for both directions: for host-to-device requests its contents are
		// sent, and for device-to-host requests (0xA1) the returned bytes are written into it,
		// which is how the reply buffers get filled.
		irp.setData(sData);
		
		 // 명령어 삽입...
		try
		{
		    // Blocks until the transfer completes or fails.
		    key.syncSubmit(irp);
		}
		catch (UsbException requestFailed)
		{		
		    // Failure is reported only on standard output and as a false result; callers turn it
		    // into -1.
		    System.out.println("DCP submission failed : " +requestFailed.getMessage());
		    return false;
		}
		
		return true;

	}
	
	
	/*********************************************************************************
	*	Fuction Name	: void NumToArray(byte buf[], long num, int bytes, int sftBytes) 
	*	Param			: 
	*		-@buf    
	*		-@num 
	*		-@bytes 
	*		-@sftBytes 
	*
	*	Discription : 하나의 숫자를 바이트 단위로 나누어서 Array배열에 채운다. 
	* ******************************************************************************/			
	private static void NumToArray(byte buf[], long num, int bytes, int sftBytes) 
	{
		// Writes little-endian bytes at `buf[sftBytes]`, e.g. `num` 0x1234 with bytes=2 and
		// sftBytes=3 gives buf[3]=0x34 and buf[4]=0x12; any byte count other than 2 or 4 writes
		// nothing, and higher bits of `num` are dropped.
		if (bytes == 2) 
		{
			buf[sftBytes] = (byte)(num & 0xFF);
			buf[sftBytes + 1] = (byte)(num >> 8 & 0xFF);
		}
		else if (bytes == 4) 
		{
			buf[sftBytes] = (byte)(num & 0xFF);
			buf[sftBytes + 1] = (byte)(num >> 8 & 0xFF);
			buf[sftBytes + 2] = (byte)(num >> 16 & 0xFF);
			buf[sftBytes + 3] = (byte)(num >> 24 & 0xFF);
		}
	}
	
	
	/*********************************************************************************
	*	Fuction Name	: Short GetChecksum(byte data[], int size)
	*	Param			: 
	*		-@data    
	*		-@size 
	*
	*	Discription : 데이타에 대한 체크썸을 구한다. 
	* ******************************************************************************/	
    private static short GetChecksum(byte data[], int size)
    {
    	// Sums the first `size` bytes as unsigned values 0..255 into a 16-bit total that wraps
    	// modulo 65536.
    	short chksum = 0;
    	
        int i=0;
        for(i=0; i<size; i++)
        {
        	       
            // Negative bytes are masked so they add their unsigned value, e.g. byte -1 adds 255
            // rather than subtracting 1.
            if ( data[i] >= 0)
            {
                chksum += data[i];
            }
            else
            {
                chksum  += (short)data[i] & 0xFF;
            }
        }

        // Callers store either only the low byte (header checksum) or both bytes little-endian
        // (body checksum).
        return chksum;
    }
    
    
	/*********************************************************************************
	*	Fuction Name	: int UsbSetProc(byte bCmdID, byte[] sBuffer)
	*	Param			: 
	*		-@bCmdID 
	*		-@sBuffer 
	*
	*	Discription   : 해당데이터를 장치내 특정 Request 함수에 입력한다. 
	* ******************************************************************************/    
    private static synchronized int UsbSetProc(byte bCmdID, byte[] sBuffer)
	{
    	// 0x21 is a class request to an interface, host to device, and 0x09 is the HID SET_REPORT
    	// request.
    	byte bmRequestType=(byte)0x21;
    	byte bRequest=(byte)0x09;
    	// High byte 0x03 selects a feature report and the low byte is the report ID, here the
    	// request code, e.g. `REQ_SYNC` gives 0x0323.
    	short wValue=(short)(0x0300 | bCmdID);
		// Requests go to interface number 1.
		short wIndex=(short)1;

		// Refuses to send after a failed scan, `CloseHidDevice` or a successful `KeyFwUpgrade`.
		if(!bKeyExist)
			return -1;

		if(!writeCmd(bmRequestType, bRequest, wValue, wIndex, sBuffer))
		{
			return -1;
		}
		else return 0;
	}
    
    
	/*********************************************************************************
	*	Fuction Name	: void PrepareSetProcHeader(byte[] headBuffer, int len, byte reqCode)
	*	Param			: 
	*		-@headBuffer 
	*		-@len 
	*		-@reqCode 
	*
	*	Discription   : 장치에 해당데이터를 전송하기전 헤더조작단계 
	* ******************************************************************************/    
	private static void PrepareSetProcHeader(byte[] headBuffer, int len, byte reqCode)
	{
		// Scratch array for the header checksum; only its first four entries are used.
		byte[] sChkSum = new byte[512];
		
		// Byte 0 also travels as the report ID in `wValue`, and byte 2 repeats the request code
		// inside the packet.
		headBuffer[0]=reqCode;						        //request code			
		headBuffer[1]=(byte)USBPKTHEADER;	    			//packet header		
		headBuffer[2]=reqCode;						        //request code		
		// Body length goes in bytes 3-4, low byte first; the body itself always starts at offset
		// 6.
		NumToArray(headBuffer, len, 2, 3);	                //body length		
		int k=0;
		// Header checksum covers bytes 1-4 only, e.g. for `KeyServiceSync`: 0x9B + 0x23 + 0x09 +
		// 0x00 = 0xC7.
		for(k=0; k<4; k++)
		   sChkSum[k]=headBuffer[k+1];						
		// Only the low byte of the 16-bit sum fits in the header, and `ProcessReply` compares
		// replies the same way.
		headBuffer[5]=(byte)GetChecksum(sChkSum, 4);	    //header checksum
	}
	

	/*********************************************************************************
	*	Fuction Name	: void Wait50ms()
	*	Param			: 
	*		-@void
	*					
	*	Discription   : 대기 
	* ******************************************************************************/
	private static void Wait50ms()
	{
		// Spins the calling thread, without sleeping, until 50 ms of wall-clock time have passed;
		// callers run it between the SET and GET transfers while holding the class lock, so other
		// callers wait as well.
		long SysTick = System.currentTimeMillis();
		while(System.currentTimeMillis()<SysTick+50);
	}
	
	
	/*********************************************************************************
	*	Fuction Name	: boolean ProcessReply(byte[] replyBuffer, byte reqCode, int dataLen)
	*	Param			: 
	*		-@replyBuffer  
	*		-@reqCode 
	*		-@dataLen 
	*
	*	Discription : 장치로부터 읽은 데이터가 정확한지 체크한다. 
	* ******************************************************************************/	
	private static boolean ProcessReply(byte[] replyBuffer, byte reqCode, int dataLen)
	{
		boolean retVal=false;
		short chkSum=0;
		
		byte[] sChkSum = new byte[512];
		
		int k=0;

		// Byte 0 must equal the reply code (request code + 0x80) and byte 1 the packet marker,
		// otherwise the reply is rejected before any checksum work.
		if((replyBuffer[0]!=reqCode) || (replyBuffer[1]!=(byte)USBPKTHEADER))
		{
			return retVal;
		}
		// Recomputes the header checksum over bytes 1-4 and compares only its low byte with byte
		// 5, matching how `PrepareSetProcHeader` writes it.
		for(k=0; k<4; k++)
		{			
			sChkSum[k]=replyBuffer[1+k];
		}		
		chkSum=GetChecksum(sChkSum, 4);
		if(replyBuffer[5]!=(byte)chkSum)
		{
			return retVal;
		}
		// Body checksum covers `dataLen` bytes from offset 6; `dataLen` up to the 129 used by
		// `KeyConnectionLogin` fits the 512-byte scratch array.
		for(k=0; k<dataLen; k++)
		{
			sChkSum[k]=replyBuffer[6+k];
		}		
		chkSum=GetChecksum(sChkSum, dataLen);
		// Stored body checksum is little-endian right after the body; the high byte is not masked,
		// but the cast to short drops its sign-extension bits, so e.g. bytes 0xC7, 0x80 still
		// compare as 0x80C7.
		if( chkSum != (short)((replyBuffer[6+dataLen+1]<<8)+(replyBuffer[6+dataLen] & 0xFF)))
		{
			return retVal;
		}		

		retVal=true;
		return retVal;
	}
    
	
	/*********************************************************************************
	*	Fuction Name	: int	UsbGetProc(byte bCmdID, byte[] recvBuffer)
	*	Param			: 
	*		-@bCmdID  
	*		-@recvBuffer 
	*
	*	Discription   : 장치로부터 응답 패킷을 읽는다. 
	* ******************************************************************************/	
    private static synchronized int UsbGetProc(byte bCmdID, byte[] recvBuffer)
	{
    	// 0xA1 is a class request to an interface, device to host, and 0x01 is the HID GET_REPORT
    	// request; the reply lands in `recvBuffer`, whose length sets how many bytes are asked
    	// for.
    	byte bmRequestType=(byte)0xA1;
    	byte bRequest=(byte)0x01;
    	// Same feature-report ID scheme as `UsbSetProc`, so a reply is read under the request code
    	// that was sent, not the reply code.
    	short wValue=(short)(0x0300 | bCmdID);
		short wIndex=(short)1;
				
		if(!writeCmd(bmRequestType, bRequest, wValue, wIndex, recvBuffer))
			return -1;
		else 
			return 0;
	}
    
    
	/*********************************************************************************
	*	Fuction Name	: String GetStringFromCArray(byte[] bArray, int offset, int strlen)
	*	Param			: 
	*		-@bArray   
	*		-@offset 
	*		-@strlen 
	*
	*	Discription   : 장치게 되서 읽은 데이타를 해당 데이터형식에 맞게 구성한다.
	* ******************************************************************************/			
	private static String GetStringFromCArray(byte[] bArray, int offset, int strlen)
	{
		int i;
		int nullIdx = 0;

		// Fixed 256-character scratch, so `strlen` must not exceed 256 and `offset + strlen` must
		// lie within `bArray`.
		char[] zTemp = new char[256];
		
		// Bytes become chars by sign extension, so only a zero byte compares as not greater than
		// 0.
		for(i=0; i<strlen; i++)
		{
			zTemp[i] = (char)bArray[offset+i];

			// Counts non-zero bytes anywhere in the field rather than stopping at the first zero.
			if( zTemp[i]  > 0)
				nullIdx++;
		}
        // Returns that many leading characters, e.g. bytes 'A','B',0,0 give "AB".
        return String.valueOf(zTemp, 0, nullIdx);
	}
    
	
	/*********************************************************************************
	*	Fuction Name: boolean init(){
	*	Param		: 
	*		-@void
	*
	*	Discription : Device 핸들을 얻었음을 확인한다.
	* ******************************************************************************/		
	static public boolean init() 
	{
		try
        {
		    // Obtains the platform USB services and starts the search from the root hub.
		    UsbServices services = UsbHostManager.getUsbServices();
		    UsbHub hub = services.getRootUsbHub();

            // Both flags are cleared first, so a key unplugged since the last scan is reported as
            // missing and the next match is claimed again.
            bKeyExist = false;
            bFoundDev = false;
		    // Any exception from the scan, including one from the string reads, ends in a false
		    // result.
		    listDevices(hub);
		    return (bKeyExist)?true:false;
        }
        catch (Exception ex)
        {
    	    return false;
        }		
	}
	
	
	/*********************************************************************************
	*	Fuction Name	: boolean FindHidDevices(Cls_Byte keyCount)
	*	Param			: 
	*		-@keyCount 
	*
	*	Discription 	: 키 장치가 연결되어 있는지 확인한다. 
	* ******************************************************************************/
	static public synchronized boolean FindHidDevices(Cls_Byte keyCount)
	{		

		try
        {
	        // Same scan as `init`, but under the class lock, so it cannot run in the middle of
	        // another synchronized exchange.
	        UsbServices services = UsbHostManager.getUsbServices();
	        UsbHub hub = services.getRootUsbHub();
	        bKeyExist = false;
	        bFoundDev = false;
	        listDevices(hub);
	        return (bKeyExist)?true:false;
        }
        catch (Exception ex)
        {
    	    return false;
        }	
	}
	
	/*********************************************************************************
	*	Fuction Name	: long 	GetUsbKeyInfo(Cls_UsbDeviceInfo UsbKeyInfo)
	*	Param			: 
	*		-@UsbKeyInfo
	*
	*	Discription 	: 사설 키 정형 데이터들을 읽는다. 
	* ******************************************************************************/	
	static public synchronized long 	GetUsbKeyInfo(Cls_UsbDeviceInfo UsbKeyInfo)
	{

		// Reads a 64-byte feature report with ID 0x02 directly with GET_REPORT; no request packet
		// is sent first and no checksum is checked.
		byte            bmRequestType = (byte)0xA1;
		byte            bRequest      = (byte)0x01;
		short           wValue        = (short)(0x0300 | 0x02);
		short           wIndex        = (short)1;

		// 65 bytes: the report ID byte at index 0 followed by 64 data bytes.
		byte[]	sRecvData = new byte[64+1];	
		
		
		if(bKeyExist)
		{
			if(writeCmd(bmRequestType, bRequest, wValue, wIndex, sRecvData))
			{
				// Index 0 is skipped; fields start at index 1.
				UsbKeyInfo.bDeviceType=(short)sRecvData[1];
				UsbKeyInfo.bVersion   =(short)sRecvData[2];
				// Revision is little-endian in bytes 3-4, e.g. 0x05, 0x01 gives 0x0105.
				UsbKeyInfo.wRevision  =(int) (((sRecvData[3+1]<<8) & 0xFF00) | (sRecvData[3] & 0xFF));
				// Model name occupies bytes 5-20 (16 bytes).
				UsbKeyInfo.sModelName =GetStringFromCArray(sRecvData, 5, MODEL_NAME_LEN);
				// Description fills bytes 21-64 (44 bytes), which ends exactly at the buffer's
				// last index.
				UsbKeyInfo.sDeviceDesc=GetStringFromCArray(sRecvData, 21, DEVICE_DESC_LEN);

			}	
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
		
		return 0;
	}
	
	
	/*********************************************************************************
	*	Fuction Name	: long	GetKeyCopyrightInfo(Cls_Str Copyright_Info);
	*	Param			: 
	*		-@Copyright_Info	
	*
	*	Discription 	: M/W의 소유권을 가져온다.
	* ******************************************************************************/		
	static public synchronized long 	GetKeyCopyrightInfo(Cls_Str Copyright_Info)
	{

		byte            bmRequestType = (byte)0xA1;
		byte            bRequest      = (byte)0x01;
		// Report ID 0xFF; like `GetUsbKeyInfo` this is a single unchecked read.
		short           wValue        = (short)(0x0300 | 0xFF);
		short           wIndex        = (short)1;
		byte[]			buffer        = new byte[64+1];


		if(bKeyExist)
		{
			if(writeCmd(bmRequestType, bRequest, wValue, wIndex, buffer))
			{
		        // Reads the 64 bytes after the report ID as text, keeping only the non-zero
		        // characters counted by `GetStringFromCArray`.
		        Copyright_Info.sContents=GetStringFromCArray(buffer, 1, 0x40);
			}
			else
			{
				return -1;
			}	
		}
		else
		{
			return -1;
		}
		
		return 0;
	}

	
	/*********************************************************************************
	*	Fuction Name	: long 	KeyServiceStart(Cls_StartStopInfo cls_StartStopInfo, Cls_KeyReplyInfo keyReplyInfo)
	*	Param			: 
	*		-@cls_StartStopInfo
	*		-@keyReplyInfo	
	*
	*	Discription 	: 인증서버의 운영 시작을 선언한다. 
	* ******************************************************************************/	
	static public synchronized long 	KeyServiceStart(Cls_StartStopInfo cls_StartStopInfo, Cls_KeyReplyInfo keyReplyInfo)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		int j;
		
		if(!bKeyExist)
			return -1;

		// With a 33-byte serial array and 6-byte MAC arrays this gives 32 + 30 + 8 = 70, matching
		// the fixed 70-byte checksum span and the checksum offset 76 below; other array lengths
		// break that match.
		bodyLen=(cls_StartStopInfo.baHdSrlNo.length-1)+cls_StartStopInfo.baMacAddr1.length*5+8;
		// 78 bytes for the usual 70-byte body: header 0-5, body 6-75, checksum 76-77.
		byte[] sBuffer  =new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		// Reply carries 7 data bytes at 6-12 and its checksum at 13-14.
		byte[] recvBuffer=new byte[7+PKTFIXED_HEAD_TAIL_LEN];

		
		// Header first, because its length field and checksum come before the body; the body
		// checksum comes last because it covers everything written in between.
		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_START);
	
		// Body layout: tick at 6-9, five 6-byte MAC addresses at 10-39, volume number at 40-43,
		// serial at 44-75.
		int idx=6;
		NumToArray(sBuffer, cls_StartStopInfo.dwSysTick, 4, idx);
		idx+=4;

		// Each MAC array must hold at least 6 bytes or an `ArrayIndexOutOfBoundsException`
		// escapes, since nothing here catches it.
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr1[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr2[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr3[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr4[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr5[j];
		idx+=6;
		// Volume number is a number written little-endian, not a copied byte array.
		NumToArray(sBuffer, cls_StartStopInfo.baHdVolNo, 4, idx);
		idx+=4;
		// Copies exactly 32 serial bytes whatever the array length, so the array needs at least 32
		// entries.
		for(j=0; j<32; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baHdSrlNo[j];
			
		// 고정 길이 본문(70바이트)의 체크썸을 본문 뒤에 기록
		for(j=0; j<70; j++)
			chkSumTemp[j] = sBuffer[6 + j];
	   
		chkSum1=GetChecksum(chkSumTemp, 70);
		// Body checksum is written low byte first at 76-77, right after the body.
		NumToArray(sBuffer, chkSum1, 2, 76);

		
		// Every operation follows the same order: send the request, wait, read the reply, validate
		// it, then copy fields; a failure at any step returns -1 and leaves the output object
		// unchanged.
		if(UsbSetProc((byte)REQ_START, sBuffer)==-1)
			return -1;
					
		Wait50ms();
		
		// The reply is fetched under the request code, while `ProcessReply` then expects the reply
		// code in byte 0.
		if(UsbGetProc((byte)REQ_START, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_START, 7)==true)
			{
				// Counters are little-endian 16-bit pairs: sessions at 8-9, connections at 10-11.
				keyReplyInfo.bAck               =(short)recvBuffer[6];
				keyReplyInfo.bActivityStatus    =(short)recvBuffer[7];
				keyReplyInfo.wSessionsNo        =(((recvBuffer[8+1]<<8) & 0xFF00) | (recvBuffer[8] & 0xFF));
				keyReplyInfo.wConnectionNo      =(((recvBuffer[10+1]<<8) & 0xFF00) | (recvBuffer[10] & 0xFF));
				keyReplyInfo.wConnectionNo=keyReplyInfo.wConnectionNo&0x0000FFFF;
				keyReplyInfo.bLicensedKeyNo     =(short)recvBuffer[12];
	
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	/*********************************************************************************
	*	Fuction Name	: long 	KeyServiceStop(Cls_StartStopInfo cls_StartStopInfo, Cls_Byte value)
	*	Param			: 
	*		-@cls_StartStopInfo
	*		-@value	
	*
	*	Discription 	: 인증서버의 운영을 종료선언한다. 
	* ******************************************************************************/	
	static public synchronized long 	KeyServiceStop(Cls_StartStopInfo cls_StartStopInfo, Cls_Byte value)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		
		int j;

		if(!bKeyExist)
			return -1;


		// Same body length and layout as `KeyServiceStart`, so the same array-length requirements
		// apply.
		bodyLen=(cls_StartStopInfo.baHdSrlNo.length-1)+cls_StartStopInfo.baMacAddr1.length*5+8;
		byte[] sBuffer =new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		// Reply holds one data byte at index 6 and its checksum at 7-8.
		byte[] recvBuffer=new byte[1+PKTFIXED_HEAD_TAIL_LEN];

		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_STOP);

		int idx=6;
		NumToArray(sBuffer, cls_StartStopInfo.dwSysTick, 4, idx);
		idx+=4;

		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr1[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr2[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr3[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr4[j];
		idx+=6;
		for(j=0; j<6; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baMacAddr5[j];
		idx+=6;
		NumToArray(sBuffer, cls_StartStopInfo.baHdVolNo, 4, idx);
		
		idx+=4;
		for(j=0; j<32; j++)
			sBuffer[idx+j]=cls_StartStopInfo.baHdSrlNo[j];
			
		// 고정 길이 본문(70바이트)의 체크썸을 본문 뒤에 기록
		for(j=0; j<70; j++)
			chkSumTemp[j] = sBuffer[6 + j];
	   
		chkSum1=GetChecksum(chkSumTemp, 70);
		NumToArray(sBuffer, chkSum1, 2, 76);
		

		if(UsbSetProc((byte)REQ_STOP, sBuffer)==-1)
		{
			return -1;
		}
	

		Wait50ms();
		
		if(UsbGetProc((byte)REQ_STOP, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_STOP, 1)==true)
			{
				// The single status byte is returned as is; what its values mean is left to the
				// caller.
				value.bValue=recvBuffer[6];
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	
	/*********************************************************************************
	*	Fuction Name	: long 	KeyServiceSync(Cls_SyncInfo Cls_Sync_In, Cls_Byte value)
	*	Param			: 
	*		-@Cls_Sync_In
	*		-@value	
	*
	*	Discription 	: 인증서버의 사용현황(접속자수)을 동기화혹은 조회합니다. 
	* ******************************************************************************/
	static public synchronized long 	KeyServiceSync(Cls_SyncInfo Cls_Sync_In, Cls_Byte value)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		int j;

		if(!bKeyExist)
			return -1;

		// Tick (4) + service stage (1) + sessions (2) + connections (2) = 9 bytes, so the buffer
		// is 17 with the checksum at 15-16.
		bodyLen=4+1+2+2;
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		byte[] recvBuffer=new byte[1+PKTFIXED_HEAD_TAIL_LEN];

		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_SYNC);

		// Body layout: tick at 6-9, stage at 10, sessions at 11-12, connections at 13-14.
		NumToArray(sBuffer, Cls_Sync_In.dwSysTick, 4, 6);
		// Only the low 8 bits of the stage are sent.
		sBuffer[6+4]=(byte)Cls_Sync_In.bCrntServiceStage;
		NumToArray(sBuffer, Cls_Sync_In.wCrntSessionsNo, 2, (6+4+1));
		NumToArray(sBuffer, Cls_Sync_In.wCrntConnectionNo, 2, (6+4+1+2));

		// From here on the checksum span follows `bodyLen`, unlike the fixed 70 used by start and
		// stop.
		for(j=0; j<bodyLen; j++)
			chkSumTemp[j] = sBuffer[6 + j];
	   
		chkSum1=GetChecksum(chkSumTemp, bodyLen);
		NumToArray(sBuffer, chkSum1, 2, (bodyLen+6));

		
		if(UsbSetProc((byte)REQ_SYNC, sBuffer)==-1)
			return -1;
				
		Wait50ms();
		
		if(UsbGetProc((byte)REQ_SYNC, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_SYNC, 1)==true)
			{
				value.bValue=recvBuffer[6];
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	
	/*********************************************************************************
	*	Fuction Name	: long 	KeySessionLogin(Cls_SessionInfo Cls_SessionOn_In, Cls_KeyInfo SessionOn_In)
	*	Param			: 
	*		-@Cls_SessionOn_In	
	*		-@SessionOn_In		
	*
	*	Discription 	: 사용자 세션 연결(login)을 시도합니다. 
	* ******************************************************************************/
	static public synchronized long 	KeySessionLogin(Cls_SessionInfo Cls_SessionOn_In, Cls_KeyInfo SessionOn_In)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		
		if(!bKeyExist)
			return -1;
		
		// 9 fixed bytes plus a 48-byte name field gives 57, so the buffer is 65 and the checksum
		// sits at 63-64.
		bodyLen=(4+1+2+2)+USERNAMELEN;
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		// Reply holds 6 data bytes (ack, stage, 2-byte sessions, 2-byte connections) at 6-11 and
		// its checksum at 12-13.
		byte[] recvBuffer=new byte[6+PKTFIXED_HEAD_TAIL_LEN];

		
		PrepareSetProcHeader(sBuffer, bodyLen,(byte) REQ_SESSON);

		NumToArray(sBuffer, Cls_SessionOn_In.dwSysTick, 4, 6);
		sBuffer[6+4]=(byte)Cls_SessionOn_In.bCrntServiceStage;
		NumToArray(sBuffer, Cls_SessionOn_In.wCrntSessionsNo, 2, (6+4+1));
		NumToArray(sBuffer, Cls_SessionOn_In.wCrntConnectionNo, 2, (6+4+1+2));

	    char chrName[]=Cls_SessionOn_In.sUserName.toCharArray();
		int k;
		// Name field starts at offset 15, right after the connection count; names longer than 48
		// characters are cut to 48 and shorter ones are padded with zero bytes.
		for(k=0; k<USERNAMELEN; k++)
		{
			if(k<Cls_SessionOn_In.sUserName.length())
			{
				// Each char is narrowed to its low 8 bits, so characters above 0xFF are not sent
				// as they are.
				sBuffer[(6+4+1+4)+k]=(byte)chrName[k];
			}
			else
			{
				sBuffer[(6+4+1+4)+k]=0x00;
			}
		}
	

		for(k=0; k<bodyLen; k++)
			chkSumTemp[k] = sBuffer[6 + k];
		
		chkSum1=GetChecksum(chkSumTemp, bodyLen);				
		NumToArray(sBuffer, chkSum1, 2, (bodyLen+6));

		
		if(UsbSetProc((byte)REQ_SESSON, sBuffer)==-1)
		{
			return -1;
		}

		Wait50ms();
		
		if(UsbGetProc((byte)REQ_SESSON, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_SESSON, 6)==true)
			{
				SessionOn_In.bAck               =(short)recvBuffer[6];
				SessionOn_In.bCrntServiceStage  =(short)recvBuffer[7];
				// Reply counters are read little-endian from 8-9 and 10-11 into the same object's
				// fields.
				SessionOn_In.wCrntSessionsNo    =(((recvBuffer[8+1]<<8) & 0xFF00) | (recvBuffer[8] & 0xFF));
				SessionOn_In.wCrntConnectionNo  =(int) (((recvBuffer[10+1]<<8) & 0xFF00) | (recvBuffer[10] & 0xFF));
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}			
	

	
	/*********************************************************************************
	*	Fuction Name	: long 	KeySessionLogout(Cls_SessionInfo Cls_SessionOff_In, Cls_KeyInfo SessionOff_In)
	*	Param			: 
	*		-@Cls_SessionOff_In	
	*		-@SessionOff_In		
	*
	*	Discription 	: 사용자 세션 분리(logout)를 선언합니다. 
	* ******************************************************************************/	
	static public synchronized long KeySessionLogout(Cls_SessionInfo Cls_SessionOff_In, Cls_KeyInfo SessionOff_In)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		int k;

		
		if(!bKeyExist)
			return -1;

		// Same 57-byte body and name-field rules as `KeySessionLogin`; only the request code
		// differs.
		bodyLen=(4+1+2+2)+USERNAMELEN;
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		byte[] recvBuffer=new byte[6+PKTFIXED_HEAD_TAIL_LEN];
		
		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_SESSOFF);

		NumToArray(sBuffer, Cls_SessionOff_In.dwSysTick, 4, 6);
		sBuffer[6+4]=(byte)Cls_SessionOff_In.bCrntServiceStage;
		NumToArray(sBuffer, Cls_SessionOff_In.wCrntSessionsNo, 2, (6+4+1));
		NumToArray(sBuffer, Cls_SessionOff_In.wCrntConnectionNo, 2, (6+4+1+2));

	    char chrName[]=Cls_SessionOff_In.sUserName.toCharArray();
		for(k=0; k<USERNAMELEN; k++)
		{
			if(k<Cls_SessionOff_In.sUserName.length())
			{
				sBuffer[(6+4+1+4)+k]=(byte)chrName[k];
			}
			else
			{
				sBuffer[(6+4+1+4)+k]=0x00;
			}
		}
	

		for(k=0; k<bodyLen; k++)
			chkSumTemp[k] = sBuffer[6 + k];

		chkSum1=(short)GetChecksum(chkSumTemp, bodyLen);				
		NumToArray(sBuffer, chkSum1, 2, (bodyLen+6));
	 
		
		if(UsbSetProc((byte)REQ_SESSOFF, sBuffer)==-1)
			return -1;

		Wait50ms();
		
		if(UsbGetProc((byte)REQ_SESSOFF, recvBuffer)==0)
		{
			if(ProcessReply(recvBuffer, (byte)REP_SESSOFF, 6)==true)
			{
				SessionOff_In.bAck               =(short)recvBuffer[6];
				SessionOff_In.bCrntServiceStage  =(short)recvBuffer[7];
				SessionOff_In.wCrntSessionsNo    =((recvBuffer[8+1]<<8) & 0xFF00) | (recvBuffer[8] & 0xFF);
				SessionOff_In.wCrntConnectionNo  =((recvBuffer[10+1]<<8) & 0xFF00) | (recvBuffer[10] & 0xFF);
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	
	}
	
	
	/*********************************************************************************
	*	Fuction Name	: long 	KeyConnectionLogin(Cls_ConnectionInfo Cls_ConnectionOn_In, Cls_Byte iKeyNo, byte[] pbaEncodeBlock)
	*	Param			: 
	*		-@Cls_ConnectionOn_In	
	*		-@iKeyNo		
	*		-@pbaEncodeBlock
	*
	*	Discription 	: 접속연결/접속연결확인 2step 작업에서.. 접속연결 1step 함수 
	* ******************************************************************************/	
	static public synchronized long 	KeyConnectionLogin(Cls_ConnectionInfo Cls_ConnectionOn_In, Cls_Byte iKeyNo, byte[] pbaEncodeBlock)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		int k=0;
		
		if(!bKeyExist)
			return -1;

		// 11 fixed bytes (tick, stage, sessions, connections, user id) plus a 32-byte passport
		// gives 43; buffer 51, checksum at 49-50.
		bodyLen=(4+1+2+2+2)+PSPTLEN;
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		// Reply is 129 data bytes at 6-134 plus its checksum at 135-136, 137 bytes in all.
		byte[] recvBuffer=new byte[(ENCODE_CONN_LEN)+PKTFIXED_HEAD_TAIL_LEN];

		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_CNTON);

		NumToArray(sBuffer, Cls_ConnectionOn_In.dwSysTick, 4, 6);
		sBuffer[6+4]=(byte)Cls_ConnectionOn_In.bCrntServiceStage;
		NumToArray(sBuffer, Cls_ConnectionOn_In.wCrntSessionsNo, 2, (6+4+1));
		NumToArray(sBuffer, Cls_ConnectionOn_In.wCrntConnectionNo, 2, (6+4+1+2));
		// User id sits at 15-16, so the passport starts at 17.
		NumToArray(sBuffer, Cls_ConnectionOn_In.wUserId, 2, (6+4+1+2+2));

		// Exactly 32 passport bytes are copied; `baPassport` needs at least that many.
		for(k=0; k<PSPTLEN; k++)
		{
			sBuffer[(6+4+1+2+2+2)+k]=Cls_ConnectionOn_In.baPassport[k];
		}


		for(k=0; k<bodyLen; k++)
			chkSumTemp[k] = sBuffer[6 + k];
	   
		chkSum1=GetChecksum(chkSumTemp, bodyLen);		
				
		NumToArray(sBuffer, chkSum1, 2, (bodyLen+6));

		
		if(UsbSetProc((byte)REQ_CNTON, sBuffer)==-1)
			return -1;
				
		Wait50ms();
		
		if(UsbGetProc((byte)REQ_CNTON, recvBuffer)==0)
		{

			// This is the first step of a two-step connect; its output is what a later
			// `KeyConnectionConfirm` call builds on.
			if(ProcessReply(recvBuffer, (byte)REP_CNTON, ENCODE_CONN_LEN)==true)
			{
				// Byte 6 is the key number; the remaining 128 data bytes follow it.
				iKeyNo.bValue=recvBuffer[6];
				// Copies 128 bytes from 7-134 into the caller's array, which must hold at least
				// 128 entries.
				for(k=0; k<(ENCODE_CONN_LEN-1); k++)
					pbaEncodeBlock[k]=recvBuffer[6+1+k];
				
	
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}
	
	
	/*********************************************************************************
	*	Fuction Name	: long 	KeyConnectionConfirm(Cls_ConfirmInfo Cls_ConnectionConfirm_In, Cls_KeyInfo ConnectionConfirm_In)
	*	Param			: 
	*		-@Cls_ConnectionConfirm_In	
	*		-@ConnectionConfirm_In
	*
	*	Discription : 접속연결/접속연결확인 2step 작업에서.. 접속연결확인 2step 함수 
	* ******************************************************************************/
	static public synchronized long 	KeyConnectionConfirm(Cls_ConfirmInfo Cls_ConnectionConfirm_In, Cls_KeyInfo ConnectionConfirm_In)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		int k;
	
		if(!bKeyExist)
			return -1;

		// One more byte than the connection request for the ack, so 44; buffer 52, checksum at
		// 50-51.
		bodyLen=(4+1+2+2+2)+PSPTLEN+1;
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		byte[] recvBuffer=new byte[6+PKTFIXED_HEAD_TAIL_LEN];

		PrepareSetProcHeader(sBuffer, bodyLen, (byte) REQ_CNTCFM);
															
		NumToArray(sBuffer, Cls_ConnectionConfirm_In.dwSysTick, 4, 6);
		sBuffer[6+4]=(byte)Cls_ConnectionConfirm_In.bCrntServiceStage;
		NumToArray(sBuffer, Cls_ConnectionConfirm_In.wCrntSessionsNo, 2, (6+4+1));
		NumToArray(sBuffer, Cls_ConnectionConfirm_In.wCrntConnectionNo, 2, (6+4+1+2));
		// Offset 15 is the ack byte, which pushes the user id to 16-17 and the passport to 18-49.
		sBuffer[6+4+5]=(byte)Cls_ConnectionConfirm_In.bAck;
		NumToArray(sBuffer, Cls_ConnectionConfirm_In.wUserId, 2, (6+4+1+2+2+1));

		for(k=0; k<PSPTLEN; k++)
		{
			sBuffer[(6+4+1+2+2+2+1)+k]=Cls_ConnectionConfirm_In.baPassport[k];
		}

		for(k=0; k<bodyLen; k++)
			chkSumTemp[k] = sBuffer[6 + k];
	   
		chkSum1=GetChecksum(chkSumTemp, bodyLen);				
		NumToArray(sBuffer, chkSum1, 2, (bodyLen+6));

		
		if(UsbSetProc((byte)REQ_CNTCFM, sBuffer)==-1)
			return -1;
				
		Wait50ms();
		
		if(UsbGetProc((byte)REQ_CNTCFM, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_CNTCFM, 6)==true)
			{
				ConnectionConfirm_In.bAck               =(short)recvBuffer[6];
				ConnectionConfirm_In.bCrntServiceStage  =(short)recvBuffer[7];
				ConnectionConfirm_In.wCrntSessionsNo    =(((recvBuffer[8+1]<<8) & 0xFF00) | (recvBuffer[8] & 0xFF));
				ConnectionConfirm_In.wCrntConnectionNo  =(((recvBuffer[10+1]<<8) & 0xFF00) | (recvBuffer[10] & 0xFF));

 
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	
	/*********************************************************************************
	*	Fuction Name	: long 	KeyConnectionLogout(Cls_ConnectionInfo Cls_ConnectionOff_In, Cls_KeyInfo  ConnectionOff_In)
	*	Param			: 
	*		-@Cls_ConnectionOff_In	
	*		-@ConnectionOff_In		
	*
	*	Discription 	: 사용자 접속 연결 해제(logout)를 선언합니다. 
	* ******************************************************************************/
	static public synchronized long 	KeyConnectionLogout(Cls_ConnectionInfo Cls_ConnectionOff_In, Cls_KeyInfo  ConnectionOff_In)
	{
		byte[] chkSumTemp =new byte[512];
		int bodyLen=0;
		short chkSum1=0;
		int k=0;
		
		if(!bKeyExist)
			return -1;

		// Same 43-byte body as `KeyConnectionLogin`, with tick, stage, counters, user id and
		// 32-byte passport at the same offsets.
		bodyLen=(4+1+2+2+2)+PSPTLEN;
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		// Reply is the usual 6 data bytes, not the 129-byte block of the connection login.
		byte[] recvBuffer=new byte[6+PKTFIXED_HEAD_TAIL_LEN];

		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_CNTOFF);

		NumToArray(sBuffer, Cls_ConnectionOff_In.dwSysTick, 4, 6);
		sBuffer[6+4]=(byte)Cls_ConnectionOff_In.bCrntServiceStage;
		NumToArray(sBuffer, Cls_ConnectionOff_In.wCrntSessionsNo, 2, (6+4+1));
		NumToArray(sBuffer, Cls_ConnectionOff_In.wCrntConnectionNo, 2, (6+4+1+2));
		NumToArray(sBuffer, Cls_ConnectionOff_In.wUserId, 2, (6+4+1+2+2));

		for(k=0; k<PSPTLEN; k++)
		{
			sBuffer[(6+4+1+2+2+2)+k]=Cls_ConnectionOff_In.baPassport[k];
		}

		for(k=0; k<bodyLen; k++)
			chkSumTemp[k] = sBuffer[6 + k];
	   
		chkSum1=GetChecksum(chkSumTemp, bodyLen);				
		NumToArray(sBuffer, chkSum1, 2, (bodyLen+6));

		
		if(UsbSetProc((byte)REQ_CNTOFF, sBuffer)==-1)
			return -1;
				
		Wait50ms();
		
		if(UsbGetProc((byte)REQ_CNTOFF, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_CNTOFF, 6)==true)
			{
				
				ConnectionOff_In.bAck               =(short)recvBuffer[6];
				ConnectionOff_In.bCrntServiceStage  =(short)recvBuffer[7];
				ConnectionOff_In.wCrntSessionsNo    =(((recvBuffer[8+1]<<8) & 0xFF00)  | (recvBuffer[8] & 0xFF));
				ConnectionOff_In.wCrntConnectionNo  =(((recvBuffer[10+1]<<8) & 0xFF00) | (recvBuffer[10] & 0xFF));

				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	
	}

	
	/*********************************************************************************
	*	Fuction Name	: long	KeyFwUpgrade(Cls_KeyInfo cls_LastInfo)
	*	Param			: 
	*		-@cls_LastInfo
	*
	*	Discription 	: 장치의 펌웨어 업데이트 준비를 정의한다. 
	* ******************************************************************************/
	static public synchronized long 	KeyFwUpgrade(Cls_KeyInfo cls_LastInfo)
	{

		int bodyLen=0;
		if(!bKeyExist)
			return -1;

		bodyLen=0;
		// An empty body leaves an 8-byte packet; bytes 6-7 stay zero, which is the correct
		// checksum of zero body bytes.
		byte[] sBuffer=new byte[bodyLen+PKTFIXED_HEAD_TAIL_LEN];
		byte[] recvBuffer=new byte[6+PKTFIXED_HEAD_TAIL_LEN];
		

		PrepareSetProcHeader(sBuffer, bodyLen, (byte)REQ_FWUP);
		
		
		// No body is filled in; the header alone makes up the request.
		if(UsbSetProc((byte)REQ_FWUP, sBuffer)==-1)
		{
			return -1;
		}
		
		Wait50ms();
		
		if(UsbGetProc((byte)REQ_FWUP, recvBuffer)==0)
		{

			if(ProcessReply(recvBuffer, (byte)REP_FWUP, 6)==true)
			{
				cls_LastInfo.bAck               =(short)recvBuffer[6];
				cls_LastInfo.bCrntServiceStage  =(short)recvBuffer[7];
				cls_LastInfo.wCrntSessionsNo    =(((recvBuffer[8+1]<<8) & 0xFF00) | (recvBuffer[8] & 0xFF));
				cls_LastInfo.wCrntConnectionNo  =((recvBuffer[10+1]<<8) & 0xFF00) | (recvBuffer[10] & 0xFF);
				
				// After a successful reply every operation returns -1 until `init` or
				// `FindHidDevices` finds the key again.
				bKeyExist = false;
				

				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
		
	}
	
	/*********************************************************************************
	*	Fuction Name	: void CloseHidDevice()
	*	Param			: 
	*		-@void
	*
	*	Discription 	: 키 연결 상태를 해제한다. 
	* ******************************************************************************/
	static public synchronized void CloseHidDevice()
	{
		// Only the flag is cleared, so operations fail fast with -1; `key` and the claimed
		// interfaces stay as they are until the next scan.
		bKeyExist = false;
	}
}
