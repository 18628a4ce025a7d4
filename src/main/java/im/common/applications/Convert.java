package im.common.applications;

import im.common.ProgramError;

/**
 * This is a class that implements string conversion for a range of destinations.
 * You can increase or reduce as required.
 */
public class Convert
{
	/**
	 * Convert the text to an instance of the destination type.
	 *
	 * @param text the text to convert
	 * @param destination the type of object to return
	 * @return the converted object
	 */
	public static Object to(final String text, final Class<?> destination)
	{
		if (destination == String.class)
		{
			return text;
		}

		// Boxed and primitive int parse alike; text that isn't a decimal int throws
		// NumberFormatException.
		if (destination==Integer.class )
		{
			return Integer.parseInt(text);
		}

		if (destination==int.class )
		{
			return Integer.parseInt(text);
		}

		// Any other type fails, so each new destination needs its own branch above.
		throw ProgramError.withMessage("Don't know how to convert to "+
			destination.getName());
	}

	/**
	 * This is not legal to construct.
	 */
	private Convert()
	{
	}
}
