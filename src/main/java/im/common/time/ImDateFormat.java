/*
 * Wraps a SimpleDateFormat, which is not thread safe, so that every format and parse call runs
 * under one private lock. Parse failures are rethrown as ProgramError, and null results are
 * rejected through Ensure.notNull.
 */
package im.common.time;

import im.common.Ensure;
import im.common.ProgramError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ImDateFormat
{
	private final Object _lockObject;
	private final SimpleDateFormat _underlying;

	public ImDateFormat(String format)
	{
		_lockObject = new Object();
		_underlying = new SimpleDateFormat(format);
	}

	public ImDateFormat(String format, TimeZone timezone)
	{
		this(format);
		// The time zone is set inside the constructor, before the object is shared, so this call
		// needs no lock.
		_underlying.setTimeZone(timezone);
	}

	public String format(Calendar calendar)
	{
		synchronized (_lockObject) {
			return Ensure.notNull(_underlying.format(calendar.getTime()));
		}
	}

	public Date parse(String theString)
	{
		try {
			// SimpleDateFormat is not thread safe.
			synchronized (_lockObject) {
				return Ensure.notNull(_underlying.parse(theString));
			}
		}
		catch (ParseException e) {
			throw ProgramError.insteadOf(e);
		}
	}
}
