/*
 * Looks up the declared parameter names of constructors and methods and returns them as a
 * LinqList. One shared Paranamer does every lookup, and both lookups hold that object's lock while
 * they run. The nested JUnit tests check the names for a constructor, two overloads of an instance
 * method (one of them varargs) and a static method.
 */
package im.common.reflection;

import com.thoughtworks.paranamer.AdaptiveParanamer;
import com.thoughtworks.paranamer.CachingParanamer;
import com.thoughtworks.paranamer.Paranamer;

import im.common.DoNothing;
import im.common.Ensure;
import im.common.collections.LinqList;
import im.common.testing.TestBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

public class ParameterNames
{
  public static class Tests extends TestBase
  {
    private static class TestClass
    {
      public static void doStaticStuff(int number, String squirrel)
      {
      }

      public TestClass(String name, int age)
      {
      }

      public void doStuff(int count, boolean backwards)
      {
      }

      public void doStuff(String weekday, int ... things)
      {
      }
    }

    @Test
    public void testConstructor()
    {
      // TestClass declares just one constructor and it is public, so index zero of getConstructors
      // is that constructor.
      Constructor<?> c = Ensure.notNull(TestClass.class.getConstructors()[0]);
      assertArrayEquals(
          new String[]{"name", "age"},
          ParameterNames.from(c));
      DoNothing.with(new TestClass("fred", 99));
    }

    @Test
    public void testInstanceMethod1() throws Exception
    {
      final Method method = Ensure.notNull(TestClass.class.getMethod("doStuff", int.class, boolean.class));
      assertArrayEquals(
          new String[]{"count", "backwards"},
          ParameterNames.from(method));
    }

    @Test
    public void testInstanceMethod2() throws Exception
    {
      // The varargs parameter is matched by its array type, and it is reported under its declared
      // name.
      final Method method = Ensure.notNull(TestClass.class.getMethod("doStuff", String.class, int[].class));
      assertArrayEquals(
          new String[]{"weekday", "things"},
          ParameterNames.from(method));
    }

    @Test
    public void testStaticMethod() throws Exception
    {
      Method c = Ensure.notNull(TestClass.class.getMethod("doStaticStuff", int.class, String.class));
      assertArrayEquals(
          new String[]{"number", "squirrel"},
          ParameterNames.from(c));
    }
  }

  /**
   * CachingParanamer keeps each member's names after the first lookup, so a repeated query can be
   * served from that cache. AdaptiveParanamer does the underlying lookups.
   */
  private static final Paranamer paranamer = new CachingParanamer(new AdaptiveParanamer());

  public static LinqList<String> from(final Constructor<?> constructor)
  {
    // Every lookup locks the shared paranamer, so threads share its cache one at a time.
    synchronized (paranamer) {
      return LinqList.fromArray(Ensure.notNull(paranamer.lookupParameterNames(constructor)));
    }
  }

  public static LinqList<String> from(final Method method)
  {
    synchronized (paranamer) {
      return LinqList.fromArray(Ensure.notNull(paranamer.lookupParameterNames(method)));
    }
  }

  private ParameterNames()
  {
    // static only
  }
}
