package im.common.applications;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is an annotation used to specify that the element is an option flag that
 * can be applied to a command line.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFlag
{
	/**
	 * @return the description of this option for the user.
	 */
	String description();

	/**
	 * @return the flag to use as specified by the user. (should be lower case)
	 */
	String flag();
}
