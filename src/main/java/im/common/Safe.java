package im.common;

import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Helpers that report failures silently instead of raising exceptions.
 */
public class Safe
{
	/**
	 * Formats a message; if the format fails, the error is reported silently and "[ERROR]" is returned so that the caller can keep going.
	 */
	public static String format(String message, Object... arguments)
	{
		try
		{
			return Ensure.notNull(String.format(message, arguments));
		}
		catch (Exception theError)
		{
			Errors.handleSilently(theError, "Failed to format string - message was " + message);
			return "[ERROR]";
		}
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testSafeString()
		{
			assertEquals("", string(null));
			assertEquals("1", string(Integer.valueOf(1)));
			assertEquals("hello", string("hello"));
		}
	}

	public static int integer(String toParse)
	{
		try
		{
			return Integer.parseInt(toParse);
		}
		catch (Exception theException)
		{
			return 0;
		}
	}

	/**
	 * Produces a string representation for an object without raising exceptions: <tt>null</tt> (or a <tt>null</tt> result from <tt>toString()</tt>) gives an empty string, and a
	 * failing <tt>toString()</tt> is reported silently and gives "[ERROR]".
	 */
	public static String string(@Nullable Object value)
	{
		try
		{
			if (value == null)
				return "";

			//// This may raise errors -
			final String result = value.toString();
			//// and a null result is mapped to an empty string
			return result == null ? "" : result;
		}
		catch (Throwable theError)
		{
			Errors.handleSilently(theError, "trying to get a string representation");
			return "[ERROR]";
		}
	}

	private Safe()
	{
	}
}
