/*
 * Argument checks that throw ProgramError on null or empty input and otherwise return the value,
 * so calls can be used inline.
 */
package im.common;

import javax.annotation.Nullable;

public class Ensure {
	
	private static Object _nullValue = new Object();
	static {
		try {
			// Sets the field to null through reflection, so nullValue hands back null typed as
			// whatever T the caller wants.
			Ensure.class.getDeclaredField("_nullValue").set(null, null);
		} catch (Exception theException) {
			throw ProgramError.insteadOf(theException); 
		}
	}


	public static String notBlank(String name, @Nullable String value) {
		
		// The name is checked first, so a blank name fails even when the value is fine.
		if (name.isEmpty())
			throw new ProgramError("Parameter name was blank");
		
		if (value == null)
			throw new ProgramError("Parameter " + name + " was null");

		if (value.isEmpty())
			throw new ProgramError("Parameter " + name + " was blank");
		
		return value;
	}
	
	
	public static <T> T notNull(String name, @Nullable T value) {
		
		if (name.isEmpty())
			throw new ProgramError("Parameter name was blank");
		
		if (value == null)
			throw new ProgramError("Parameter " + name + " was null");
		
		return value;
	}

	
	public static <T> T notNull(@Nullable T value) {
		
		if (value == null)
			throw new ProgramError("value was null");
		
		return value;
	}

	
	@SuppressWarnings("unchecked")
	public static <T> T nullValue() {
		return (T)_nullValue;
	}

	
	private Ensure() {
		
	}
	
	
}
