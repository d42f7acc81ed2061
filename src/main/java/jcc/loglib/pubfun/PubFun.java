package jcc.loglib.pubfun;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PubFun {
	// converts "yyyy-MM-dd HH:mm:ss" from one time zone to another; the input is returned if it cannot be read
	public static String getDateString(String date, TimeZone from, TimeZone to) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			f.setTimeZone(from);
			Date d = f.parse(date);
			f.setTimeZone(to);
			return f.format(d);
		} catch (Exception e) {
			return date;
		}
	}
}
