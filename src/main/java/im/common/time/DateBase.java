package im.common.time;

import im.common.Ensure;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class DateBase
{
	protected final GregorianCalendar _calendar;

	/**
	 * Creates a new instance of <code>DateBase</code>.
	 *
	 * @param calendar The calendar we are based around.
	 */
	protected DateBase(GregorianCalendar calendar)
	{
		_calendar = Ensure.notNull("calendar", calendar);
	}

	public boolean isLeapYear()
	{
		return _calendar.isLeapYear(year());
	}

	public int month()
	{
		return _calendar.get(Calendar.MONTH) + 1;
	}

	public int year()
	{
		return _calendar.get(Calendar.YEAR);
	}
}
