/*
 * Subject is both an Observer and an Observable: events pushed into it are forwarded to the
 * observers subscribed at that moment. create returns SubjectSimple, which stores each observer in
 * a map keyed by its Subscription handle and guards that map and a terminal flag with one lock.
 * After onCompleted or onError, later onNext, onCompleted and onError calls return without doing
 * anything. Closing a returned Subscription removes its entry, and subclasses can hook onSubscribe
 * and onUnsubscribe, which both run while the lock is held.
 */
package im.common.rx;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class Subject<T> extends Observable<T> implements Observer<T>
{
    public static <T> Subject<T> create()
    {
        return new SubjectSimple<T>();
    }

    protected static class SubjectSimple<T> extends Subject<T>
    {
        /**
         * Every delivery to observers happens while this lock is held. Emissions from different
         * threads are therefore serialized, and an observer that blocks also stalls other
         * emitters, subscribers and unsubscribers.
         */
        protected final Object _lockObject = new Object();
        protected final Map<Subscription, Observer<T>> _subscriptions = new HashMap<>();

        private boolean _terminal;

        /**
         * Runs inside the lock after the observer has been added, so any concurrent onNext must
         * wait until this hook finishes.
         */
        protected void onSubscribe(Observer<T> observer)
        {
        }

        protected void onUnsubscribe(Observer<T> observer)
        {
        }

        private void removeSubscription(Subscription disposer)
        {
            synchronized (_lockObject)
            {
                // remove returns null if the entry is already gone, so onUnsubscribe runs at most
                // once per subscription.
                Observer<T> observer = _subscriptions.remove(disposer);

                if (observer != null)
                    onUnsubscribe(observer);
            }
        }

        @Override
        public void onCompleted()
        {
            synchronized (_lockObject)
            {
                if (_terminal)
                    return;

                // Set before notifying, so an observer that calls back into this subject from its
                // terminal callback finds the flag set and returns.
                _terminal = true;

                // Iterates over a copy because an observer may close its subscription inside the
                // callback. Java monitors are reentrant, so that close removes from the live map
                // on the same thread, and everyone in the snapshot still gets the event.
                for (Observer<T> observer : new ArrayList<>(_subscriptions.values()))
                {
                    observer.onCompleted();
                }
            }
        }

        @Override
        public void onError(Throwable value)
        {
            synchronized (_lockObject)
            {
                if (_terminal)
                    return;

                _terminal = true;

                for (Observer<T> observer : new ArrayList<>(_subscriptions.values()))
                {
                    observer.onError(value);
                }
            }
        }

        @Override
        public void onNext(T value)
        {
            synchronized (_lockObject)
            {
                if (_terminal)
                    return;

                for (Observer<T> observer : new ArrayList<>(_subscriptions.values()))
                {
                    observer.onNext(value);
                }
            }
        }

        @Override
        public Disposable subscribe(final Observer<T> observer)
        {
            // Built outside the lock. Only the map insert and the hook need to be guarded.
            final Subscription subscription = new Subscription(this);

            synchronized (_lockObject)
            {
                _subscriptions.put(subscription, observer);
                onSubscribe(observer);
            }

            return subscription;
        }

        private static class Subscription extends Disposables.Once
        {
            @Nullable
            private SubjectSimple<?> _parent;

            public Subscription(SubjectSimple<?> parent)
            {
                _parent = parent;
            }

            @Override
            public void closeOnce()
            {
                // The field is read into a local and cleared before removal, so a repeated or
                // re-entrant close finds null and does nothing, and the closed handle no longer
                // references the subject.
                SubjectSimple<?> parent = _parent;

                if (parent != null)
                {
                    _parent = null;
                    parent.removeSubscription(this);
                }
            }

            public static final String __PARANAMER_DATA = "<init> im.common.rx.Subject$SubjectSimple parent \n" +
                                                          "";
        }

        public static final String __PARANAMER_DATA = "subscribe im.common.rx.Observer observer \n" +
                                                      "onError java.lang.Throwable value \n" +
                                                      "onNext T value \n" +
                                                      "onSubscribe im.common.rx.Observer observer \n" +
                                                      "onUnsubscribe im.common.rx.Observer observer \n" +
                                                      "";
    }

    public static final String __PARANAMER_DATA = "";
}
