/*
 * Provides a small push-based stream: a source calls onNext on its observer for each value, then
 * onCompleted or onError. Factories such as fromIterable and generate run their loop through a
 * Scheduler and stop when the Disposable from subscribe sets a cancel flag; fromSync runs inside
 * subscribe. Operators such as take, where, observeOn, materialize and dematerialize wrap the
 * source in a new Observable that subscribes to it and passes changed events on. The blocking
 * methods first, last, single and toList subscribe and wait, with no time limit, for the end of
 * the stream.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.collections.ArrayEx;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.threading.CancelFlag;
import im.common.threading.FutureValue;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A source of values that observers subscribe to: any number of onNext calls, then onCompleted or onError.
 */
public abstract class Observable<T>
{
    /**
     * Each call starts a new subscription, so every subscriber gets its own run of the source.
     */
    public abstract Disposable subscribe(Observer<T> observer);

    /**
     * Wraps the action in an ObserverBase that supplies the other callbacks, so only values reach
     * the action.
     */
    public Disposable subscribe(final Actions.Action1<T> onNext)
    {
        return subscribe(new ObserverBase<T>()
        {
            @Override
            public void onNext(T value)
            {
                onNext.run(value);
            }
        });
    }

    @SafeVarargs
    public static <T> Observable<T> fromArray(T... values)
    {
        return fromIterable(ArrayEx.toList(values));
    }

    public static <T> Observable<T> fromIterable(Iterable<T> iterable)
    {
        return fromIterable(iterable, Scheduler.immediate);
    }

