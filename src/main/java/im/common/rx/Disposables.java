/*
 * Builds Disposable objects from a CancelFlag, from an action, or by combining several
 * Disposables. Once provides an at-most-once close guard. A JUnit test is included for the
 * combined case.
 */
package im.common.rx;

import static im.common.Ensure.notNull;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.testing.TestBase;
import im.common.threading.CancelFlag;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class Disposables
{
  public static Disposable cancel(final CancelFlag cancelFlag) {
    return new Disposable(){
      @Override
      public void close() {
        cancelFlag.set();
      }
    };
  }
  public static Disposable combine(Disposable ... disposables)
  {
    // Zero arguments give the shared empty Disposable, one argument returns that element itself,
    // and more are wrapped together.
    return    disposables.length == 0 ? Disposable.empty
            : disposables.length == 1 ? notNull(disposables[0])
            : new CombinedDisposable(disposables);
  }
  public static Disposable create(final Actions.Action action)
  {
    return new Disposable(){
      @Override
      public void close() {
        action.run();
      }
    };
  }
  private static class CombinedDisposable implements Disposable {

    public CombinedDisposable(Disposable[] disposables)
    {
      _disposables = new AtomicReference<Disposable[]>(disposables);
    }
    @Override
    public void close()
    {
      // getAndSet(null) means only the first close, even across threads, does any work; later
      // calls return at once.
      Disposable[] disposables = _disposables.getAndSet(null);
      if (disposables == null) {
        return;
      }
      Throwable lastException = null;
      // Closes the elements in reverse order and tries each one even if an earlier close throws.
      // For (a, b, c), the order is c, b, a; if both c and a throw, a's exception is the one
      // rethrown.
      for (int i = disposables.length;i > 0;) {
        try {
          disposables[--i].close();
        }
        catch (Throwable ex) {
          lastException = ex;
        }
      }
      if (lastException != null) {
        throw ProgramError.insteadOf(lastException);
      }
    }
    private final AtomicReference<Disposable[]> _disposables;
  }
  public static abstract class Once implements Disposable {
    @Override
    public void close() {
      // compareAndSet flips the flag only once, so closeOnce runs at most one time however often
      // close is called.
      if (_disposed.compareAndSet(false, true)) {
        closeOnce();
      }
    }
    public abstract void closeOnce();
    private final AtomicBoolean _disposed = new AtomicBoolean();
  }
  private Disposables() {
  }
  static public class Tests extends TestBase {
    @Test
    public void testCombinedDisposable()
    {
      SimpleDisposable a = new SimpleDisposable();
      SimpleDisposable b = new SimpleDisposable();
      SimpleDisposable c = new SimpleDisposable();
      // With three arguments, combine takes the CombinedDisposable path.
      Disposable combined = Disposables.combine(a,b,c);
      combined.close();
      assertTrue(a.isDisposed());
      assertTrue(b.isDisposed());
      assertTrue(c.isDisposed());
    }
    private class SimpleDisposable implements Disposable {
      @Override
      public void close()
      {
        _isDisposed = true;
      }
      public boolean isDisposed() {
        return _isDisposed;
      }
      private boolean _isDisposed = false;
    }
  }

}
