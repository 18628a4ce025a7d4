/*
 * Builds the value with the subclass's create on the first call to value and returns the cached
 * value after that.
 */
package im.common;

import javax.annotation.Nullable;

public abstract class Lazy<T> {

	private final Object _lockObject = new Object();
	
	private @Nullable volatile T _value;
	
	protected abstract T create();

	
	public T value() {
		
		if (_value != null)
			return _value;
		
		synchronized (_lockObject) {
			
			// Rechecks under the lock because another thread may have stored a value after the
			// unlocked check. A null from create is never cached.
			T value = _value;

			if (value == null) {
				
				value = create();
				_value = value;
			}
			
			return value;
		}
	}
	
}
