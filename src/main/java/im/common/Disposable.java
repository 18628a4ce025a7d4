package im.common;

/**
 * Anything that needs to be cleaned up, but can not throw exceptions while doing so
 * TODO: Should we take the .close below and make it .dispose ?  It's confusing 
 */
public interface Disposable extends AutoCloseable {

	public static Disposable empty = new Disposable() {
		
		@Override
		public void close() {
		}

		
	};

	@Override
	public void close();
}
