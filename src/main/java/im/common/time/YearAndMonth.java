/*
 * Models one month as a GregorianCalendar fixed on its first day; the month length and first and
 * last days are read from it.
 */
package im.common.time;

import im.common.testing.TestBase;

import java.util.GregorianCalendar;

import org.junit.Test;

public class YearAndMonth
  extends DateBase
{
  public static class Tests
    extends TestBase
  {
    @Test public void testCreate()
    {
      final YearAndMonth yearmonth = YearAndMonth.create(2013, 10);
      assertNotNull("yearmonth", yearmonth);
    }
  }

  private YearAndMonth(final GregorianCalendar calendar)
  {
    super(calendar);
  }

  public static YearAndMonth create(final int year, final int month)
  {
    // Callers pass a 1-based month while GregorianCalendar counts from 0, so month 10 becomes 9
    // (October).
    return new YearAndMonth(new GregorianCalendar(year, month - 1, 1));
  }

  public int daysInMonth()
  {
    return _calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
  }

  public DateTuple firstDay()
  {
    return new DateTuple(_calendar);
  }

  public DateTuple lastDay()
  {
    // Working on a clone keeps the stored calendar on day one, which firstDay relies on.
    final GregorianCalendar copy = (GregorianCalendar)_calendar.clone();
    copy.set(GregorianCalendar.DAY_OF_MONTH, daysInMonth());
    return new DateTuple(copy);
  }
}
