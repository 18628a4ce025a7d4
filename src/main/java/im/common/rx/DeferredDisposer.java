package im.common.rx;

import im.common.Disposable;
import im.common.ProgramError;

import javax.annotation.Nullable;

/**
 * Provides a disposable implementation that allows a reference to a disposer to be set, as well as
 * disposing of the disposer. Used to allow safe disposing in the situation where the disposer is created after the disposable so that
 * the underlying disposer is disposed of irrespective of the close() being called first.
 */
public class DeferredDisposer implements Disposable
{
  public static DeferredDisposer create()
  {
    return new DeferredDisposer();
  }
  private DeferredDisposer()
  {
  }
  // === MEMBERS ===
  // ==============================================================
  private boolean _disposed = false;
  private boolean _disposerSet = false;
  private final Object _lockObject = new Object();
  @Nullable
  private AutoCloseable _underlying;
  @Override
  public void close()
  {
    synchronized (_lockObject) {
      if (_disposed) {
        return;
      }
      _disposed = true;
      if (!_disposerSet) {
        return;
      }
    }
    closeUnderlying();
  }
  private void closeUnderlying()
  {
    AutoCloseable underlying = _underlying;
    try {
      if (underlying == null) {
        return;
      }
      underlying.close();
    }
    catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
    synchronized (_lockObject) {
      _underlying = null;
    }
  }
  public void setTo(AutoCloseable underlying)
  {
    synchronized (_lockObject) {
      if (_disposerSet) {
        throw ProgramError.withMessage("Disposer was set more than once");
      }
      _disposerSet = true;
      _underlying = underlying;
      if (!_disposed) {
        return;
      }
    }
    closeUnderlying();
  }
}
