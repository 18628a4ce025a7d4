package im.common.applications;

import im.common.ValueResult;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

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

	public static class Handler extends OptionHandler
	{
		/**
		 * The flag is set when the user gives it, with or without a value.
		 */
		@Override
		public ValueResult<Object> process(@Nullable final String text, final Class<?> type)
		{
			return ValueResult.success(text != null);
		}

		@Override
		public void setupFrom(final Annotation annotation)
		{
			final OptionFlag data = (OptionFlag) annotation;
			setUsage(data.flag(), data.description());
		}
	}
}
