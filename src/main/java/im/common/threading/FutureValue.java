package im.common.threading;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

/**
 * Holds one value handed from a setter thread to any number of waiting threads. All fields are
 * read and written only under _lockObject.
 */
public class FutureValue<T>
{
	/**
	 * Create a new instance of <code>FutureValue</code>.
	 * 
	 * @param <T>
	 *            The type of the return value.
	 */
	public static <T> FutureValue<T> create()
	{
		return new FutureValue<>();
	}

	private final Object _lockObject;
	@Nullable
	private T _value;
	private boolean _hasValue;

	/**
	 * @see #create()
	 */
	private FutureValue()
	{
		_lockObject = new Object();
		synchronized (_lockObject) {
			_hasValue = false;
			_value = null;
		}
	}

	/**
	 * Wait for the value to become available. Waits for the default time out.
	 * 
	 * @throws im.common.ProgramError
	 *             on timeout.
	 */
	public T get()
	{
		return get(TimeOut.defaultTime);
	}

	/**
	 * Wait for the value to become available.
	 * 
	 * @param timeout
	 *            The maximum amount of time to wait for the value to be set.
	 * @throws im.common.ProgramError
	 *             on timeout.
	 */
	public T get(TimeSpan timeout)
	{
		// The deadline is fixed once, before waiting, so early wakeups cannot stretch the total
		// wait beyond timeout.
		DateTime dieTime = Clock.now().add(timeout);
		synchronized (_lockObject) {
			while (!_hasValue) {
				// Ask what is left of the timeout at every loop
				// so that we don't double-up on the timeout.
				long timeLeft = dieTime.subtract(Clock.now()).totalMilliseconds();
				// This must throw rather than fall through, because Object.wait(0) would wait with
				// no time limit.
				if (timeLeft <= 0) {
					throw ProgramError.withMessage("Time out waiting for future value");
				}
				try {
					_lockObject.wait(timeLeft);
				}
				catch (InterruptedException wtf) {
					throw ProgramError.insteadOf(wtf);
				}
			}
			return Ensure.notNull(_value);
		}
	}

	/**
	 * Sets the value. This can only be called once!
	 * 
	 * @param value
	 *            The value to set.
	 * @throws im.common.ProgramError
	 *             if called twice.
	 */
	public void set(T value)
	{
		synchronized (_lockObject) {
			if (_hasValue) {
				throw ProgramError.withMessage("An attempt was made to set the value twice... old %s, new %s", Safe.string(_value),
						Safe.string(value));
			}
			// A separate flag marks the value as set, so a stored null still counts as set.
			_hasValue = true;
			_value = value;
			// notifyAll rather than notify, so every blocked get() wakes, not just one.
			_lockObject.notifyAll();
		}
	}

	/**
	 * Sets the value only if not already set.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setFirstTime(T value)
	{
		synchronized (_lockObject) {
			if (_hasValue) {
				// Later values are silently dropped; the first value set is kept.
				return;
			}
			_hasValue = true;
			_value = value;
			_lockObject.notifyAll();
		}
	}
}
