/*
 * Static helpers for converting between hex text, little-endian and big-endian byte fields, UTF-16
 * text and dotted IPv4 strings, plus checks on names, IP lists, integers and URLs. Other helpers
 * rewrite comma-separated "key=value" names, escape text for HTML, make random strings and write
 * length-prefixed byte records. Most methods build on each other: IP parsing and validation go
 * through StringToShort, hex dumps through HextoCh, and name checks through per-character tests.
 * The only shared state is one Random instance used by rand and randomstring.
 */
package jcc.manager.upgrade.v22210;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Pattern;

public class CUtility {

	/**
	 * Maps one hex digit of either case to 0..15; any other character gives 0 instead of an error,
	 * so callers never see a failure for bad input.
	 */
	public static byte CharToHex(char c){
		byte hex = 0;
		if(c>='0' && c<='9')
			hex=(byte) ((byte)c - (byte)'0');
		else if(c>='a' && c<='f')
			hex=(byte) ((byte)c - (byte)'a'+10);
		else if(c>='A' && c<='F')
			hex=(byte) ((byte)c - (byte)'A'+10);
		return hex;
	}
	
	/**
	 * Inverse of CharToHex for 0..15, always producing uppercase letters, e.g. 11 gives 'B'.
	 */
	public static char HextoCh(int hex)
	{
		char c = 0;
		if (hex >= 10)
		{
			c=(char)('A'+(hex-10));
		}
		else c=(char)('0'+hex);
		return c;
	}

	
	/**
	 * Reads two characters per byte, high nibble first, so "1aF" gives one byte 0x1A and an odd
	 * trailing character is ignored.
	 */
	public static byte[] StringToHex(String str){
		int size=str.length()>>1;
		byte[] data = new byte[size];
		int	iptr=0;
		for(int i=0;i < size;i++){
			data[i] = (byte)((CharToHex(str.charAt(iptr++))<<4) | CharToHex(str.charAt(iptr++)));
		}
		return data;
	}
	
	/**
	 * The byte is sign-extended into ipreg, but the masks keep only its two nibbles, so -1 still
	 * prints as "FF".
	 */
	public static String	HextoStr(byte[] data,int start,int size){
		int	 ipreg;
		char ch;
		String		xstr = "";
	
		for(int i=0;i<size;i++){
			ipreg = data[start+i];

			ch =HextoCh((ipreg & 0xf0) >> 4);
			xstr += ch;

			ch =HextoCh(ipreg & 0xf);
			xstr += ch;
		}
		return xstr;
	}
	
	/**
	 * Adds a space after every spsize hex characters, including after the last group: bytes
	 * 0x12,0x34 with spsize 2 give "12 34 ".
	 */
	public static String	bytes2HexSplit(byte[] data,int spsize){
		int	i;
		String	xstr = CUtility.HextoStr(data,0,data.length);
		StringBuffer	sbstr = new StringBuffer();
		for(i=0;i < xstr.length();i++){
			sbstr.append(xstr.charAt(i));
			if(((i+1)%spsize) ==0) sbstr.append(" ");
		}
		return sbstr.toString(); 
	}
	
	/**
	 * Little-endian: data[ptr] is the lowest byte, and masking with 0xff keeps the result unsigned
	 * in 0..4294967295.
	 */
	public static long Bytes4ToLong(byte[] data,int ptr){
		long value=0;
		value |= ((long)(data[ptr+3]&0xff))<<24;
		value |= ((long)(data[ptr+2]&0xff))<<16;
		value |= ((long)(data[ptr+1]&0xff))<<8;
		value |= ((long)(data[ptr+0]&0xff))<<0;
		return value;
	}
	
