/*
 * Wraps an array as a List through Arrays.asList, a fixed-size view backed by that array.
 */
package im.common.collections;

import im.common.Ensure;

import java.util.Arrays;
import java.util.List;

public class ArrayEx {

    public static <T> List<T>
    toList(T[] array) {
        return Ensure.notNull(Arrays.asList(array));
    }

    private ArrayEx() {
    }
}
