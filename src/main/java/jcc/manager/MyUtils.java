/*
 * Static helpers for the manager: hex and byte-array conversion, big-endian packet assembly,
 * timestamps counted in seconds from 2000-01-01, multi-language string encoding and decoding, and
 * a reversible character substitution for parameter strings. The substitution is split across
 * MyEncodeCharSet with getMyEncodeIndex on the encode side, getMyDecodeChar on the decode side,
 * and additionalCheck on both, so these must change together. The asmPkt overloads return the
 * number of bytes written so callers can advance an offset.
 */
package jcc.manager;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;

public class MyUtils
{
	private static final String	TRAP_GENERIC	= "GenericTrap= ";
	private static final String	TRAP_SPECIFIC	= "SpecificTrap= ";
	private static final String	TRAP_ENTRPRSE	= "Enterprise= ";
	private static final String	TRAP_AGENT		= "Agent= ";
	private static final String	TRAP_OIDs		= "OID: ";
	public static final int		TRAP_LOG_ID		= 999;

	public static final int LOG_INFO = 0;
	public static final int LOG_WARN = 1;
	public static final int LOG_CTCL = 2;

	// 根据body的起始字节和长度创建Hex字符串的Mac
	static public final String bytesToHexString(byte[] body, int bodystart, int len)
	{
		// Each byte becomes two lowercase hex digits, e.g. {0x0A, (byte)0xFF} gives "0aff"; if
		// bodystart+len runs past the array, it prints the array and returns "" instead of a
		// partial string.
		String str = "";
		String tmp;
		try
		{
			for (int i = 0; i < len; i++)
			{
				tmp = Integer.toHexString((body[i + bodystart] & 0xff));
				if (tmp.length() == 1)
				{
					tmp = "0" + tmp; // 转成不够2位前面补0
				}
				str = str + tmp;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			System.out.println("!!!!!!!!Wrong mac string: " + new String(body));
			return new String("");
		}

		return str;
	}

	// 将Hex字符串写入bodyBuff的指定起始位置
	static public final int hexStringToBytes(String macStr, byte[] bodyBuff, int start, int len)
	{
		int i;
		// Converts pairs of hex digits, writing length()/2 bytes from start; an odd trailing digit
		// is ignored, e.g. "a1b" writes only 0xa1, and a non-hex pair throws
		// NumberFormatException.
		for (i = 0; i < macStr.length() / 2; i++)
		{
			int tmp = Integer.parseInt(macStr.substring(2 * i, 2 * i + 2), 16);
			bodyBuff[i + start] = (byte) (tmp & 0xff);
		}
		return(macStr.length() / 2);
	}

	// HashTable的HashCode计算函数
	static public Object calcHash(byte[] ipBuff)
	{
		// A null buffer maps to the empty key; otherwise the key is the buffer's hex string, so
		// equal contents give equal keys.
		if (ipBuff == null) return new String("");
		String hashKey = MyUtils.bytesToHexString(ipBuff, 0, ipBuff.length);
		return(hashKey);
	}

	// 获取时间戳的基准时间(本地时区2000-01-01)
	static public Calendar getBaseTime()
	{
		Calendar calen = Calendar.getInstance();
		// Calendar.set leaves the millisecond field from the current time, so the base is midnight
		// plus that fraction of a second.
		calen.set(2000, 0, 1, 0, 0, 0); // year, month(0-11), day, hour,
										// minutes, seconds
		return calen;
	}

	// 获取日志时间戳的基准时间(GMT 2000-01-01)
	static public Calendar getBaseTimeLog()
	{
		Calendar calen = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calen.set(2000, 0, 1, 0, 0, 0); // year, month(0-11), day, hour,
										// minutes, seconds
		return calen;
	}

	// 使线程等待interval毫秒
	// 每次调度用新的TimerTask执行task.run()：同一个TimerTask只能被调度一次
	static public TimerTask newTimerTask(final TimerTask task)
	{
		// Wraps the task so the same logic can be scheduled again; cancelling the wrapper does not
		// cancel task.
		return new TimerTask() {
			public void run() {
				task.run();
			}
		};
	}

	static public void sleep(int interval)
	{
		try
		{
			// An interrupt is printed and swallowed, so the sleep can end early without the caller
			// being told.
			Thread.sleep(interval);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	// 使值以2位来显示
	public static String fillInt(int i)
	{
		// Pads only values below 10, e.g. 7 gives "07" and 123 gives "123".
		if (i < 10) return(new String("0" + i));
		return(new String("" + i));
	}

	static public void printDate(Calendar date)
	{
		String dateStr = getDate(date);
		System.out.println(dateStr);
	}

	// 获取日期和时间
	public static String getDate(Calendar date)
	{
		String ret;
		// Calendar months run 0-11, hence the +1; the output has the shape yyyy/MM/dd HH:mm:ss in
		// 24-hour time.
		ret = "" + date.get(Calendar.YEAR) + "/" + fillInt(date.get(Calendar.MONTH) + 1) + "/"
				+ fillInt(date.get(Calendar.DATE));
		ret += " " + fillInt(date.get(Calendar.HOUR_OF_DAY)) + ":" + fillInt(date.get(Calendar.MINUTE)) + ":"
				+ fillInt(date.get(Calendar.SECOND));
		return ret;
	}

	// 获取IP地址字符串
	static public String getIPString(byte[] row)
	{
		String ip = "";
		ip += (row[0] & 0xFF) + ".";
		ip += (row[1] & 0xFF) + ".";
		ip += (row[2] & 0xFF) + ".";
		ip += (row[3] & 0xFF);
		return ip;

	}

	// 获取时间戳
	static public int getTs(Calendar date)
	{
		Calendar baseTime = getBaseTime();
		// Whole seconds since the local base, truncated: a date one minute after the base gives
		// (60000+1)/1000 = 60, then narrowed to int.
		long tsLong = (date.getTimeInMillis() - baseTime.getTimeInMillis() + 1) / 1000;
		return((int) tsLong);
	}

	// 获取日志的时间戳
	static public int getTsLog(Calendar date)
	{
		Calendar baseTime = getBaseTimeLog();
		Calendar cal = Calendar.getInstance();

		long tsLong = date.getTimeInMillis();
		long tsRom = baseTime.getTimeInMillis();
		// The DST offset is read for the current moment in the default zone, not for date, so a
		// date on the other side of a DST change is still shifted by today's rule.
		int mtimezone1 = cal.get(Calendar.DST_OFFSET);
		int mtimezone = mtimezone1;
		// 夏令时期间减去一小时
		if (mtimezone != 0)
		{
			tsLong -= 3600000;
		}
		// E.g. if date is 3600 s after the GMT base and DST is in effect now, the hour is
		// subtracted and the result is 0.
		return((int) ((tsLong - tsRom + 1) / 1000));
	}

	// 返回内存的数据是否相同
	static public int memcmp(byte[] buff1, int start1, byte[] buff2, int start2, int length)
	{
		for (int i = 0; i < length; i++)
		{
			// Returns -1 at the first mismatch and 0 when all length bytes match; it gives no
			// ordering.
			if (buff1[i + start1] != buff2[i + start2]) return -1;
		}
		return 0;
	}

	static public byte[] charsToBytes(char[] strchars, long[] utf8LenArr)
	{
		Charset charset = Charset.forName("UTF-8"); // multi language
		CharBuffer cb = CharBuffer.allocate(strchars.length);
		cb.put(strchars);
		cb.flip();
		ByteBuffer bb = charset.encode(cb);
		// The backing array can be longer than the encoded data; callers must use the length
		// written to utf8LenArr[0].
		utf8LenArr[0] = bb.limit();
		return(bb.array());
	}

	// 获取JVM启动后系统运行时间(毫秒)
	public static long getJVMUptime()
	{
		long millis = 0;
		try
		{
			// Returns 0 if the runtime bean cannot be read.
			millis = ManagementFactory.getRuntimeMXBean().getUptime();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return(millis);
	}

	// 将长整型转为字节数组
	public static byte[] long2bytearray(long src)
	{
		byte[] dst = new byte[8];
		// ByteBuffer writes big-endian by default, so 1L gives seven zero bytes followed by 0x01.
		ByteBuffer.wrap(dst).putLong(src);
		return dst;
	}

	// 将整形转为字节数组
	public static byte[] int2bytearray(int src)
	{
		byte[] dst = new byte[4];
		ByteBuffer.wrap(dst).putInt(src);
		return dst;
	}

	// 将字节数组转为长整型
	public static long bytearray2long(byte[] param)
	{
		// Reads the first 8 bytes big-endian; a shorter array throws BufferUnderflowException.
		return ByteBuffer.wrap(param).getLong();
	}
	public static int bytearray2int(byte[] param)
	{
		return ByteBuffer.wrap(param).getInt();
	}

	// 将字节转到分组
	public static int asmPkt(byte[] packet, int offSet, byte para)
	{
		packet[offSet] = para;
		return 1;
	}

	// 将整数转到分组,先传高位
	public static int asmPkt(byte[] packet, int offSet, int para)
	{
		// Only the low 16 bits are sent, high byte first, e.g. 0x1234 gives 0x12, 0x34.
		packet[offSet] = (byte)(para >> 8);
		packet[offSet + 1] = (byte) para;
		return 2;
	}

	// 将长整型转到分组,先传高位，后传低位
	public static int asmPkt(byte[] packet, int offSet, long para)
	{
		// Only the low 32 bits are sent, high byte first.
		packet[offSet] = (byte) (para >> 24);
		packet[offSet + 1] = (byte) (para >> 16);
		packet[offSet + 2] = (byte) (para >> 8);
		packet[offSet + 3] = (byte)para;
		return 4;
	}

	// 将字符串转到分组
	public static int asmPkt(byte[] packet, int offSet, String para)
	{
		// Copies length() bytes counted in chars, which matches the encoded size only when each
		// char is one byte in the platform charset.
		System.arraycopy(para.getBytes(), 0, packet, offSet, para.length());
		return (para.length());
	}

	// 字节数组转到分组
	public static int asmPkt(byte[] packet, int offSet, byte[] para, int len)
	{
		System.arraycopy(para, 0, packet, offSet, len);
		return len;
	}

	// 字符串转到PID
	public static byte[] str2pid(String pidstr)
	{
		// 16 hex digits give 8 bytes and 8 give 4; any other length returns null, and non-hex
		// characters become 0 through c2b.
		if (pidstr.length() == 16)
		{
			byte[] pid = new byte[8];
			pid[0] = c2b(pidstr.getBytes()[0], pidstr.getBytes()[1]);
			pid[1] = c2b(pidstr.getBytes()[2], pidstr.getBytes()[3]);
			pid[2] = c2b(pidstr.getBytes()[4], pidstr.getBytes()[5]);
			pid[3] = c2b(pidstr.getBytes()[6], pidstr.getBytes()[7]);
			pid[4] = c2b(pidstr.getBytes()[8], pidstr.getBytes()[9]);
			pid[5] = c2b(pidstr.getBytes()[10], pidstr.getBytes()[11]);
			pid[6] = c2b(pidstr.getBytes()[12], pidstr.getBytes()[13]);
			pid[7] = c2b(pidstr.getBytes()[14], pidstr.getBytes()[15]);
			return(pid);
		}
		else if (pidstr.length() == 8)
		{
			byte[] pid = new byte[4];
			pid[0] = c2b(pidstr.getBytes()[0], pidstr.getBytes()[1]);
			pid[1] = c2b(pidstr.getBytes()[2], pidstr.getBytes()[3]);
			pid[2] = c2b(pidstr.getBytes()[4], pidstr.getBytes()[5]);
			pid[3] = c2b(pidstr.getBytes()[6], pidstr.getBytes()[7]);
			return(pid);
		}
		else return null;
	}

	// 字符串转到mac地址
	public static byte[] str2mac(String macstr)
	{
		byte[] mac = new byte[6];
		// A string that is not 12 characters long yields six zero bytes rather than null.
		if (macstr.length() != 12) return mac;
		mac[0] = c2b(macstr.getBytes()[0], macstr.getBytes()[1]);
		mac[1] = c2b(macstr.getBytes()[2], macstr.getBytes()[3]);
		mac[2] = c2b(macstr.getBytes()[4], macstr.getBytes()[5]);
		mac[3] = c2b(macstr.getBytes()[6], macstr.getBytes()[7]);
		mac[4] = c2b(macstr.getBytes()[8], macstr.getBytes()[9]);
		mac[5] = c2b(macstr.getBytes()[10], macstr.getBytes()[11]);
		return mac;
	}

	// 将两位字符合成一个字节
	public static byte c2b(byte high, byte low)
	{
		int nhi = 0;
		// Accepts either letter case; any other character counts as 0, e.g. ('3','F') gives 0x3F
		// and ('G','1') gives 0x01.
		if (high >= 'a' && high <= 'f') nhi = 10 + (high - 'a');
		else if (high >= 'A' && high <= 'F') nhi = 10 + (high - 'A');
		else if (high >= '0' && high <= '9') nhi = high - '0';
		nhi = (nhi << 4);
		int nlow = 0;
		if (low >= 'a' && low <= 'f') nlow = 10 + (low - 'a');
		else if (low >= 'A' && low <= 'F') nlow = 10 + (low - 'A');
		else if (low >= '0' && low <= '9') nlow = low -'0';
		nlow = nhi + nlow;
		return((byte) nlow);
	}

	// 将两个字节合成一个无符整形
	public static int b2int(byte byte1, byte byte2)
	{
		int value;
		// Big-endian and unsigned in 0-65535, e.g. (0x12, (byte)0xFF) gives 0x12FF.
		value = ((byte1 & 0xff) << 8) + (byte2 & 0xff);
		return(value);
	}
	// 将四个字节合成一个无符整形
	public static int b2int(byte byte1, byte byte2, byte byte3, byte byte4)
	{
		int value;
		// The result is an int, so a byte1 of 0x80 or more gives a negative value.
		value = ((byte1 & 0xff) << 24) + ((byte2 & 0xff) << 16) + ((byte3 & 0xff) << 8) + (byte4 & 0xff);
		return(value);
	}

	/**
	 * 62 letters and digits; each position is drawn independently, so two calls can return the
	 * same ID.
	 */
	private static String chars = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static Random r = new Random();

	public static String getRandomUniqueID(int length)
	{
		// A length of 0 gives an empty string; a negative length throws
		// NegativeArraySizeException.
		char[] text = new char[length];
		for (int i = 0; i < text.length; i++)
		{
			text[i] = chars.charAt(r.nextInt(chars.length())); // 获取随机的字符
		}
		return(new String(text)); // 返回生成好的字符串
	}
	
	
	// 字符串含非ASCII字符时返回其UTF-16编码，否则返回null
	public static byte[] multiLanguageFilter(String s)
	{
		byte[] result = null;
		if (s == null || s.length() <= 0)
		{
			return(result);
		}
		int i = 0;
		boolean sign = false;
		for (i = 0; i < s.length(); i++)
		{
			// Any char above 127 switches the result to UTF-16; pure ASCII input returns null.
			if (s.charAt(i) > 127)
			{
				sign = true;
				break;
			}
		}
		if (sign == true)
		{
			try
			{
				result = s.getBytes("UTF-16"); // 大端格式，开头带xfe xff两字节
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return(result);
	}

	// 将字符转到指定语言的字符串
	public static String multiLanguageDecoder(byte[] byteArr, int startIdx)
	{
		String result = "";
		int infoLen = 0;
		if (byteArr == null || byteArr.length <= startIdx)
		{
			return(result);
		}
		// Binary form: a 0x00 marker, one length byte, then that many UTF-16 bytes. Lengths above
		// 252 return "", and the array must hold startIdx+2+length bytes or arraycopy throws.
		if (byteArr[startIdx] == 0x00) // BINARY
		{
			int curIdx = 1 + startIdx;
			infoLen = byteArr[curIdx] & 0xff;
			curIdx++;
			if (infoLen > 0xfc)
			{
				return(result);
			}
			byte[] byteArr2 = new byte[infoLen];
			System.arraycopy(byteArr, curIdx, byteArr2, 0, infoLen);
			try
			{
				result = new String(byteArr2, "UTF-16");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		else
		{ // ASCII
			// ASCII form decodes the whole array with the platform charset and returns the text
			// from startIdx up to the next newline; no newline, or a newline at startIdx, gives
			// "".
			String str = new String(byteArr);
			int startposition = startIdx;
			int waposition = str.indexOf("\n", startposition);
			if (waposition > startposition)
			{
				result = str.substring(startposition, waposition);
			}
		}
		return result;
	}

	public static int getDisplayWindowNumber(int device_qty)
	{
		int window_qty = 0;
		// Rounds up to the next square grid (1, 4, 9, 16, 25, 36), with 42 above 36; e.g. 5
		// devices give 9, and 0 or negative counts fall into the 4 branch.
		if (device_qty == 1)
		{
			window_qty = 1;
		}
		else if (device_qty <= 4)
		{
			window_qty = 4;
		}
		else if (device_qty <= 9)
		{
			window_qty = 9;
		}
		else if (device_qty <= 16)
		{
			window_qty = 16;
		}
		else if (device_qty <= 25)
		{
			window_qty = 25;
		}
		else if (device_qty <= 36)
		{
			window_qty = 36;
		}
		else
		{
			window_qty = 42;
		}
		return window_qty;
	}

	/**
	 * 95 entries, one for each printable ASCII code 32-126; letters and digits are permuted, and
	 * punctuation maps to itself.
	 */
	static byte[] MyEncodeCharSet = new byte[]
	{
			// 编码字符表，下标由getMyEncodeIndex计算
			'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', // 0-7
			'o', 'p', 'q', 'r', 's', 't', 'u', 'v', // 8-15
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', // 16-23
			'I', 'J', '0', '1', '2', '3', '4', 'K', // 24-31
			'L', 'M', 'N', 'O', 'P', 'V', 'W', 'X', // 32-39
			'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', // 40-47
			'w', 'x', 'y', 'z', '5', '6', '7', '8', // 48-55
			'9', 'Q', 'R', 'S', 'T', 'U', ' ', '!', // 56-63
			'"', '#', '$', '%', '&', '\'', '(', ')', // 64-71
			'*', '+', ',', '-', '.', '/', ':', ';', // 72-79
			'<', '=', '>', '?', '@', '[', '\\', ']', // 80-87
			'^', '_', '`', '{', '|', '}', '~' // 88-94
	};

	static byte getMyEncodeIndex(byte oldChar)
	{
		// 95 marks any byte outside printable ASCII; that is one past the table, so
		// getMyEncodeChar throws ArrayIndexOutOfBoundsException for such input.
		byte newIndex = 95; // 字符数组下标
		if (oldChar >= 'A' && oldChar <= 'Z')
		{ // A-Z 为0-25
			newIndex = (byte) (oldChar - 'A');
		}
		else if (oldChar >= 'a' && oldChar <= 'z')
		{ // a-z 为26-51
			newIndex = (byte) (oldChar - 'a' + 26);
		}
		else if (oldChar >= '0' && oldChar <= '9')
		{ // 0-9 为52-61
			newIndex = (byte) (oldChar - '0' + 52);
		}
		else if (oldChar >= 32 && oldChar <= '/')
		{ // 空格和英文标点符号映射到【62，77】
			newIndex = (byte) (oldChar - 32 + 62);
		}
		else if (oldChar >= ':' && oldChar <= '@')
		{ // 剩下的英文标点符号映射到【78，84】
			newIndex = (byte) (oldChar - ':' + 78);
		}
		else if (oldChar >= '[' && oldChar <= '`')
		{ // 剩下的英文标点符号映射到【85，90】
			newIndex = (byte) (oldChar - '[' + 85);
		}
		else if (oldChar >= '{' && oldChar <= '~')
		{ // 剩下的英文标点符号映射到【91，94】
			newIndex = (byte) (oldChar - '{' + 91);
		}
		return newIndex;
	}

	// 做一些额外的转换，将@与~、.与_互换
	static void additionalCheck(byte[] charStr, int length)
	{
		// Each swap is its own inverse, so applying this twice restores the bytes, which is how
		// decoding undoes it.
		for (int i = 0; i < length; i++)
		{
			if (charStr[i] == '@')
			{
				charStr[i] = '~';
			}
			else if (charStr[i] == '~')
			{
				charStr[i] = '@';
			}
			else if (charStr[i] == '.')
			{
				charStr[i] = '_';
			}
			else if (charStr[i] == '_')
			{
				charStr[i] = '.';
			}
			else
			{
				charStr[i] = charStr[i];
			}
		}
	}

	static byte getMyEncodeChar(byte oldChar)
	{
		// E.g. 'p' gives index 26+15 = 41, which holds 'Z'.
		byte newIndex = getMyEncodeIndex(oldChar);
		byte newChar = MyEncodeCharSet[newIndex];

		return newChar;
	}

	static byte getMyDecodeChar(byte oldChar)
	{
		// Each branch inverts one run of MyEncodeCharSet, e.g. 'Z' maps back to 'p'; bytes the
		// encoder never produces become '?'.
		byte newChar = '?';
		if (oldChar >= 'g' && oldChar <= 'v')
		{ // 'g'-'v' <-> A-P
			newChar = (byte) ('A' + (oldChar - 'g'));
		}
		else if (oldChar >= 'A' && oldChar <= 'J')
		{ // 'A'-'J' <-> Q-Z
			newChar = (byte) ('A' + (oldChar - 'A') + 16);
		}
		else if (oldChar >= '0' && oldChar <= '4')
		{ // '0'-'4' <-> a-e
			newChar = (byte) ('a' + (oldChar - '0'));
		}
		else if (oldChar >= 'K' && oldChar <= 'P')
		{
			newChar = (byte) ('a' + (oldChar - 'K') + 5);
		}
		else if (oldChar >= 'V' && oldChar <= 'Z')
		{
			newChar = (byte) ('a' + (oldChar - 'V') + 11);
		}
		else if (oldChar >= 'a' && oldChar <= 'f')
		{
			newChar = (byte) ('a' + (oldChar - 'a') + 16);
		}
		else if (oldChar >= 'w' && oldChar <= 'z')
		{
			newChar = (byte) ('a' + (oldChar - 'w') + 22);
		}
		else if (oldChar >= '5' && oldChar <= '9')
		{
			newChar = (byte) ('0' + (oldChar - '5'));
		}
		else if (oldChar >= 'Q' && oldChar <= 'U')
		{
			newChar = (byte) ('0' + (oldChar - 'Q') + 5);
		}
		// 英文标点符号不做转换
		else if (oldChar >= 32 && oldChar <= '/')
		{
			newChar = oldChar; // 直接回传回去
		}
		else if (oldChar >= ':' && oldChar <= '@')
		{
			newChar = oldChar;
		}
		else if (oldChar >= '[' && oldChar <= '`')
		{ // 【91，96】
			newChar = oldChar;
		}
		else if (oldChar >= '{' && oldChar <= 126)
		{ // 【123，126】
			newChar = oldChar;
		}

		return newChar;
	}

	public static String getMyEncodedParam(byte[] param)
	{
		int i = 0, size = param.length;
		byte[] newStr = new byte[size];
		byte[] charStr = new byte[size];

		for (i = 0; i < param.length; i++)
		{
			newStr[i] = getMyEncodeChar(param[i]);
		}
		// A snapshot, so the reversal below reads the unreversed order.
		System.arraycopy(newStr, 0, charStr, 0, newStr.length);

		// 倒序
		for (i = 0; i < param.length; i++)
		{
			newStr[i] = charStr[size - 1 - i];
		}
		// Works byte by byte, so running it after the reversal gives the same result as running it
		// before.
		additionalCheck(newStr, newStr.length);

		// trim drops leading and trailing spaces, so such spaces in the input are lost. E.g.
		// "password" maps per char to "Z0ccwYb3", and reversal gives "3bYwcc0Z".
		String str = new String(newStr).trim();
		return(str);
	}

	public static String getMyDecodedParam(byte[] param)
	{
		int i = 0, size = param.length;

		byte[] newStr = new byte[size];
		byte[] charStr = new byte[size];
		// Works on the caller's array: this swap and the reversal below both overwrite param.
		additionalCheck(param, param.length); // 先进行反转转化回来

		System.arraycopy(param, 0, charStr, 0, param.length);
		for (i = 0; i < param.length; i++)
		{
			param[i] = charStr[size - 1 - i];
		}

		for (i = 0; i < param.length; i++)
		{
			newStr[i] = getMyDecodeChar(param[i]);
		}

		// The same trim as in encoding; decoding "3bYwcc0Z" gives back "password".
		String str = new String(newStr).trim();
		return(str);
	}

	public static void main(String[] pa)
	{
		String strA = "password";
		System.out.println("Before encode: " + strA);
		String rt = jcc.manager.MyUtils.getMyEncodedParam(strA.getBytes());

		System.out.println("After encode: " + rt);
		rt = jcc.manager.MyUtils.getMyDecodedParam(rt.getBytes());
		System.out.println("After decode: " + rt);

		java.text.SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");
		rt = df.format(new Date());
		System.out.println("Current system time: " + rt);
	}
}
