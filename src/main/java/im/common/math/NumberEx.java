/*
 * Adds two boxed numbers of the same runtime class and returns the sum boxed, throwing a
 * ProgramError for mismatched or unlisted classes; nested tests check the int, long, double and
 * mismatch cases.
 */
package im.common.math;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.math.BigDecimal;

import org.junit.Test;

public class NumberEx
{
	public static class Tests extends TestBase
	{
		@Test
		public void testAdd()
		{
			assertEquals(5, NumberEx.add(2, 3));
			assertEquals(5L, NumberEx.add(2L, 3L));
			assertEquals(3.14, NumberEx.add(3.0, 0.14));		
			
			expectProgramError("Check incompatible types", new Code() { public void run() throws Throwable {
				NumberEx.add(2, 3.5); } });
		}
	}
	
	private NumberEx()
	{
		
	}

	public static Number add(Number a, Number b)
	{
		final Class<?> aClass = a.getClass();
		final Class<?> bClass = b.getClass();
		
		// The classes must match exactly, so Integer 2 with Double 3.5 fails instead of widening.
		if (aClass != bClass)
			throw ProgramError.withMessage("a and b are of incompatible types");
		
		else if (aClass == Integer.class)
		{
			// The int sum wraps on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
			return a.intValue() + b.intValue();
		}
		else if (aClass == Long.class)
		{
			return a.longValue() + b.longValue();
		}
		else if (aClass == Short.class)
		{
			// Short and byte operands promote to int, so the result is an Integer, not a Short.
			return a.shortValue() + b.shortValue();
		}
		else if (aClass == Byte.class)
		{
			return a.byteValue() + b.byteValue();
		}
		else if (aClass == Double.class)
		{
			return a.doubleValue() + b.doubleValue();
		}
		else if (aClass == Float.class)
		{
			return a.floatValue() + b.floatValue();
		}
		else if (aClass == BigDecimal.class)
		{
			return Ensure.notNull(((BigDecimal)a).add((BigDecimal)b));
		}
		else
			throw ProgramError.withMessage("Unsupported Number type " + aClass);
		
	}
}
