package im.common.applications;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.reflection.ClassEx;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * This class will take arguments from the command line, find all relevant OptionFields
 * on the target, and apply the appropriate handlers.
 */
public class OptionApplier
{
	public static class Tests extends TestBase
	{
		@Test
		public void testRequiredOption()
		{
			final HasOptions value = new HasOptions();
			apply("-name green", value);
			assertEquals("green", value.name);
		}

		private class HasOptions
		{
			@Required(description = "the name", flag = "name")
			@Nullable
			public String name;
		}
	}

	private static class OptionField
	{
		private final Field _field;
		private final OptionHandler _optionHandler;
		private final List<Validation> _validations;
		
		public OptionField(final Field field, final OptionHandler optionHandler, final List<Validation> validations)
		{
			_field = field;
			_optionHandler = optionHandler;
			_validations = validations;
		}

		public void applyTo(final UsageBuilder builder)
		{
			final String flag = _optionHandler.flag();
			final String description = _optionHandler.description();
			builder.record(flag, description);				
			final String text = builder.getText(flag);
			final ValueResult<Object> fieldValue = _optionHandler.process(text, Ensure.notNull(_field.getType()));
			if (fieldValue.failed())
			{
				builder.recordError(flag, fieldValue);
				return;
			}
			final Object value = fieldValue.value();
			for (final Validation validation : _validations)
			{
				final Result check = validation.check(value);
				if (check.failed())
				{
					builder.recordError(flag, check);
					return;
				}
			}
			builder.setValue(_field, value);
		}
	}

	public static class Usage
	{
		private final SortedMap<String, String> _errors;
		private final SortedMap<String, String> _usage;

		public Usage(final SortedMap<String, String> usage, final SortedMap<String, String> errors)
		{
			_usage = usage;
			_errors = errors;
		}

		public void showOn(final Console console)
		{
			console.out.println("Usage:");
			for (final Map.Entry<String, String> value : _usage.entrySet())
			{
				console.out.println(value.getKey() + "\t" + value.getValue());
			}
			console.out.println("\n");
			for (final Map.Entry<String, String> error : _errors.entrySet())
			{
				console.out.println(error.getKey() + "\t" + error.getValue());
			}
		}
	}

	private static class UsageBuilder
	{
		private final CommandLine _arguments;
		private final SortedMap<String, String> _errors = new TreeMap<String, String>();
		private final Object _target;
		private final SortedMap<String, String> _usage = new TreeMap<String, String>();

		public UsageBuilder(final CommandLine arguments, final Object target)
		{
			_arguments = arguments;
			_target = target;
		}

		@Nullable
		public Usage finish()
		{
			if (_errors.size() == 0)
			{
				return null;
			}
			return new Usage(_usage, _errors);
		}

		@Nullable
		public String getText(final String flag)
		{
			return _arguments.valueOf(flag);
		}

		public void record(final String flag, final String description)
		{
			_usage.put(flag, description);
		}

		public void recordError(final String flag, final Result check)
		{
			_errors.put(flag, check.toString());
		}

		public void setValue(final Field field, @Nullable final Object value)
		{
			try
			{
				field.set(_target, value);
			}
			catch (Exception theException)
			{
				throw ProgramError.insteadOf(theException);
			}
		}
	}

	/**
	 * This function will go through and apply whatever options you can find,
	 * will return null if it was able to successfully apply all the options,
	 * otherwise will return a usage describing the problem and usage of the
	 * command.
	 * 
	 * @param arguments the parsed command line
	 */
	@Nullable
	public static Usage apply(final CommandLine arguments, final Object target)
	{
		final Class<? extends Object> theClass = target.getClass();
		final UsageBuilder builder = new UsageBuilder(arguments, target);
		for (final Field field : theClass.getFields())
		{
			final OptionField option = findOption(Ensure.notNull(field));
			if (option != null)
			{
				option.applyTo(builder);
			}
		}
		if (arguments.hasFlag("help"))
		{
			builder.recordError("help", Result.failure("help requested"));
		}
		return builder.finish();
	}

	/**
	 * This function will go through and apply whatever options you can find,
	 * will return null if it was able to successfully apply all the options,
	 * otherwise will return a usage describing the problem and usage of the
	 * command.
	 * 
	 * @param commandLine the command line to parse
	 */
	@Nullable
	public static Usage apply(final String commandLine, final Object target)
	{
		return apply(CommandLine.from(commandLine), target);
	}

	/**
	 * This function will go through and apply whatever options you can find,
	 * will return null if it was able to successfully apply all the options,
	 * otherwise will return a usage describing the problem and usage of the
	 * command.
	 * 
	 * @param commandLine the command line arguments
	 */
	@Nullable
	public static Usage apply(final String[] commandLine, final Object target)
	{
		return apply(CommandLine.from(commandLine), target);
	}

	@Nullable
	private static OptionField findOption(final Field field)
	{
		final List<OptionHandler> handlers = new ArrayList<OptionHandler>();
		final List<Validation> validations = new ArrayList<Validation>();
		for (final Annotation annotation : field.getAnnotations())
		{
			final ClassEx theType = ClassEx.forAnnotation(Ensure
					.notNull(annotation));
			final ClassEx optionHandler = theType
					.childThatImplements(OptionHandler.class);
			if (optionHandler != null)
			{
				final OptionHandler newHandler = (OptionHandler) optionHandler
						.create();
				newHandler.setupFrom(Ensure.notNull(annotation));
				handlers.add(newHandler);
			}
			final ClassEx validation = theType
					.childThatImplements(Validation.class);
			if (validation != null)
			{
				validations.add((Validation) validation.create());
			}
		}
		if (handlers.size() == 0)
		{
			if (validations.size() != 0)
			{
				throw ProgramError.withMessage(
						"Found a validation on field %s on %s with no option specification",
						field.getName(), field.getDeclaringClass().getName());
			}
			return null;
		}
		if (handlers.size() > 1)
		{
			throw ProgramError.withMessage(
					"found more than one option spec on field %s on %s",
					field.getName(), field.getDeclaringClass().getName());
		}
		return new OptionField(field, Ensure.notNull(handlers.get(0)), validations);
	}

	private OptionApplier()
	{
	}
}
