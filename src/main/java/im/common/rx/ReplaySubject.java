/*
 * Subject that records incoming notifications and replays them to each new subscriber, keeping at
 * most a given number of values. Every notification goes through onNextNotification, which appends
 * it to a queue and drops the oldest entries past the cap. onSubscribe then walks that queue in
 * order and re-sends each entry to the newly subscribed observer.
 */
package im.common.rx;

import im.common.testing.TestBase;

import java.util.LinkedList;
import java.util.Queue;

import org.junit.Test;

public class ReplaySubject<T> extends BufferSubject<T>
{
    public static <T> ReplaySubject<T> create()
    {
        // Integer.MAX_VALUE as the cap means trimming in effect never happens and the whole
        // history is replayed.
        return new ReplaySubject<T>(Integer.MAX_VALUE);
    }

    public static <T> ReplaySubject<T> create(int maximumUpdates)
    {
        return new ReplaySubject<T>(maximumUpdates);
    }

    private final Queue<Notification<T>> _messages = new LinkedList<>();

    private final int _maximumUpdates;

    private ReplaySubject(int maximumUpdates)
    {
        // A negative cap is clamped to 0. With 0, each value arrival polls the queue empty, so
        // only a terminal notification that comes after the last value is kept.
        _maximumUpdates = Math.max(0, maximumUpdates);
    }

    @Override
    protected void onNextNotification(Notification<T> notification)
    {
        _messages.add(notification);

        // Trimming runs only for value notifications, so a terminal entry never evicts a value.
        // With cap 2, the values a, b, c leave [b, c], and onError then makes [b, c, error], as
        // testError expects.
        if (notification.hasValue())
        {
            // Entries are removed from the head, which holds the oldest one.
            while (_messages.size() > _maximumUpdates)
            {
                _messages.poll();
            }
        }
    }

    @Override
    protected void onSubscribe(Observer<T> observer)
    {
        // Replays in arrival order. Each stored Notification delivers itself to the new observer
        // through accept.
        for (Notification<T> message : _messages)
        {
            message.accept(observer);
        }
    }

    public static class Tests extends TestBase
    {
        @Test
        public void testError()
        {
            ReplaySubject<String> subject = ReplaySubject.create(2);

            subject.onNext("a");
            subject.onNext("b");
            subject.onNext("c");
            subject.onError(new Exception("die"));

            ObservableTester<String> testerBefore = ObservableTester.subscribeTo(subject);

            assertEquals(
                "onNext: b; onNext: c; onError: Exception",
                testerBefore.waitForString());
        }

        @Test
        public void testLive()
        {
            ReplaySubject<String> subject = ReplaySubject.create(2);
            ObservableTester<String> testerBefore = ObservableTester.subscribeTo(subject);
            ObservableTester<String> testerBefore2 = ObservableTester.subscribeTo(subject);

            subject.onNext("a");
            assertEquals("onNext: a", testerBefore.logString());
            assertEquals("onNext: a", testerBefore2.logString());

            subject.onNext("b");
            assertEquals("onNext: a; onNext: b", testerBefore.logString());
            assertEquals("onNext: a; onNext: b", testerBefore2.logString());

            // Closing testerBefore2 freezes its log at a, b even though the subject keeps
            // emitting.
            testerBefore2.closeSubscription();
            // A subscriber that joins mid-stream first gets the buffered a, b and then live values
            // such as c.
            ObservableTester<String> testerDuring = ObservableTester.subscribeTo(subject);
            assertEquals("onNext: a; onNext: b", testerDuring.logString());

            subject.onNext("c");
            assertEquals("onNext: a; onNext: b; onNext: c", testerBefore.logString());
            assertEquals("onNext: a; onNext: b", testerBefore2.logString());
            assertEquals("onNext: a; onNext: b; onNext: c", testerDuring.logString());

            ObservableTester<String> testerNearEnd = ObservableTester.subscribeTo(subject);
            assertEquals("onNext: a; onNext: b", testerBefore2.logString());
            // With cap 2 only b and c remain after three values, so a late subscriber never sees
            // a.
            assertEquals("onNext: b; onNext: c", testerNearEnd.logString());

            subject.onCompleted();
            assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", testerBefore.logString());
            assertEquals("onNext: a; onNext: b", testerBefore2.logString());
            assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", testerDuring.logString());

            ObservableTester<String> testerAfter = ObservableTester.subscribeTo(subject);
            // After completion the replay gives the last two values followed by the stored
            // onCompleted.
            assertEquals("onNext: b; onNext: c; onCompleted", testerAfter.logString());
        }

        public static final String __PARANAMER_DATA = "";
    }

    public static final String __PARANAMER_DATA = "create int maximumUpdates \n" +
                                                  "onNextNotification im.common.rx.Notification notification \n" +
                                                  "onSubscribe im.common.rx.Observer observer \n" +
                                                  "";
}
