package im.common.time;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.junit.Test;

public class DateTime
{
	private static ImDateFormat _formatDate = new ImDateFormat("yyyy-MM-dd");
	private static ImDateFormat _formatJson = new ImDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZones.UTC);
	private static ImDateFormat _formatNoTimezone = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]");
	private static ImDateFormat _formatToSortable = new ImDateFormat("yyyyMMddHHmmssSSS");
	private static ImDateFormat _formatToSortableShort = new ImDateFormat("yyyyMMddHHmmss");
	private static ImDateFormat _formatToString = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]");
	private static ImDateFormat _formatToStringUtc = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]", TimeZones.UTC);

	/**
	 * Create a new instance of <code>DateTime</code>.
	 */
	public static DateTime create(Calendar calendar)
	{
		return new DateTime(calendar);
	}

	/**
	 * Create a new instance of <code>DateTime</code>.
	 *
	 * @param timeZone    The time zone for this date time.
	 * @param year        The year taking into account the time zone.
	 * @param month       The month taking into account the time zone.
	 * @param day         The day taking into account the time zone.
	 * @param hour        0..23 taking into account the time zone.
	 * @param minute      0..59 taking into account the time zone.
	 * @param second      0..59 taking into account the time zone.
	 */
	public static DateTime create(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second)
	{
		return create(timeZone, year, month, day, hour, minute, second, 0);
	}

	/**
	 * Create a new instance of <code>DateTime</code>.
	 *
	 * @param timeZone    The time zone for this date time.
	 * @param year        The year taking into account the time zone.
	 * @param month       The month taking into account the time zone.
	 * @param day         The day taking into account the time zone.
	 * @param hour        0..23 taking into account the time zone.
	 * @param minute      0..59 taking into account the time zone.
	 * @param second      0..59 taking into account the time zone.
	 * @param millisecond 0..999 taking into account the time zone.
	 */
	public static DateTime create(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millisecond)
	{
		if (month == 0) {
			throw ProgramError.withMessage("A month of zero is just plain wrong");
		}
		GregorianCalendar cal = new GregorianCalendar(timeZone, Locale.US);
		cal.set(year, month - 1, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, millisecond);

		return new DateTime(cal);
	}

	private static DateTime createFromUnixMs(TimeZone timeZone, long timeInMillis)
	{
		GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
		calendar.setTimeInMillis(timeInMillis);
		return new DateTime(calendar);
	}

	/**
	 * Create a date time from a unix timestamp in milliseconds.
	 *
	 * @param timeInMillis The number of milliseconds from the unix epoch (January 1, 1970, 00:00:00 UTC).
	 */
	public static DateTime createFromUnixTimeMs(long timeInMillis)
	{
		return createFromUnixMs(Ensure.notNull(TimeZones.UTC), timeInMillis);
	}

	/**
	 * Create a new DateTime in UTC.
	 *
	 * @param year   The year.
	 * @param month  1..12
	 * @param day    1..31
	 * @param hour   0..23
	 * @param minute 0..59
	 * @param second 0..59
	 */
	public static DateTime createUtc(int year, int month, int day, int hour, int minute, int second)
	{
		return createUtc(year, month, day, hour, minute, second, 0);
	}

	/**
	 * Create a new DateTime in UTC.
	 *
	 * @param year        The year.
	 * @param month       1..12
	 * @param day         1..31
	 * @param hour        0..23
	 * @param minute      0..59
	 * @param second      0..59
	 * @param millisecond 0..999
	 */
	public static DateTime createUtc(int year, int month, int day, int hour, int minute, int second, int millisecond)
	{
		return create(TimeZones.UTC, year, month, day, hour, minute, second, millisecond);
	}

	/**
	 * Create a DateTime from a JSON encoded string (i.e. from this.toStringJson()). Must be in UTC timezone.
	 *
	 * @param theString The string to decode.
	 */
	public static DateTime fromJson(String theString)
	{
		return createFromUnixMs(TimeZones.UTC, _formatJson.parse(theString).getTime());
	}

	private final Calendar _calendar;

	/**
	 * @see #create(java.util.TimeZone, int, int, int, int, int, int)
	 */
	private DateTime(Calendar calendar)
	{
		_calendar = Ensure.notNull("calendar", calendar);
		year();
		timeZone();
	}

	public DateTime add(TimeSpan timeSpan)
	{
		return createFromUnixMs(timeZone(), timeInMillis() + timeSpan.totalMilliseconds());
	}

	/**
	 * Meant to convert to the given time zone. Not implemented yet; always throws.
	 *
	 * @param otherTimeZone
	 *     The other time zone to convert to.
	 */
	public DateTime convert(TimeZone otherTimeZone)
	{
		throw ProgramError.notImplementedYet();
	}

	public int day()
	{
		return _calendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (!(obj instanceof DateTime)) {
			return false;
		}
		return timeInMillis() == ((DateTime) obj).timeInMillis();
	}

	@Override
	public int hashCode()
	{
		return Long.valueOf(timeInMillis()).hashCode();
	}

	public int hour()
	{
		return _calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * @return bool True if this is after the parameter. Doesn't fuss about timezones as long as they don't actually
	 * differ in time.
	 */
	public boolean isAfter(DateTime other)
	{
		return timeInMillis() > other.timeInMillis();
	}

	public int millisecond()
	{
		return _calendar.get(Calendar.MILLISECOND);
	}

	public int minute()
	{
		return _calendar.get(Calendar.MINUTE);
	}

	public int month()
	{
		return _calendar.get(Calendar.MONTH) + 1;
	}

	public int second()
	{
		return _calendar.get(Calendar.SECOND);
	}

	public TimeSpan subtract(DateTime dateTime)
	{
		return TimeSpan.fromMilliseconds(timeInMillis() - dateTime.timeInMillis());
	}

	public DateTime subtract(TimeSpan timeSpan)
	{
		return createFromUnixMs(timeZone(), timeInMillis() - timeSpan.totalMilliseconds());
	}

	public long timeInMillis()
	{
		return _calendar.getTimeInMillis();
	}

	public TimeZone timeZone()
	{
		return Ensure.notNull(_calendar.getTimeZone());
	}

	@Override
	public String toString()
	{
		// To string is local time.
		return _formatToString.format(_calendar);
	}

	/**
	 * In local time.
	 */
	public String toStringDate()
	{
		return _formatDate.format(_calendar);
	}

	/**
	 * In the UTC time zone.
	 */
	public String toStringJson()
	{
		// Json is always in UTC.
		return _formatJson.format(_calendar);
	}

	/**
	 * In local time.
	 */
	public String toStringNoTimeZone()
	{
		return _formatNoTimezone.format(_calendar);
	}

	/**
	 * A number that can be sorted lexiconographically and older dates come before more recent dates.
	 * Local time for date and time.
	 */
	public String toStringSortable()
	{
		return _formatToSortable.format(_calendar);
	}

	/**
	 * A number that can be sorted lexiconographically and older dates come before more recent dates.
	 * Works in seconds, not whole milliseconds.
	 * Local time for date and time.
	 */
	public String toStringSortableShort()
	{
		return _formatToSortableShort.format(_calendar);
	}

	/**
	 * In UTC.
	 */
	public String toStringUtc()
	{
		return _formatToStringUtc.format(_calendar);
	}

	public int year()
	{
		return _calendar.get(Calendar.YEAR);
	}

	// Tests ////////////////////////////////////////////////////////////////////////////

	public static class Tests extends TestBase
	{
		@Test
		public void testJsonFormat()
		{
			DateTime date = DateTime.createUtc(2012, 4, 23, 18, 25, 43, 511);
			assertEquals("2012-04-23T18:25:43.511Z", date.toStringJson());
		}
	}
}
