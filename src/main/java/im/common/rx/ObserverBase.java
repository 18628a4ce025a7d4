/*
 * Lets subclasses implement only onNext, because completion and error signals fall into empty
 * defaults unless overridden.
 */
package im.common.rx;

public abstract class ObserverBase<T> implements Observer<T>
{
    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable error)
    {
    }

    @Override
    public abstract void onNext(T value);

    public static final String __PARANAMER_DATA = "onError java.lang.Throwable error \n" +
                                                  "onNext T value \n" +
                                                  "";
}
