/*
 * Minimal iterators: one yields a single value, one yields nothing, and one yields a head value
 * followed by everything from an Iterable. Each extends IteratorBase, whose remove always throws a
 * ProgramError, so none of them can delete elements. The single and chaining iterators use a null
 * field as the "already returned" marker, so a null value counts as absent. The static methods at
 * the bottom are the only way to create them.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.junit.Test;

public class IteratorEx {

    /**
     * Yields _value first and then switches to the rest. When the rest's iterator is itself a
     * ChainingIterator, that iterator's head and rest are adopted instead of being wrapped. For
     * chain(1, X), where X's iterator is chain(2, list), next returns 1 and takes over head 2 with
     * rest list. The following next returns 2 and then delegates to list's own iterator.
     */
    private static class ChainingIterator<T> extends IteratorBase<T> {

        private @Nullable T _value;
        private Iterable<T> _restOfValues;

        /**
         * This stays null until the head has been returned; hasNext and next only reach it once
         * _value has been cleared.
         */
        private @Nullable Iterator<T> _nextIterator;

        // @formatter:off
        public
        ChainingIterator(T value, Iterable<T> values) {
            _value = value;
            _restOfValues = values;
        }
        // @formatter:on

        @Override public boolean
        hasNext() {
            // The constructor's value must be non-null. A null head sends hasNext straight to
            // _nextIterator, which has not been set yet.
            if (_value != null) {
                return true;
            }

            return Ensure.notNull(_nextIterator).hasNext();
        }

        @Override public @Nullable T
        next() {
            T result = _value;
            if (result != null) {

                // The rest's iterator is created only now, after the head is handed out, so an
                // unvisited rest is never asked for an iterator.
                Iterator<T> next = _restOfValues.iterator();

                if (next instanceof ChainingIterator) {
                    ChainingIterator<T> asChain = (ChainingIterator<T>) next;
                    _value = asChain._value;
                    _restOfValues = asChain._restOfValues;
                }
                else {
                    _value = null;
                    // Setting _value to null is what routes every later hasNext and next call to
                    // this iterator.
                    _nextIterator = next;
                }

                return result;
            }

            return Ensure.notNull(_nextIterator).next();
        }
    }

    private static class EmptyIterator<T> extends IteratorBase<T> {

        // @formatter:off
        @Override  public boolean
        hasNext() {
            return false;
        }
        // @formatter:on

        // @formatter:off
        @Override public T
        next() {
            throw new NoSuchElementException();
        }
        // @formatter:on
    }

    /**
     * Shared base class that supplies remove, so each subclass only implements hasNext and next.
     */
    public static abstract class IteratorBase<T> implements Iterator<T> {
        @Override
        public void remove() {
            throw ProgramError.withMessage("Removing from an iterator is just evil");
        }
    }

    private static class SingleIterator<T> extends IteratorBase<T> {

        private @Nullable T _value;

        // @formatter:off
        public
        SingleIterator(T value) {
            _value = value;
        }
        // @formatter:on

        // @formatter:off
        @Override public boolean
        hasNext() {
            // Null marks the value as consumed, so single(null) yields no elements at all.
            return _value != null;
        }
        // @formatter:on

        // @formatter:off
        @Override public T
        next() {
            T result = _value;
            if (result == null) {
                throw new NoSuchElementException();
            }

            // Clearing the field makes the iterator one-shot; after one next, hasNext returns
            // false.
            _value = null;
            return result;
        }
        // @formatter:on
    }

    public static class Tests extends TestBase {

        @Test public void
        testSingleIterator() {
            StringBuffer buffer = new StringBuffer();

            for (String value : IterableEx.single("hello")) {
                buffer.append(value);
            }

            assertEquals("hello", buffer.toString());
        }
    }

    // @formatter:off
    public static <T> Iterator<T>
    chain(T value, Iterable<T> values) {
        return new ChainingIterator<>(value, values);
    }
    // @formatter:on


    // @formatter:off
    public static <T> Iterator<T>
    empty() {
        return new EmptyIterator<>();
    }
    // @formatter:on

    // @formatter:off
    public static <T> Iterator<T>
    single(T value) {
        return new SingleIterator<>(value);
    }
    // @formatter:on

    private IteratorEx() {
    }
}
