/*
 * Static helpers for hex text, little- and big-endian byte packing, UTF-16 strings, dotted IPv4
 * addresses, comma-separated attribute=value DN strings, input checks and random values. The
 * helpers build on one another: CharToHex decodes single characters both for hex parsing and for
 * the decimal parsers StringToShort and sscanfInt, and StringToShort in turn drives every IP
 * parser and validator. IP text goes into GetIPAddress, which puts the first octet in the low
 * byte, and back out through IPtoStr. GetIPAddress_2 puts the first octet in the high byte, so
 * ranges compare numerically. The only shared state is one Random used by rand and randomstring.
 */
package jcc.manager.upgrade.v10094;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class v10094_CUtility
{
	/**
	 * One generator shared by rand and randomstring, created once per class load.
	 */
	private static Random random_obj = new Random();    
	
	
	/**
	 * 字符转成16进制
	 * @param ch
	 * @return
	 */
    public static byte CharToHex( char ch)
    {
        // Any character outside 0-9, a-f and A-F falls through and yields 0, so bad input is never
        // reported.
        byte temp = 0;
        
        if( ch >= '0' && ch <= '9')
        {
            temp = (byte)( (byte)ch - 0x30);
        }
        else if( ch >= 'a' && ch <= 'f')
        {
            // Example: 'b' gives 98 - 97 + 10 = 11.
            temp = (byte)( (byte)ch - (byte)'a' + 10);
        }
        else if( ch >= 'A' && ch <= 'F')
        {
            temp = (byte)( (byte)ch - (byte)'A' + 10);
        }
        
       return (byte)temp;
    }
    
    /**
     * 16进制转成字符
     * @param temp
     * @return
     */
    public static char HextoCh( int temp)
    {
        char ch = '0';

        // Values 10 to 15 map to upper-case 'A' to 'F', so HextoCh(11) is 'B'; values above 15
        // produce letters past 'F'.
        if( temp >= 10)
        {
            ch = (char)( (byte)'A' + temp - 10);
        }
        else
        {
            ch = (char)( (byte)'0' + temp);
        }
        return ch;
    }
    
    
    /**
     * 字符串转换成16进制
     * @param tempStr
     * @return
     */
    public static byte[] StringToHex( String tempStr)
    {
        // Two characters make one byte, so an odd-length string drops its last character, e.g.
        // "1F3" gives only {0x1F}.
        int bytelen = tempStr.length() >> 1;
        byte[] buf = new byte[ bytelen];
        int index = 0;
        
        for( int i = 0; i < bytelen; i++)
        {
            // The first character of each pair is the high nibble: "1F" gives (1 << 4) | 15 =
            // 0x1F.
            buf[i] = (byte)( (CharToHex(tempStr.charAt(index++)) << 4) | ( CharToHex(tempStr.charAt(index++)) ) );
        }
        
        return buf;
    }
    
    
    /**
     * 16进制转成字符串
     * @param pdata
     * @param offset
     * @param num
     * @return
     */
    public static String HextoStr( byte[] pdata, int offset, int num)
    {
        String p_str = "";
        for( int i = 0; i < num; i++)
        {
        	byte temp1 = pdata[i + offset];
        	// Masking with 0xF0 first removes the sign extension the byte gets when promoted to
        	// int, so 0xA0 gives nibble 10, not a negative value.
        	int temp = (temp1&0xF0) >> 4;
        	char ch1 = HextoCh( temp);
            p_str += ch1;
            temp = temp1 & 0xF;
            ch1 = HextoCh( temp);
            p_str += ch1;
        }
        return p_str;
    }
    
    /**
     * byte[]转换成16进制
     * @param bytes
     * @param splitLen
     * @return
     */
    public static String bytes2HexSplit( byte[] bytes, int splitLen  ) 
    {       
    	// Each byte becomes two upper-case hex characters, e.g. {0x1F, 0xA0} gives "1FA0".
    	String temp = HextoStr(bytes, 0, bytes.length);
    	StringBuffer sb = new StringBuffer();
    	for(int i=0; i<temp.length(); i++)
    	{
    		sb.append(temp.charAt(i));
    		
    		// A space follows every splitLen characters, including after the last group when the
    		// length divides evenly: "1FA0" with splitLen 2 gives "1F A0 ". splitLen must be
    		// positive or the modulo throws.
    		if( (i+1) % splitLen == 0)
    		{
    			sb.append(" ");
    		}
    	}
    	
        return sb.toString();     
    }  
    
    
    /**
     * 用四个byte字符转换成一个long
     * @param buf
     * @param begin
     * @return
     */
    public static long Bytes4ToLong( byte[ ] buf, int begin)
    {
        long ulong_value=0;
        // Bytes are read little-endian, buf[begin] lowest: {01, 02, 03, 04} gives 0x04030201. Only
        // the top byte is widened to long before shifting, which keeps the result in
        // 0..0xFFFFFFFF; the lower terms fit in an int without reaching the sign bit.
        ulong_value =   ulong_value | ( (long)(buf[begin+3]&0x000000FF) << 24 ) | ( (buf[begin+2]&0x000000FF) << 16 ) | 
                      ( (buf[ begin + 1]&0x000000FF) << 8 ) | ( buf[ begin]&0x000000FF);
        return ulong_value;
    }

    
    /**
     * 用8个byte转换成一个long
     * @param buf
     * @param begin
     * @return
     */
    public static long Bytes8ToLong( byte[ ] buf, int begin)
    {
        long ulong_value=0;
        // Little-endian over eight bytes; each byte is masked after widening to drop sign
        // extension, and a top byte of 0x80 or more makes the long negative.
        ulong_value =   ulong_value | ( ( ( (long)buf[begin+7]&(long)0x000000FF) << 56 ) | 
        								( ( (long)buf[begin+6]&(long)0x000000FF) << 48 ) |
        								( ( (long)buf[begin+5]&(long)0x000000FF) << 40 ) |
        								( ( (long)buf[begin+4]&(long)0x000000FF) << 32 ) |
                                        ( ( (long)buf[begin+3]&(long)0x000000FF) << 24 ) | 
                                        ( ( (long)buf[begin+2]&(long)0x000000FF) << 16 ) | 
                      (long)      ( ( (long)buf[  begin+1]&(long)0x000000FF) << 8 ) | 
                                        ( ( (long)buf[begin]&(long)0x000000FF)));
            return ulong_value;
        }
    
    
    /**
     * 1个byte转换成int
     * @param buf
     * @param begin
     * @return
     */
    public static int Bytes1ToInt( byte[ ] buf, int begin)
    {
    	int value=0;
    	// The mask turns the signed byte into 0..255, so 0xFF gives 255 rather than -1.
    	value =   value | ( buf[begin]&0x000000FF);
    	return value;
    }  
    
    /**
     * 两个byte转换成一个int little-endian
     * @param buf
     * @param begin
     * @return
     */
    public static int Bytes2ToInt( byte[ ] buf, int begin)
    {
    	int value=0;
    	// Little-endian: {0x34, 0x12} gives 0x1234. Read this way only if the data was written by
    	// IntToBytes2.
    	value =   value | ( (buf[ begin + 1]&0x000000FF) << 8 ) | ( buf[ begin]&0x000000FF);
    	return value;
    }    
 
    /**
     * 两个byte转换成一个int big-endian
     * @param buf
     * @param begin
     * @return
     */
    public static int Bytes2ToInt_big( byte[ ] buf, int begin)
    {
    	int value=0;
    	// Big-endian: {0x12, 0x34} gives 0x1234.
    	value =   value | ( (buf[ begin]&0x000000FF) << 8 ) | ( buf[ begin + 1]&0x000000FF);
    	return value;
    }    
    
    /**
     * integer转换成2个byte
     * @param num
     * @param buf
     * @param begin
     */
    public static void IntToBytes2( int num, byte[ ] buf, int begin)
    {
    	
    	// Low byte first, matching Bytes2ToInt; bits above the lowest 16 are dropped, so 0x12345
    	// is stored as {0x45, 0x23}.
    	buf[begin] = (byte) (num & 0xFF);
    	buf[begin+1] = (byte) ((num & 0xFF00) >> 8);
    }    
    
    /**
     * long转换成4个byte
     * @param value
     * @param buf
     * @param begin
     */
    public static void LongToBytes4(long value, byte[ ] buf, int begin)
    {
    	// Writes the low 32 bits little-endian, the inverse of Bytes4ToLong; buf needs four bytes
    	// from begin.
    	buf[begin] = (byte) (value & 0xFF);
    	buf[begin+1] = (byte) ((value & 0xFF00) >> 8);
    	buf[begin+2] = (byte) ((value & 0xFF0000) >> 16);
    	buf[begin+3] = (byte) ((value & 0xFF000000) >> 24);
    }    
    
    /**
     * long转换成8个byte
     * @param value
     * @param buf
     * @param begin
     */
    public static void LongToBytes8( long value, byte[ ] buf, int begin)
    {
    	// Writes all 64 bits little-endian, the inverse of Bytes8ToLong.
    	buf[begin] = (byte) (value & 0xFF);
    	buf[begin+1] = (byte) ((value & 0xFF00) >> 8);
    	buf[begin+2] = (byte) ((value & 0xFF0000) >> 16);
    	buf[begin+3] = (byte) ((value & 0xFF000000) >> 24);
    	buf[begin+4] = (byte) ((value & 0xFF00000000L) >> 32);
    	buf[begin+5] = (byte) ((value & 0xFF0000000000L) >> 40);
    	buf[begin+6] = (byte) ((value & 0xFF000000000000L) >> 48);
    	buf[begin+7] = (byte) ((value & 0xFF00000000000000L) >> 56);
    }   
    
    
    
    /**
     * bytes转换成unicode String
     * @param bytes
     * @param offset
     * @param len
     * @return
     */
    public static String BytesToString_Unic( byte[ ] bytes, int offset, int len  )
    {
    	ByteBuffer b = ByteBuffer.allocate( len );
    	if(len == 0)
    		return "";
        // Only whole byte pairs are copied, so an odd len leaves its final byte out of the result.
        for(int i=0; i<len/2; i++)
        {
            b.put( bytes[ 2*i + offset] );
            b.put( bytes[ 2*i+1 + offset] );
        }    
        b.flip();
        // ByteBuffer defaults to big-endian, so each pair is read as high byte then low byte, the
        // layout StringToBytes_Unic writes.
        return b.asCharBuffer().toString();
    }
    
    /**
     * string转换成unicode
     * @param str
     * @param bytes
     * @param offset
     * @return
     */
    public static int StringToBytes_Unic( String str, byte[] bytes, int offset)
    {
    	char ch;
    	int len=str.length();
    	
    	for(int i=0; i<len; i++)
    	{
    		ch = str.charAt(i);
    		// Each char is stored big-endian as two bytes; the caller must leave 2 * str.length()
    		// bytes free from offset.
    		bytes[offset+2*i] = (byte)(ch>>8);
    		bytes[offset+2*i+1] = (byte)ch;
    	}
    	
    	// The return value is the number of bytes written, so callers can advance their offset.
    	return 2*len;
    }

    /**
     * 字符串转换成short类型
     * @param sTemp
     * @return
     */
    public static short StringToShort(String sTemp)
    {
        int len = sTemp.length();
	    int ntemp = 0; 
	    int p_sTemp = 0;
	    
	    // Each character counts as one decimal digit through CharToHex, so "012" gives 12 and
	    // leading zeros vanish, which UniformIP relies on. Letters a-f add 10 to 15, other
	    // characters add 0, and the sum is cut to short at the end.
	    for( int i = 0; i < len; i++ )
	    {
	        ntemp *= 10; 
	        ntemp += CharToHex( sTemp.charAt(p_sTemp++) );
	    } 
	    return (short)ntemp;
    }
    /******************************************************************************
    *
    *    函数原型：sscanfint(const char *str);
    *
    *    函数功能：读取一个int数字（所有的数字都是正数），遇到非数字字符就停止转换
    *
    *    参数说明：str：表示要处理的字符串
    *
    *******************************************************************************/
    public static int sscanfInt(String s )
    {
        int n = 0;
        int len = s.length();
        
        for( int i = 0; i < len; i++ )
        {
            char c = s.charAt(i);
            // Stops at the first non-digit, so "42abc" gives 42, and an empty string or a leading
            // non-digit gives 0.
            if(Character.isDigit(c))
            {
                n *= 10; 
                n += CharToHex( c );
            }
            else 
                break;
        }
        
        return n;
    }  

    /**
     * IP地址转换成long
     * @param sIP
     * @return
     */
    public static long GetIPAddress( String sIP)
    {
    	// Needs exactly the dotted form with three dots; with fewer, indexOf returns -1 and
    	// substring throws.
    	long dwResult = 0;
    	int p1 =0;
    	int p2 = sIP.indexOf('.', p1);
    	
    	dwResult = StringToShort(sIP.substring(p1, p2));
        
        p1 = p2+1;
        p2 = sIP.indexOf('.', p1);
          
        dwResult += ((long)StringToShort(sIP.substring(p1, p2))) << 8;
        
        p1 = p2+1;
        p2 = sIP.indexOf('.', p1);
       
        dwResult += ((long)StringToShort(sIP.substring(p1, p2))) << 16;  
        
        // The last octet is everything after the third dot.
        dwResult += ((long)StringToShort(sIP.substring(p2+1))) << 24; 

        return (long)dwResult;
    }  
    
    /**
     * 获得IP,和现行的IP顺序不同
     * @param sIP
     * @return
     */
    public static long GetIPAddress_2( String sIP)
    {
        long dwResult = 0;
        int p1 =0;
        int p2 = sIP.indexOf('.', p1);
        
        dwResult = StringToShort(sIP.substring(p1, p2));
        
        p1 = p2+1;
        p2 = sIP.indexOf('.', p1);
          
        dwResult = (dwResult << 8) + StringToShort(sIP.substring(p1, p2));
        
        p1 = p2+1;
        p2 = sIP.indexOf('.', p1);
       
        dwResult = (dwResult << 8) + StringToShort(sIP.substring(p1, p2));  
        
        dwResult = (dwResult << 8) + StringToShort(sIP.substring(p2+1)); 

        return (long)dwResult;
    }
    
    /**
     * 整理IP格式（去0）
     * @param sIP
     * @return
     */
    public static String IPtoStr( long sIP)
    {
	    String strResult = "";
	    strResult += String.valueOf(sIP & 0xFF) + ".";
	    strResult += String.valueOf((sIP & 0xFF00) >> 8) + ".";
	    strResult += String.valueOf((sIP & 0xFF0000) >> 16) + ".";
	    strResult += String.valueOf((sIP & 0xFF000000) >> 24);

	    return strResult;
    }
    
    /**
     * 得到X属性值  X=XXXXXXXX,形式
     * @param sAttr
     * @param strStart
     * @return
     */
    public static String GetRDN( String sAttr, String strStart)
    {
    	
	    // An empty attribute string gives "", and an empty search text returns the input
	    // unchanged.
	    if(sAttr.length()==0)
	    	return "";
	    int tag = strStart.length();
	    if(tag == 0)
	    	return sAttr;
	    
	    // The search ignores case; if the text is missing the input is returned, and if it starts
	    // the string the result is "".
	    tag = sAttr.toUpperCase().indexOf(strStart.toUpperCase());
	    if(tag==-1)
	    	return sAttr;
	    else if(tag==0)
	    	return "";
	    
	    // Removes the match and the one character before it, keeping what follows: "CN=a,OU=b"
	    // with "OU=" gives "CN=a" + "b" = "CN=ab".
	    return sAttr.substring(0, tag-1)+
	           sAttr.substring(tag+strStart.length(), sAttr.length());
    }
    
    /**
     * 验证user和group中字符是否合法
     * @param ch
     * @return
     */
    public static boolean ValidateUGChar(char ch)
    {
        // Each listed character returns false; every other character, including spaces, passes.
        switch(ch)
        {
            case '/' : 
            case '\\' : 
            case ':' : 
            case '*' : 
            case '?' : 
            case '\"' : 
            case '<' : 
            case '>' : 
            case '|' : 
            case ';' : 
            case ']' : 
            case '[' : 
            case '+' : 
            case '\'' : 
            case ',' : 
            case '@' : 
            case '=' : 
                    return false;
            default : break;
        }
        return true;
    }

    /**
     * 验证user和group中字符串是否合法
     * @param sName
     * @return
     */
    public static boolean ValidateUGName(String sName)
    {
	    // An empty name passes because the loop never runs.
	    for(int i=0; i<sName.length(); i++)
		    if( ValidateUGChar(sName.charAt(i)) == false ) 
			    return false;
	    return true;
    }
    
    /**
     * 验证普通字符是否合法
     * @param ch
     * @return
     */
    public static boolean ValidateNormalChar( char ch)
    {
        // Only backslash and the two quote characters are rejected.
        switch( ch )
        {
            case '\\' : 
            case '\"' : 
            case '\'' :
                    return false;
            default : break;
        }
        return true;
    }

    /**
     * 验证普通字符串是否合法
     * @param sName
     * @return
     */
    public static boolean ValidateNormalName(String sName)
    {
        for(int i=0; i< sName.length(); i++)
        {
            if( ValidateNormalChar(sName.charAt(i)) == false )
                return false;
        }
        return true;
    }
    
    /**
     * 验证IP地址是否合法
     * @param str
     * @return
     */
    public static boolean ValidateIP( String str)
    {
	    // The pattern only screens the overall shape; the loop below still checks that every
	    // character is a digit or a dot and that there are exactly three dots.
	    if( str.matches("[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}" ) == false)
		    return false;
	    int temp = 0;
	    for(int i=0; i<str.length(); i++)
	    {
		    char ch = str.charAt(i);
		    if( (Character.isDigit(ch) ==false ) && ch != '.')
			    return false;
		    if(ch=='.') 
			    temp++;
	    }
	    if(temp!= 3)
		    return false;
	    int p1 =0;
	    int p2 = str.indexOf('.', p1);
	   	long dw = StringToShort(str.substring(p1, p2));
	    if(dw == 0 || dw > 223 )
		    return false;
	    p1 = p2+1;
	    p2 = str.indexOf('.', p1);
	    dw= StringToShort(str.substring(p1, p2));
	    if( dw > 255)
		    return false;
	    p1 = p2+1;
	    p2 = str.indexOf('.', p1);
	    dw = StringToShort(str.substring(p1, p2));  
	    if( dw> 255)
		    return false;
	   
	    dw = StringToShort(str.substring(p2+1)); 
	    if( dw > 255)
		    return false;
	    return true;
 	    }

    /**
     * 验证IP地址(多个)是否合法
     * @param str
     * @return
     */
    public static boolean ValidateIPS( String str )
    {
	    // Entries are comma-separated; each is one address or "start-end".
	    String[] match_ips = str.split(",");
	    for( String ips: match_ips)
	    {
	    	int sign = ips.indexOf("-");
	    	// Only a '-' after the first character starts a range; a leading '-' leaves the whole
	    	// entry to ValidateIP, which fails it.
	    	if( sign > 0)
	    	{
	    		String ips1 = ips.substring(0, sign);
	    		String ips2 = ips.substring(sign+1);
	    		
	    		if(ValidateIP(ips1) == false)
	    			return false;
	    		if(ValidateIP(ips2) == false)
	    			return false;
	    		
	    		long dwip1 = GetIPAddress_2( ips1);
	    		long dwip2 =  GetIPAddress_2( ips2 );
	    		
	    		if(dwip1 > dwip2)
	    			return false;
	    	}
	    	else
	    	{
	    		if(ValidateIP(ips) == false)
	    			return false;
	    	}
	    }
	    return true;
    }
    
    /**
     * 统一IP格式，如192.168.001.024，输出为192.168.1.24
     * @param str
     * @return
     */
    public static String UniformIP( String str)
    {
	    // Null and empty input give "" before GetIPAddress runs.
	    if(str == null)
		    return "";
	    if(str.length() == 0)
		    return "";
	    long netip = GetIPAddress(str);
	    String outstr = IPtoStr( netip);
	    return outstr;
    }

    /**
     * 统一IP格式，如192.168.001.024-192.168.005.254，输出为192.168.1.24-192.168.5.254
     * @param str
     * @return
     */
    public static String UniformIPs( String str)
    {
	    String outstr = "";
	    String[] match_ips = str.split(",");
	    for(String ips : match_ips)
	    {
	    	int sign = ips.indexOf("-");
	    	if(sign > 0)
	    	{
	    		String ips1 = ips.substring(0, sign);
		    	String ips2 = ips.substring(sign+1);
		    	
		    	ips1 = UniformIP( ips1 );
		    	// A comma goes in only once outstr already holds an entry.
		    	if(outstr.length() > 0)
		   	    	    outstr += ",";
		    	outstr += ips1;
		    	ips2 = UniformIP( ips2 );

		    	outstr += "-";
		    	outstr += ips2;
		    			    	
	    	}
	    	else 
	    	{
	    		ips = UniformIP( ips );
			    if(outstr.length() > 0)
				    outstr += ",";
			    outstr += ips;
	    	}
	    }
	    return outstr;
    }
    

    
   /**
     * 判读是某一个char是否属于0-9,A-F,a-f
     * @param ch
     * @return
     */
    public static boolean IsHexChar( char ch)
    {
	    char ch2;
	    // Lower-casing first lets a single a-f range cover upper-case letters too.
	    ch2 = Character.toLowerCase(ch);
	    if ( (ch2 >= '0') && (ch2 <= '9') )
		    return true;
	    if ( (ch2 >= 'a') && (ch2 <= 'f') )
		    return true;
	    return false;
    }
    
    /**
     * 验证邮箱
     * @param str
     * @return
     */
    public static boolean ValidateEmail( String str)
    {
        int count1 = 0, count2 = 0; 
        boolean state = false;
        int len = str.length();
        // Characters before the first '@' go to count1 and later non-'@' characters to count2, so
        // "a@b" passes while "@b", "a@" and "ab" fail.
        for(int i=0; i<len; i++)
        {
            if(str.charAt(i) == '@')
                state = true;
            else
            if(!state)
                count1++;
            else
                count2++;
        }
        if(count1 == 0 || count2 == 0 || state == false)
                return false;
        return true;
    }
    
    /**
     * X=XXX,XXXX转换成XXX.XXXX
     */
    public static String ChangeDNFormat1( String DNStr )
    {
        int point = 0;
        String tempstr = DNStr;
        String strResult = "";
        
        // Each pass removes text up to the next '=' and puts '.' in place of the comma before it:
        // "CN=a,OU=b" gives "a,OU=b", then "a.b". Input without '=' gives "".
        int pos = tempstr.indexOf("=");
        while( pos >= 0)
        {
            String str1 = tempstr.substring(0, point);
            String str2 = tempstr.substring(pos+1);

            if(point != 0)
                str1 += ".";
            
            strResult = str1+str2;
            tempstr = strResult;

            // With no comma left, the remaining text is kept as the last value.
            point = tempstr.indexOf(",");
            if(point < 0)
                break;
            pos = tempstr.indexOf("=");
        }    
        
        return strResult;
    }
    
    /**
     * 从后向前取DN各属性值，以"/"拼接（不含第一项）
     */
    public static String ChangeDNFormat2( String DNStr )
    {
        String strResult = "";
        String str = DNStr;
        
        int point = 0;
        // Walks from the end: each value after the last comma is appended, and the string is cut
        // before that comma. "CN=a,OU=b,DC=c" gives "/c/b".
        int pos = str.lastIndexOf("=");
        while( pos >=0)
        {  
            point = str.lastIndexOf(",");
            // Once no comma is left, point 0 skips appending and empties str, so the first value
            // is never included and the loop ends.
            if(point < 0)
                point = 0;

            if(point != 0)
            {
                strResult += "/";
                strResult += str.substring(pos+1);
            }
            str = str.substring(0, point);

            pos = str.lastIndexOf("=");
        }
        return strResult;
    }    

    /**
     * 从后向前取DN各属性值，以"\"拼接（不含第一项），结果为空时返回"\"
     */
    public static String ChangeDNFormat3( String DNStr )
    {
        String strResult = "";
        String str = DNStr;
        
        int point = 0;
        int pos = str.lastIndexOf("=");
        while( pos >=0)
        {  
            // Same walk as ChangeDNFormat2 with backslash separators: "CN=a,OU=b,DC=c" gives
            // "\c\b".
            point = str.lastIndexOf(",");
            if(point < 0)
                point = 0;

            if(point != 0)
            {
                strResult += "\\";
                strResult += str.substring(pos+1);
            }
            str = str.substring(0, point);

            pos = str.lastIndexOf("=");
        }
        // A DN with one element or none gives a lone backslash rather than "".
        if(strResult.length() ==0)
        	strResult = "\\";
        return strResult;
     }

    /**
     * 字符串转换成Long
     * @param str
     * @return
     */
    public static long StrtoLong( String str )
    {
        long ltemp = 0;
        // Long.parseLong throws NumberFormatException for text that is not a decimal long.
        ltemp = Long.parseLong(str);
        return ltemp;
    }

    /**
     * 时间转换成当地时间
     * @param ntime
     * @return
     */
	public static GregorianCalendar FileTimeToLocalSystemTime(long ntime)
	{
		// Subtracts a fixed offset from the input tick count before scaling.
		ntime -= (((long)0x019DB1DE<<32)|0xD53E8000L);
		GregorianCalendar ts = new GregorianCalendar();
		// Dividing by 10000 turns 100-nanosecond ticks into the milliseconds setTimeInMillis
		// expects; the calendar uses the default time zone.
		ts.setTimeInMillis(ntime/10000);
		
	    return ts;
	}
 
	/**
	 * 比较两个byte数组是否相等
	 * @param buff1
	 * @param buff2
	 * @param len
	 * @return
	 */
    public static int CompareBytes(byte[] buff1, byte[] buff2, int len)
    {
    	// Returns 0 when the first len bytes match and -1 otherwise; it gives no ordering, and
    	// both arrays need at least len bytes.
    	for(int i=0; i<len; i++)
    		if(buff1[i]!=buff2[i])
    			return -1;
    	return 0;
    }

    /**
     * 两个byte数组拷贝
     * @param dest
     * @param src
     * @param len
     */
    public static void BytesCopy(byte[] dest, byte[] src, int len)
    {
    	// Copies front to back with no bounds check beyond the array's own.
    	for(int i=0; i<len; i++)
    	   	dest[i] = src[i];
    }

    /**
     * 两个byte数组拷贝，可指定在两个数组中的位置
     * @param dest
     * @param src
     * @param len
     */
    public static void BytesCopy(byte[] dest, int pos_dest, byte[] src, int pos_src, int len)
    {
    	// Same front-to-back copy with separate start offsets in each array.
    	for(int i=0; i<len; i++)
    	   	dest[i+pos_dest] = src[i+pos_src];
    }
    
    /**
     * 在int数前补0，如(100,3) ===> 003
     */
    public static String fillInt(int maxnum, int num)
    {
    	int nextnum = maxnum;
    	
    	// Each recursion divides maxnum by 10 and adds one "0" while num is still below it: (100,
    	// 3) gives "0" + "0" + "3" = "003". A num at or above maxnum prints as is.
    	if(num < maxnum && maxnum > 1)
    	{
    		nextnum = maxnum/10;
    		return "0" + fillInt(nextnum, num);
    	}
    	else
    		return "" + num;
    		
    }
    
    public static int rand(int min, int max)
    {
    	// The remainder of a random int lies between -(max-min) and max-min; negating a negative
    	// one keeps the result in [min, max], e.g. rand(0, 9) gives 0 to 9.
    	int randomint = random_obj.nextInt()%(max-min+1);
    	if(randomint < 0)
    		randomint = -randomint;
    	return min + randomint;
    }
    
    public static String randomstring(int minlen, int maxlen)
    {
    	// The length falls in [minlen, maxlen] inclusive; each byte is a digit when nextInt() % 2
    	// is 0 and a lowercase letter otherwise.
    	int rlen = rand(minlen, maxlen);
    	byte rbuff[] = new byte[rlen];
    	
    	for(int i=0; i<rlen; i++)
    	{
    		if(random_obj.nextInt()%2==0)
    			rbuff[i] = (byte)rand('0', '9');
    		else
    			rbuff[i] = (byte)rand('a', 'z');
    	}
    	
    	return new String(rbuff);
    }
    
    public static boolean ValidateInt(String str, int min, int max)
    {
    	try
    	{
    		// Both bounds are inclusive, and unparsable text gives false rather than throwing.
    		int num = Integer.parseInt(str);
    		if(num < min || num > max)
    			return false;
    	}
    	catch(NumberFormatException e)
    	{
    		return false;
    	}
    	return true;
    }
    
    
    
    public static String BytetoString_com(byte[] originbyte, int pos, int len)
    {
    	String namestr = "";
    	if(len<=0)
    		return namestr;
    	
    	try 
    	{
    		// One trailing zero byte is dropped before decoding.
    		if(originbyte[pos+len-1]==0)
    			len--;
    		
    		// An FE FF prefix selects UTF-16, which reads that prefix as a big-endian byte order
    		// mark; any other start decodes one character per byte as ISO-8859-1.
    		if(originbyte[pos]==(byte)(0xFE) && originbyte[pos+1]==(byte)(0xFF) )
    		{
    			// 替换特殊标记字节
    			for(int i=0; i< len-2; i++)
    			{
    				// This rewrites the caller's array in place: 0x02 becomes 0, and 0xF1 takes
    				// the value of the next byte while that byte is set to 0.
    				if(originbyte[pos+2+i]==(byte)0x02)
    					originbyte[pos+2+i]=0;
    				else if(originbyte[pos+2+i]==(byte)0xF1)
    				{
    					originbyte[pos+2+i] = originbyte[pos+2+i+1];
    					originbyte[pos+2+i+1]=0;
    				}
    			}
    			namestr = new String(originbyte, pos, len, "UTF-16");
    		}
    		else
    			namestr = new String(originbyte, pos, len, "ISO-8859-1");
    	} 
    	catch (UnsupportedEncodingException e) 
    	{
    		namestr = "";
    	}
    	return namestr;
    }
    public static String BytetoString_uft16be(byte[] originbyte, int pos, int len)
    {
    	String namestr = "";
    	if(len<=0)
    		return namestr;
    	
    	try 
    	{
    		// Decodes fixed big-endian UTF-16 with no byte order mark handling; len of 0 or less
    		// gives "".
    		namestr = new String(originbyte, pos, len, "UTF-16BE");
    	} 
    	catch (UnsupportedEncodingException e1) 
    	{
    		namestr = "";
    	}
    	return namestr;
    }
    
    public static boolean isValidURL(String url)
    {
    	Pattern p = Pattern.compile("(.*://)?([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[^/.]*)*((/[^/]+\\.[^/\\?]+)?((\\?)?(&*([^&=]+=[^&=]*)&*(&[^&=]+=[^&=]*)*&*)?)?)?");
    	Matcher m = p.matcher(url);
    	if (m.matches())
    	{
    		return true;
    	}
    	return false;
    }
}
