/*
 * Unchecked exception for programming errors, with factories that build one from a message or from
 * another throwable. The insteadOf family turns checked throwables into unchecked ones while
 * keeping the original as the cause. toString reports the long message built by ThrowableEx.
 */
package im.common;

import im.common.testing.TestBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ProgramError extends RuntimeException {

	public static class Tests extends TestBase {
		@Test
		public void testInsteadOfAnErrorWithoutAMessage() {
			Exception cause = new Exception();
			assertTrue("insteadOf keeps the cause", insteadOf(cause).getCause() == cause);
			assertTrue("alwaysInsteadOf keeps the cause", alwaysInsteadOf(cause).getCause() == cause);
		}
	}


	private static final long serialVersionUID = -4905059742337319990L;

	public static ProgramError alwaysInsteadOf(Throwable throwable) {
		// Unlike insteadOf, this wraps even a RuntimeException. A throwable without a message
		// contributes its toString instead.
		return new ProgramError(StringEx.denull(throwable.getMessage(), throwable.toString()), throwable);
	}

	
	/**
	 * Returns a runtimeException for the given throwable.  If it is already a runtimeException,
	 * it is cast; otherwise, we create a new one.
	 */
	public static RuntimeException insteadOf(Throwable throwable) {
		// Runtime exceptions come back as the same object, so callers can rethrow them without
		// adding a layer.
		if (throwable instanceof RuntimeException)
			return (RuntimeException)throwable;
		
		return new ProgramError(StringEx.denull(throwable.getMessage(), throwable.toString()), throwable);
	}
	
	

	
	public static RuntimeException insteadOf(Throwable throwable, String extraMessage, Object... arguments) {
		// The formatted context comes first, then the cause's own message, as in "loading x - file
		// missing".
		return new ProgramError(Ensure.notNull(Safe.format(extraMessage, arguments) + " - " + throwable.getMessage()), throwable);
	}
	

	public static RuntimeException notImplementedYet() {
		return withMessage("not implemented yet");
	}


	public static RuntimeException withMessage(String message) {
		return new ProgramError(message); 	
	}

	public static RuntimeException withMessage(String format, Object... arguments) {
		return withMessage(Ensure.notNull(String.format(format, arguments)));
	}


	
	private final AtomicBoolean _inToString = new AtomicBoolean();

	
	protected ProgramError() {
		super();
	}

	
	protected ProgramError(String message) {
		super(message);
	}

	
	
	protected ProgramError(String message, Throwable cause) {
		super(message, cause);
	}

	protected ProgramError(Throwable cause) {
		super(cause);
	}

	
	public String longMessage() {
		return ThrowableEx.longMessage(this);
	}

	
	
	@Override
	public String toString() {
		// Only one toString per instance runs at a time: a nested or concurrent call gets an empty
		// string. The finally block clears the flag even if building the message throws.
		if (!_inToString.compareAndSet(false, true)) {
			
			/**
			 * Guards against re-entrant calls while the long message is being built
			 */
			return "";
		}
		
		try {
			return longMessage();
		} finally {
			_inToString.set(false);
		}
	}
}
