/*
 * Keeps only the latest notification and replays it to each new subscriber, so the constructor's
 * onNext makes the initial value visible.
 */
package im.common.rx;

public class BehaviorSubject<T> extends BufferSubject<T>
{
  public static <T> BehaviorSubject<T> with(T initialValue)
  {
    return new BehaviorSubject<T>(initialValue);
  }
  // === SUBJECT BUFFERING OF HOT OBSERVABLE (CONTRACT) ===
  // ==============================================================
  @Override
  protected void onNextNotification(Notification<T> notification)
  {
    _lastNotification = notification;
  }
  @Override
  protected void onSubscribe(Observer<T> observer)
  {
    _lastNotification.accept(observer);
  }
  private BehaviorSubject(T value)
  {
    onNext(value);
  }
  /**
   * The constructor's onNext replaces this default straight away.
   */
  private Notification<T> _lastNotification = Notification.Create.onCompleted();
}
