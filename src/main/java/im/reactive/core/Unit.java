package im.reactive.core;

import im.common.testing.TestBase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit is a special type used for cells with no value.
 */
public final class Unit {
  public static class Tests extends TestBase {
    @Test
    public void testToString() {
      assertEquals("Unit", Unit.instance.toString());
      Assert.assertSame(Unit.instance, Unit.instance);
    }
  }

  private Unit() {
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "Unit";
  }

  public static final Unit instance = new Unit();
}