	/**
	 * Little-endian over eight bytes; the top byte lands in the sign bit, so the result can be
	 * negative.
	 */
	public static long  Bytes8ToLong(byte[] data,int ptr){
		long value=0;
		
		value |= ((long)(data[ptr+7]&0xff))<<56;
		value |= ((long)(data[ptr+6]&0xff))<<48;
		value |= ((long)(data[ptr+5]&0xff))<<40;
		value |= ((long)(data[ptr+4]&0xff))<<32;
		value |= ((long)(data[ptr+3]&0xff))<<24;
		value |= ((long)(data[ptr+2]&0xff))<<16;
		value |= ((long)(data[ptr+1]&0xff))<<8;
		value |= ((long)(data[ptr+0]&0xff))<<0;
		return value;
	}
	
	public static int Bytes1ToInt(byte[] data,int ptr) {
		int value=0;
		value |= ((int)(data[ptr]&0xff))<<0;
		return value;
	}
	
	
	/**
	 * Little-endian and unsigned: bytes 0x12,0x34 give 0x3412, while Bytes2ToInt_big below gives
	 * 0x1234.
	 */
	public static int Bytes2ToInt(byte[] data,int ptr)
	{
		int value=0;
		value |= ((int)(data[ptr+1]&0xff))<<8;		
		value |= ((int)(data[ptr+0]&0xff))<<0;
		return value;
	}
	
	public static int Bytes2ToInt_big(byte[] data,int ptr){
		int value=0;
		value |= ((int)(data[ptr+0]&0xff))<<8;		
		value |= ((int)(data[ptr+1]&0xff))<<0;
		return value;
	}
	
	/**
	 * Writes only the low 16 bits, low byte first, the layout Bytes2ToInt reads back.
	 */
	public static void IntToBytes2(int data,byte[] buf,int start){
	
	 	buf[start]=(byte)((data&0xff)>>0);
	 	buf[start+1]=(byte)((data&0xff00)>>8);
	 	
	}
	
	/**
	 * Stores the low 32 bits little-endian, matching Bytes4ToLong.
	 */
	public static void LongToBytes4(long data,byte[] buf,int start){
	
 	buf[start]=(byte)((data&0xff)>>0);
 	buf[start+1]=(byte)((data&0xff00)>>8);
 	buf[start+2]=(byte)((data&0xff0000)>>16);
 	buf[start+3]=(byte)((data&0xff000000)>>24);
 	
}
	
