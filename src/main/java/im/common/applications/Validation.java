package im.common.applications;

import im.common.Result;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * This is the base class that is used to check an object. All of your
 * Validation classes must extend this, and the annotations that specify
 * them must contain the implementing class.
 */
public class Validation
{
	public static class Tests extends TestBase
	{
		@Test
		public void testDefaultValidation()
		{
			final Validation blah = new Validation();
			assertTrue(blah.check("hi").wasSuccessful());
		}
	}

	/**
	 * Override to do something interesting.
	 * 
	 * @param value the value to attempt to validate
	 * @return the result of the processing
	 */
	public Result check(@Nullable final Object value)
	{
		return Result.success();
	}
}
