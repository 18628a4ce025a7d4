/*
 * An Observable that only fails: every subscribe synchronously calls onError with the stored error
 * and returns the empty Disposable.
 */
package im.common.rx;

import static im.common.Ensure.notNull;

import im.common.Disposable;

class ErrorObservable<T> extends Observable<T> {
  public ErrorObservable(Throwable error)
  {
    this.error = error;
  }
  
  private final Throwable error;
  @Override
  public Disposable subscribe(Observer<T> observer)
  {
    observer.onError(notNull(error));
    return notNull(Disposable.empty);
  }
}
