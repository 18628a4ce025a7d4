package im.common.threading;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used to set a flag and see whether another thread has set it.
 */
public class CancelFlag
{
	/**
	 * Create a new instance of <code>CancelFlag</code>.
	 */
	public static CancelFlag create()
	{
		return new CancelFlag();
	}

	/**
	 * This is a CancelFlag that is never set.
	 */
	public static final CancelFlag dummy = new CancelFlag() {
		@Override
		public boolean isSet()
		{
			return false;
		}

		@Override
		public boolean set()
		{
			return false;
		}
	};

	private final AtomicBoolean _flag;

	/**
	 * @see #create
	 */
	private CancelFlag()
	{
		_flag = new AtomicBoolean();
	}

	/**
	 * @return whether anything has set this flag yet.
	 */
	public boolean isSet()
	{
		return _flag.get();
	}

	/**
	 * Set this cancel flag. Don't do this unless you really need to stop the operation.
	 * @return whether this flag was already set before this call.
	 */
	public boolean set()
	{
		return _flag.getAndSet(true);
	}
}
