/*
 * Checks which notifications a BehaviorSubject replays, depending on when a subscriber joins
 * relative to later values and to the end of the stream.
 */
package im.common.rx;

import im.common.testing.TestBase;

import org.junit.Test;

public class BehaviorSubjectTests extends TestBase
{
  @Test
  public void testInitialize()
  {
    BehaviorSubject<String> subject = BehaviorSubject.with("hello");
    assertEquals(subject.first(),"hello");
    assertEquals(subject.first(),"hello");
  }
  @Test
  public void testSubscribeAfter()
  {
    Subject<String> subject = BehaviorSubject.with("a");
    subject.onNext("b");
    subject.onCompleted();
    // The last stored notification is the completion, so a late subscriber sees no values at all.
    assertEquals("onCompleted",ObservableTester.subscribeTo(subject).waitForString());
  }
  @Test
  public void testSubscribeAfterError()
  {
    Subject<String> subject = BehaviorSubject.with("a");
    subject.onNext("b");
    subject.onError(new Exception("die"));
    assertEquals("onError: Exception",ObservableTester.subscribeTo(subject).waitForString());
  }
  @Test
  public void testSubscribeBefore()
  {
    Subject<String> subject = BehaviorSubject.with("a");
    ObservableTester<String> tester = ObservableTester.subscribeTo(subject);
    subject.onNext("b");
    subject.onCompleted();
    // Subscribing early replays "a" from the constructor, then "b" arrives live.
    assertEquals("onNext: a; onNext: b; onCompleted",tester.waitForString());
  }
  @Test
  public void testSubscribeDuring()
  {
    Subject<String> subject = BehaviorSubject.with("a");
    subject.onNext("b");
    ObservableTester<String> tester = ObservableTester.subscribeTo(subject);
    subject.onCompleted();
    // Only the latest value, "b", is replayed; the earlier "a" is gone.
    assertEquals("onNext: b; onCompleted",tester.waitForString());
  }
}
