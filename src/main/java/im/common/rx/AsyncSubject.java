/*
 * Holds one value and releases it only when the stream ends. onNext just stores the value.
 * onCompleted then sends that value and completion to every registered watcher, while onError
 * sends only the error. State is guarded by _lockObject, but observers are called outside the lock
 * on a copied list. Subscribers that arrive after the end receive the stored outcome at once.
 */
package im.common.rx;

import static im.common.Ensure.notNull;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.Safe;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class AsyncSubject<T> extends Subject<T>
{
  public static <T> AsyncSubject<T> create()
  {
    return new AsyncSubject<T>();
  }
  private boolean _hasValue;
  private boolean _isFinished;
  private final Object _lockObject = new Object();
  @Nullable
  private T _result;
  @Nullable
  private Throwable _theError;
  private final List<Watcher> _watchers = new ArrayList<Watcher>();

  // === SUBJECTIMPLEMENTATION ===
  // ==============================================================
  @Override
  public void onCompleted()
  {
    List<Watcher> watchers;
    synchronized (_lockObject){
      if (_isFinished) {
        throw ProgramError.withMessage("Oncompleted called twice");
      }
      if (!_hasValue) {
        throw ProgramError.withMessage("OnComppleted called before a value was set");
      }
      _isFinished = true;
      // Copying the list lets the callbacks run after the lock is released, and lets a watcher
      // remove itself during the loop without disturbing it.
      watchers = new ArrayList<Watcher>(_watchers);
    }
    T value = notNull(_result);
    for (Watcher watcher : watchers) {
      watcher.observer.onNext(value);
      watcher.observer.onCompleted();
    }
  }
  @Override
  public void onError(Throwable value)
  {
    List<Watcher> watchers;
    synchronized (_lockObject) {
      _isFinished = true;
      _theError = value;
      watchers = new ArrayList<Watcher>(_watchers);
    }
    for (Watcher watcher : watchers) {
      watcher.observer.onError(value);
    }
  }
  @Override
  public void onNext(T value)
  {
    synchronized (_lockObject) {
      if (_hasValue) {
        throw ProgramError.withMessage("Onnext called twice, with %s and %s", Safe.string(_result), Safe.string(value));
      }
      _hasValue = true;
      _result = value;
    }
  }
  @Override
  public Disposable subscribe(Observer<T> observer)
  {
    synchronized (_lockObject) {
      // Once the subject is finished, nothing is registered: the stored outcome is replayed
      // straight away and a do-nothing token is returned.
      if (!_isFinished) {
        Watcher newWatcher = new Watcher(observer);
        _watchers.add(newWatcher);
        return newWatcher;
      }
    }
    // A null error means the subject ended through onCompleted, so the stored value and then
    // completion are sent.
    if (_theError == null) {
      observer.onNext(notNull(_result));
      observer.onCompleted();
    }
    else {
      observer.onError(notNull(_theError));
    }
    return new DisposerFake();
  }
  // === HIDDEN ===
  // ==============================================================
  private AsyncSubject()
  {
  }
  // === INNER CLASSES ===
  // ==============================================================
  private class Watcher implements Disposable
  {
    public Watcher(Observer<T> observer)
    {
      this.observer = observer;
    }
    @Override
    public void close()
    {
      synchronized (_lockObject) {
        // Watcher keeps identity equality, so this removes exactly this subscription; a second
        // close finds nothing to remove.
        _watchers.remove(this);
      }
    }
    public final Observer<T> observer;
  }
}
