/*
 * Fixes a deadline when created, as the clock's current time plus a span, and builds its error
 * message once. Callers create one before a loop and call check or checkSlow on each pass; once
 * the clock is past the deadline the call throws a ProgramError carrying that message. The nested
 * test shows the pattern with a 100 ms limit.
 */
package im.common.threading;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import org.junit.Test;

public class TimeOut
{
	public static TimeOut lasting(TimeSpan time, String description)
	{
		return new TimeOut(time, description);
	}

	public static TimeOut named(String description)
	{
		// Uses defaultTime, ten seconds.
		return new TimeOut(defaultTime, description);
	}

	private final DateTime _endTime;
	private final String _message;

	private TimeOut(TimeSpan time, String description)
	{
		// The deadline counts from construction, not from the first check, so create the time out
		// just before the loop it guards.
		_endTime = Clock.now().add(time);
		// For example, description "Simulation" gives a message starting "Timed out Simulation
		// after", which the test looks for.
		_message = "Timed out " + description + " after " + time.toString();
	}

	/**
	 * @throws im.common.ProgramError
	 *             if the time out has passed.
	 */
	public void check()
	{
		if (Clock.now().isAfter(Ensure.notNull(_endTime))) {
			throw ProgramError.withMessage(_message);
		}
	}

	/**
	 * Same as check() but sleeps for 1ms. Avoids busy loops.
	 * @throws im.common.ProgramError
	 *             if the time out has passed.
	 */
	public void checkSlow()
	{
		check();
		ThreadEx.sleep(1);
	}

	public static final TimeSpan defaultTime = TimeSpan.fromSeconds(10.0);

	// Tests ////////////////////////////////////////////////////////////////////////////
	public static class Tests extends TestBase
	{
		@Test
		public void testTimeOut()
		{
			boolean caught = false;
			boolean ranOnce = false;

			TimeOut timeout = TimeOut.lasting(TimeSpan.fromMilliseconds(100), "Simulation");
			try {
				// The loop exits only through the exception from checkSlow.
				while (true) { // NOPMD, this while(true) isn't a mistake.
					timeout.checkSlow();
					ranOnce = true;
				}
			}
			catch (Exception theError) {
				caught = true;
				assertContains("Simulation", Ensure.notNull(theError.toString()));
			}

			// ranOnce proves the first check passed before the 100 ms deadline.
			assertTrue("check we didn't get an error the first time around", ranOnce);
			assertTrue("check we did get an error", caught);
		}
	}
}
