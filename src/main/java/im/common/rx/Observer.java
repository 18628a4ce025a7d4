/*
 * Callback contract for a stream of values: onNext receives each value, while onCompleted and
 * onError signal the end or a failure.
 */
package im.common.rx;

public interface Observer<T>
{
    void onCompleted();

    void onError(Throwable value);

    void onNext(T value);

    String __PARANAMER_DATA = "onError java.lang.Throwable value \n" +
                              "onNext T value \n" +
                              "";
}