	/**
	 * Stores all 64 bits little-endian, matching Bytes8ToLong.
	 */
	public static void LongToBytes8(long data,byte[] buf,int start){
	
 	buf[start]=(byte)((data&0xff)>>0);
 	buf[start+1]=(byte)((data&0xff00)>>8);
 	buf[start+2]=(byte)((data&0xff0000)>>16);
 	buf[start+3]=(byte)((data&0xff000000)>>24);
 	buf[start+4]=(byte)((data&0xff00000000l)>>32);
 	buf[start+5]=(byte)((data&0xff0000000000l)>>40);
 	buf[start+6]=(byte)((data&0xff000000000000l)>>48);
 	buf[start+7]=(byte)((data&0xff00000000000000l)>>56);
 	
}







/**
 * Decodes big-endian UTF-16 (ByteBuffer's default order); only byteslen/2 whole pairs are copied,
 * so an odd final byte is dropped.
 */
public static String BytesToString_Unic(byte[] pvoid,int ptr,int byteslen){

	ByteBuffer x1bf=ByteBuffer.allocate(byteslen); 

	String s;

	if(byteslen==0) return("");
	
	
	for(int len1=0;len1<(byteslen/2);len1++){
		x1bf.put(pvoid[2*len1+ptr]);
		x1bf.put(pvoid[2*len1+1+ptr]);
	}
	// Flip limits the buffer to the bytes actually written so the char view has exactly byteslen/2
	// characters.
	x1bf.flip();
	CharBuffer charBuffer=x1bf.asCharBuffer();
	s=charBuffer.toString();
	return s;

}

/**
 * Writes each char high byte first, the layout BytesToString_Unic reads, and returns the byte
 * count, twice the string length.
 */
public static int StringToBytes_Unic(String xvalue,byte[] pvoid,int start){
	
	int len=xvalue.length();
	for(int index=0;index<len;index++){
		int v=xvalue.charAt(index);
		pvoid[2*index+start]=(byte)(v>>8); //取高位
		pvoid[2*index+1+start]=(byte)v;//取低位
	}
	return (2*len);
	
}




/**
 * Accumulates rc*10 plus each character's CharToHex value with no sign or bounds check, so "123"
 * gives 123 and results beyond 16 bits wrap.
 */
public static short StringToShort(String parx)
{
	int	xlen = parx.length();
	short	rc = 0;
	int iptr = 0;
	for (int i=0;i < xlen;i++)
	{
		rc = (short) (rc * 10 + CUtility.CharToHex(parx.charAt(iptr++)));
	}
	return rc;
}



/**
 * Reads the leading digit run only: "42abc" gives 42, while "" or "-5" give 0.
 */
public static int sscanfInt(String parx)
{
	char	c;
	
	int	xlen = parx.length();
	int	rc = 0;
	for (int i=0;i < xlen;i++)
	{
		c = parx.charAt(i);
		if(Character.isDigit(c))
		{
			rc = rc * 10 + CUtility.CharToHex(c);
		}
		else break;
	}
	return rc;
}

public static long GetIPAddress(String str){
	long	rc = 0;

	int	pstart = 0;
	int	pend = str.indexOf('.', pstart);
	rc = StringToShort(str.substring(pstart,pend));
	pstart = pend + 1;
	pend = str.indexOf('.', pstart);	
	rc = rc + (((long)StringToShort(str.substring(pstart,pend)))<<8);
	pstart = pend + 1;
	pend = str.indexOf('.', pstart);
	rc = rc + (((long)StringToShort(str.substring(pstart,pend)))<<16);
	pstart = pend + 1;
	rc = rc + (((long)StringToShort(str.substring(pstart)))<<24);
	return rc;
}

public static long GetIPAddress_2(String str)
{
	long	rc = 0;

	int	pstart = 0;
	int	pend = str.indexOf('.', pstart);
	rc = StringToShort(str.substring(pstart,pend));
	pstart = pend + 1;
	pend = str.indexOf('.', pstart);	
	rc = (rc<<8) + StringToShort(str.substring(pstart,pend));
	pstart = pend + 1;
	pend = str.indexOf('.', pstart);
	rc = (rc<<8) + StringToShort(str.substring(pstart,pend));
	pstart = pend + 1;
	rc = (rc<<8) + StringToShort(str.substring(pstart));
	return rc;
}


/**
 * Reads the lowest byte as the first octet, reversing GetIPAddress.
 */
public static String	IPtoStr(long ip)
{
	String	str = "";
	str = str + String.valueOf(ip&0xff) + ".";
	str = str + String.valueOf((ip&0xff00)>>8) + ".";
	str = str + String.valueOf((ip&0xff0000)>>16) + ".";
	str = str + String.valueOf((ip&0xff000000)>>24);
	return str;
}


/**
 * Case-insensitive search for nodname inside dn; a match at the start returns "", and no match
 * returns dn unchanged.
 */
public static String	GetRDN(String dn,String nodname)
{
	int	xpos;
	int	lennodename;
	if(dn.length() == 0) return "";
	lennodename = nodname.length();
	if (lennodename == 0) return dn;
	String	dnup = dn.toUpperCase();
	String	nodenameup = nodname.toUpperCase();
	xpos = dnup.indexOf(nodenameup);
	if (xpos ==-1) return dn;
	if (xpos == 0) return (""); // dn leaf
	else
	{
		// Drops the one separator before the match together with the match: dn "cn=a,ou=b" with
		// nodname "ou=b" gives "cn=a".
		String	splx = dn.substring(0,xpos-1);
		return (splx + dn.substring(xpos+lennodename,dn.length()));
	}	
}

/**
 * Returns false for any of the listed punctuation characters and true for everything else.
 */
public static boolean ValidateUGChar(char xch)
{
	boolean rc = true;
	switch(xch)
	{
		case '<':
		case '>':
		case ';':
		case ':':
		case '"':
		case '/':
		case '\\':
		case '|':
		case '?':	
		case '*':
		case '+':
		case '=':
		case '[':
		case ']':
		case ',':
		case '\'':
		case '@':
			rc = false;
	}
	return rc;
}

/**
 * Rejects the whole name on the first character ValidateUGChar refuses; an empty name passes.
 */
public static boolean ValidateUGName(String str)
{
	int	slen = str.length();
	for(int i=0;i < slen;i++)
		if (false == ValidateUGChar(str.charAt(i))) return false;
	return true;
}


public static boolean ValidateNormalChar(char xch)
{
	boolean rc = true;
	switch(xch)
	{
		case '"':
		case '\'':
		case '\\':
			rc = false;
	}
	return rc;
}

public static boolean ValidateNormalName(String str)
{
	int	slen = str.length();
	for(int i=0;i < slen;i++)
		if (false == ValidateNormalChar(str.charAt(i))) return false;
	return true;
}

/**
 * Strips double quotes, single quotes and backslashes, the same set ValidateNormalChar refuses,
 * then trims.
 */
public static String	ValidateNormalName_filter(String str)
{
	str = str.replaceAll("\"", "");
	str = str.replaceAll("'", "");
	str = str.replaceAll("\\\\", "");

	return (str.trim());
}


public static boolean ValidatenetChar(char xch)
{
	boolean rc = true;
	switch(xch)
	{
		case '"':
		case '\'':
		case '\\':
		case '#':
		case '+':
		case '=':
		case ':':
			rc = false;
	}
	return rc;
}

public static boolean ValidatenetName(String str)
{
	int	slen = str.length();
	for(int i=0;i < slen;i++)
		if (false == ValidatenetChar(str.charAt(i))) return false;
	return true;
}

public static boolean	ValidateIP(String ip){
	int	xlen;
	int	isub;
	char	xch;
	if (false == ip.matches("[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}")) return false;
	xlen = ip.length();
	isub =0;
	for (int i=0;i < xlen;i++)
	{
		xch = ip.charAt(i);
		if ((Character.isDigit(xch)== false) && (xch != '.')) return false ;
		if (xch == '.')
		{
			isub++;
		}
	}

	if (isub != 3) return false;

	int ipos = ip.indexOf('.',0);

	long xip = StringToShort(ip.substring(0,ipos));

	if ((xip == 0) || (xip > 223)) return false; 

	int	ipreg = ipos +1;
	ipos = ip.indexOf('.',ipreg);
	xip = StringToShort(ip.substring(ipreg,ipos));
	if(xip > 255) return false;
	ipreg = ipos+1;
	ipos = ip.indexOf('.',ipreg);
	xip = StringToShort(ip.substring(ipreg,ipos));
	if(xip > 255) return false;
	ipreg = ipos +1;
	xip = StringToShort(ip.substring(ipreg));
	if(xip > 255) return false;
	return true;
}

/**
 * Each comma-separated entry is either one address or "start-end"; for ranges both ends must be
 * valid and start must not exceed end.
 */
public static boolean ValidateIPS(String str)
{
	String[] ips;
	int     i;
	String str1;
	String str2;

	ips = str.split(",");
	for (i=0;i < ips.length;i++)
	{
		int	pos;
		pos = ips[i].indexOf("-");
		if(pos>0){
			str1 = ips[i].substring(0,pos);
			str2 = ips[i].substring(pos+1);

			if(ValidateIP(str1)==false)  return false;
			if(ValidateIP(str2)==false)  return false;

			// GetIPAddress_2 is used here because its first-octet-high packing compares like the
			// addresses themselves.
			if(GetIPAddress_2(str1)>GetIPAddress_2(str2))  return false;
		}
		else{
			if (ValidateIP(ips[i]) == false) return false;
		}
	}


	return true;
}

public static String 	UniformIP(String str)
{
	if (str == null) return"";
	if (str.length() ==0) return "";
	long	ipx = GetIPAddress(str);
	return (IPtoStr(ipx));
}

/**
 * Normalises each address or range end through UniformIP and rejoins them with commas, keeping the
 * "-" between range ends.
 */
public static String UniformIPs(String str)
{
	int	pos;
	String str1;
	String	str3="";
	String	str2;
	String[] allx= str.split(",");
	for(int i=0;i<allx.length;i++)
	{
		pos = allx[i].indexOf("-");
		if (pos > 0)
		{
			str1 = allx[i].substring(0,pos);
			str2 = allx[i].substring(pos+1);
			str1 = UniformIP(str1);
			if (str3.length()  > 0) str3 = str3 + ","; 
			str3 = str3 + str1+ "-";
			str2 = UniformIP(str2);
			str3 = str3 + str2;
		}
		else
		{
			str1 = UniformIP(allx[i]);
			if (str3.length()  > 0) str3 = str3 + ",";
			str3 = str3 + str1;
		}
	}
	return str3;
}



