/*
 * Holds a calendar date on a GregorianCalendar in the default time zone; addDays clones the
 * calendar before shifting it, so an existing DateTuple never changes, and subtractDays reuses
 * addDays with the count negated.
 */
package im.common.time;

import im.common.Ensure;
import im.common.testing.TestBase;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTuple extends DateBase
{
	public static DateTuple create(int year, int month, int day)
	{
		// Month is taken as 1..12 and shifted to the calendar's 0-based months, so create(2013,
		// 12, 30) sets month 11.
		return new DateTuple(new GregorianCalendar(year, month - 1, day));
	}

	/**
	 * Creates a new instance of <code>DateTuple</code>.
	 */
	protected DateTuple(GregorianCalendar calendar)
	{
		super(calendar);
	}

	public DateTuple addDays(int days)
	{
		GregorianCalendar copy = (GregorianCalendar)_calendar.clone();
		// Calendar.add carries into month and year, so 2013-12-30 plus 3 days gives 2014-01-02.
		copy.add(Calendar.DAY_OF_MONTH, days);
		return new DateTuple(copy);
	}

	public int day()
	{
		return _calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 *
	 * @return 1..7 with 1=Sunday.
	 */
	public int dayOfWeek()
	{
		return _calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * January 1st is 1.
	 */
	public int dayOfYear()
	{
		return _calendar.get(Calendar.DAY_OF_YEAR);
	}

	public DateTuple subtractDays(int days)
	{
		return addDays(-days);
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testCreate()
		{
			Ensure.notNull(DateTuple.create(2013, 12, 30));
		}
	}
}
