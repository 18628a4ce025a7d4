/*
 * Represents an immutable signed duration as a whole number of milliseconds. The static factories
 * convert days, hours, minutes or seconds to milliseconds and truncate toward zero. The arithmetic
 * helpers build new instances through fromMilliseconds, which returns the shared zero instance for
 * a zero result. Comparisons, equals and hashCode look only at the millisecond count.
 * toStringHuman picks a seconds, minutes or hours format by magnitude, and the nested Tests class
 * pins the comparison results and the exact formatting thresholds.
 */
package im.common.time;

import im.common.Ensure;
import im.common.testing.TestBase;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.junit.Test;

public class TimeSpan {
  public static class Tests
    extends TestBase
  {
    @Test public void testCompare()
    {
      assertEquals(0l, TimeSpan.zero.totalMilliseconds());

      assertFalse(TimeSpan.fromSeconds(1).isLessThan(TimeSpan.zero));
      assertFalse(TimeSpan.fromSeconds(1).isLessThanOrEqualTo(TimeSpan.zero));
      assertFalse(TimeSpan.fromSeconds(1).equals(TimeSpan.zero));
      assertTrue(TimeSpan.fromSeconds(1).isGreaterThanOrEqualTo(TimeSpan.zero));
      assertTrue(TimeSpan.fromSeconds(1).isGreaterThan(TimeSpan.zero));

      assertFalse(TimeSpan.fromSeconds(1).isLessThan(TimeSpan.fromSeconds(1)));
      assertTrue(TimeSpan.fromSeconds(1).isLessThanOrEqualTo(TimeSpan.fromSeconds(1)));
      assertTrue(TimeSpan.fromSeconds(1).equals(TimeSpan.fromSeconds(1)));
      assertTrue(TimeSpan.fromSeconds(1).isGreaterThanOrEqualTo(TimeSpan.fromSeconds(1)));
      assertFalse(TimeSpan.fromSeconds(1).isGreaterThan(TimeSpan.fromSeconds(1)));

      assertTrue(TimeSpan.fromSeconds(1).isLessThan(TimeSpan.fromSeconds(2)));
      assertTrue(TimeSpan.fromSeconds(1).isLessThanOrEqualTo(TimeSpan.fromSeconds(2)));
      assertFalse(TimeSpan.fromSeconds(1).equals(TimeSpan.fromSeconds(2)));
      assertFalse(TimeSpan.fromSeconds(1).isGreaterThanOrEqualTo(TimeSpan.fromSeconds(2)));
      assertFalse(TimeSpan.fromSeconds(1).isGreaterThan(TimeSpan.fromSeconds(2)));
    }

    /**
     * Each pair sits on either side of a format switch: 19999 and 20001 cross from three decimals
     * to one, 119949 and 119950 cross into minutes, and 7199499 and 7199500 cross into hours.
     */
    @Test public void testToString()
    {
      assertEquals("0s", TimeSpan.zero.toStringHuman());
      assertEquals("0.999s", TimeSpan.fromMilliseconds(999).toStringHuman());
      assertEquals("9.632s", TimeSpan.fromMilliseconds(9632).toStringHuman());
      assertEquals("19.999s", TimeSpan.fromMilliseconds(19999).toStringHuman());
      assertEquals("20.0s", TimeSpan.fromMilliseconds(20001).toStringHuman());
      assertEquals("51.8s", TimeSpan.fromMilliseconds(51837).toStringHuman());
      assertEquals("119.9s", TimeSpan.fromMilliseconds(119949).toStringHuman());
      assertEquals("2m0s", TimeSpan.fromMilliseconds(119950).toStringHuman());
      assertEquals("2m0s", TimeSpan.fromMilliseconds(120499).toStringHuman());
      assertEquals("2m1s", TimeSpan.fromMilliseconds(120500).toStringHuman());
      assertEquals("2m35s", TimeSpan.fromMilliseconds(155444).toStringHuman());
      assertEquals("119m59s", TimeSpan.fromMilliseconds(7199000).toStringHuman());
      assertEquals("119m59s", TimeSpan.fromMilliseconds(7199499).toStringHuman());
      assertEquals("2h0m", TimeSpan.fromMilliseconds(7199500).toStringHuman());
      assertEquals("5h42m", TimeSpan.fromMilliseconds(20520000).toStringHuman());
    }
  }

  private TimeSpan(long milliseconds)
  {
    _milliseconds = milliseconds;
  }

  public long delay()
  {
    return _milliseconds;
  }

  public TimeSpan divide(double divisor)
  {
    // The quotient is computed in double and cast back, so fractions are truncated toward zero;
    // dividing a nonzero span by 0.0 gives an infinite quotient, which the cast clamps to
    // Long.MAX_VALUE or Long.MIN_VALUE.
    return TimeSpan.fromMilliseconds((long)(_milliseconds / divisor));
  }