	public static boolean IsHexChar(char xch){ 
		boolean	bret;
		xch = Character.toLowerCase(xch);
		if ((xch >= '0') && (xch <= '9')) bret=true;
		else bret =(xch >= 'a') && (xch <= 'f');

		return bret;
}

	// 修改格式名称: "a=x,b=y" -> "x.y"
	public static String ChangeDNFormat1(String in)
	{
		// Trace of "a=x,b=y": the first pass drops "a=" giving "x,b=y", the next replaces ",b="
		// with "." giving "x.y", then no comma is left and the loop ends.
		String      temp;
		String      out="";
		int i,k;
		temp=in;
		i=0;
		while(true)
		{
			k=temp.indexOf("=");
			if(k>=0)
			{
				String ztemp=temp.substring(0,i);
				String ytemp=temp.substring(k+1);
				if(i!=0) ztemp+=".";
				out=ztemp+ytemp;  
				temp=out; 
				i=temp.indexOf(",");
			}
			else break;
			if(i<0) break;    
		}
		return out;
	}

	// 修改格式名称: values in reverse order joined by "/", leftmost value skipped
	public static String ChangeDNFormat2(String in)
	{
		String      temp;
		String      out;
		int i,k;
		temp=in;
		out="";
		i=0;
		while(true)
		{ 
			k=temp.lastIndexOf("=");
			if(k>=0)
			{
				// Works from the right: "a=x,b=y,c=z" appends "/z", then "/y", and the leftmost
				// pair has no comma before it so it is skipped, giving "/z/y".
				i=temp.lastIndexOf(",");        
				if(i<0) i=0;               
				if(i!=0)
				{
					out+="/";             
					out+=temp.substring(k+1,temp.length());
				}
				temp=temp.substring(0,i);   
			}
			else
			{
				break;
			}         
		}
		return out;
	}

