/*
 * Polls a condition, sleeping 1 ms between tries, until it returns true or a 20-second time out
 * throws; forThreadToDie polls a thread's liveness this way.
 */
package im.common.threading;

import im.common.functions.Functions;
import im.common.time.TimeSpan;

public class Wait
{
	public static void forThreadToDie(final Thread thread)
	{
		forTrue(new Functions.Func<Boolean>() {
			@Override
			public Boolean run()
			{
				return !thread.isAlive();
			}
		});
	}

	public static void forTrue(Functions.Func<Boolean> function)
	{
		TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(20.0), "waiting");
		while (!function.run()) {
			timeout.checkSlow();
		}
	}
}
