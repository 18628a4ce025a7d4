/*
 * Unchecked exception whose instances come only from the static factory, since the constructor is
 * private. Its toString returns just the message, without the class name, as the nested test
 * checks.
 */
package im.common;

import im.common.testing.TestBase;

import org.junit.Test;

public class SimpleError extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static SimpleError withMessage(String message)
	{
		return new SimpleError(message);
	}

	private SimpleError(String message)
	{
		super(message);
	}

	@Override
	public String toString()
	{
		return Ensure.notNull(getMessage());
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testNoStackTrace()
		{
			SimpleError newError = SimpleError.withMessage("blah");
			assertEquals("blah", newError.toString());
		}
	}

}
