/*
 * Removes and returns one element of a collection, or null when it is empty. Lists go to
 * ListEx.removeAny, and any other collection loses the first element its iterator yields.
 */
package im.common.collections;

import im.common.ProgramError;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class CollectionEx {

    // @formatter:off
    @Nullable public static <T> T
    removeAny(Collection<T> collection) {
    // @formatter:on

        if (collection instanceof List) {
            return ListEx.removeAny((List<T>) collection);
        }

        Iterator<T> iter = collection.iterator();
        if (!iter.hasNext()) {
            return null;
        }

        T item = iter.next();
        // The result of remove is checked, so an element the iterator yields that the collection
        // then fails to remove raises an error instead of being returned while it is still
        // present.
        if (!collection.remove(item)) {
            throw ProgramError.withMessage("Collection is in an unexpected state");
        }

        return item;
    }

    private CollectionEx() {
    }
}
