/*
 * Records each notification from a subscribed observable as a text entry, so a test can compare
 * the whole sequence as one string. onCompleted and onError set a wait flag that waitForString
 * blocks on before joining the log; entries are added and read under the tester's lock.
 */
package im.common.rx;

import im.common.threading.WaitFlag;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes to an observable and logs what it sees, as "onNext: a; onNext: b; onError: Exception; onCompleted".
 */
public class ObservableTester<T> implements Observer<T>
{
    public static <T> ObservableTester<T> subscribeTo(Observable<T> source)
    {
        ObservableTester<T> tester = new ObservableTester<T>();
        tester._subscription.setTo(source.subscribe(tester));
        return tester;
    }

    private final List<String> _log = new ArrayList<>();
    private final WaitFlag _finished = WaitFlag.create();
    private final DeferredDisposer _subscription = DeferredDisposer.create();

    private ObservableTester()
    {
    }

    private synchronized void log(String entry)
    {
        _log.add(entry);
    }

    @Override
    public void onCompleted()
    {
        log("onCompleted");
        _finished.set();
    }

    @Override
    public void onError(Throwable value)
    {
        // Only the simple class name is logged, so an exception's message never changes the
        // compared string.
        log("onError: " + value.getClass().getSimpleName());
        _finished.set();
    }

    @Override
    public void onNext(T value)
    {
        // Does not set the flag, so waiting continues past values.
        log("onNext: " + value);
    }

    public void closeSubscription()
    {
        _subscription.close();
    }

    public synchronized String logString()
    {
        return String.join("; ", _log);
    }

    /**
     * Waits for onCompleted or onError, then gives the log.
     */
    public String waitForString()
    {
        // Blocks indefinitely if the source never completes or errors.
        _finished.waitFor();
        return logString();
    }
}
