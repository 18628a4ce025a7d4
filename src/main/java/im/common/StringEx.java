/*
 * Static string helpers that fill in defaults for null or empty values, add or remove prefixes and
 * suffixes, shorten text with a trailing ellipsis and split strings. The JSON-based
 * defaultToString relies on leftElipsis to cap its output. The nested Tests class calls the
 * helpers unqualified because it is nested inside StringEx.
 */
package im.common;

import im.common.collections.LinqList;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.junit.Test;

public class StringEx
{
	/**
	 * The result is at most 1000 characters long; longer JSON keeps its first 997 characters plus
	 * "...".
	 */
	public static String defaultToString(@Nullable Object obj)
	{
		if (obj == null)
		{
			/** This routine guarantees a non-null string result */
			return "[null]";
		}

		/** Other objects are encoded as JSON and shortened. */

		return leftElipsis(Json.encode(obj), 1000);
	}

	/**
	 * Only null is replaced, so an empty value1 is returned as is; use deNullOrEmpty to skip empty
	 * strings too.
	 */
	public static String denull(@Nullable String value1, String value2)
	{
		return value1 != null ? value1 : value2;
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testEnsurePrefix()
		{
			assertEquals("hello", ensurePrefix("hello", null));
			assertEquals("hello", ensurePrefix("hello", ""));
			assertEquals("hello", ensurePrefix("hello", "h"));
			assertEquals("hello", ensurePrefix("hello", "he"));
			assertEquals("hello", ensurePrefix("hello", "hel"));
			assertEquals("hello", ensurePrefix("hello", "hell"));
			assertEquals("hello", ensurePrefix("hello", "hello"));
			// The check is a plain startsWith, so "hello!" is not a prefix of "hello" and the
			// whole prefix is prepended, with no overlap merging.
			assertEquals("hello!hello", ensurePrefix("hello", "hello!"));
			assertEquals("hello!", ensurePrefix("", "hello!"));
			assertEquals("hello", ensurePrefixAndSuffix("l", "he", "lo"));
		}

		@Test
		public void testEnsureSuffix()
		{
			assertEquals("hello", ensureSuffix("hello", null));
			assertEquals("hello", ensureSuffix("hello", ""));
			assertEquals("hello", ensureSuffix("hello", "o"));
			assertEquals("hello", ensureSuffix("hello", "lo"));
			assertEquals("hello", ensureSuffix("hello", "llo"));
			assertEquals("hello", ensureSuffix("hello", "ello"));
			assertEquals("hello", ensureSuffix("hello", "hello"));
			assertEquals("hellohello!", ensureSuffix("hello", "hello!"));
			assertEquals("hello!", ensureSuffix("", "hello!"));
		}

		@Test
		public void testIsNullOrEmpty()
		{
			assertTrue(isNullOrEmpty(null));
			assertTrue(isNullOrEmpty(""));
			assertFalse(isNullOrEmpty(" "));
			assertFalse(isNullOrEmpty("hi"));
		}

		@Test
		public void testLeftElipsis()
		{
			assertEquals("[null]", leftElipsis(null, 10));
			assertEquals("[null]", leftElipsis(new Object()
			{
				@Override
				@Nullable
				public String toString()
				{
					return null;
				}
			}, 10));
			assertEquals("", leftElipsis("", 10));
			// A negative length is raised to 6, and "apple" has 5 characters, so it fits
			// unchanged.
			assertEquals("apple", leftElipsis("apple",  -1289));
			assertEquals("apple", leftElipsis("apple", 4));
			assertEquals("apple", leftElipsis("apple",10));
			// "applebanana" has 11 characters, more than 10, so its first 7 characters are kept
			// and "..." is added, giving exactly 10.
			assertEquals("appleba...", leftElipsis("applebanana", 10));
			// -3 is raised to 6, so 3 characters are kept plus "...".
			assertEquals("app...", leftElipsis("applebanana", -3));
		}
	}