    /**
     * The whole loop is one scheduled action; disposing only sets the flag, which is checked
     * before each value, and a cancelled loop sends no onCompleted.
     */
    public static <T> Observable<T> fromIterable(final Iterable<T> iterable, final Scheduler scheduler)
    {
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(final Observer<T> observer)
            {
                final CancelFlag unsubscribed = CancelFlag.create();
                scheduler.schedule(new Actions.Action()
                {
                    @Override
                    public void run()
                    {
                        // The iterable is walked again for every subscriber, so it must be
                        // iterable more than once for more than one subscriber.
                        for (T value : iterable)
                        {
                            if (unsubscribed.isSet())
                                return;
                            observer.onNext(value);
                        }
                        if (!unsubscribed.isSet())
                            observer.onCompleted();
                    }
                });
                return Disposables.cancel(unsubscribed);
            }
        };
    }

    /**
     * Runs the function when subscribed to, giving its value or its error.
     */
    public static <T> Observable<T> fromSync(final Functions.Func<T> function)
    {
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(Observer<T> observer)
            {
                // The function runs on the subscribing thread, once per subscription, and
                // everything is sent before subscribe returns.
                T value;
                try
                {
                    // Any Throwable from the function, errors included, becomes onError; the
                    // observer's own onNext and onCompleted stay outside the try, so their
                    // exceptions are not turned into onError.
                    value = function.run();
                }
                catch (Throwable theError)
                {
                    observer.onError(theError);
                    // Everything is already delivered, so there is nothing to cancel.
                    return Disposable.empty;
                }
                observer.onNext(value);
                observer.onCompleted();
                return Disposable.empty;
            }
        };
    }

    public static <T> Observable<T> error(Throwable error)
    {
        return new ErrorObservable<T>(error);
    }

    /**
     * Starting from initial, gives result(state) and moves on with iterate(state) for as long as condition(state) holds.
     */
    public static <TState, TResult> Observable<TResult> generate(
        final TState initial,
        final Functions.Func1<TState, Boolean> condition,
        final Functions.Func1<TState, TState> iterate,
        final Functions.Func1<TState, TResult> result,
        final Scheduler scheduler)
    {
        return new Observable<TResult>()
        {
            @Override
            public Disposable subscribe(final Observer<TResult> observer)
            {
                final CancelFlag unsubscribed = CancelFlag.create();
                scheduler.schedule(new Actions.Action()
                {
                    @Override
                    public void run()
                    {
                        // With initial 0, condition s < 3, iterate s + 1 and result s * 10 the
                        // observer gets 0, 10 and 20, then onCompleted.
                        for (TState state = initial; condition.apply(state); state = iterate.apply(state))
                        {
                            // Checked after the condition, so a cancelled run stops without
                            // sending the value for that state.
                            if (unsubscribed.isSet())
                                return;
                            observer.onNext(result.apply(state));
                        }
                        if (!unsubscribed.isSet())
                            observer.onCompleted();
                    }
                });
                return Disposables.cancel(unsubscribed);
            }
        };
    }

    /**
     * Blocks until the first value.
     */
    public T first()
    {
        // A source that completes with no value makes single throw, reporting 0 values.
        return take(1).single();
    }

    /**
     * Blocks until completion, giving the last value.
     */
    public T last()
    {
        List<T> values = toList();
        // Fails on an empty stream instead of returning null.
        if (values.isEmpty())
            throw ProgramError.withMessage("The observable completed without a value");
        return values.get(values.size() - 1);
    }

    /**
     * Blocks until completion, giving the one value there was.
     */
    public T single()
    {
        List<T> values = toList();
        // A stream with two values fails here just as an empty one does.
        if (values.size() != 1)
            throw ProgramError.withMessage("Expected a single value but got %d", values.size());
        return values.get(0);
    }

    /**
     * Blocks until completion, giving all the values.
     */
    public List<T> toList()
    {
        final List<T> values = new ArrayList<>();
        // setFirstTime keeps only the first end event.
        final FutureValue<Notification<T>> end = FutureValue.create();
        subscribe(new Observer<T>()
        {
            @Override
            public void onCompleted()
            {
                end.setFirstTime(Notification.Create.<T>onCompleted());
            }

            @Override
            public void onError(Throwable error)
            {
                end.setFirstTime(Notification.Create.<T>onError(error));
            }

            @Override
            public void onNext(T value)
            {
                // Values may arrive on scheduler threads, so the list is only touched under its
                // own lock.
                synchronized (values)
                {
                    values.add(value);
                }
            }
        });
        // Waits forever; a stream that never ends blocks the caller forever.
        Throwable error = end.get(TimeSpan.forever).exception();
        if (error != null)
            throw ProgramError.insteadOf(error, "The observable failed");
        // Reading under the lock makes the values added on other threads visible to this one.
        synchronized (values)
        {
            return values;
        }
    }

    public Observable<T> take(final int count)
    {
        final Observable<T> source = this;
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(final Observer<T> observer)
            {
                final DeferredDisposer subscription = DeferredDisposer.create();
                // A count of zero or less completes at once without subscribing to the source.
                if (count <= 0)
                {
                    observer.onCompleted();
                    return subscription;
                }
                // With take(2) over 5, 6, 7: 5 leaves 1 remaining, 6 leaves 0 so completion is
                // sent and the source is cut off, and 7, if it still arrives, is dropped.
                subscription.setTo(source.subscribe(new Observer<T>()
                {
                    // Counts down the values still to pass; 0 means the stream has ended for this
                    // observer, so later events are ignored.
                    private int _remaining = count;

                    @Override
                    public synchronized void onCompleted()
                    {
                        // Completion or an error from the source is passed on only if take has not
                        // already ended the stream itself.
                        if (_remaining > 0)
                        {
                            _remaining = 0;
                            observer.onCompleted();
                        }
                    }

                    @Override
                    public synchronized void onError(Throwable error)
                    {
                        if (_remaining > 0)
                        {
                            _remaining = 0;
                            observer.onError(error);
                        }
                    }

                    @Override
                    public synchronized void onNext(T value)
                    {
                        if (_remaining <= 0)
                            return;
                        observer.onNext(value);
                        // Ends the stream itself after the last wanted value, without waiting for
                        // the source to complete.
                        if (--_remaining == 0)
                        {
                            observer.onCompleted();
                            subscription.close();
                        }
                    }
                }));
                return subscription;
            }
        };
    }

    public Observable<T> where(final Predicate<? super T> predicate)
    {
        final Observable<T> source = this;
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(final Observer<T> observer)
            {
                return source.subscribe(new Observer<T>()
                {
                    @Override
                    public void onCompleted()
                    {
                        observer.onCompleted();
                    }

                    @Override
                    public void onError(Throwable error)
                    {
                        observer.onError(error);
                    }

                    @Override
                    public void onNext(T value)
                    {
                        // Only values are filtered; completion and errors always pass.
                        if (predicate.apply(value))
                            observer.onNext(value);
                    }
                });
            }
        };
    }

    /**
     * Passes everything on through the scheduler, in order and one at a time.
     */
    public Observable<T> observeOn(final Scheduler scheduler)
    {
        final Observable<T> source = this;
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(final Observer<T> observer)
            {
                // Holds the pending notifications in arrival order; it is shared between the
                // source's threads and the scheduler, so it is only touched under its own lock.
                final LinkedList<Notification<T>> queue = new LinkedList<>();
                // The head of the queue is the notification being passed on; each one schedules the next
                final Actions.Action drain = new Actions.Action()
                {
                    @Override
                    public void run()
                    {
                        Notification<T> next;
                        synchronized (queue)
                        {
                            // Peeked, not removed: while the head is being delivered the queue is
                            // not empty, so arrivals do not schedule a second drain.
                            next = queue.peek();
                        }
                        try
                        {
                            // An exception from the observer still reaches the finally block
                            // below, so the queue keeps moving.
                            next.accept(observer);
                        }
                        finally
                        {
                            boolean more;
                            synchronized (queue)
                            {
                                // Removes the notification just delivered; if more have arrived,
                                // one new drain is scheduled for the next, which keeps delivery
                                // one at a time and in order.
                                queue.poll();
                                more = !queue.isEmpty();
                            }
                            if (more)
                                scheduler.schedule(this);
                        }
                    }
                };
                // Completion and errors are turned into notifications too, so they queue behind
                // the values before them.
                return source.subscribe(new Materializer<T>(new ObserverBase<Notification<T>>()
                {
                    @Override
                    public void onNext(Notification<T> notification)
                    {
                        boolean idle;
                        synchronized (queue)
                        {
                            // Only the arrival that finds the queue empty schedules a drain: when
                            // A arrives first it schedules, and B arriving while A is delivered
                            // only queues.
                            idle = queue.isEmpty();
                            queue.add(notification);
                        }
                        if (idle)
                            scheduler.schedule(drain);
                    }
                }));
            }
        };
    }

    /**
     * Each value, completion or error of the source reaches the observer as a Notification value.
     */
    public Observable<Notification<T>> materialize()
    {
        final Observable<T> source = this;
        return new Observable<Notification<T>>()
        {
            @Override
            public Disposable subscribe(Observer<Notification<T>> observer)
            {
                return source.subscribe(new Materializer<T>(observer));
            }
        };
    }

    /**
     * The reverse of materialize: each value, a Notification, is replayed to the observer.
     */
    @SuppressWarnings("unchecked")
    public <R> Observable<R> dematerialize()
    {
        final Observable<T> source = this;
        return new Observable<R>()
        {
            @Override
            public Disposable subscribe(final Observer<R> observer)
            {
                // Each value must really be a Notification of R; the unchecked cast above fails
                // with a ClassCastException otherwise.
                return source.subscribe(new ObserverBase<T>()
                {
                    @Override
                    public void onNext(T value)
                    {
                        ((Notification<R>) value).accept(observer);
                    }
                });
            }
        };
    }
}
