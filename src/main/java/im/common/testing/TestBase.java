/*
 * Base class for JUnit tests run by CustomRunner that supplies assertion helpers and a shared
 * teardown stack. baseSetup clears the stack, resets the clock to real time and calls the onSetup
 * hook; tests register closeables with addTeardown, and baseTearDown runs onTearDown and then
 * closes the registered items newest first. The equality assertions go through areEqual, which
 * also checks that equals gives the same answer in both directions. Failures are reported through
 * Assert.fail with the expected and actual values laid out on separate lines.
 */
package im.common.testing;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.time.Clock;

import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;

// Run with the custom runner
@RunWith(CustomRunner.class)
public abstract class TestBase
{
   /**
    * Wraps a block of test code that may throw anything; tests pass anonymous subclasses of it to
    * expectException.
    */
   protected abstract class Code
   {
      public abstract void run() throws Throwable;
   }

   /**
    * Static, so it is shared by every test instance; baseSetup empties it before each test and
    * baseTearDown drains it afterwards.
    */
   private static Stack<AutoCloseable> _tearDowns = new Stack<AutoCloseable>();

   /**
    * Add the given object to a list which will guarantee to call close on it after the test is finished (even if it throws
    * an exception).  Tear down will call it in the reverse order it was added (LIFO)
    *
    * @param tearDown The object to call close on
    * @return The object passed in - it is up to the caller to clean this up in case they add it somewhere else (otherwise that code
    *         will not get cleaned up properly).
    */
   public static <T extends AutoCloseable> T addTeardown(T tearDown)
   {
      _tearDowns.push(tearDown);
      return tearDown;
   }

   private <T> boolean areEqual(@Nullable T expected, @Nullable T actual)
   {
      if(expected == actual) return true;
      // Reached only when exactly one side is null, since the same reference or two nulls already
      // returned true.
      if(expected == null || actual == null) return false;

      boolean oneWay = expected.equals(actual);
      boolean otherWay = actual.equals(expected);

      // An equals that is not symmetric is treated as a bug in the type under test and raised as
      // an error rather than a plain assertion failure.
      if(oneWay != otherWay) throw ProgramError.withMessage("Equals mismatch\nComparing %s with %s\nforwards is %s, backwards is %s", expected, actual, oneWay, otherWay);

      return oneWay;
   }

   protected <T> void assertArrayEquals(String message, T[] expected, T[] actual)
   {
      Assert.assertArrayEquals(message, expected, actual);
   }

   protected <T> void assertArrayEquals(T[] expected, LinqList<T> actual)
   {
      assertArrayEquals(expected, actual.toList());
   }

   protected <T> void assertArrayEquals(T[] expected, List<T> actual)
   {
      // The list is turned into an array of the expected array's element type, so a String[]
      // expected is compared with a String[] built from the list.
      Assert.assertArrayEquals(expected, ListEx.toArray(actual, Ensure.notNull(expected.getClass().getComponentType())));
   }

   protected <T> void assertArrayEquals(T[] expected, T[] actual)
   {
      Assert.assertArrayEquals(expected, actual);
   }

   public void assertContains(String expected, String actual)
   {
      assertContains("check for " + expected + " in string", expected, actual);
   }

   public void assertContains(String message, String expected, String actual)
   {
      assertNotNull("actual value", actual);
      // An empty expected string is contained in every string, so it always passes.
      if(actual.contains(expected)) return;

      failWithValues(expected, actual, message);
   }

   public <T> void assertContains(String message, T expected, Iterable<T> actual)
   {
      for(T value : actual)
      {
         if(expected.equals(value))
         {
            return;
         }
      }
      // Reached only when no element equalled expected; an empty iterable always fails.
      failWithValues(Safe.string(expected), Safe.string(actual), message);
   }

   public <T> void assertContains(T expected, Iterable<T> actual)
   {
      assertContains("check the list contains " + Safe.string(expected), expected, actual);
   }