	/**
	 * Returns the first of the values that is not <tt>null</tt>, or <tt>value3</tt>.
	 */
	public static String denull(@Nullable String value1, @Nullable String value2, String value3)
	{
		return (value1 != null) ? value1 : (value2 != null) ? value2 : value3;
	}

	/**
	 * An empty value1 falls through to value2, which is returned even if it is empty.
	 */
	public static String deNullOrEmpty(@Nullable String value1, String value2)
	{
		return (value1 != null && value1.length() > 0) ? value1 : value2;
	}

	public static String deNullOrEmpty(@Nullable String value1, @Nullable String value2, String value3)
	{
		return (value1 != null && value1.length() > 0) ? value1 : ((value2 != null && value2.length() > 0)) ? value2 : value3;
	}

	/**
	 * s must not be null, because startsWith is called on it.
	 */
	public static String ensurePrefix(String s, @Nullable String prefix)
	{
		if (isNullOrEmpty(prefix))
			return s;

		return s.startsWith(prefix) ? s : prefix + s;
	}

	/**
	 * Ensures that a string starts with the prefix and ends with the suffix, adding each only where it is not already present.
	 * A <tt>null</tt> or empty prefix or suffix is ignored.
	 */
	public static String ensurePrefixAndSuffix(String s, @Nullable String prefix, @Nullable String suffix)
	{
		return ensureSuffix(ensurePrefix(s, prefix), suffix);
	}

	public static String ensureSuffix(String s, @Nullable String suffix)
	{
		if (isNullOrEmpty(suffix))
			return s;

		return s.endsWith(suffix) ? s : s + suffix;
	}

	public static boolean isNullOrEmpty(@Nullable String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * The result is never longer than the larger of length and 6. When it is shortened, it ends in
	 * "..." and is exactly that long.
	 */
	public static String leftElipsis(@Nullable Object obj, int length)
	{
		String value;
		if (obj == null)
		{
			value = "[null]";
		}
		else
		{
			value = obj.toString();
			if (value == null)
			{
				value = "[null]";
			}
		}
		if (length < 6)
		{
			/** Lowest value is 6 (3 plus elipsis length) */
			length = 6;
		}
		if (value.length() <= length)
		{
			return value;
		}
		return value.substring(0, length - 3) + "...";
	}

	/**
	 * String.split treats " " as a regex. Consecutive spaces yield empty elements, and trailing
	 * empty elements are dropped.
	 */
	public static String[] parseCommandLine(String commandLine)
	{
		// TODO: this only splits on spaces; quoted arguments and escapes are not handled
		return Ensure.notNull(commandLine.split(" "));
	}

	/**
	 * At most one leading copy of prefix is removed. An empty prefix leaves s unchanged, since
	 * substring(0) is the whole string.
	 */
	public static String removePrefix(String s, @Nullable String prefix)
	{
		if (prefix == null)
			return s;

		if (s.startsWith(prefix))
			return Ensure.notNull(s.substring(prefix.length()));
		return s;
	}

	public static String[] split(String s, char delimiter)
	{
		return split(s, Ensure.notNull(String.valueOf(delimiter)));
	}

	/**
	 * Pattern.quote makes the delimiter literal, so "." splits on dots rather than on any
	 * character. As with String.split, trailing empty pieces are dropped.
	 */
	public static String[] split(String s, String delimiter)
	{
		return Ensure.notNull(s.split(Pattern.quote(delimiter)));
	}

	/**
	 * Unlike split, regex is used as a regular expression. The resulting array is wrapped with
	 * LinqList.fromArray.
	 */
	public static LinqList<String> splitRegex(String s, String regex)
	{
		return LinqList.fromArray(Ensure.notNull(s.split(regex)));
	}

	/**
	 * A private constructor blocks instantiation, so all helpers are called statically.
	 */
	private StringEx()
	{
	}
}
