package im.common.rx;

/**
 * Values added under their keys, observed through values(): a subscriber sees every value added, then the completion.
 */
public class ObservableMap<K, V>
{
    public static <K, V> ObservableMap<K, V> create()
    {
        return new ObservableMap<K, V>();
    }

    private final ReplaySubject<V> _values = ReplaySubject.create();

    private ObservableMap()
    {
    }

    public void add(K key, V value)
    {
        _values.onNext(value);
    }

    public void complete()
    {
        _values.onCompleted();
    }

    public Observable<V> values()
    {
        return _values;
    }
}