	// 修改格式名称: values in reverse order joined by "\", leftmost value skipped
	public static String ChangeDNFormat3(String in)
	{
		String      temp;
		String      out;
		int i,k;
		temp=in;
		out="";
		i=0;
		while(true)
		{ 
			k=temp.lastIndexOf("=");
			if(k>=0)
			{
				i=temp.lastIndexOf(",");        
				if(i<0) i=0;               
				if(i!=0)
				{
					out+="\\";             
					out+=temp.substring(k+1,temp.length());
				}
				temp=temp.substring(0,i);   
			}
			else
			{
				break;
			}         
		}
		// When nothing was appended, as for "a=x", the result is a single backslash instead of an
		// empty string.
		if(out.length()==0) out="\\";
		return out;
	}

	
	public static long StrtoLong(String longstr)
	{
		return Long.parseLong(longstr);
	}
	
	public static GregorianCalendar FileTimeToLocalSystemTime(long  filetime)
	{
		long	i1601;
		GregorianCalendar  st;

		i1601 = 0x019db1ded53e8000l;
		st = new GregorianCalendar();
		// Subtracts the fixed offset and divides by 10000 to turn 100-nanosecond ticks into
		// milliseconds for the calendar's default zone.
		st.setTimeInMillis((filetime-i1601)/10000l);
		
		return st;
	}

