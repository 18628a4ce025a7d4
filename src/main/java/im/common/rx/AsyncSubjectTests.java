package im.common.rx;

import im.common.testing.TestBase;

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
}
