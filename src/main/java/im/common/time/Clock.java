package im.common.time;

import java.util.GregorianCalendar;
import java.util.Locale;

public class Clock
{
	private enum FakeTimeMode
	{
		Fixed,
		Offset,
		Real
	}

	private static long _fakeTimeMillis = 0; // Absolute millis (if fixed) or offset millis (if advancing)
	private static FakeTimeMode _fakeTimeMode = FakeTimeMode.Real;

	/**
	 * Get now in UTC.
	 * 
	 * @return now
	 */
	public static DateTime now()
	{
		return nowAdjust(new GregorianCalendar(TimeZones.UTC, Locale.US));
	}

	private static DateTime nowAdjust(GregorianCalendar calendar)
	{
		if (_fakeTimeMode != FakeTimeMode.Real) {
			if (_fakeTimeMode == FakeTimeMode.Offset) {
				calendar.setTimeInMillis(calendar.getTimeInMillis() + _fakeTimeMillis);
			}
			else {
				calendar.setTimeInMillis(_fakeTimeMillis);
			}
		}
		return DateTime.create(calendar);
	}

	/**
	 * Get now in local time.
	 * 
	 * @return nowLocal
	 */
	public static DateTime nowLocal()
	{
		return nowAdjust(new GregorianCalendar(Locale.US));
	}

	/**
	 * Get the time from some number of seconds ago.
	 */
	public static DateTime secondsAgo(int number)
	{
		return now().subtract(TimeSpan.fromSeconds(number));
	}

	/**
	 * Sets the clock to the given time, from where it keeps running, as far as calls to now() or UtcMilliseconds are concerned.
	 * 
	 * @param fakeNow
	 *            The time to send back (converted to unix timestamp)
	 */
	public static void setFakeTime(DateTime fakeNow)
	{
		_fakeTimeMillis = fakeNow.timeInMillis() - System.currentTimeMillis();
		_fakeTimeMode = FakeTimeMode.Offset;
	}

	/**
	 * Jumps the clock into the future(ish) as far as calls to now() or UtcMilliseconds are concerned.
	 * 
	 * @param future
	 *            The time span to jump
	 */
	public static void setFakeTimeAhead(TimeSpan future)
	{
		if (_fakeTimeMode == FakeTimeMode.Real) {
			_fakeTimeMode = FakeTimeMode.Offset;
			_fakeTimeMillis = future.totalMilliseconds();
		}
		else {
			_fakeTimeMillis += future.totalMilliseconds();
		}
	}

	/**
	 * Sets the clock to be fixed in time as far as calls to now() or UtcMilliseconds are concerned.
	 * 
	 * @param fakeNow
	 *            The date and time to stay fixed at
	 */
	public static void setFakeTimeFixed(DateTime fakeNow)
	{
		setFakeTimeFixed(fakeNow.timeInMillis());
	}

	/**
	 * Sets the clock to be fixed in time as far as calls to now() or UtcMilliseconds are concerned.
	 * 
	 * @param utcTimeInMillis
	 *            The UTC millisecond unix timestamp to stay fixed at
	 */
	private static void setFakeTimeFixed(long utcTimeInMillis)
	{
		_fakeTimeMillis = utcTimeInMillis;
		_fakeTimeMode = FakeTimeMode.Fixed;
	}

	/**
	 * Sets the clock to be fixed in time as far as calls to now() or UtcMilliseconds are concerned.
	 */
	public static void setFakeTimeFreeze()
	{
		setFakeTimeFixed(utcTimeInMillis());
	}

	/**
	 * Sets the clock to be real time (i.e. not fixed) as far as calls to now() or UtcMilliseconds are concerned.
	 */
	public static void setRealTime()
	{
		_fakeTimeMode = FakeTimeMode.Real;
	}

	/**
	 * Get the UTC date time in milliseconds.
	 * 
	 * @return The milliseconds since January 1, 1970, 00:00:00 UTC.
	 */
	public static long utcTimeInMillis()
	{
		if (_fakeTimeMode == FakeTimeMode.Real) {
			return System.currentTimeMillis();
		}
		else if (_fakeTimeMode == FakeTimeMode.Offset) {
			return System.currentTimeMillis() + _fakeTimeMillis;
		}
		else {
			return _fakeTimeMillis;
		}
	}
}
