package jcc.loglib.pubfun;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

// parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in the local time zone; null if neither fits
public class FDate {
	public Date getDate(String s) {
		if (s == null)
			return null;
		s = s.trim();
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s, new ParsePosition(0));
		if (d == null)
			d = new SimpleDateFormat("yyyy-MM-dd").parse(s, new ParsePosition(0));
		return d;
	}
}
