/*
 * Checks that a completed value can be read back, and that observers closing their own
 * subscription inside the callback still each get it.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsyncSubjectTests extends TestBase
{
  @Test
  public void testAsyncSubject()
  {
    Subject<String> tester = AsyncSubject.create();
    tester.onNext("abc");
    tester.onCompleted();
    String first = tester.first();
    assertEquals("abc",first);
  }
  @Test
  public void testObserversThatUnsubscribeOnTheValue()
  {
    AsyncSubject<String> tester = AsyncSubject.create();
    final List<String> seen = new ArrayList<String>();
    for (int i = 0; i < 2; i++) {
      // The one-element array lets the callback reach the Disposable that subscribe returns after
      // the callback object is built.
      final Disposable[] subscription = new Disposable[1];
      subscription[0] = tester.subscribe(new Actions.Action1<String>() {
        @Override
        public void run(String value)
        {
          seen.add(value);
          subscription[0].close();
        }
      });
    }
    tester.onNext("abc");
    tester.onCompleted();
    // Each of the two observers received "abc" exactly once, even though each closed itself during
    // delivery.
    assertEquals("[abc, abc]", seen.toString());
  }
}
