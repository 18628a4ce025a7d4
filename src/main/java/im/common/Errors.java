/*
 * Reports a throwable in one of two ways. handle prints it and its stack trace to standard error,
 * then sends a support notification keyed by the throwable's location, with the machine and
 * sortable time in the subject. handleSilently only logs the error, a message and the stack trace.
 */
package im.common;

import im.common.communication.Support;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.Clock;

import org.junit.Test;

public class Errors {

	
	public static class Tests extends TestBase {
		
		@Test
		public void testhandleSilently() {
			Errors.handleSilently(ProgramError.withMessage("this is valid"), "test handle silently doesn't throw");
		}
	}


	public static void handle(Throwable theError) {
		System.err.println(theError.toString());
		theError.printStackTrace();
		
		String subject = "Error on " + Habitat.machineName() + " " + Clock.now().toStringSortable();
		String body = Ensure.notNull(theError.toString());
		
		Support.notify(ThrowableEx.locationKey(theError), subject, body);		
	}

	
	public static void handleSilently(Throwable theError, String message) {
		
		Log.error(theError.toString() + "\n" + message);
		Log.stackTrace(theError);
	}
	

	private Errors() {
	}
}
