package im.common.testing;

import im.common.Ensure;
import im.common.Safe;

import java.io.PrintStream;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Traps console output for each test and prints it only when that test fails or an assumption
 * fails. Output from passing tests is thrown away.
 */
public class CustomRunner extends BlockJUnit4ClassRunner
{
   public static class Tests extends TestBase
   {
      public static class WithAnIgnoredTest extends TestBase
      {
         @Test
         @Ignore
         public void ignored()
         {
         }
      }

      @Test
      public void testAnIgnoredTestGivesTheConsoleBack()
      {
         PrintStream console = System.out;
         // WithAnIgnoredTest gets this runner through the @RunWith inherited from TestBase.
         new JUnitCore().run(WithAnIgnoredTest.class);
         assertTrue("the console is given back", System.out == console);
      }
   }

   /**
    * A fresh listener is attached for each test in runChild, and it shares the runner's current
    * trap.
    */
   private class Listener extends RunListener
   {
      @Override
      public void testAssumptionFailure(@Nullable Failure failure)
      {
         Failure result = Ensure.notNull("failure", failure);
         if (_trap != null)
         {
            // The trap is released before printing, so the report reaches the real console instead
            // of the buffer being read.
            String output = _trap.release();
            // Cleared so that testFinished, which follows this notification, does not call release
            // a second time; release throws on a second call.
            _trap = null;

            System.out.println("---------------------------------------------------------");
            System.out.println(" Test " + result.getDescription().getDisplayName());
            System.out.println("---------------------------------------------------------");
            System.out.println("message = " + Safe.string(result.getMessage()));
            System.out.println("trace = " + Safe.string(result.getTrace()));
            System.out.println("error = " + Safe.string(result.getException()));
            System.out.println("output = " + Safe.string(output));
         }
      }

      @Override
      public void testFailure(@Nullable Failure failure) throws Exception
      {
         Failure result = Ensure.notNull("failure", failure);

         if (_trap != null)
         {
            String output = _trap.release();
            _trap = null;

            System.out.println("---------------------------------------------------------");
            System.out.println(" Test " + result.getDescription().getDisplayName());
            System.out.println("---------------------------------------------------------");
            System.out.println("message = " + Safe.string(result.getMessage()));
            System.out.println("trace = " + Safe.string(result.getTrace()));
            System.out.println("exception = " + Safe.string(result.getException()));
            System.out.println("output = " + output);
         }
      }

      @Override
      public void testFinished(@Nullable Description description) throws Exception
      {
         if (_trap != null)
         {
            // For a passing test the captured output is discarded here.
            _trap.release();
            _trap = null;
         }
      }

      @Override
      public void testIgnored(@Nullable Description description) throws Exception
      {
         // The trap is created before the parent runner checks @Ignore, and an ignored test gets
         // no testFinished, so the console is given back here.
         testFinished(description);
      }

      @Override
      public void testRunFinished(@Nullable Result resultRaw) throws Exception
      {
         Result result = Ensure.notNull("resultRaw", resultRaw);
         if(result.wasSuccessful()) return;

         System.out.println("Failed");
         for(Failure failure : result.getFailures())
         {
            System.out.println(failure.getDescription().getDisplayName());
         }
      }
   }

   @Nullable private ConsoleTrap _trap;

   public CustomRunner(Class<?> klass) throws InitializationError
   {
      super(klass);
   }

   @Override
   protected void runChild(@Nullable FrameworkMethod method, @Nullable RunNotifier notifier)
   {
      if (method == null) return;
      if (notifier == null) return;
      // The trap starts before the test and its listener; one of the listener callbacks releases
      // it.
      _trap = ConsoleTrap.create();

      Listener listener = new Listener();
      notifier.addListener(listener);
      try
      {
         super.runChild(method, notifier);
      }
      finally
      {
         // Removed in finally so listeners do not pile up on the shared notifier, one per test.
         notifier.removeListener(listener);
      }
   }
}
