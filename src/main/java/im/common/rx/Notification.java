/*
 * Instances come only from the Create factories, which build one private subclass per Kind. Each
 * subclass replays its call through accept and reports it through kind. The base class defaults to
 * no value and no exception, so only the OnNext variant reports hasValue, only the OnError variant
 * returns an exception, and value() throws for every variant except OnNext.
 */
package im.common.rx;

import im.common.ProgramError;
import im.common.StringEx;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

// A recorded onNext, onError or onCompleted call that can be replayed to an observer.
public abstract class Notification<T>
{
  /**
   * Delivers the recorded call to the observer, calling exactly one of onNext, onError or
   * onCompleted.
   */
  abstract public void accept(Observer<T> observer);
  @Nullable
  public Throwable exception()
  {
    return null;
  }
  public boolean hasValue()
  {
    return false;
  }
  public abstract Kind kind();
  /**
   * Callers should check hasValue first, because the base implementation throws.
   */
  public T value()
  {
    throw ProgramError.withMessage("Notification has no value");
  }
  public static class Create{
    public static <T> Notification<T> onCompleted()
    {
      return new OnCompletedNotification<T>();
    }
    public static <T> Notification<T> onError(Throwable error)
    {
      return new OnErrorNotification<T>(error);
    }
    public static <T> Notification<T> onNext(T value)
    {
      return new OnNextNotification<T>(value);
    }
    private static class OnCompletedNotification<T> extends Notification<T>
    {
      @Override
      public void accept(Observer<T> observer)
      {
        observer.onCompleted();
      }
      @Override
      public Kind kind()
      {
        return Kind.OnCompleted;
      }
      @Override
      public String toString()
      {
        return "onCompleted";
      }
    }
    private static class OnErrorNotification<T> extends Notification<T>
    {
      public OnErrorNotification(Throwable exception)
      {
        _exception = exception;
      }
      @Override
      public void accept(Observer<T> observer)
      {
        observer.onError(_exception);
      }
      @Override
      @Nullable
      public Throwable exception()
      {
        return _exception;
      }
      @Override
      public Kind kind()
      {
        return Kind.OnError;
      }
      @Override
      public String toString()
      {
        // The error text is shortened by StringEx.leftElipsis with a limit of 80, twice the limit
        // used for values.
        return "onError(" + StringEx.leftElipsis(_exception, 80) + ")";
      }
      private final Throwable _exception;
    }
    private static class OnNextNotification<T> extends Notification<T>
    {
      public OnNextNotification(T value)
      {
        _value = value;
      }
      @Override
      public void accept(Observer<T> observer)
      {
        observer.onNext(_value);
      }
      @Override
      public boolean hasValue()
      {
        return true;
      }
      @Override
      public Kind kind()
      {
        return Kind.OnNext;
      }
      @Override
      public String toString()
      {
        // The value is shortened by StringEx.leftElipsis with a limit of 40.
        return "onNext(" + StringEx.leftElipsis(_value, 40) + ")";
      }
      @Override
      public T value()
      {
        return _value;
      }
      private final T _value;
    }
    /**
     * A private constructor keeps Create a holder of static factories only.
     */
    private Create()
    {
    }
  }
  public enum Kind {
    OnCompleted,OnError,OnNext
  }
  public static class NotificationTests extends TestBase
  {
    @Test
    public void testKind()
    {
      assertEquals("OnNext",Kind.OnNext.toString());
    }
  }
}
