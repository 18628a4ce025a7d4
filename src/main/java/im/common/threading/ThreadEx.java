package im.common.threading;

import im.common.Ensure;
import im.common.time.TimeSpan;

/**
 * Helpers for threads.
 */
public class ThreadEx
{
	/**
	 * Don't even consider using this class outside of the Im namespace
	 */
	protected ThreadEx()
	{
		// Nothing
	}

	/**
	 * Sleeps the current thread for the specified number of milliseconds
	 * 
	 * @param ms
	 *            the number of milliseconds to sleep for
	 */
	public static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		}
		catch (Exception theException) {
			// ignore
		}
	}

	/**
	 * Sleeps the current thread for the specified time span
	 * 
	 * @param timeSpan
	 *            the time span to sleep for
	 */
	public static void sleep(TimeSpan timeSpan)
	{
		Ensure.notNull("timeSpan", timeSpan);
		sleep(timeSpan.totalMilliseconds());
	}
}
