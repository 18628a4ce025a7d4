package im.common.threading;

import im.common.time.TimeSpan;

/**
 * Like a wait handle, but can never be reset. Allows one thread to wait on another thread.
 */
public class WaitFlag
{
	/**
	 * Creates a new instance of <code>WaitFlag</code>.
	 */
	public static WaitFlag create()
	{
		return new WaitFlag();
	}

	private final FutureValue<Object> _future;

	/**
	 * @see #create()
	 */
	private WaitFlag()
	{
		_future = FutureValue.create();
	}

	/**
	 * Sets the flag. Any thread waiting (or in the future) will get passed.
	 * Calls after the first have no effect.
	 */
	public void set()
	{
		_future.setFirstTime(new Object());
	}

	/**
	 * Waits for the flag to be set. Times out after the default time out.
	 * Throws im.common.ProgramError on timeout.
	 */
	public void waitFor()
	{
		_future.get();
	}

	/**
	 * Waits for the flag to be set (or times out).
	 * Throws im.common.ProgramError on timeout.
	 * @param timeout the timespan to wait
	 */
	public void waitFor(TimeSpan timeout)
	{
		_future.get(timeout);
	}

	/**
	 * Do NOT use this unless you really mean it. Basically sits there blocking until
	 * the action happens or you kill the process. Use sparingly.
	 */
	public void waitForever()
	{
		_future.get(TimeSpan.forever);
	}
}
