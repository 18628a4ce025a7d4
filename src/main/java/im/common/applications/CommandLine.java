/*
 * Splits command-line tokens into a map of lowercased flag names to values, plus the leftover
 * positional values in order. The static from methods feed each token to a builder that holds at
 * most one pending flag. A following token that does not start with "-" becomes that flag's value;
 * otherwise the flag is stored with an empty string. Lookups lowercase their input, so flags match
 * regardless of case.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.StringEx;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class CommandLine
{
	public static class Tests extends TestBase
	{
		@Test
		public void testcreateFromString()
		{
			final CommandLine commandLine = CommandLine.from("-a 10 -b 20");
			System.out.println(commandLine.toString());
			assertEquals("10", commandLine.valueOf("a"));
			assertEquals("20", commandLine.valueOf("b"));
		}

		@Test
		public void testflagsAndValues()
		{
			final String values[] =
			{ "-a", "-b", "hello", "-c", "goodbye", "forever", "and ever" };
			// Traced: "-a" is pending, then "-b" closes it as a=""; "hello" becomes b's value;
			// "-c" takes "goodbye"; with no flag pending, "forever" and "and ever" go to the
			// extras.
			final CommandLine arguments = CommandLine.from(values);

			assertTrue("check for a", arguments.hasFlag("a"));
			assertTrue("check for b", arguments.hasFlag("b"));
			assertTrue("check for c", arguments.hasFlag("c"));
			assertFalse("check for d", arguments.hasFlag("d"));
			// Passes because hasFlag lowercases "C" before the lookup.
			assertTrue("check for C", arguments.hasFlag("C"));

			assertEquals("hello", arguments.valueOf("b"));
			assertEquals("goodbye", arguments.valueOf("c"));

			assertEquals(Integer.valueOf(2), Integer.valueOf(arguments
					.extraValues().length));
			assertEquals("forever", arguments.extraValues()[0]);
			assertEquals("and ever", arguments.extraValues()[1]);

			System.out.println(arguments.toString());
		}

		@Test
		public void testJustValues()
		{
			final String values[] =
			{ "hello", "world", "this", "is", "a", "test" };
			final CommandLine arguments = CommandLine.from(values);
			assertEquals(Integer.valueOf(6), Integer.valueOf(arguments
					.extraValues().length));
		}

		@Test
		public void testnoValues()
		{
			final String[] values = new String[]
			{};
			CommandLine.from(values);
		}
	}

	private static class CommandLineArgumentsBuilder
	{
		private final Map<String, String> _arguments = new HashMap<String, String>();
		/**
		 * Name of the flag still awaiting a value; null when none is pending.
		 */
		@Nullable
		private String _currentArgument;
		private final List<String> _extra = new ArrayList<String>();

		public void add(final String next)
		{
			// Any token starting with a dash opens a new flag, so a value such as "-5" is read as
			// a flag named "5". The pending flag is closed with "" first.
			if (next.startsWith("-"))
			{
				finishCurrentArgument("");
				_currentArgument = next.substring(1);
			}
			else if (_currentArgument != null)
			{
				finishCurrentArgument(next);
			}
			else
			{
				// Reached only when no flag is pending; positional tokens keep their order.
				_extra.add(next);
			}
		}

		public CommandLine finish()
		{
			// Closes a trailing flag, so "-v" at the end is stored as v="".
			finishCurrentArgument("");
			return new CommandLine(Ensure.notNull(_arguments),
					Ensure.notNull(_extra));
		}

		private void finishCurrentArgument(final String value)
		{
			final String argument = _currentArgument;
			if (argument == null)
			{
				return;
			}
			// A repeated flag overwrites the earlier value.
			_arguments.put(argument.toLowerCase(), value);
			_currentArgument = null;
		}
	}

	public static CommandLine from(final String commandLine)
	{
		return from(StringEx.parseCommandLine(commandLine));
	}

	public static CommandLine from(final String[] args)
	{
		final CommandLineArgumentsBuilder builder = new CommandLineArgumentsBuilder();
		for (final String arg : args)
		{
			builder.add(Ensure.notNull(arg));
		}
		return builder.finish();
	}

	private final Map<String, String> _arguments;
	private final String[] _extra;

	public CommandLine(final Map<String, String> arguments,
			final List<String> extra)
	{
		_arguments = arguments;
		_extra = new String[extra.size()];
		extra.toArray(_extra);
	}

	public String[] extraValues()
	{
		return Ensure.notNull(_extra);
	}

	public boolean hasFlag(final String flag)
	{
		return _arguments.containsKey(flag.toLowerCase());
	}

	@Override
	public String toString()
	{
		return Json.encode(this);
	}

	/**
	 * Returns "" for a flag given without a value and null only when the flag is absent.
	 */
	@Nullable
	public String valueOf(final String flag)
	{
		return _arguments.get(flag.toLowerCase());
	}
}