	/**
	 * Returns only 0 or -1, so it tests equality of the first count bytes and gives no ordering.
	 */
	public static int CompareBytes(byte[] b1,byte[] b2,int count){ // 比较数值的前N个字节的内容
		for(int i=0;i<count;i++)
		{
			if((b1[i]) != (b2[i]))  return -1;  /// false      
		} 
		return 0;  //true               
	} 

	public static void BytesCopy(byte []bto,byte[] buf,int  count) {  /// 复制数值的前N 个字节到一个数值中。
			for(int i=0;i<count;i++)
			{
				bto[i] =  buf[i];
			} 
		
		} 
	
	/**
	 * Copies count bytes from buf at byteoffset2 into bto at byteoffset1, one by one from the
	 * lowest index.
	 */
	public static void BytesCopy(byte []bto,int byteoffset1,byte[] buf,int byteoffset2,int  count) {  // 复制数值中某点开始的N 个字节到另一个数值中
			
		for(int i=0;i<count;i++)
			{
				bto[i+byteoffset1] =  buf[i+byteoffset2];
			} 

	}

/**
 * Pads ll with leading zeros to the digit width of h: fillInt(100,5) gives "005" and
 * fillInt(100,42) gives "042".
 */
public static String  fillInt(int h,int ll)
    	{  
         if(ll<h && h>1){
        	return "0"+fillInt(h/10,ll);
         }
         else {
        	return ""+ll ;
         }
    	}

private static Random random_obj=new Random();
public static int  rand(int min,int max){
	// The remainder lies in -(max-min)..(max-min); flipping negatives leaves 0..max-min, so the
	// result is in min..max inclusive.
	int j=random_obj.nextInt()%(max-min+1);
	if(j<0)  j= -j; 
	return (min+j);   

}

public static String  randomstring(int len_min,int len_max){
	
	int	 len,i;

	len = rand(len_min,len_max);

	byte [] b=new byte[len];
	for(i=0;i<len;i++){
		// Even nextInt values pick a digit '0'..'9', odd ones (remainder 1 or -1) pick a letter
		// 'a'..'z'.
		if((random_obj.nextInt()%2)==0){
			char a=(char) rand(48,57);
			b[i]=(byte) a;
		}
		else {
			char a=(char) rand(97,122);
			b[i]=(byte) a;
		}
	}

	return (new String(b));
}



/**
 * Bounds are inclusive; null or non-numeric text raises NumberFormatException and gives false.
 */
public static boolean  ValidateInt(String vbstr,int min,int max)
{
	try{
		int iva;
		iva=Integer.parseInt(vbstr);
		if((iva < min) || (iva > (max))) return false;
	}
	catch(NumberFormatException e )
	{
		return false;
	}

	return true;
}


/**
 * Returns "" for a non-positive length; otherwise it decodes either as UTF-16 after a byte order
 * mark or as ISO-8859-1, one char per byte.
 */
public static String  BytetoString_com(byte[] by,int ptr,int len)
{
		if(len<=0) return("");

		try
		{
			// A single trailing zero byte is excluded from the decoded text.
			if(by[ptr+len-1]==0) len--;

			// UTF-16 byte order mark
			if(by[ptr]==-2 && by[ptr+1]==-1)
			{
				int i;
				for(i=0;i<len-2;i++)
				{
						
					// These rewrites change the caller's array in place before decoding.
					if(by[ptr+2+i]==2){  //该位置是2的，变成0
						by[ptr+2+i]=0;
					}
					
					if(by[ptr+2+i]==-15 ){  //该位置是-15,右移1位，该位置置0
						by[ptr+2+i]=by[ptr+2+i+1];
						by[ptr+2+i+1]=0;
					}
				}
				
				// The UTF-16 decoder consumes the byte order mark, so it does not appear in the
				// result.
				String s0= new String(by,ptr,len,"UTF-16");
				return  s0;
			}

			return new String(by,ptr,len,"ISO-8859-1");
		}
		catch(UnsupportedEncodingException ex)
		{
		}
		return("");
}




public static String  BytetoString_uft16be(byte[] by,int ptr,int len)
{
		if(len<=0) return("");

		try
		{
			String s0= new String(by,ptr,len,"UTF-16BE");

			return  s0;
		}
		catch(UnsupportedEncodingException ex)
		{
		}
		return("");

}





/**
 * Needs at least one dot in the host, so "example.com" matches and "localhost" does not; the
 * pattern is compiled again on every call.
 */
public static boolean isValidURL(String url){
    
	Pattern URL_REGEX =
	Pattern.compile("(.*://)?([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[^/.]*)*((/[^/]+\\.[^/\\?]+)?((\\?)?(&*([^&=]+=[^&=]*)&*(&[^&=]+=[^&=]*)*&*)?)?)?");
	return  URL_REGEX.matcher(url).matches();
}



