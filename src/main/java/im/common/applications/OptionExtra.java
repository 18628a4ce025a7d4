package im.common.applications;

/**
 * This is an annotation used to specify that the element is a rest of command
 * line option.
 */
public @interface OptionExtra
{

	/**
	 * @return the description of this option for the user.
	 */
	String description();
}
