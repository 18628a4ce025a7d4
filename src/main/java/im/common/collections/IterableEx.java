/*
 * Static helpers over Iterable: wrapping one value as an Iterable, passing an Iterable to
 * Observable.fromIterable, and joining items into text. The three shorter toString overloads all
 * delegate to the four-argument form, defaulting the delimiter to ", " and the limit to
 * Integer.MAX_VALUE.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.rx.Observable;

import java.util.Iterator;

import javax.annotation.Nullable;

public class IterableEx {

    // @formatter:off
    public static <T> Iterable<T>
    single(T value) {
    // @formatter:on

        return new Iterable<T>() {
            @Override public Iterator<T>
            iterator() {
                // Each call to iterator() asks IteratorEx.single again rather than sharing one
                // iterator across calls.
                return IteratorEx.single(value);
            }
        };
    }

    // @formatter:off
    public static <T> Observable<T>
    toObservable(Iterable<T> iterable) {
    // @formatter:on

        return Observable.fromIterable(iterable);
    }

    // @formatter:off
    public static <T> String
    toString(@Nullable Iterable<T> list) {
        return toString(list, ", ", Integer.MAX_VALUE);
    }
    // @formatter:on

    // @formatter:off
    public static <T> String
    toString(@Nullable Iterable<T> list, int maximumItems) {
        return toString(list, ", ", maximumItems);
    }
    // @formatter:on


    // @formatter:off
    public static <T> String
    toString(@Nullable Iterable<T> list, String delimiter) {
        return toString(list, delimiter, Integer.MAX_VALUE);
    }
    // @formatter:on

    // @formatter:off
    public static <T> String
    toString(@Nullable Iterable<T> list, String delimiter, int maximumItems) {
        // @formatter:on

        if (list == null) return "";

        StringBuilder output = new StringBuilder();

        // Turns true after the first item, so the delimiter goes only between items, e.g. "a, b,
        // c" with no trailing separator.
        boolean middle = false;
        int itemsLeft = maximumItems;
        for (T item : list) {
            // Decrementing before the check lets exactly maximumItems items through: with a limit
            // of 2 and items a, b, c the counter reaches 1, 0, then -1 at c and stops. A limit of
            // 0 or less yields "".
            --itemsLeft;
            if (itemsLeft < 0) break;

            if (middle) {
                output.append(delimiter);
            }
            else {
                middle = true;
            }

            output.append(item);
        }

        return Ensure.notNull(output.toString());
    }

    /**
     * The private constructor prevents instances, so only the static methods are used.
     */
    private IterableEx() {
    }
}
