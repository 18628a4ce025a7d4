package im.common;

/**
 * A Result that also carries a value of type T.
 */
public abstract class ValueResult<T> extends Result
{
	/**
	 * The value carried by this result.
	 */
	abstract public T value();

	/** 
	 * This result as a plain Result.
	 */
	public abstract Result toResult();
}