   public void assertDoesNotContain(String expected, String actual)
   {
      assertDoesNotContain("check string doesn't have " + expected, expected, actual);
   }

   public void assertDoesNotContain(String message, String expected, String actual)
   {
      if(actual.contains(expected))
      {
         failWithValues(expected, actual, message);
      }
   }

   public <T> void assertDoesNotContain(String message, T expected, Iterable<T> actual)
   {
      for(T value : actual)
      {
         if(expected.equals(value))
         {
            // The first match fails the test, because Assert.fail throws and ends the loop.
            failWithValues(Safe.string(expected), Safe.string(actual), message);
         }
      }
   }

   public <T> void assertDoesNotContain(T expected, Iterable<T> actual)
   {
      assertDoesNotContain("check the list does not contain " + Safe.string(expected), expected, actual);
   }

   public void assertEndsWith(String expected, @Nullable String actual)
   {
      assertEndsWith("wanting a string that ends with " + expected, expected, actual);
   }

   public void assertEndsWith(String message, String expected, @Nullable String actual)
   {
      assertNotNull(message, actual);

      String safeActual = Ensure.notNull(actual);

      // Capping at the shorter length keeps the substring start from going negative. With actual
      // "hello" and expected "lo", length is 2 and the tail "lo" matches; with actual "lo" and
      // expected "hello", the whole "lo" is compared with "hello" and the assertion fails.
      int length = Math.min(expected.length(), safeActual.length());
      if(safeActual.substring(safeActual.length() - length, safeActual.length()).equals(expected)) return;

      failWithValues(expected, safeActual, message);
   }

   public <T> void assertEquals(String message, @Nullable T expected, @Nullable T actual)
   {
      if(areEqual(expected, actual)) return;

      failWithValues(Safe.string(expected), Safe.string(actual), message);
   }

   public <T> void assertEquals(@Nullable T expected, @Nullable T actual)
   {
      assertEquals("checking the two are equal", expected, actual);
   }

   /**
    * Assert that the actual value equals one of the expected values
    *
    * @param expecteds An array of possible values of which actual should be one
    * @param actual The actual value to check for
    */
   public <T> void assertEqualsAnyOf(String message, T[] expecteds, @Nullable T actual)
   {
      StringBuilder sb = new StringBuilder(message).append(": expected one of");
      for(T expected : expecteds)
      {
         // Each candidate is added to the message before it is tried, so on failure the message
         // lists every expected value, each shortened by StringEx.leftElipsis to 160.
         sb.append("\n  ").append(StringEx.leftElipsis(expected, 160));
         if(areEqual(expected, actual)) return;
      }

      sb.append("\ngot: ").append(actual);
      Assert.fail(sb.toString());
   }

   public <T> void assertEqualsAnyOf(T[] expecteds, @Nullable T actual)
   {
      assertEqualsAnyOf("checking the actual equals one of", expecteds, actual);
   }

   /**
    * @param expression The expression to check the result of
    */
   public void assertFalse(boolean expression)
   {
      if(expression) fail("assert false failed");
   }

   public void assertFalse(String message, boolean expression)
   {
      if(expression) fail(message);
   }

   public <T> T assertNotNull(String name, @Nullable T value)
   {
      if(value != null) return value;

      fail("expected " + name + " not to be null");

      // Assert.fail inside fail throws, so this line only satisfies the compiler's need for a
      // return value.
      return Ensure.nullValue();
   }

   public void assertStartsWith(String expected, @Nullable String actual)
   {
      assertStartsWith("wanting a string that starts with " + expected, expected, actual);
   }

   public void assertStartsWith(String message, String expected, @Nullable String actual)
   {
      assertNotNull(message, actual);

      String safeActual = Ensure.notNull(actual);

      // Same capping as assertEndsWith: an actual shorter than expected is compared whole and
      // therefore fails.
      if(safeActual.substring(0, Math.min(expected.length(), safeActual.length())).equals(expected)) return;

      failWithValues(expected, safeActual, message);
   }

