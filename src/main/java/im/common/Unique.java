package im.common;

import im.common.testing.TestBase;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class Unique
{
	private static final AtomicInteger _index = new AtomicInteger();

	public static String guid()
	{
		return Ensure.notNull(UUID.randomUUID().toString());
	}

	/**
	 * A random ID of 12 characters: two lowercase letters and two digits, repeated three times.
	 * The characters are taken from the bits of a random UUID.
	 */
	public static String id()
	{
		{
			UUID uuid = UUID.randomUUID();
			long x = Math.abs(uuid.getLeastSignificantBits() ^ uuid.getMostSignificantBits());
			char[] buffer = new char[12];
			buffer[0] = (char) ('a' + (x % 26L));
			x = x / 26L;
			buffer[1] = (char) ('a' + (x % 26L));
			x = x / 26L;
			buffer[2] = (char) ('0' + (x % 10L));
			x = x / 10L;
			buffer[3] = (char) ('0' + (x % 10L));
			x = x / 10L;
			buffer[4] = (char) ('a' + (x % 26L));
			x = x / 26L;
			buffer[5] = (char) ('a' + (x % 26L));
			x = x / 26L;
			buffer[6] = (char) ('0' + (x % 10L));
			x = x / 10L;
			buffer[7] = (char) ('0' + (x % 10L));
			x = x / 10L;
			buffer[8] = (char) ('a' + (x % 26L));
			x = x / 26L;
			buffer[9] = (char) ('a' + (x % 26L));
			x = x / 26L;
			buffer[10] = (char) ('0' + (x % 10L));
			x = x / 10L;
			buffer[11] = (char) ('0' + (x % 10L));
			return new String(buffer);
		}
	}

	/**
	 * A programwide increasing number (it wraps around after Integer.MAX_VALUE).
	 */
	public static int index()
	{
		return _index.incrementAndGet();
	}

	static public class Tests extends TestBase
	{
		@Test
		public void testNiceId()
		{
			assertEquals(12, id().length());
			assertEquals(12, id().length());
			assertEquals(12, id().length());
		}
	}

	private Unique()
	{
	}
}
