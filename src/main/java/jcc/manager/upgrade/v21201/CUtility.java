/*
 * Static helpers for turning hex text into bytes and back, packing integers into byte arrays at a
 * caller-given offset (mostly little-endian, with a few big-endian variants), converting dotted
 * IPv4 text to numbers and back, checking names and IP lists, reshaping comma-separated name=value
 * paths, decoding byte buffers to text and escaping text for HTML. Methods build on each other:
 * UniformIPs uses UniformIP, which uses GetIPAddress and IPtoStr, and ValidateIPS uses ValidateIP,
 * StringToShort and CharToHex. The only shared state is one Random used by rand and randomstring.
 * Callers must pass arrays long enough for the offset and length given; nothing here checks
 * bounds, so a short array throws ArrayIndexOutOfBoundsException.
 */
package jcc.manager.upgrade.v21201;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CUtility {

    /**
     * Shared generator behind rand and randomstring; it is never reseeded, so each call continues
     * the same sequence.
     */
    private static Random random_obj = new Random();

    public static byte CharToHex(char c) {
        // Characters that are not hex digits fall through every branch and yield 0, so 'g' or ' '
        // counts as zero rather than raising an error.
        byte b = 0x0;
        if (c >= '0' && c <= '9') {
            b = (byte) (c - '0');
        } else if (c >= 'a' && c <= 'f') {
            b = (byte) (10 + c - 'a');
        } else if (c >= 'A' && c <= 'F') {
            b = (byte) (10 + c - 'A');
        }
        return b;
    }
    /**
     * Expects a value 0 to 15 and returns an uppercase digit, so 11 gives 'B'; larger values run
     * past 'F'.
     */
    public static char HextoCh(int b) {
        char ch;
        if (b >= 10) {
            ch = (char) ('A' + b - 10);
        } else {
            ch = (char) ('0' + b);
        }
        return ch;
    }
    public static byte[] StringToHex(String str) {
        // Two characters make one byte, so an odd-length string drops its last character: "1aF"
        // gives the single byte 0x1A.
        int nLen = str.length() >> 1;
        byte[] value = new byte[nLen];
        int index = 0;
        for (int i = 0; i < nLen; ++i) {
            value[i] = (byte) ((CharToHex(str.charAt(index++)) << 4) | CharToHex(str.charAt(index++)));
        }
        return value;
    }
    public static String HextoStr(byte[] data, int offset, int len) {
        String str = "";
        for (int i = 0; i < len; ++i) {
            byte b = data[offset++];
            // Masking with 0xF0 before shifting keeps the sign bit of a negative byte out of the
            // high nibble, so 0xAB yields "AB".
            int h = (b & 0xF0) >> 4;
            int l = b & 0x0F;
            char ch1,ch2;
            ch1 = HextoCh(h);
            ch2 = HextoCh(l);
            str += ch1;
            str += ch2;
        }
        return str;
    }
    /**
     * Hex-encodes the whole array, ignoring its length, and puts a space after every len
     * characters: {0x1A,0x2B} with len 2 gives "1A 2B " with a trailing space, and len 0 throws
     * ArithmeticException from the modulo.
     */
    public static String bytes2HexSplit(byte[] data, int len) {
        String str = CUtility.HextoStr(data,0,data.length);
        StringBuffer sbText = new StringBuffer();
        int nLen = str.length();
        for (int i = 0; i < nLen; ++i) {
            char c = str.charAt(i);
            sbText.append(c);
            if ((i+1) % len == 0)
                sbText.append(" ");
        }
        return sbText.toString();
    }

    public static long Bytes4ToLong(byte[] value,int offset) {
        long n = 0x0;
        // Reads four bytes little-endian as an unsigned value; the top byte is widened to long
        // before the shift so that {0x01,0,0,0x80} gives 2147483649 rather than a negative int.
        n |= ((long)(value[offset+3] & 0xFF)) << 24;
        n |= (value[offset+2] & 0xFF) << 16;
        n |= (value[offset+1] & 0xFF) << 8;
        n |= (value[offset+0] & 0xFF);
        return n;
    }
    public static long Bytes8ToLong(byte[] value, int offset) {
        long n = 0x0;
        // Little-endian 64-bit read; a top byte of 0x80 or more makes the result negative, since
        // all 64 bits are used.
        n |= ((long)(value[offset+7] & 0xFF)) << 56;
        n |= ((long)(value[offset+6] & 0xFF)) << 48;
        n |= ((long)(value[offset+5] & 0xFF)) << 40;
        n |= ((long)(value[offset+4] & 0xFF)) << 32;
        n |= ((long)(value[offset+3] & 0xFF)) << 24;
        n |= ((long)(value[offset+2] & 0xFF)) << 16;
        n |= ((long)(value[offset+1] & 0xFF)) << 8;
        n |= ((long)value[offset+0] & 0xFF);
        return n;
    }
    public static int Bytes1ToInt(byte[] value,int offset) {
        int n = 0x0;
        n |= (value[offset+0] & 0xFF);
        return n;
    }
    public static int Bytes2ToInt(byte[] value,int offset) {
        int n = 0x0;
        // Little-endian: value[offset] is the low byte, so {0x34,0x12} gives 0x1234;
        // Bytes2ToInt_big reads the same pair as 0x3412.
        n |= (value[offset+1] & 0xFF) << 8;
        n |= (value[offset+0] & 0xFF);
        return n;
    }
    public static int Bytes2ToInt_big(byte[] value,int offset) {
        int n = 0x0;
        n |= (value[offset+0] & 0xFF) << 8;
        n |= (value[offset+1] & 0xFF);
        return n;
    }
    public static void IntToBytes2(int n,byte[] value,int offset) {
        // Writes only the low 16 bits, low byte first, matching Bytes2ToInt; 0x12345 is stored as
        // {0x45,0x23}.
        value[offset] = (byte)(n & 0x00FF);
        value[offset + 1] = (byte)((n & 0xFF00) >> 8);
    }
    public static void LongToBytes4(long n, byte[] value,int offset) {
        // Stores the low 32 bits little-endian so that Bytes4ToLong reads the same value back.
        value[offset] = (byte)(n & 0x00FF);
        value[offset + 1] = (byte)((n & 0xFF00) >> 8);
        value[offset + 2] = (byte)((n & 0x00FF0000) >> 16);
        value[offset + 3] = (byte)((n & 0xFF000000) >> 24);
    }
    public static void LongToBytes8(long n, byte[] value,int offset) {
        // Full 64-bit little-endian write, the inverse of Bytes8ToLong.
        value[offset] = (byte)(n & 0x00FF);
        value[offset + 1] = (byte)((n & 0xFF00) >> 8);
        value[offset + 2] = (byte)((n & 0x00FF0000) >> 16);
        value[offset + 3] = (byte)((n & 0xFF000000) >> 24);
        value[offset + 4] = (byte)((n & 0xFF00000000L) >> 32);
        value[offset + 5] = (byte)((n & 0xFF0000000000L) >> 40);
        value[offset + 6] = (byte)((n & 0xFF000000000000L) >> 48);
        value[offset + 7] = (byte)((n & 0xFF00000000000000L) >> 56);
    }
    public static String BytesToString_Unic(byte[] value,int offset,int len) {
        ByteBuffer bb = ByteBuffer.allocate(len);
        if (len==0)
            return "";
        // Copies len/2 byte pairs; with an odd len the last byte is left out, because the char
        // view only covers whole pairs.
        for (int i=0;i<len/2;i++) {
             bb.put(value[2*i+offset]);
             bb.put(value[2*i+1+offset]);
        }
        bb.flip();
        // ByteBuffer defaults to big-endian, so each pair is read high byte first, the same layout
        // StringToBytes_Unic writes.
        String s = bb.asCharBuffer().toString();
        return s;
    }
    public static int StringToBytes_Unic(String value,byte[] buffer,int offset) {
        int nLen = value.length();
        for (int i=0;i<nLen;i++) {
            char c = value.charAt(i);
            // High byte goes first; the return value is the number of bytes written, two per char,
            // so "ab" fills four bytes.
            buffer[offset+2*i]   = (byte)(c>>8);
            buffer[offset+2*i+1] = (byte)c;
        }
        return 2*nLen;
    }

    public static short StringToShort(String value) {
        int nLen = value.length();
        int index = 0;
        int n = 0;
        for (int i=0;i<nLen;i++)
            n = n * 10 + CUtility.CharToHex(value.charAt(index++));
        return (short)n;
    }
    public static int sscanfInt(String value) {
        int n = 0;
        int nLen = value.length();
        for (int i=0;i<nLen;i++) {
            char ch = value.charAt(i);
            // Reading stops at the first non-digit, so "42abc" gives 42 and an empty or
            // non-numeric string gives 0.
            if (!Character.isDigit(ch))
                break;
            n  = n*10 + CUtility.CharToHex(ch);
        }
        return n;
    }
    public static long GetIPAddress(String ip) {
        int n1 = ip.indexOf('.',0);
        String s1 = ip.substring(0,n1);
        long n = StringToShort(s1);
        int n2 = ip.indexOf('.',n1+1);
        String s2 = ip.substring(n1+1,n2);
        n += (StringToShort(s2)<<8);
        int n3 = ip.indexOf('.',n2+1);
        String s3 = ip.substring(n2+1,n3);
        n += (StringToShort(s3)<<16);
        String s4 = ip.substring(n3+1);
        // The last octet is widened to long before the 24-bit shift so the sum stays positive when
        // it is 128 or more.
        n += ((long)StringToShort(s4)<<24);
        return n;
    }
    public static long GetIPAddress_2(String ip) {
        int n1 = ip.indexOf('.',0);
        String s1 = ip.substring(0,n1);
        long n = StringToShort(s1);
        int n2 = ip.indexOf('.',n1+1);
        String s2 = ip.substring(n1+1,n2);
        n = (n<<8)+StringToShort(s2);
        int n3 = ip.indexOf('.',n2+1);
        String s3 = ip.substring(n2+1,n3);
        n = (n<<8)+StringToShort(s3);
        String s4 = ip.substring(n3+1);
        n = (n<<8)+StringToShort(s4);
        return n;
    }
    public static String IPtoStr(long ip) {
        String s = "";
        s += String.valueOf(ip & 0xFF);
        s += ".";
        s += String.valueOf((ip & 0xFF00) >> 8);
        s += ".";
        s += String.valueOf((ip & 0x00FF0000) >> 16);
        s += ".";
        s += String.valueOf((ip & 0xFF000000) >> 24);
        return s;
    }
    // 这里执行时不区分大小写
    public static String GetRDN(String dn,String Name) {
        // An empty dn returns "", an empty Name returns dn unchanged, and a Name found at the very
        // start returns "".
        if (dn.length()==0)
            return "";
        int nLen = Name.length();
        if (nLen==0)
            return dn;
        int n = dn.toUpperCase().indexOf(Name.toUpperCase());
        if (n==-1)
            return dn;
        else if (n==0)
            return "";
        // The character just before the match is dropped along with it, so dn "cn=a,ou=b" with
        // Name "ou=b" gives "cn=a" without the comma.
        String s1 = dn.substring(0,n-1);
        String s2 = dn.substring(n+nLen,dn.length());
        return s1+s2;
    }
    /**
     * Rejects slash, backslash, brackets, colon, semicolon, pipe, angle brackets, plus, equals,
     * comma, question mark, asterisk, both quote marks and '@'; any other character, space
     * included, passes.
     */
    public static boolean ValidateUGChar(char c) {
        boolean bReturn = true;
        switch (c) {
            case '/':
            case '\\':
            case '[':
            case ']':
            case ':':
            case ';':
            case '|':
            case '<':
            case '>':
            case '+':
            case '=':
            case ',':
            case '?':
            case '*':
            case '\"':
            case '\'':
            case '@':
                bReturn = false;
                break;
        }
        return bReturn;
    }
    /**
     * An empty name has no characters to reject and so passes.
     */
    public static boolean ValidateUGName(String name) {
        int nLen = name.length();
        for (int i=0;i<nLen;i++)
            if (!ValidateUGChar(name.charAt(i)))
                return false;
        return true;
    }

    /**
     * Only backslash and the two quote characters are refused here, a much looser rule than
     * ValidateUGChar.
     */
    public static boolean ValidateNormalChar(char c) {
        boolean bReturn = true;
        switch (c) {
            case '\\':
            case '\"':
            case '\'':
                bReturn = false;
                break;
        }
        return bReturn;
    }

    public static boolean ValidateNormalName(String name) {
        int nLen = name.length();
        for (int i=0;i<nLen;i++)
            if (!ValidateNormalChar(name.charAt(i)))
                return false;
        return true;
    }

    public static String ValidateNormalName_filter (String name) {
        // Strips the same three characters ValidateNormalChar refuses, then trims, so the result
        // always passes ValidateNormalName.
        String rt = name;
        rt = rt.replaceAll("\"","");
        rt = rt.replaceAll("'","");
        // replaceAll takes a regex, so the four backslashes in the source form a pattern matching
        // one literal backslash.
        rt = rt.replaceAll("\\\\","");
        rt = rt.trim();
        return rt;
    }

    /**
     * Refuses '#', '+', ':', '=', backslash and both quote marks.
     */
    public static boolean ValidatenetChar(char c) {
        boolean bReturn = true;
        switch (c) {
            case '#':
            case '+':
            case ':':
            case '=':
            case '\\':
            case '\"':
            case '\'':
                bReturn = false;
                break;
        }
        return bReturn;
    }
    public static boolean ValidatenetName(String name) {
        int nLen = name.length();
        for (int i=0;i<nLen;i++)
            if (!ValidatenetChar(name.charAt(i)))
                return false;
        return true;
    }
    public static boolean ValidateIP(String ip) {
        // In this pattern the dots are unescaped and match any character; the loop below is what
        // limits the string to digits and dots with exactly three dots.
        String pattern = "[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}";
        if(!ip.matches(pattern))
            return false;
        int nLen = ip.length();
        int n = 0;
        for (int i=0;i<nLen;i++) {
            char c = ip.charAt(i);
            if (!Character.isDigit(c) && c!='.')
                return false;
            if (c=='.')
                n++;
        }
        if (n!=3)
            return false;

        int n1 = ip.indexOf('.',0);
        String s1 = ip.substring(0,n1);
        long i1 = CUtility.StringToShort(s1);
        if (i1==0||i1>223)
            return false;
        int n2 = ip.indexOf('.',n1+1);
        String s2 = ip.substring(n1+1,n2);
        i1 = CUtility.StringToShort(s2);
        if (i1>255)
            return false;
        int n3 = ip.indexOf('.',n2+1);
        String s3 = ip.substring(n2+1,n3);
        i1 = CUtility.StringToShort(s3);
        if (i1>255)
            return false;
        String s4 = ip.substring(n3+1);
        i1 = CUtility.StringToShort(s4);
        if (i1>255)
            return false;
        return true;
    }
    public static boolean ValidateIPS(String IPS) {
        // Entries are comma-separated; each is either one address or "start-end", and a range
        // fails when its start, read most-significant-first by GetIPAddress_2, is larger than its
        // end.
        String[] group = IPS.split(",");
        for (String IPOne : group) {
            int n = IPOne.indexOf("-");
            if (n>0) {
                String IP1 = IPOne.substring(0,n);
                String IP2 = IPOne.substring(n+1);
                if (!ValidateIP(IP1))
                    return false;
                if (!ValidateIP(IP2))
                    return false;
                else {
                    long i1 = GetIPAddress_2(IP1);
                    long i2 = GetIPAddress_2(IP2);
                    if (i1>i2)
                        return false;
                }
            }
            else if (!ValidateIP(IPOne))
                return false;
        }
        return true;
    }
    public static String UniformIP(String ip) {
        if (ip==null)
            return "";
        if (ip.length()==0)
            return "";
        else
            return IPtoStr(GetIPAddress(ip));
    }
    public static String UniformIPs(String IPS) {
        String rt = "";
        String[] group = IPS.split(",");
        for (String IPOne : group) {
            int n = IPOne.indexOf("-");
            if (n>0) {
                String IP1 = IPOne.substring(0,n);
                String IP2 = IPOne.substring(n+1);
                String rt1 = UniformIP(IP1);
                if (rt.length()>0)
                    rt += ",";
                rt += rt1;
                rt1 = UniformIP(IP2);
                rt += "-";
                rt += rt1;
            }
            else {
                String rt1 = UniformIP(IPOne);
                if (rt.length()>0)
                    rt += ",";
                rt += rt1;
            }
        }
        return rt;
    }
    public static boolean IsHexChar(char c) {
        char cLow = Character.toLowerCase(c);
        if ((cLow>='0'&&cLow<='9')||(cLow>='a'&&cLow<='f'))
            return true;
        else
            return false;
    }
    public static String ChangeDNFormat1(String DN) {
        String dn = DN;
        String rt = "";
        // Each pass removes the text up to the next '=', so "cn=a,ou=b" first becomes "a,ou=b" and
        // then "a.b": keys are dropped and commas become dots. A string with no '=' gives "".
        int n = dn.indexOf("=");
        int nBegin = 0;
        int nEnd = 0;
        while (n>=0) {
            String s1 = dn.substring(0,nBegin);
            String tmp = dn.substring(n+1);
            if (nBegin!=0)
                s1 += ".";
            rt = String.format("%s%s",s1,tmp);
            dn = rt;
            nEnd = dn.indexOf(",");
            nBegin = nEnd;
            if (nEnd>=0)
                n = dn.indexOf("=");
            else
                break;
        }
        return rt;
    }
    public static String ChangeDNFormat2(String DN) {
        String rt = "";
        String dn = DN;
        int n = dn.lastIndexOf("=");
        int nTmp1,nTmp2,dns;
        nTmp2 = 0;
        nTmp1 = 0;
        dns = 0;
        while (n>=0) {
            // Works from the end: each later component's value is appended after a '/', and the
            // first component is skipped because no comma precedes it, so "cn=a,ou=b,dc=c" gives
            // "/c/b".
            nTmp1 = dn.lastIndexOf(",");
            if (nTmp1<0)
                nTmp1 = 0;
            dns = nTmp1;
            if (dns!=0) {
                rt += "/";
                rt += dn.substring(n+1);
            }
            dn = dn.substring(0,dns);
            n = dn.lastIndexOf("=");
        }
        return rt;
    }
    public static String ChangeDNFormat3(String OU) {
        String rt = "";
        String dn = OU;
        int n = dn.lastIndexOf("=");
        int nTmp1,nTmp2,dns;
        nTmp2 = 0;
        nTmp1 = 0;
        dns = 0;
        while (n>=0) {
            nTmp1 = dn.lastIndexOf(",");
            if (nTmp1<0)
                nTmp1 = 0;
            dns = nTmp1;
            // Same walk as ChangeDNFormat2 with backslashes: "cn=a,ou=b,dc=c" gives "\c\b".
            if (dns!=0) {
                rt += "\\";
                rt += dn.substring(n+1);
            }
            dn = dn.substring(0,dns);
            n = dn.lastIndexOf("=");
        }
        // When only one component exists, or none, the result is a single backslash rather than an
        // empty string.
        if (rt.length()==0)
            rt += "\\";
        return rt;
    }
    public static long StrtoLong(String str) {
        long v = 0x0;
        // Long.parseLong throws NumberFormatException on text that is not a decimal long, so
        // callers must expect that.
        return Long.parseLong(str);
    }
    public static GregorianCalendar FileTimeToLocalSystemTime(long ft) {
        GregorianCalendar rt = new GregorianCalendar();
        // The constant is subtracted from ft and the difference divided by 10000 to give epoch
        // milliseconds, so one unit of ft is a ten-thousandth of a millisecond.
        long ftBase = 27111902L << 32 | 0xd53e8000L;
        long ftOffset = ft - ftBase;
        long timeOffset = ftOffset/10000L;
        rt.setTimeInMillis(timeOffset);
        return rt;
    }
    public static int CompareBytes(byte[] n1,byte[] n2,int nLen) {
        // Checks only equality of the first nLen bytes: 0 when they all match, otherwise -1, with
        // no ordering.
        for (int i=0;i<nLen;i++)
            if (n1[i]!=n2[i])
                return -1;
        return 0;
    }
    public static void BytesCopy(byte[] destBytes, byte[] topyBytes, int nLen) {
        for (int i=0;i<nLen;i++)
            destBytes[i] = topyBytes[i];
    }
    public static void BytesCopy(byte[] destBytes, int DestOffSet, byte[] topyBytes, int CopyOffSet ,int nLen) {
        // Copies nLen bytes one at a time from topyBytes starting at CopyOffSet into destBytes
        // starting at DestOffSet.
        for (int i=0;i<nLen;i++)
            destBytes[i+DestOffSet] = topyBytes[i+CopyOffSet];
    }

    public static String fillInt(int basic, int value) {
        // basic is a power of ten giving the width minus one: fillInt(100, 7) recurses through 10
        // and 1 to give "007", while a value already at or above basic is printed unchanged.
        if (value < basic && basic > 1)
            return "0" + fillInt(basic / 10, value);
        else
            return "" + value;

    }
    public static int rand(int min,int max) {
        int totaldigit = max - min + 1;
        // Range is min to max inclusive: for rand(0,9) the remainder lies in -9..9 and negating
        // makes it 0..9.
        int n = random_obj.nextInt() % totaldigit;
        if (n<0)
            n = -n;
        return min + n;
    }
    public static String randomstring(int minlen,int maxlen) {
        int len = rand(minlen,maxlen);
        byte[] target = new byte[len];
        // A coin flip picks a digit or a lowercase letter for each byte, and the length itself is
        // drawn with rand(minlen, maxlen).
        for (int i=0;i<len;i++)
            if (random_obj.nextInt() % 2 == 0)
                target[i] = (byte)rand('0','9');
            else
                target[i] = (byte)rand('a','z');
        return new String(target);
    }
    public static boolean ValidateInt(String str, int min, int max) {
        try {
            // Both bounds are inclusive, and text that does not parse as an int is reported as
            // invalid rather than thrown.
            int n = Integer.parseInt(str);
            if (n<min||n>max)
                return false;
            else
                return true;
        }catch (NumberFormatException ne){
            return false;
        }
    }
    public static String BytetoString_com(byte[] datain,int nOffset,int nCount) {
        if (nCount<=0)
            return "";
        try {
            // One trailing zero byte is dropped from the count before decoding.
            if (datain[nOffset+nCount-1]==0) {
                nCount -= 1;
            }
            // When the buffer starts with bytes FE FF, the bytes after them are rewritten in the
            // caller's own array: 0x02 becomes 0x00, and 0xF1 is replaced by the byte after it,
            // which is then zeroed.
            if (datain[nOffset] == (byte)0xFE&&datain[nOffset+1]==(byte)0xFF) {
               for (int i=0;i<(nCount-2);i++) {
                   if (datain[nOffset+2+i]==0x02)
                        datain[nOffset+2+i] = 0x00;
                   else if (datain[nOffset+2+i]==(byte)0xF1) {
                        datain[nOffset+2+i] = datain[nOffset+2+i+1];
                        datain[nOffset+2+i+1] = 0x00;
                   }
                }
                // The "UTF-16" charset reads the FE FF mark as big-endian and leaves it out of the
                // result; buffers without that mark are read one byte per character as ISO-8859-1.
                return new String(datain,nOffset,nCount,"UTF-16");
            }
            else {
                return new String(datain,nOffset,nCount,"ISO-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
    public static String BytetoString_uft16be(byte[] datain,int nOffset,int nCount) {
        if (nCount<=0)
            return "";
        try {
            // Decodes with no byte-order mark, high byte first, and returns "" for a non-positive
            // count.
            return new String(datain,nOffset,nCount,"UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
    public static boolean isValidURL(String url) {
          // Accepts an optional scheme, a host of at least two dot-separated labels, an optional
          // port, path segments, an optional file with an extension and an optional query string;
          // "localhost" alone fails because the host needs a dot.
          Pattern p = Pattern.compile("(.*://)?([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[^/.]*)*((/[^/]+\\.[^/\\?]+)?((\\?)?(&*([^&=]+=[^&=]*)&*(&[^&=]+=[^&=]*)*&*)?)?)?");
          Matcher matcher = p.matcher(url);
          if (matcher.matches())
              return true;
          else
              return false;
    }
    public static String encodestring_1(String clear) {
        char[] chars = clear.toCharArray();
        int start = 0;
        // Each character is XORed with a five-value key chosen by its position modulo 5; running
        // the result through the method again restores the input.
        int end = chars.length;
        while (start<end) {
            int num;
            switch (start%5) {
                case 0:
                    num = 30;
                    break;
                case 1:
                    num = 119;
                    break;
                case 2:
                    num = 120;
                    break;
                case 3:
                    num = 124;
                    break;
                default:
                    num = 63;
                    break;
            }
            chars[start] ^= num;
            start++;
        }
        return new String(chars);
    }
    public static String stringToHTMLString(String string)
        {
            // Null and empty strings are returned as they are.
            if (string==null||string.length()==0)
                return string;
            StringBuffer sb = new StringBuffer(string.length());
            boolean lastWasBlankChar = false;
            int len = string.length();
            char c;

            for (int i = 0; i < len; i++)
                {
                c = string.charAt(i);
                if (c == ' ') {
                    // in a run of blanks every second one becomes &nbsp;,
                    // the others stay plain so lines can still break
                    if (lastWasBlankChar) {
                        lastWasBlankChar = false;
                        sb.append("&nbsp;");
                        }
                    else {
                        lastWasBlankChar = true;
                        sb.append(' ');
                        }
                    }
                else {
                    lastWasBlankChar = false;
                    // HTML Special Chars
                    if (c == '"')
                        sb.append("&quot;");
                    else if (c == '&')
                        sb.append("&amp;");
                    else if (c == '<')
                        sb.append("&lt;");
                    else if (c == '>')
                        sb.append("&gt;");
                    else if (c == '\n')
                        // Handle Newline
                        sb.append("<br/>");
                    else {
                        int ci = 0xffff & c;
                        if (ci < 160 )
                            // below 160: copied as is
                            sb.append(c);
                        else {
                            // otherwise written as a numeric character reference
                            sb.append("&#");
                            // For example 'é' (233) becomes "&#233;".
                            sb.append(new Integer(ci).toString());
                            sb.append(';');
                            }
                        }
                    }
                }
            return sb.toString();
        }

    /**
     * Writes a 2-byte little-endian length and then the bytes, returning len + 2; lengths above
     * 65535 keep only their low 16 bits in the prefix.
     */
    static int b2b_fill_withlen(byte[] buffer,int offset,byte[] src) {
        int len = src.length;
        int t = offset;
        IntToBytes2(len,buffer,t);
        t += 2;
        System.arraycopy(src, 0, buffer, t, len);
        t += len;
        return t - offset;
    }

    static int b2b_fill_only(byte[] buffer,int offset,byte[] src) {
        int len = 0;
        len = src.length;
        // Writes the bytes with no prefix and returns how many were written, so the caller can
        // advance its offset by that amount.
        System.arraycopy(src, 0, buffer, offset,len);
        return len;
    }
}
