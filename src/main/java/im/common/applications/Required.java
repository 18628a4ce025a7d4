package im.common.applications;

import im.common.Ensure;
import im.common.ValueResult;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * This is an annotation used to specify that the element is a required option that can
 * be applied to a command line.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required
{
	public static class Handler extends OptionHandler
	{
		@Nullable
		private Required _data;

		@Override
		public ValueResult<Object> process(@Nullable final String text,
				final Class<?> type)
		{
			if (text == null)
			{
				return ValueResult.failure("Failed to find the required setting \"" + Ensure.notNull(_data).flag() + "\"");
			}
			return ValueResult.success(Ensure.notNull(Convert.to(text, type)));
		}

		@Override
		public void setupFrom(final Annotation annotation)
		{
			final Required data = (Required) annotation;
			_data = data;
			setUsage(data.flag(), data.description());
		}	
	}

	public static class Tests extends TestBase
	{
		private class HasRequired
		{
			@Required(description = "the name", flag = "name")
			@Nullable
			public String name;
		}

		@Test
		public void testRequiredMissing()
		{
			final HasRequired value = new HasRequired();
			final OptionApplier.Usage usage = OptionApplier.apply("", value);
			assertNotNull("usage", usage);
		}

		@Test
		public void testRequiredOption()
		{
			final HasRequired value = new HasRequired();
			final OptionApplier.Usage error = OptionApplier.apply("-name green", value);
			assertEquals(null, error);
			assertEquals("green", value.name);
		}
	}

	/**
	 * @return the description of this option for the user.
	 */
	String description();

	/**
	 * @return the flag to use as specified by the user. (should be lower case)
	 */
	String flag();
}
