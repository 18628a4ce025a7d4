/*
 * A one-shot cancellation flag guarded by a private lock, with callbacks registered through
 * onCancel that run once when cancel is first called. Registering after cancellation runs the
 * callback at once on the caller's thread, and closing the returned handle removes a callback that
 * is still pending. The nested Tests check repeat cancel and the flag.
 */
package im.common.jobs;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.testing.TestBase;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CancelToken
{
  public static class Tests extends TestBase
  {
    @Test
    public void testActiveCancel()
    {
      CancelToken token = CancelToken.create();

      final AtomicInteger value = new AtomicInteger(0); // some value that can be set from another thread

      // add an active cancellation function
      token.onCancel(new Actions.Action()
      {
        @Override
        public void run()
        {
          value.addAndGet(1);
        }
      });

      // initiate cancellation
      token.cancel();

      // check the cancel func was called
      assertEquals(1, value.get());

      // cancel again; should have no further effect
      token.cancel();
      assertEquals(1, value.get());
    }

    @Test
    public void testSynchronousCancel()
    {
      CancelToken token = CancelToken.create();
      assertEquals(false, token.isCancelled());
      token.cancel();
      assertEquals(true, token.isCancelled());
    }
  }

  public static CancelToken create()
  {
    return new CancelToken();
  }

  private final Set<CancelFunction> _cancelFunctions = new HashSet<CancelFunction>();
  private boolean _isCancelled = false;
  private final Object _lockObject = new Object();

  private CancelToken() { }

  public void cancel()
  {
    synchronized(_lockObject)
    {
      // Only the first call proceeds; later calls return before running any callback.
      if (_isCancelled) return;
      _isCancelled = true;
    }

    for(;;)
    {
      final CancelFunction nextCleanup;
      synchronized(_lockObject)
      {
        // Each callback is removed under the lock but run outside it, so a callback that calls
        // back into the token does not run while the lock is held; run order follows HashSet
        // iteration, not registration order.
        if (_cancelFunctions.isEmpty()) return;
        nextCleanup = _cancelFunctions.iterator().next();
        _cancelFunctions.remove(nextCleanup);
      }

      nextCleanup._action.run();
    }
  }

  public boolean isCancelled()
  {
    synchronized(_lockObject)
    {
      return _isCancelled;
    }
  }

  public Disposable onCancel(Actions.Action action)
  {
    // The constructor does the registration, and the returned handle's close removes it if it has
    // not yet run.
    return new CancelFunction(action);
  }

  private class CancelFunction implements Disposable
  {
    public CancelFunction(Actions.Action action)
    {
      _action = action;
      synchronized(_lockObject)
      {
        if (!_isCancelled)
        {
          _cancelFunctions.add(this);
          return;
        }
      }

      // already cancelled; requires immediate invoke
      _action.run();
    }

    @Override
    public void close()
    {
      synchronized(_lockObject)
      {
        // Removing after the callback ran or was taken by cancel has no effect.
        _cancelFunctions.remove(this);
      }
    }

    private final Actions.Action _action;
  }
}
