/*
 * Static helpers that pack and unpack integers in byte arrays, mostly low byte first, and that
 * turn bytes into hex text and back. They also convert dotted IPv4 text to packed numbers and
 * back, check user-entered names, address lists, integers and URLs, rewrite comma-separated
 * "attr=value" paths into dotted, slashed or backslashed forms, and decode byte buffers as text.
 * The IPv4 helpers all parse octets through StringToShort, and the hex text routines build on
 * CharToHex and HextoCh. The only shared state is one Random instance used by rand and
 * randomstring; several methods write into a caller-supplied array at a given offset.
 */
package jcc.manager.upgrade.v16151;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class v16151_CUtility {

    /**
     * Created once when the class loads and shared by rand and randomstring, so both draw from one
     * sequence.
     */
    private static Random random_obj = new Random();

    /**
     * Maps one hex digit in either case to 0..15; any other character gives 0 rather than an
     * error, and StringToShort and sscanfInt also rely on it for decimal digits.
     */
    public static byte CharToHex(char ch) {
        byte rc = 0;
        if (ch >= '0' && ch <= '9') {
            rc = (byte) (ch - '0');
        } else if (ch >= 'a' && ch <= 'f') {
            rc = (byte) (ch - 'a' + 10);
        } else if (ch >= 'A' && ch <= 'F') {
            rc = (byte) (ch - 'A' + 10);
        }
        return rc;
    }

    /**
     * Inverse of CharToHex for 0..15, always producing upper-case letters; e.g. 11 gives 'B'.
     */
    public static char HextoCh(int n) {
        char a;
        if (n >= 10) {
            a = (char) ('A' + n - 10);
        } else {
            a = (char) ('0' + n);
        }
        return a;
    }

    /**
     * Reads hex text two characters per byte, high nibble first, so "1aF0" gives {0x1A, 0xF0}; an
     * odd trailing character is ignored because the length is halved with a shift.
     */
    public static byte[] StringToHex(String strin) {
        int len = strin.length() >> 1;
        byte[] rc = new byte[len];
        int lp;
        int pos = 0;
        for (lp = 0; lp < len; lp++) {
            rc[lp] = (byte) ((CharToHex(strin.charAt(pos++)) << 4) | CharToHex(strin.charAt(pos++)));
        }
        return rc;
    }

    /**
     * Emits two upper-case hex characters per byte for len bytes starting at pos; e.g. byte 0x3C
     * gives "3C".
     */
    public static String HextoStr(byte[] Hex, int pos, int len) {
        int lp;
        String ret = "";
        for (lp = 0; lp < len; lp++) {
            byte temp = Hex[lp + pos];
            int a = (temp & 0xF0) >> 4;
            int b = temp & 0x0F;
            char c = HextoCh(a), c2 = HextoCh(b);
            ret = ret + c;
            ret = ret + c2;
        }
        return ret;
    }

    /**
     * The len argument is a group size in hex characters, not a byte count, and the whole array is
     * always converted: {0x12,0x34,0x56} with len 4 gives "1234 56", and when the text length is a
     * multiple of len a trailing space is left.
     */
    public static String bytes2HexSplit(byte[] Hex, int len) {
        int lp;
        String ret2 = "";
        ret2 = HextoStr(Hex, 0, Hex.length);
        StringBuffer ret = new StringBuffer();
        for (lp = 0; lp < ret2.length(); lp++) {
            ret.append(ret2.charAt(lp));
            if ((lp + 1) % len == 0) {
                ret.append(" ");
            }
        }
        return ret.toString();
    }

    /**
     * Little-endian unsigned read: bytes 01 02 03 04 give 0x04030201. The top byte is widened to
     * long before the 24-bit shift so that values of 0x80 and above do not make the result
     * negative.
     */
    public static long Bytes4ToLong(byte[] Tmp, int pos) {
        long ret = 0;
        ret = (ret | ((Tmp[pos + 0]) & 0xFF));
        ret = (ret | ((Tmp[pos + 1] & 0xFF) << 8));
        ret = (ret | ((Tmp[pos + 2] & 0xFF) << 16));
        ret = (ret | (((long) (Tmp[pos + 3] & 0xFF)) << 24));
        return ret;
    }

    /**
     * Same little-endian order over eight bytes; each byte from index 1 on is cast to long before
     * shifting, since an int shift of 32 or more would wrap the shift count.
     */
    public static long Bytes8ToLong(byte[] Tmp, int pos) {
        long ret = 0;
        ret = (ret | ((Tmp[pos + 0]) & 0xFF));
        ret = (ret | (((long) (Tmp[pos + 1] & 0xFF)) << 8));
        ret = (ret | (((long) (Tmp[pos + 2] & 0xFF)) << 16));
        ret = (ret | (((long) (Tmp[pos + 3] & 0xFF)) << 24));
        ret = (ret | (((long) (Tmp[pos + 4] & 0xFF)) << 32));
        ret = (ret | (((long) (Tmp[pos + 5] & 0xFF)) << 40));
        ret = (ret | (((long) (Tmp[pos + 6] & 0xFF)) << 48));
        ret = (ret | (((long) (Tmp[pos + 7] & 0xFF)) << 56));
        return ret;
    }

    /**
     * Returns the byte at pos as an unsigned value 0..255.
     */
    public static int Bytes1ToInt(byte[] Tmp, int pos) {
        int ret = 0;
        ret = (ret | ((Tmp[pos + 0]) & 0xFF));
        return ret;
    }

    /**
     * Little-endian: {0x34, 0x12} gives 0x1234.
     */
    public static int Bytes2ToInt(byte[] Tmp, int pos) {
        int ret = 0;
        ret = (ret | ((Tmp[pos + 0]) & 0xFF));
        ret = (ret | (((Tmp[pos + 1]) & 0xFF) << 8));
        return ret;
    }

    //网络字节序
    public static int Bytes2ToInt_big(byte[] Tmp, int pos) {
        // {0x12, 0x34} read here gives 0x1234, the reverse byte order of Bytes2ToInt.
        int ret = 0;

        ret = (ret | (((Tmp[pos + 0]) & 0xFF) << 8));
        ret = (ret | ((Tmp[pos + 1]) & 0xFF));
        return ret;
    }

    /**
     * Writes the low 16 bits low byte first, e.g. 0x1234 becomes 34 12; higher bits are dropped.
     * b2b_fill_withlen uses this for its length prefix.
     */
    public static void IntToBytes2(int IntBuf, byte[] bBuf, int pos) {

        bBuf[pos] = (byte) (IntBuf & 0x00FF);
        bBuf[pos + 1] = (byte) ((IntBuf & 0xFF00) >> 8);
    }

    /**
     * Writes the low 32 bits low byte first, as Bytes4ToLong reads them; bBuf needs room for
     * pos+4.
     */
    public static void LongToBytes4(long LongBuf, byte[] bBuf, int pos) {
        bBuf[pos] = (byte) (LongBuf & 0x000000FF);
        bBuf[pos + 1] = (byte) ((LongBuf & 0x0000FF00) >> 8);
        bBuf[pos + 2] = (byte) ((LongBuf & 0x00FF0000) >> 16);
        bBuf[pos + 3] = (byte) ((LongBuf & 0xFF000000) >> 24);
    }

    /**
     * Eight-byte little-endian write matching Bytes8ToLong; bBuf needs room for pos+8.
     */
    public static void LongToBytes8(long LongBuf, byte[] bBuf, int pos) {
        bBuf[pos] = (byte) (LongBuf & 0x000000FF);
        bBuf[pos + 1] = (byte) ((LongBuf & 0x0000FF00) >> 8);
        bBuf[pos + 2] = (byte) ((LongBuf & 0x00FF0000) >> 16);
        bBuf[pos + 3] = (byte) ((LongBuf & 0xFF000000) >> 24);
        bBuf[pos + 4] = (byte) ((LongBuf & 0xFF00000000L) >> 32);
        bBuf[pos + 5] = (byte) ((LongBuf & 0xFF0000000000L) >> 40);
        bBuf[pos + 6] = (byte) ((LongBuf & 0xFF000000000000L) >> 48);
        bBuf[pos + 7] = (byte) ((LongBuf & 0xFF00000000000000L) >> 56);
    }

    /**
     * Decodes bsize bytes as big-endian UTF-16 code units, since ByteBuffer's default order is
     * big-endian: the pair 00 41 becomes 'A'. An odd bsize leaves the last byte out.
     */
    public static String BytesToString_Unic(byte[] bBuf, int pos, int bsize) {
        ByteBuffer bfr = ByteBuffer.allocate(bsize);
        String str_Remark;
        int tlp;

        if (bsize == 0) {
            return "";
        }

        for (tlp = 0; tlp < bsize / 2; tlp++) {
            bfr.put((byte) bBuf[tlp * 2 + pos]);
            bfr.put((byte) bBuf[tlp * 2 + 1 + pos]);
        }
        // Flip sets the limit to the bytes actually put, so asCharBuffer sees only the copied
        // pairs.
        bfr.flip();
        str_Remark = bfr.asCharBuffer().toString();

        return str_Remark;
    }

    /**
     * Writes each char high byte first and returns the byte count: "AB" becomes 00 41 00 42 and
     * returns 4, which BytesToString_Unic reads back unchanged. bBuf must hold Pos plus twice the
     * length.
     */
    public static int StringToBytes_Unic(String Str, byte[] bBuf, int Pos) {
        int tB = 0, tBLen, tlp;
        char wT = 0;

        tBLen = Str.length();
        for (tlp = 0; tlp < tBLen; tlp++) {
            wT = Str.charAt(tlp);
            bBuf[Pos + tlp * 2] = (byte) (wT >> 8);
            bBuf[Pos + tlp * 2 + 1] = (byte) wT;

            tB += 2;
        }
        return tB;
    }

    /**
     * Parses decimal digits with no sign handling: each character adds its CharToHex value, so
     * "223" gives 223 and a character that is not a hex digit counts as 0. The result is cut to a
     * short.
     */
    public static short StringToShort(String tStr) {
        int cc = 0, tCRCode = 0;
        int cLen = tStr.length();
        int tlen = 0;

        for (cc = 0; cc < cLen; cc++) {
            tCRCode = tCRCode * 10 + CharToHex(tStr.charAt(tlen++));
        }

        return (short) tCRCode;
    }

    /**
     * Reads leading digits and stops at the first other character: "42ab" gives 42, and a string
     * starting with a non-digit gives 0.
     */
    public static int sscanfInt(String tStr) {
        int cc = 0, tCRCode = 0;
        int cLen = tStr.length();
        char cx;

        for (cc = 0; cc < cLen; cc++) {
            cx = tStr.charAt(cc);
            if (!Character.isDigit(cx)) {
                break;
            }
            tCRCode = tCRCode * 10 + CharToHex(tStr.charAt(cc));
        }

        return tCRCode;
    }

    public static long GetIPAddress(String tStrIP) {
        int iStart, iEnd;
        long CRCode;

        iStart = 0;
        iEnd = tStrIP.indexOf('.', iStart);
        CRCode = StringToShort(tStrIP.substring(iStart, iEnd));

        iStart = iEnd + 1;
        iEnd = tStrIP.indexOf('.', iStart);
        CRCode = CRCode + (((long) StringToShort(tStrIP.substring(iStart, iEnd))) << 8);

        iStart = iEnd + 1;
        iEnd = tStrIP.indexOf('.', iStart);
        CRCode = CRCode + (((long) StringToShort(tStrIP.substring(iStart, iEnd))) << 16);

        iStart = iEnd + 1;
        CRCode = CRCode + (((long) StringToShort(tStrIP.substring(iStart))) << 24);

        return CRCode;
    }

    public static long GetIPAddress_2(String tStrIP) {
        int iStart, iEnd;
        long CRCode;
        long Arry0, Arry1, Arry2, Arry3;

        iStart = 0;
        iEnd = tStrIP.indexOf('.', iStart);
        Arry0 = StringToShort(tStrIP.substring(iStart, iEnd));

        iStart = iEnd + 1;
        iEnd = tStrIP.indexOf('.', iStart);
        Arry1 = StringToShort(tStrIP.substring(iStart, iEnd));

        iStart = iEnd + 1;
        iEnd = tStrIP.indexOf('.', iStart);
        Arry2 = StringToShort(tStrIP.substring(iStart, iEnd));

        iStart = iEnd + 1;
        Arry3 = StringToShort(tStrIP.substring(iStart));

        CRCode = (((((Arry0 << 8) + Arry1) << 8) + Arry2) << 8) + Arry3;

        return CRCode;
    }

    public static String IPtoStr(long ip) {
        String ret = "";

        ret = ret + String.valueOf((ip & 0x000000FF));
        ret = ret + ".";

        ret = ret + String.valueOf((ip & 0x0000FF00) >> 8);
        ret = ret + ".";

        ret = ret + String.valueOf((ip & 0x00FF0000) >> 16);
        ret = ret + ".";

        ret = ret + String.valueOf((ip & 0xFF000000) >> 24);

        return ret;
    }

    /**
     * Removes Basic from DNS, matching without regard to case. Example "cn=a,dc=x" with "DC=X":
     * match at 5, keep substring(0,4) "cn=a" plus the text after the match, giving "cn=a"; the
     * character just before the match goes with it. Empty DNS gives "", an empty Basic or no match
     * returns DNS unchanged, and a match at the start gives "".
     */
    public static String GetRDN(String DNS, String Basic) {
        int jlp = 0;
        String strc = "";
        if (DNS.length() == 0) {
            return "";
        }
        int jjjl = Basic.length();
        if (jjjl == 0) {
            return DNS;
        }
        jlp = DNS.toUpperCase().indexOf(Basic.toUpperCase());
        if (jlp == -1) {
            return DNS;
        }

        if (jlp == 0) {
            return "";
        }
        strc = DNS.substring(0, jlp - 1) + DNS.substring(jlp + jjjl, DNS.length());

        return strc;
    }

    /**
     * Rejects the seventeen listed punctuation characters; every other character, space included,
     * passes.
     */
    public static boolean ValidateUGChar(char tChar) {
        boolean rc = true;
        switch (tChar) {
            case ':':
            case '?':
            case ';':
            case '/':
            case '\\':
            case '*':
            case '|':
            case '"':
            case '=':
            case '<':
            case '>':
            case ',':
            case '@':
            case '+':
            case '\'':
            case '[':
            case ']':
                rc = false;
                break;
        }
        return rc;
    }

    /**
     * True for an empty string; otherwise stops at the first character ValidateUGChar rejects.
     */
    public static boolean ValidateUGName(String tStr) {
        int cc = 0;
        int cLen = tStr.length();
        char cx;

        for (cc = 0; cc < cLen; cc++) {
            cx = tStr.charAt(cc);

            if (!ValidateUGChar(cx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only double quote, single quote and backslash are refused.
     */
    public static boolean ValidateNormalChar(char tChar) {
        boolean rc = true;
        switch (tChar) {
            case '"':
            case '\'':
            case '\\':
                rc = false;
                break;
        }
        return rc;
    }

    public static boolean ValidateNormalName(String tStr) {
        int cc = 0;
        int cLen = tStr.length();
        char cx;

        for (cc = 0; cc < cLen; cc++) {
            cx = tStr.charAt(cc);

            if (!ValidateNormalChar(cx)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Refuses the seven listed characters; all others pass.
     */
    public static boolean ValidatenetChar(char tChar) {
        boolean rc = true;
        switch (tChar) {
            case '"':
            case '+':
            case '#':
            case '\\':
            case '\'':
            case ':':
            case '=':
                rc = false;
                break;
        }
        return rc;
    }

    public static boolean ValidatenetName(String tStr) {
        int cc = 0;
        int cLen = tStr.length();
        char cx;

        for (cc = 0; cc < cLen; cc++) {
            cx = tStr.charAt(cc);

            if (!ValidatenetChar(cx)) {
                return false;
            }
        }

        return true;
    }

    public static boolean ValidateIP(String tStr) {
        // The pattern bounds each field to one to three digits; the loop below then requires every
        // character to be a digit or a dot and exactly three dots in all.
        if (!tStr.matches("[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}")) {
            return false;
        }
        int cc = 0, ccptcoun = 0;
        int cLen = tStr.length();
        char cx;
        //是否恰好有三个'.'
        for (cc = 0; cc < cLen; cc++) {
            cx = tStr.charAt(cc);

            if (!Character.isDigit(cx) && cx != '.') {
                return false;
            }
            if (cx == '.') {
                ccptcoun++;
            }
        }
        if (ccptcoun != 3) {
            return false;
        }

        //--------------第一位正确性
        int iStart, iEnd;
        long CRCode;

        iStart = 0;
        iEnd = tStr.indexOf('.', iStart);
        CRCode = StringToShort(tStr.substring(iStart, iEnd));
        if (CRCode == 0 || CRCode > 223) {
            return false;
        }

        //----------------end
        iStart = iEnd + 1;
        iEnd = tStr.indexOf('.', iStart);
        CRCode = StringToShort(tStr.substring(iStart, iEnd));
        if (CRCode > 255) {
            return false;
        }

        iStart = iEnd + 1;
        iEnd = tStr.indexOf('.', iStart);
        CRCode = StringToShort(tStr.substring(iStart, iEnd));
        if (CRCode > 255) {
            return false;
        }

        iStart = iEnd + 1;
        CRCode = StringToShort(tStr.substring(iStart));
        if (CRCode > 255) {
            return false;
        }

        return true;
    }

    public static boolean ValidateIPS(String tStr) {
        String[] ips = tStr.split(",");

        for (String ns : ips) {
            int fpos = ns.indexOf("-");
            if (fpos > 0) {
                String ns1, ns2;
                ns1 = ns.substring(0, fpos);
                ns2 = ns.substring(fpos + 1);

                if (!ValidateIP(ns1)) {
                    return false;
                }
                if (!ValidateIP(ns2)) {
                    return false;
                }

                if (GetIPAddress_2(ns1) > GetIPAddress_2(ns2)) {
                    return false;
                }
            } else {
                if (!ValidateIP(ns)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String UniformIP(String tStr) {
        long l1;
        if (tStr == null) {
            return "";
        }

        if (tStr.length() == 0) {
            return "";
        }
        l1 = GetIPAddress(tStr);

        return IPtoStr(l1);
    }

    public static String UniformIPs(String tStr) {
        String rc = "";
        String[] ips = tStr.split(",");

        for (String ns : ips) {
            int fpos = ns.indexOf("-");
            if (fpos <= 0) {
                String ns3;
                ns3 = UniformIP(ns);

                if (rc.length() > 0) {
                    rc = rc + ",";
                }

                rc = rc + ns3;
            } else {
                String ns1, ns2;
                ns1 = ns.substring(0, fpos);
                ns2 = ns.substring(fpos + 1);
                String ss1, ss2;

                ss1 = UniformIP(ns1);
                if (rc.length() > 0) {
                    rc = rc + ",";
                }

                rc = rc + ss1 + "-";
                ss2 = UniformIP(ns2);
                rc = rc + ss2;
            }
        }

        return rc;
    }

    /**
     * Lower-cases first so a single letter range covers both cases.
     */
    public static boolean IsHexChar(char tChar) {
        char ch;
        boolean rc = false;
        //转小写
        ch = Character.toLowerCase(tChar);

        if (ch >= '0' && ch <= '9') {
            rc = true;
        } else {
            if (ch >= 'a' && ch <= 'f') {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Strips each "attr=" prefix and turns commas into dots, working from the left. Trace
     * "ou=a,dc=b,dc=c": the first pass gives "a,dc=b,dc=c"; then the text before the first comma,
     * "a", plus "." is joined to what follows the next '=', giving "a.b,dc=c"; then "a.b.c", and
     * with no comma left the loop stops. Input with no '=' yields "".
     */
    public static String ChangeDNFormat1(String tStr) {
        int lastH;
        int eqPos;
        lastH = 0;

        String newDN = "";
        String newRDN = tStr;

        eqPos = newRDN.indexOf("=");
        while (eqPos >= 0) {
            String s1, s2;
            //去掉rdn 前缀
            s1 = newRDN.substring(0, lastH);
            s2 = newRDN.substring(eqPos + 1);

            if (lastH != 0) {
                s1 = s1 + ".";
            }
            newDN = s1 + s2;
            newRDN = newDN;

            //从头去掉一级
            lastH = newRDN.indexOf(",");
            if (lastH < 0) {
                break;
            }
            eqPos = newRDN.indexOf("=");
        }

        return newDN;
    }

    /**
     * Walks from the right, appending "/" and each value, so components come out in reverse order
     * and the leftmost one is never appended. Trace "ou=a,dc=b,dc=c": "/c", then "/c/b"; then
     * "ou=a" has no comma, lastH becomes 0 and nothing is added, giving "/c/b". A single component
     * or no '=' gives "".
     */
    public static String ChangeDNFormat2(String tStr) {
        int lastH;
        int eqPos;
        lastH = 0;

        String newDN = "";
        String newRDN = tStr;

        eqPos = newRDN.lastIndexOf("=");

        while (eqPos >= 0) {
            lastH = newRDN.lastIndexOf(",");
            if (lastH < 0) {
                lastH = 0;
            }

            //去掉rdn 前缀
            if (lastH != 0) {
                newDN += "/";
                newDN += newRDN.substring(eqPos + 1);
            }
            newRDN = newRDN.substring(0, lastH);
            //从后面去掉一级
            eqPos = newRDN.lastIndexOf("=");
            if (eqPos < 0) {
                break;
            }
        }
        return newDN;
    }

    /**
     * Same walk as ChangeDNFormat2 but with backslashes: "ou=a,dc=b,dc=c" gives "\c\b", and a
     * single component ends up as "\" through the root case below.
     */
    public static String ChangeDNFormat3(String tStr) {
        int lastH;
        int eqPos;
        lastH = 0;

        String newDN = "";
        String newRDN = tStr;

        eqPos = newRDN.lastIndexOf("=");

        while (eqPos >= 0) {
            lastH = newRDN.lastIndexOf(",");
            if (lastH < 0) {
                lastH = 0;
            }

            //去掉rdn 前缀
            if (lastH != 0) {
                newDN += "\\";
                newDN += newRDN.substring(eqPos + 1);
            }
            newRDN = newRDN.substring(0, lastH);

            //从后面去掉一级
            eqPos = newRDN.lastIndexOf("=");
            if (eqPos < 0) {
                break;
            }
        }

        //处理根目录,变为\符号
        if (newDN.length() == 0) {
            newDN = "\\";
        }

        return newDN;
    }

    /**
     * Long.parseLong throws NumberFormatException for text that is not a signed decimal long;
     * nothing is caught here.
     */
    public static long StrtoLong(String ts1) {
        long ret = 0;
        ret = Long.parseLong(ts1);

        return ret;
    }

    /**
     * Takes a count of 100-nanosecond periods, subtracts a fixed offset, and divides by 10000 to
     * get milliseconds. That value is then set as milliseconds since the Java epoch on a calendar
     * in the default time zone.
     */
    public static GregorianCalendar FileTimeToLocalSystemTime(long t_ft) {
        GregorianCalendar c = new GregorianCalendar();
        t_ft -= (27111902L << 32) + 0xd53e8000L;
        t_ft /= 10000;
        c.setTimeInMillis(t_ft);


        return c;
		/*
		 t_ft   size   64   bits   integer 
		 t_ft   =   number   of   100   nanosecond   periods   since   1/1/1601   
		 */

    }

    /**
     * Only tests the first bsize bytes for equality: 0 when they all match, -1 otherwise, with no
     * ordering. Both arrays need at least bsize bytes.
     */
    public static int CompareBytes(byte[] bBuf, byte[] bDstBuf, int bsize) {
        for (int i = 0; i < bsize; i++) {
            if (bBuf[i] != bDstBuf[i]) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Copies from index 0 of both arrays; the destination comes first in the argument list.
     */
    public static void BytesCopy(byte[] bDstBuf, byte[] bBuf, int bsize) {
        for (int i = 0; i < bsize; i++) {
            bDstBuf[i] = bBuf[i];
        }
    }

    /**
     * Destination and its offset come first, then source and its offset.
     */
    public static void BytesCopy(byte[] bDstBuf, int bDstpos, byte[] bBuf, int bStrpos, int bsize) {
        for (int i = 0; i < bsize; i++) {
            bDstBuf[i + bDstpos] = bBuf[i + bStrpos];
        }
    }

    /**
     * Left-pads kk with zeros, with dd a power of ten marking the width: fillInt(100, 5) recurses
     * through 10 and 1 to give "005", and fillInt(100, 42) gives "042". A kk not below dd is
     * returned without padding.
     */
    public static String fillInt(int dd, int kk) {
        if (kk < dd && dd > 1) {
            return "0" + fillInt(dd / 10, kk);
        }

        return "" + kk;
    }

    /**
     * Returns a value in ll..ul inclusive: nextInt modulo the range size lies between -(size-1)
     * and size-1, and the absolute value keeps it in 0..size-1 before ll is added.
     */
    public static int rand(int ll, int ul) {
        int rval;

        int i2 = random_obj.nextInt() % (ul - ll + 1);
        if (i2 < 0) {
            i2 = -i2;
        }
        rval = (int) (ll + i2);
        return rval;
    }

    /**
     * Draws the length with rand, then makes each byte a digit or a lower-case letter, chosen by
     * the parity of another draw.
     */
    public static String randomstring(int ll, int ul) {
        int rlen;
        int i, irrp;
        String rval;

        rlen = rand(ll, ul);
        byte[] b1 = new byte[rlen];
        int d1;

        for (i = 0; i < rlen; i++) {
            d1 = random_obj.nextInt();
            // For a negative odd draw this is -1, which also falls to the letter branch.
            irrp = d1 % 2;

            //是否是数字
            if (irrp == 0) {
                b1[i] = (byte) (rand('0', '9'));
            } else {
                b1[i] = (byte) (rand('a', 'z'));
            }
        }

        // Every byte is ASCII, so the default charset decodes them as written.
        rval = new String(b1);

        return rval;
    }

    /**
     * The range is inclusive at both ends; null or non-numeric text yields false through
     * NumberFormatException.
     */
    public static boolean ValidateInt(String tStr, int ll, int ul) {
        boolean rc = true;
        int rint = 0;
        try {
            rint = Integer.parseInt(tStr);

            if (rint < ll || rint > ul) {
                rc = false;
            }
        } catch (NumberFormatException nfe) {
            rc = false;
        }
        return rc;
    }

    /**
     * Here bsize is the start offset and slen the byte count, and a trailing zero byte is dropped
     * from the count. When the text starts with the bytes FE FF, the bytes after them are
     * rewritten in the caller's array and then decoded as UTF-16, whose decoder reads those two
     * bytes as a big-endian mark. Otherwise each byte becomes one ISO-8859-1 character.
     */
    public static String BytetoString_com(byte[] tStrb, int bsize, int slen) {

        if (slen <= 0) {
            return "";
        }
        try {
            String k = null;
            if (tStrb[bsize + slen - 1] == 0) {
                slen = slen - 1;
            }
            if (tStrb[0 + bsize] == (byte) 0xFE && tStrb[0 + bsize + 1] == (byte) 0xFF) {

                for (int i = 0; i < (slen - 2); i++) {
                    // Edits tStrb in place: a byte of 2 becomes 0, and a byte of 241 takes the
                    // value of the byte after it, which is then set to 0.
                    if (tStrb[0 + bsize + 2 + i] == 2) {
                        tStrb[0 + bsize + 2 + i] = 0;
                    } else {
                        if (tStrb[0 + bsize + 2 + i] == (byte) 241) {
                            tStrb[0 + bsize + 2 + i] = tStrb[0 + bsize + 2 + i + 1];
                            tStrb[0 + bsize + 2 + i + 1] = 0;
                        }
                    }
                }
                k = new String(tStrb, bsize, (slen), "UTF-16");
            } else {
                k = new String(tStrb, bsize, (slen), "ISO-8859-1");
            }

            return k;
        } catch (UnsupportedEncodingException re) {
            return "";
        }
    }

    /**
     * bsize is the offset and slen the byte count; the bytes are read as big-endian with no byte
     * order mark expected.
     */
    public static String BytetoString_uft16be(byte[] tStrb, int bsize, int slen) {
        if (slen <= 0) {
            return "";
        }
        try {
            return (new String(tStrb, bsize, slen, "UTF-16BE"));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static boolean isValidURL(String url) {
        Pattern p = Pattern.compile("(.*://)?([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[^/.]*)*((/[^/]+\\.[^/\\?]+)?((\\?)?(&*([^&=]+=[^&=]*)&*(&[^&=]+=[^&=]*)*&*)?)?)?");
        Matcher matcher = p.matcher(url);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * XORs each char with one of five constant keys chosen by position modulo 5; running the
     * result through again restores the input, because XOR with the same key cancels.
     */
    public static String encodestring_1(String sstr) {
        char[] fstr = sstr.toCharArray();
        int cc = fstr.length;
        for (int i = 0; i < cc; i++) {
            int iii = 63;
            switch (i % 5) {
                case 0:
                    iii = 30;
                    break;
                case 1:
                    iii = 119;
                    break;
                case 2:
                    iii = 120;
                    break;
                case 3:
                    iii = 124;
                    break;
                case 4:
                    iii = 63;
                    break;
            }
            fstr[i] = (char) (fstr[i] ^ iii);
        }

        return new String(fstr);
    }

    public static String stringToHTMLString(String string) {
        // Null and empty strings are returned as they are.
        if (string == null || string.length() == 0) {
            return string;
        }

        StringBuffer sb = new StringBuffer(string.length());
        // true if last char was blank
        boolean lastWasBlankChar = false;
        int len = string.length();
        char c;

        for (int i = 0; i < len; i++) {
            c = string.charAt(i);
            // Within a run of spaces, plain spaces and &nbsp; alternate: "a  b" becomes "a
            // &nbsp;b", and three spaces become " &nbsp; ".
            if (c == ' ') {
                // blank gets extra work,
                // this solves the problem you get if you replace all
                // blanks with &nbsp;, if you do that you loss
                // word breaking
                if (lastWasBlankChar) {
                    lastWasBlankChar = false;
                    sb.append("&nbsp;");
                } else {
                    lastWasBlankChar = true;
                    sb.append(' ');
                }
            } else {
                lastWasBlankChar = false;
                //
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
                    if (ci < 160)
                        // nothing special, below 160
                        sb.append(c);
                    else {
                        // 160 and above use a numeric character reference
                        sb.append("&#");
                        // E.g. a char of 233 gives "&#233;".
                        sb.append(new Integer(ci).toString());
                        sb.append(';');
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes a two-byte little-endian length followed by sbuf and returns the bytes used, 2 plus
     * sbuf.length. xbuf needs that much room after ofs, and a length above 65535 keeps only its
     * low 16 bits in the prefix.
     */
    static int b2b_fill_withlen(byte[] xbuf, int ofs, byte[] sbuf) {
        int xlen, rc;

        rc = 0;
        xlen = sbuf.length;
        IntToBytes2(xlen, xbuf, ofs);
        rc += 2;
        System.arraycopy(sbuf, 0, xbuf, ofs + rc, xlen);
        rc += xlen;

        return (rc);
    }

    /**
     * Copies sbuf with no prefix and returns its length so callers can advance their offset.
     */
    static int b2b_fill_only(byte[] xbuf, int ofs, byte[] sbuf) {
        int xlen;

        xlen = sbuf.length;
        System.arraycopy(sbuf, 0, xbuf, ofs, xlen);
        return (xlen);
    }
}
