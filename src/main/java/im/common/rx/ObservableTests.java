/*
 * Unit tests that pin down the expected event sequences of the reactive types: Subject fan-out,
 * the Observable factories fromArray, fromIterable, error and generate, the blocking accessors
 * first, last and toList, and the operators materialize, dematerialize, observeOn and take. Most
 * tests build a source, subscribe an ObservableTester to it and compare the tester's rendered log
 * of onNext, onError and onCompleted calls with an expected string. Tests that cancel from inside
 * a callback keep the handle in a DeferredDisposer or a one-element array, because the Disposable
 * only exists after subscribe returns.
 */
package im.common.rx;

import com.google.common.collect.ImmutableList;

import im.common.Disposable;
import im.common.Ensure;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;
import im.common.threading.WaitFlag;
import im.common.time.StopWatch;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Ignore;
import org.junit.Test;

public class ObservableTests extends TestBase
{
    @Test
    public void testObserversThatUnsubscribeOnTheirValue()
    {
        Subject<String> subject = Subject.create();
        final List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 2; i++)
        {
            // A one-element array lets the anonymous observer reach its own Disposable, which is
            // assigned only after subscribe returns.
            final Disposable[] subscription = new Disposable[1];
            subscription[0] = subject.subscribe(new Actions.Action1<String>()
            {
                @Override
                public void run(String value)
                {
                    seen.add(value);
                    subscription[0].close();
                }
            });
        }
        // Both observers close themselves while "a" is being delivered. SubjectSimple iterates
        // over a snapshot of its observers, so the second observer still gets "a" and the list
        // holds two entries.
        subject.onNext("a");
        assertEquals("[a, a]", seen.toString());
    }

    @Test
    public void testDematerialize()
    {
        Observable<String> sourceRaw = Observable.fromArray("a", "b", "c");

        // Wrapping each event as a Notification and unwrapping it again should give the same log
        // as the plain source in testFromArray.
        Observable<String> source = sourceRaw.materialize().dematerialize();

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: a; onNext: b; onNext: c; onCompleted",
            tester.waitForString());
    }

    @Test
    public void testFirst()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c", "d");

        String first = source.first();

        assertEquals("a", first);
    }

    @Test
    public void testFirstBlocking()
    {
        // The source sleeps before emitting and never calls onCompleted, so first must return on
        // the first value and not wait for completion.
        Observable<String> source = new Observable<String>()
        {
            @Override
            public Disposable subscribe(Observer<String> observer)
            {
                ThreadEx.sleep(1000);
                observer.onNext("a");
                return Disposable.empty;
            }
        };

        StopWatch stopwatch = StopWatch.start();
        String first = source.first();

        assertEquals("a", first);
        // The source delays by 1000 ms, and the check only needs more than 500 ms. This shows
        // first blocked until the value arrived, with room for timer slack.
        assertTrue(stopwatch.elapsed().isGreaterThan(TimeSpan.fromMilliseconds(500)));
    }

    @Test
    public void testFirstWithError()
    {
        final Observable<String> source = Observable.error(new Exception("die"));

        // first on a source that fails at once must throw, and not return null or hang.
        expectProgramError(
            "An immediate error should propagate the exception",
            new Code()
            {
                @Override
                public void run()
                    throws Throwable
                {
                    source.first();
                }
            });
    }

    @Test
    public void testFromArray()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c");

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: a; onNext: b; onNext: c; onCompleted",
            tester.waitForString());
    }

    @Test
    @Ignore
    public void testFromIterableSchedule()
    {
        List<String> list = ImmutableList.of("a", "b", "c", "d", "e");
        Observable<String> source = Observable.fromIterable(Ensure.notNull(list), Scheduler.newThread);

        final StringBuilder log = new StringBuilder();
        // The DeferredDisposer is filled in after subscribe returns, so the observer can cancel
        // from inside onNext once it has counted two values.
        final DeferredDisposer subscription = DeferredDisposer.create();

        subscription.setTo(source.subscribe(new ObserverBase<String>()
        {
            int count = 0;

            @Override
            public void onNext(String value)
            {
                log.append("onNext(" + value + ");");

                if (++count == 2)
                    subscription.close();
            }
        }));

        ThreadEx.sleep(1000);

        // Only the first two of five items may be logged once the subscription closes on the
        // second.
        assertEquals("onNext(a);onNext(b);", log.toString());
    }

    @Test
    public void testGenerate()
    {
        Observable<String> source = testGenerator();

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        // The generator below starts at 1 and stops when the value reaches 4, so exactly #1, #2
        // and #3 are emitted before completion.
        assertEquals(
            "onNext: #1; onNext: #2; onNext: #3; onCompleted",
            tester.waitForString());
    }

    @Test
    @Ignore
    public void testGenerateWithUnsubscribe()
    {
        Observable<String> source = testGenerator();

        final StringBuilder log = new StringBuilder();
        final DeferredDisposer subscription = DeferredDisposer.create();

        subscription.setTo(source.subscribe(new ObserverBase<String>()
        {
            @Override
            public void onCompleted()
            {
                log.append("onCompleted;");
            }

            @Override
            public void onError(Throwable error)
            {
                log.append("onError;");
            }

            @Override
            public void onNext(String value)
            {
                log.append("onNext(" + value + ");");
                // The subscription closes on the first value, so neither more values nor a
                // terminal event should be logged.
                subscription.close();
            }
        }));

        ThreadEx.sleep(1000);

        assertEquals("onNext(#1);", log.toString());
    }

    private Observable<String> testGenerator()
    {
        // Arguments in order: initial state, continue-condition, state step and state-to-value
        // mapping. Trace: 1 passes (1 < 4) and gives "#1", and so on until the step yields 4,
        // which fails the condition and ends the sequence.
        return Observable.generate(
            Integer.valueOf(1),
            new Functions.Func1<Integer, Boolean>()
            {
                @Override
                public Boolean apply(Integer input)
                {
                    return input < 4;
                }
            },
            new Functions.Func1<Integer, Integer>()
            {
                @Override
                public Integer apply(Integer input)
                {
                    return Integer.valueOf(input + 1);
                }
            },
            new Functions.Func1<Integer, String>()
            {
                @Override
                public String apply(Integer input)
                {
                    return "#" + input;
                }
            },
            Scheduler.threadPool);
    }

    @Test
    public void testLast()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c", "d");

        assertEquals("d", source.last());
    }

    @Test
    public void testLastWithError()
    {
        final Observable<String> source = new Observable<String>()
        {
            @Override
            public Disposable subscribe(Observer<String> observer)
            {
                observer.onNext("a");
                observer.onNext("b");
                // The error comes after two values, so last must throw and not return "b".
                observer.onError(new Exception("die"));
                return Disposable.empty;
            }
        };

        expectProgramError(
            "An error should propagate the exception",
            new Code()
            {
                @Override
                public void run()
                    throws Throwable
                {
                    source.last();
                }
            });
    }

    @Test
    public void testMaterialize()
    {
        // materialize turns every event, completion included, into an onNext carrying a
        // Notification, so the log shows four values.
        ObservableTester<Notification<String>> tester = ObservableTester.subscribeTo(Observable.fromArray("a", "b", "c").materialize());

        assertEquals(
            "onNext: onNext(a); onNext: onNext(b); onNext: onNext(c); onNext: onCompleted",
            tester.logString());
    }

    @Test
    public void testMaterializeError()
    {
        // The source's error becomes one Notification value, rendered with the exception's
        // toString.
        Observable<Notification<String>> source = Observable.<String>error(new Exception("hi")).materialize();
        ObservableTester<Notification<String>> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: onError(java.lang.Exception: hi)",
            tester.logString());
    }

    @Test
    public void testObservableMap()
    {
        ObservableMap<Integer, String> map = ObservableMap.create();
        map.add(1, "green");
        map.complete();

        // After one add and complete, values().toList() is expected to give exactly one element.
        List<String> values = map.values().toList();
        assertEquals(1, values.size());
    }

    @Test
    public void testObserveOn()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c").observeOn(Scheduler.immediate);

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: a; onNext: b; onNext: c; onCompleted",
            tester.waitForString());
    }

    @Test
    public void testObserveOnNewThread()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c").observeOn(Scheduler.newThread);

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: a; onNext: b; onNext: c; onCompleted",
            tester.waitForString());
    }

    @Test
    public void testObserveOnThreadPool()
    {
        Observable<Integer> ticker = new Observable<Integer>()
        {
            @Override
            public Disposable subscribe(final Observer<Integer> observer)
            {
                // The producer emits 0..9999 and then completes on its own thread, separate from
                // both the test thread and the observeOn thread.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        for (int i = 0; i < 10000; ++i)
                        {
                            observer.onNext(i);
                        }

                        observer.onCompleted();
                    }
                }.start();

                return Disposable.empty;
            }
        };

        // Initial capacity covers all 10000 values, so the list does not grow while the callback
        // holds its lock.
        final List<Integer> ticked = new ArrayList<>(10001);
        final WaitFlag waitFlag = WaitFlag.create();
        final AtomicInteger reEntryCount = new AtomicInteger();

        ticker
            .observeOn(Scheduler.newThread)
            .subscribe(new ObserverBase<Integer>()
            {
                // The counter shows how many threads are inside onNext at once. A value above 1
                // after incrementing means two deliveries overlapped.
                private final AtomicInteger inOnNext = new AtomicInteger();

                @Override
                public void onCompleted()
                {
                    waitFlag.set();
                }

                @Override
                public void onNext(Integer value)
                {
                    int entries = inOnNext.incrementAndGet();

                    if (entries > 1)
                        reEntryCount.incrementAndGet();

                    // onNext runs on another thread than the assertions below, so adds are
                    // synchronized on the list.
                    synchronized (ticked)
                    {
                        ticked.add(value);
                    }

                    inOnNext.decrementAndGet();
                }
            });

        // Blocks the test thread until onCompleted sets the flag, so the list is complete before
        // it is checked.
        waitFlag.waitFor();

        System.out.println("Number of re-entries " + reEntryCount);

        assertEquals(10000, ticked.size());

        for (int i = 0; i < ticked.size(); ++i)
        {
            // Each value must sit at its own index, so observeOn has to keep the producer's order
            // as well as avoid overlapping calls.
            assertEquals(i, ticked.get(i).intValue());
        }

        assertEquals(0, reEntryCount.get());
    }

    @Test
    public void testTake()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c", "d").take(2);

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: a; onNext: b; onCompleted",
            tester.waitForString());

        // toList subscribes to the same taken source again and must give the same two items, so
        // take holds no state across subscriptions.
        List<String> two = source.toList();

        assertEquals("a", two.get(0));
        assertEquals("b", two.get(1));
        assertEquals(2, two.size());
    }

    @Test
    public void testTakeAll()
    {
        // A limit larger than the source's four items lets everything through, and completion
        // comes from the source.
        Observable<String> source = Observable.fromArray("a", "b", "c", "d").take(11);

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        assertEquals(
            "onNext: a; onNext: b; onNext: c; onNext: d; onCompleted",
            tester.waitForString());
    }

    @Test
    public void testTakeError()
    {
        Observable<String> source = new Observable<String>()
        {
            @Override
            public Disposable subscribe(Observer<String> observer)
            {
                observer.onNext("a");
                observer.onNext("b");
                observer.onError(new Exception("die"));
                return Disposable.empty;
            }
        }.take(2);

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);
        // take(2) completes after the second value, so the source's later error never reaches the
        // tester.
        assertEquals("onNext: a; onNext: b; onCompleted", tester.waitForString());
    }

    @Test
    public void testTakeErrorLong()
    {
        Observable<String> source = new Observable<String>()
        {
            @Override
            public Disposable subscribe(Observer<String> observer)
            {
                observer.onNext("a");
                observer.onNext("b");
                observer.onError(new Exception("die"));
                return Disposable.empty;
            }
        }.take(3);

        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        // take(3) never reaches its limit before the error, so the error is passed on in place of
        // completion.
        assertEquals(
            "onNext: a; onNext: b; onError: Exception",
            tester.waitForString());
    }

    @Test
    public void testTakeZero()
    {
        Observable<String> source = Observable.fromArray("a", "b", "c", "d").take(0);
        ObservableTester<String> tester = ObservableTester.subscribeTo(source);

        // A limit of zero completes at once without emitting any value.
        assertEquals("onCompleted", tester.waitForString());
    }

    public static final String __PARANAMER_DATA = "";
}
