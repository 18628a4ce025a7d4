/*
 * Static list helpers built on Guava and java.util.Collections: creating, read-only wrapping,
 * converting to arrays and lists, and removing one element.
 */
package im.common.collections;

import com.google.common.collect.Lists;

import im.common.Ensure;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

public class ListEx {

    // @formatter:off
    public static <T> List<T>
    empty() {
        return Ensure.notNull(Collections.<T>emptyList());
    }
    // @formatter:on

    public static <T> List<T>
    from(T... values) {
        return Ensure.notNull(Lists.newArrayList(values));
    }

    public static <T> List<T>
    readOnly(List<? extends T> list) {
        return Ensure.notNull(Collections.<T>unmodifiableList(list));
    }

    @Nullable public static <T> T
    removeAny(List<T> list) {
        if (list instanceof Deque) {
            // A Deque gives up its head through pollFirst, and any other list loses its last
            // element. Both return null on an empty list.
            return ((Deque<T>) list).pollFirst();
        }

        int size = list.size();
        if (size <= 0) {
            return null;
        }

        return list.remove(size - 1);
    }

    public static <T> T[]
    toArray(List<T> list, Class<?> type) {
        // The array is created exactly list.size() long, so toArray fills it in place. type must
        // be the element type or a supertype of every element.
        return Ensure.notNull(list.toArray((T[]) Array.newInstance(type, list.size())));
    }

    public static <T> List<T>
    toList(Iterable<? extends T> iterable) {
        if (iterable instanceof List) {
            // Returns the same list object, not a copy, so callers share it. toNewList always
            // copies.
            return (List<T>) iterable;
        }

        return toNewList(iterable);
    }

    public static <T> List<T>
    toNewList(Iterable<? extends T> iterable) {
        return Ensure.notNull(Lists.newArrayList(iterable));
    }

    private ListEx() {
    }
}
