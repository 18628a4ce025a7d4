package im.common.threading;

import im.common.Ensure;

public class AtomicString
{
	/**
	 * Creates a new instance of <code>AtomicString</code>.
	 * @param initial The initial value to start with.
	 */
	public static AtomicString create(String initial)
	{
		Ensure.notNull("initial", initial);
		return new AtomicString(initial);
	}

	private final Object _lockObject;

	private String _value;

	/**
	 * @see #create
	 */
	private AtomicString(String initial)
	{
		_lockObject = new Object();
		_value = Ensure.notNull("initial", initial);
	}

	/**
	 * Atomically append a new string to this object.
	 */
	public void add(String theString)
	{
		Ensure.notNull("theString", theString);
		synchronized (_lockObject) {
			_value = _value + theString;
		}
	}

	@Override
	public String toString()
	{
		synchronized (_lockObject) {
			return _value;
		}
	}
}
