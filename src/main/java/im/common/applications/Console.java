package im.common.applications;

import im.common.Ensure;
import im.common.Result;
import im.common.testing.TestBase;

import java.io.PrintStream;

import org.junit.Test;

/**
 * This is a console to send output and results to where you most likely
 * want them.
 */
public class Console
{
	public static class Tests extends TestBase
	{
		@Test
		public void testRealConsole()
		{
			assertNotNull("real", Console.real());
		}
	}

	public static Console real()
	{
		return new Console(Ensure.notNull(System.out),
				Ensure.notNull(System.err));
	}

	public final PrintStream err;

	public final PrintStream out;

	private Console(final PrintStream out, final PrintStream err)
	{
		this.out = out;
		this.err = err;
	}

	/**
	 * This will output the throwable as if it was an error to the error
	 * stream.
	 *
	 * @param exception the exception to output.
	 */
	public void error(final Throwable exception)
	{
		err.println(exception.toString());
	}

	/**
	 * This will show a suitable output on this console depending on the result.
	 *
	 * @param result the result to show to the user
	 */
	public void show(final Result result)
	{
		if (result.failed())
		{
			err.println(result.toString());
		}
	}
}
