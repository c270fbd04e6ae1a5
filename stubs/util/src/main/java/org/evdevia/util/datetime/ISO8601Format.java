package org.evdevia.util.datetime;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the maker's ISO 8601 date format: formats a Calendar and parses into one, in the
 * given form and time zone.
 */
public class ISO8601Format extends Format {
	private static final long serialVersionUID = 1L;

	/**
	 * Date and time without a time zone, e.g. 2026-12-17T18:28:27.
	 */
	public static final String DATETIME_FORMAT_NO_TZ = "yyyy-MM-dd'T'HH:mm:ss";

	private final String pattern;
	private final TimeZone timeZone;

	public ISO8601Format(String pattern, TimeZone timeZone) {
		this.pattern = pattern;
		this.timeZone = timeZone;
	}

	private SimpleDateFormat dateFormat() {
		final SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(timeZone);
		df.setLenient(false);
		return df;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return dateFormat().format(((Calendar) obj).getTime(), toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		final Date d = dateFormat().parse(source, pos);
		if (d == null) {
			return null;
		}
		final Calendar c = Calendar.getInstance(timeZone);
		c.setTime(d);
		return c;
	}
}
