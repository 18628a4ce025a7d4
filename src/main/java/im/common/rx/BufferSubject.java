/*
 * Turns each onNext, onError or onCompleted into a Notification through a Materializer and hands
 * it to NotificationObserver. Under the inherited lock, the subclass records the notification, and
 * a value-less notification marks the stream terminal. The notification is then delivered to every
 * current subscriber.
 */
package im.common.rx;

import static im.common.Ensure.notNull;

import java.util.ArrayList;

/**
 * Provides support for buffering values and replaying them to new subscribers.
 */
public abstract class BufferSubject<T> extends Subject.SubjectSimple<T>
{
  protected BufferSubject()
  {
    _queuer = new Materializer<T>(new NotificationObserver());
  }
  // === NOTIFICATIONBUFFERING ===
  // ==============================================================
  private class NotificationObserver extends ObserverBase<Notification<T>>
  {
    @Override
    public void onNext(Notification<T> value)
    {
      synchronized (_lockObject) {
        // After a completion or an error has been seen, any later notification is dropped.
        if (_terminal) {
          return;
        }
        onNextNotification(value);
        if (!value.hasValue()) {
          _terminal = true;
        }
        // Iterating over a copy keeps the loop stable if delivery changes the subscriptions;
        // delivery still happens while the lock is held.
        for(Observer<T> observer : new ArrayList<>(_subscriptions.values())) {
          value.accept(notNull(observer));
        }
      }
    }
  }
  /**
   * Subclass hook, called under the lock before delivery, for terminal notifications as well.
   */
  abstract protected void onNextNotification(Notification<T> notification);
  // === SUBJECTIMPLEMENTATION ===
  // ==============================================================
  @Override
  public void onCompleted()
  {
    _queuer.onCompleted();
  }
  @Override
  public void onError(Throwable value)
  {
    _queuer.onError(value);
  }
  @Override
  public void onNext(T value)
  {
    _queuer.onNext(value);
  }
  // === INTERNAL ===
  // ==============================================================
  private final Observer<T> _queuer;
  private boolean _terminal;
}
