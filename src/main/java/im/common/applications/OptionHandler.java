package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;

import java.lang.annotation.Annotation;

import javax.annotation.Nullable;

/**
 * This is the definition for a class that knows how to process a specific
 * option.
 */
public abstract class OptionHandler
{
	@Nullable
	private String _description;
	@Nullable
	private String _flag;

	/**
	 * @return the description of this option for the user.
	 */
	public String description()
	{
		return Ensure.notNull(_description);
	}

	/**
	 * Override to handle the text.
	 * 
	 * @param text possibly null if the user didn't specify the option.
	 * @return the object or an error
	 */
	public abstract ValueResult<Object> process(@Nullable final String text,
			Class<?> type);

	/**
	 * This is called by the system to setup the handler based upon the selected
	 * annotation. This must call setUsage in order to set the usage values.
	 */
	public abstract void setupFrom(final Annotation annotation);

	/**
	 * Call this from setupFrom to set the flag and usage
	 * 
	 * @param flag the flag the user specifies
	 * @param description the description of the option.
	 */
	protected void setUsage(final String flag, final String description)
	{
		_flag = flag;
		_description = description;

	}

	/**
	 * @return the flag to use as specified by the user. (should be lower case)
	 */
	public String flag()
	{
		return Ensure.notNull(_flag);
	}
}