	/**
	 * 简单异或算法对密码进行加密
	 * @param password 需加密的密码
	 * @return 加密后的密码
	 */
public static String encodestring_1(String password) {
		
		// Each char is XORed with one of five constants chosen by position mod 5, so running the
		// result through this method again restores the input.
		char[] ch=password.toCharArray();
        for(int i=0;i<ch.length;i++) {
        	int code=0;
        	switch(i%5) {
        	case 0:
        		code=0x1e;//常量
        		break;
        	case 1:
        		code=0x77;//常量
        		break;
        	case 2:
        		code=0x78;//常量
        		break;
        	case 3:
        		code=0x7c;//常量
        		break;
        	default:
        		code=0x3f;//常量
        		break;
        	}
        	ch[i]^=code;
        }
		return new String(ch);
	}


/**
 * Null and empty input are returned as given.
 */
public static String stringToHTMLString(String string) {
    if(string==null||string.length()==0)return string;
	StringBuffer sb = new StringBuffer(string.length());
    // true if last char was blank
    boolean lastWasBlankChar = false;
    int len = string.length();
    char c;

    for (int i = 0; i < len; i++) {
        c = string.charAt(i);
        if (c == ' ') {// blank gets extra work, this solves the problem you get if you replace all spaces with &nbsp;, if you do that you loss word breaking
         // Runs of spaces alternate plain space and &nbsp;, so three spaces become " &nbsp; " and
         // line breaking still works.
         if (lastWasBlankChar) {
          lastWasBlankChar = false;
          sb.append("&nbsp;");
         } else {
          lastWasBlankChar = true;
          sb.append(' ');
         }
        } else {
         lastWasBlankChar = false;
         // HTML Special Chars
         if (c == '"') sb.append("&quot;");
         else if (c == '&') sb.append("&amp;");
         else if (c == '<') sb.append("&lt;");
         else if (c == '>') sb.append("&gt;");
         else if (c == '\n')// Handle Newline
           sb.append("<br/>");
         else {
          // Chars 160 and above become decimal references, e.g. 'é' becomes "&#233;".
          int ci = 0xffff & c;
          if (ci < 160)// nothing special only 7 Bit
           sb.append(c);
          else {// Not 7 Bit use the unicode system
           sb.append("&#");
           sb.append(new Integer(ci).toString());// use Character decimal (unicode) value
           sb.append(';');
          }
         }
        }
       }
       return sb.toString();
}





/**
 * Writes data.length as a two-byte little-endian prefix (only its low 16 bits fit) followed by the
 * data, and returns 2 plus the data length.
 */
static int  b2b_fill_withlen(byte[] obj,int oip,byte [] data)
{
	int opi=oip;

	int cpylen=data.length; 

	CUtility.IntToBytes2(cpylen,obj,opi);
	opi=opi+2; 

	System.arraycopy(data,0,obj,opi,cpylen);
	opi=opi+cpylen;

	return((opi-oip));  
}

/**
 * Copies data at opi without a prefix and returns data.length.
 */
static int  b2b_fill_only(byte[] obj,int opi,byte [] data)
{
	int oip=opi;

	int cpylen=data.length;
	System.arraycopy(data,0,obj,opi,cpylen);
	opi=opi+cpylen;

	return((opi-oip));
}
}
