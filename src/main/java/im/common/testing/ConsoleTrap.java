/*
 * Redirects System.out and System.err together into one in-memory buffer from construction until
 * release, which puts the saved streams back and returns everything printed in between as a UTF-8
 * string. Each trap is single use: the buffer field doubles as the flag that tells whether the
 * trap is still active.
 */
package im.common.testing;

import im.common.Ensure;
import im.common.ProgramError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Replaces the system console while running otherwise normally - all captured output is then returned as a result of the {@link #release()}
 */
public class ConsoleTrap
{
   public static ConsoleTrap create()
   {
      return new ConsoleTrap();
   }

   private final Object _lockObject = new Object();
   private PrintStream _oldErr;
   private PrintStream _oldOut;
   /**
    * Non-null only while the trap is active; release sets it to null, which is how a second
    * release is detected and refused.
    */
   @Nullable private ByteArrayOutputStream _captured;

   private ConsoleTrap()
   {
      synchronized (_lockObject)
      {
         PrintStream checkOut = System.out;
         PrintStream checkError = System.err;
         if (checkOut == null) throw ProgramError.withMessage("system.out is null");
         if (checkError == null) throw ProgramError.withMessage("system.err is null");

         _oldOut = checkOut;
         _oldErr = checkError;
         _captured = new ByteArrayOutputStream();

         // Both streams share this one PrintStream, so normal output and error output interleave
         // in the order they were printed.
         PrintStream print = new PrintStream(_captured, false, StandardCharsets.UTF_8);
         System.setOut(print);
         System.setErr(print);
      }
   }
   /**
    * @return The captured output printed when the console was trapped
    */
   public String release()
   {
      try
      {
         synchronized (_lockObject)
         {
            ByteArrayOutputStream captured = _captured;
            if (captured == null) throw ProgramError.withMessage("This has already been released");

            _captured = null;

            System.setOut(_oldOut);
            System.setErr(_oldErr);

            return Ensure.notNull(captured.toString("UTF8"));
         }
      }
      catch(Exception theException)
      {
         // The already-released error and any checked failure while decoding the bytes both leave
         // through ProgramError.insteadOf.
         throw ProgramError.insteadOf(theException);
      }
   }
}
