/*
 * Wraps a Runnable so anything it throws goes to Errors.handle instead of escaping run. insteadOf
 * skips wrapping a Runnable that is already wrapped.
 */
package im.common;

public class RunnableProtected implements Runnable {

	
	public static Runnable insteadOf(final Runnable underlying) {
		
		if (underlying instanceof RunnableProtected)
			return underlying;
		else
			return new RunnableProtected(underlying);
	}

	
	private final Runnable _underlying;
	
	public RunnableProtected(final Runnable underlying) {
		_underlying = Ensure.notNull("underlying", underlying);
	}

	
	@Override
	public void run() {
		try {
			_underlying.run();
		} catch (Throwable theError) {
			Errors.handle(theError);
		}
		
	}
	

}
