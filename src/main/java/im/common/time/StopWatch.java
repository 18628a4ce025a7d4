/*
 * Measures wall time in milliseconds read from Clock, so tests that fake the clock control the
 * result. A zero _stopTime marks a running watch; stop records the end time, and restart clears it
 * and resets the start.
 */
package im.common.time;

import im.common.testing.TestBase;

import org.junit.Test;

public final class StopWatch
{
	public static StopWatch start()
	{
		return new StopWatch();
	}

	private long _startTime;

	private long _stopTime;

	/**
	 * Create a stopwatch that is already running.
	 */
	private StopWatch()
	{
		_startTime = 0;
		_stopTime = 0;
		restart();
	}

	public TimeSpan elapsed()
	{
		// While the watch runs, elapsed reads the live clock; once stopped it returns the fixed
		// span.
		if (_stopTime > 0) {
			return TimeSpan.fromMilliseconds(_stopTime - _startTime);
		}
		return TimeSpan.fromMilliseconds(Clock.utcTimeInMillis() - _startTime);
	}

	public void restart()
	{
		_startTime = Clock.utcTimeInMillis();
		_stopTime = 0;
	}

	/**
	 * Stop the clock and return what time was accumulated.
	 */
	public TimeSpan stop()
	{
		// Calling stop again overwrites the end time with a later reading.
		_stopTime = Clock.utcTimeInMillis();
		return elapsed();
	}

	// Tests ////////////////////////////////////////////////////////////////////////////

	public static class Tests extends TestBase
	{
		@Test
		public void testFakeTime()
		{
			Clock.setFakeTimeFreeze();
			StopWatch sw = StopWatch.start();
			// The frozen clock jumps five minutes, so the watch should report about five minutes.
			Clock.setFakeTimeAhead(TimeSpan.fromMinutes(5.0));
			TimeSpan elapsed = sw.stop();
			assertTrue(elapsed.isGreaterThan(TimeSpan.fromMinutes(4.5)));
			assertTrue(elapsed.isLessThan(TimeSpan.fromMinutes(5.5)));
		}
	}
}