   public void assertSuccess(Result result)
   {
      assertSuccess("Expecting success", result);
   }

   public void assertSuccess(String message, Result result)
   {
      if(result.wasSuccessful()) return;

      fail(message + "\n- got " + result.errorMessage());
   }

   public <T> void assertSuccess(String message, T expectedValue, ValueResult<T> result)
   {
      if(!result.wasSuccessful())
      {
         fail(message + "\n- got " + result.errorMessage());
      }

      // Runs only after the success check, because fail throws before an unsuccessful result's
      // value is read.
      assertEquals(message, expectedValue, result.value());
   }

   public <T> void assertSuccess(T expectedValue, ValueResult<T> result)
   {
      assertSuccess("Expecting success", expectedValue, result);
   }

   /**
    * @param expression The expression to check the result of
    */
   public void assertTrue(boolean expression)
   {
      if(!expression) fail("assert true failed");
   }

   public void assertTrue(String message, boolean expression)
   {
      if(!expression) fail(message);
   }

   @Before
   public void baseSetup()
   {
      // Clear the current list
      _tearDowns.clear();
      // Reset to real time
      Clock.setRealTime();

      // Subclass setup runs last, after the teardown stack is cleared and the clock is reset.
      onSetup();
   }

   @After
   public final void baseTearDown()
   {
      // Subclass teardown runs before the registered closeables, so it can still use them.
      onTearDown();
      // LIFO in the tear downs; the last exception is the one rethrown
      Throwable lastException = null;
      while(!_tearDowns.isEmpty())
      {
         // Popping takes items out newest first; every item is closed even when an earlier one
         // throws.
         AutoCloseable item = _tearDowns.pop();

         try
         {
            item.close();
         }
         catch(Exception ex)
         {
            // Only Exception is caught, so an Error from close ends the loop at once; among
            // exceptions, only the last one survives.
            lastException = ex;
         }
      }

      if(lastException != null)
      {
         // The loop has already emptied the stack, so the next test starts with nothing left over
         // even when this throws.
         throw ProgramError.insteadOf(lastException);
      }
   }

   public void expectException(String message, Class<? extends Throwable> expectedType, Code code)
   {
      try
      {
         code.run();
      }
      catch(Throwable throwable)
      {
         Class<?> actualType = throwable.getClass();
         // A subclass of the expected type also counts, so passing Throwable.class accepts any
         // exception, including an AssertionError thrown by the code.
         if(expectedType.isAssignableFrom(actualType)) return;

         fail(message + ": exception was thrown of type " + actualType + " which does not inherit from " + expectedType);
      }

      // This sits outside the try, so its own AssertionError is not caught by the handler above.
      fail(message + ": exception was expected but not thrown");
   }

   public void expectException(String message, Code code)
   {
      expectException(message, Throwable.class, code);
   }

   public void expectProgramError(String message, Code code)
   {
      expectException(message, ProgramError.class, code);
   }

   public void fail(String message, Object... arguments)
   {
      // The message is used as a format string with the given arguments.
      Assert.fail(String.format(message, arguments));
   }

   public void failWithValues(String expected, String actual, String message, Object... arguments)
   {
      String innerMessage = String.format(message, arguments);

      // Only the message goes through formatting with the arguments; expected and actual are
      // inserted as %s values, so percent signs in them are printed as they are.
      String outerMessage = String.format("%s\nexpected:\t%s\n     got:\t%s", innerMessage, expected, actual);

      Assert.fail(outerMessage);
   }

   /**
    * Override this method to include custom set up (such as setting declared streams)
    */
   protected void onSetup()
   {
   }

   /**
    * Override this method to include custom tear down (such as setting declared streams)
    */
   protected void onTearDown()
   {
   }

   protected TemporaryDirectory tempDir()
   {
      // Registering the new directory means baseTearDown deletes it and its files when the test
      // ends.
      return addTeardown(TemporaryDirectory.create());
   }

}
