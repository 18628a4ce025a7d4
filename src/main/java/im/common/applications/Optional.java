package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

/**
 * This is an annotation used to specify that the element is an option that can
 * be applied to a command line.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Optional
{
	/**
	 * @return the default value if not specified.
	 */
	String defaultValue();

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
		@Nullable
		Optional _data = null;

		@Override
		public ValueResult<Object> process(@Nullable String text, Class<?> type)
		{
			final Optional data = Ensure.notNull(_data);
			if ((text == null) || (text.trim().length() == 0))
			{
				text = data.defaultValue();
			}
			return ValueResult.success(Convert.to(text, type));
		}

		@Override
		public void setupFrom(final Annotation annotation)
		{
			final Optional data = (Optional) annotation;
			_data = data;
			setUsage(data.flag(), data.description());
		}
	}
}
