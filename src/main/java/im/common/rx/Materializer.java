package im.common.rx;

/**
 * Used to convert observations back and forth between an observable and the equivalent observable
 * of notifications.
 */
class Materializer<T> implements Observer<T>
{
  public Materializer(Observer<Notification<T>> observer)
  {
    _observer = observer;
  }
  // === IMPLEMENTATION ===
  // ==============================================================
  @Override
  public void onCompleted()
  {
    _observer.onNext(Notification.Create.<T>onCompleted());
  }
  @Override
  public void onError(Throwable exception)
  {
    _observer.onNext(Notification.Create.<T>onError(exception));
  }
  @Override
  public void onNext(T value)
  {
    _observer.onNext(Notification.Create.onNext(value));
  }
  // === MEMBERS ===
  // ==============================================================
  final Observer<Notification<T>> _observer;
}