  @Override
  public boolean equals(@Nullable Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof TimeSpan))
      return false;
    return _milliseconds == ((TimeSpan)obj)._milliseconds;
  }

  public static TimeSpan fromDays(double totalDays)
  {
    // The unit constant is an int product, 86400000, widened to double for the multiply; for
    // example fromDays(1.5) gives 129600000 ms.
    return fromMilliseconds((long)(totalDays * (24 * 60 * 60 * 1000)));
  }

  public static TimeSpan fromHours(double totalHours)
  {
    return fromMilliseconds((long)(totalHours * (60 * 60 * 1000)));
  }

  public static TimeSpan fromMilliseconds(long totalMilliseconds)
  {
    // Zero always maps to the single shared zero instance.
    if (totalMilliseconds == 0)
      return Ensure.notNull(TimeSpan.zero);
    return new TimeSpan(totalMilliseconds);
  }

  public static TimeSpan fromMinutes(double totalMinutes)
  {
    return fromMilliseconds((long)(totalMinutes * (60 * 1000)));
  }

  public static TimeSpan fromSeconds(double totalSeconds)
  {
    return fromMilliseconds((long)(totalSeconds * 1000));
  }

  @Override
  public int hashCode()
  {
    // Folds the high 32 bits into the low 32 bits, which stays consistent with equals because both
    // depend only on the millisecond count.
    return (int)(_milliseconds ^ (_milliseconds >>> 32));
  }

  public boolean isGreaterThan(TimeSpan other)
  {
    return _milliseconds > other._milliseconds;
  }

  public boolean isGreaterThanOrEqualTo(TimeSpan other)
  {
    return _milliseconds >= other._milliseconds;
  }

  public boolean isLessThan(TimeSpan other)
  {
    return _milliseconds < other._milliseconds;
  }

  public boolean isLessThanOrEqualTo(TimeSpan other)
  {
    return _milliseconds <= other._milliseconds;
  }

  public boolean isZero()
  {
    return _milliseconds == 0;
  }

  public TimeSpan multiply(double factor)
  {
    return fromMilliseconds((long)(_milliseconds * factor));
  }

  @Override
  public String toString()
  {
    return toStringHuman();
  }

  public String toStringHuman()
  {
    if (_milliseconds == 0)
      return "0s";
    // A negative span prints as a minus sign followed by the format of its positive magnitude, so
    // -1500 gives -1.500s.
    if (_milliseconds < 0)
      return "-" + fromMilliseconds(-_milliseconds).toStringHuman();
    // Below 20 s, prints whole seconds and a zero-padded three-digit remainder: 9632 gives 9 and
    // 632, so 9.632s, and 999 gives 0.999s.
    if (_milliseconds < 20000)
      return _milliseconds / 1000 + "." + String.format("%03d", _milliseconds % 1000) + "s";
    // %.1f rounds, so 119949 gives 119.9s; the cut at 119950 is where rounding would reach 120.0s,
    // and the minutes format takes over from there.
    if (_milliseconds < 119950)
      return Ensure.notNull(String.format("%.1fs", _milliseconds / 1000D));
    if (_milliseconds < 7199500) {
      // Adding 500 rounds to the nearest second: 120500 becomes 121 s, printed 2m1s; the cut at
      // 7199500 is where this rounding would reach 7200 s, that is 120 minutes.
      final long secs = (_milliseconds + 500) / 1000;
      return secs / 60 + "m" + secs % 60 + "s";
    }
    // Adding 30000 rounds to the nearest minute: 20520000 ms gives 342 minutes, printed 5h42m.
    final long mins = (_milliseconds + 30000) / (60 * 1000);
    return mins / 60 + "h" + mins % 60 + "m";
  }

  public double totalDays()
  {
    return _milliseconds / (1000D * 60 * 60 * 24);
  }

  public double totalHours()
  {
    return _milliseconds / (1000D * 60 * 60);
  }

  public long totalMilliseconds()
  {
    return _milliseconds;
  }

  public double totalMinutes()
  {
    return _milliseconds / (1000D * 60);
  }

  public double totalSeconds()
  {
    return _milliseconds / (1000D);
  }

  public TimeUnit unit()
  {
    // Pairs with delay(), so the span's amount is always expressed in milliseconds.
    return Ensure.notNull(TimeUnit.MILLISECONDS);
  }

  /**
   * One billion days, 8.64e16 ms, which fits in a long. It is initialized before zero, so its
   * value must stay nonzero: fromMilliseconds(0) at that point would pass the still-null zero to
   * Ensure.notNull.
   */
  public static TimeSpan forever = TimeSpan.fromDays(1000000000);
  public static final TimeSpan zero = new TimeSpan(0);

  private final long _milliseconds;
}
