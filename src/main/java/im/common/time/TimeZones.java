/*
 * Holds a shared UTC TimeZone constant, checked non-null when the class loads, with an embedded
 * test asserting it.
 */
package im.common.time;

import im.common.Ensure;
import im.common.testing.TestBase;

import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class TimeZones {
  public static class Tests extends TestBase {
    @Test
    public void testZones() {
      Assert.assertNotNull(UTC);
    }
  }

  public static TimeZone UTC = Ensure.notNull(TimeZone.getTimeZone("UTC"));
}
