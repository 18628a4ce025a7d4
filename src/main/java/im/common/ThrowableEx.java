package im.common;

import im.common.functions.Actions;
import im.common.io.Streams;

import java.io.PrintStream;
import java.util.Arrays;

public class ThrowableEx
{
	/**
	 * A <i>location</i> key that can be used to identify errors raised from the same location (in logs and reports).
	 * The return value is "T" followed by the hash of the stack trace in hexadecimal.
	 */
	public static String locationKey(Throwable theError)
	{
		return "T" + Integer.toHexString(Arrays.hashCode(theError.getStackTrace()));
	}

	/**
	 * The message of the throwable followed by the stack trace as returned by {@link #stackTrace(Throwable)}.
	 */
	public static String longMessage(final Throwable throwable)
	{
		return throwable.getMessage() + "\n" + stackTrace(throwable);
	}

	/**
	 * Returns the stack trace of the throwable as a string.
	 */
	public static String stackTrace(final Throwable throwable)
	{
		return Streams.printToString(new Actions.Action1<PrintStream>()
		{
			@Override
			public void run(PrintStream ps)
			{
				throwable.printStackTrace(ps);
			}
		});
	}

	private ThrowableEx()
	{
	}
}
