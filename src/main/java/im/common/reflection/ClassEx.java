/*
 * Wraps a Class object to offer reflective helpers. The factories build a wrapper from a class,
 * from an object's runtime class or from an annotation's type. The instance methods search the
 * wrapped class's public member classes or construct the class through a public constructor.
 */
package im.common.reflection;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

import javax.annotation.Nullable;

public class ClassEx
{
  private final Class<?> _theClass;

  public static ClassEx forAnnotation(final Annotation theAnnotation)
  {
    return on(Ensure.notNull(theAnnotation.annotationType()));
  }

  public static ClassEx of(final Object value)
  {
    return on(Ensure.notNull(value.getClass()));
  }

  public static ClassEx on(final Class<?> theClass)
  {
    return new ClassEx(theClass);
  }

  private ClassEx(final Class<?> theClass)
  {
    _theClass = theClass;
  }

  @Nullable public ClassEx childThatImplements(final Class<?> baseType)
  {
    // getClasses yields the public member classes, including inherited ones; the first one
    // assignable to baseType is returned, and null means none matched.
    for (final Class<?> subclass : _theClass.getClasses()) {
      if (baseType.isAssignableFrom(subclass)) {
        return on(Ensure.notNull(subclass));
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T create(final Object ... arguments)
  {
    try {
      // Constructors are matched by parameter count alone, so the first public constructor with as
      // many parameters as arguments is invoked; reflection failures, such as argument types it
      // cannot accept, are rethrown through ProgramError.insteadOf.
      for (Constructor<?> constructor : _theClass.getConstructors()) {
        if (constructor.getParameterTypes().length == arguments.length) {
          return (T)Ensure.notNull(constructor.newInstance(arguments));
        }
      }
      throw ProgramError.withMessage("Couldn't find anything matching (%s)", Safe.string(arguments));
    }
    catch (final Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  @Nullable public ClassEx findChildNamed(final String name)
  {
    for (final Class<?> subclass : _theClass.getClasses()) {
      if (subclass.getName().equals(name)) {
        return on(subclass);
      }
    }
    return null;
  }
}
