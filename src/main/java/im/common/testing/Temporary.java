package im.common.testing;

import im.common.Disposable;

/**
 * Encapsulates a result and clean up step
 */
public class Temporary<T> implements Disposable {
	/**
	 * Create an object for use in a test that needs a cleanup
	 */
	public static <T> Temporary<T> from(T value, Disposable toCleanup) {
		return new Temporary<>(value, toCleanup);
	}

	/**
	 * Create an object for use in a test that does not need any clean up
	 */
	public static <T> Temporary<T> from(T value) {
		return from(value, Disposable.empty);
	}

	private final Disposable _toCleanup;
	public final T value;

	private Temporary(T value, Disposable toCleanup) {
		this.value = value;
		_toCleanup = toCleanup;
	}

	/**
	 * Invoke the cleanup step to clean up whatever has been set up.
	 */
	@Override
	public void close() {
		_toCleanup.close();
	}
}
