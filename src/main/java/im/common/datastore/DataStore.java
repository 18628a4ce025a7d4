/*
 * Layers integer-key overloads and bulk reads over DataAccess, while subclasses supply keys,
 * remove and the typed accessors. Integer keys become decimal strings, so set(5, v) and set("5",
 * v) reach one entry, and both bulk reads map over keys().
 */
package im.common.datastore;

import im.common.Ensure;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public abstract class DataStore implements DataAccess {
    public static class Testing {
        public static DataStore create() {
            return DataStoreInMemory.create();
        }
    }

    public static class Tests extends TestBase {

        @Test
        public void testValuesAs() {
            DataStore store = Testing.create();
            store.set("a", "hello");
            store.set("b", "good");
            store.set("c", "yellow");

            LinqList<String> values = store.valuesAs(String.class);
            assertEquals(3, values.count());
        }
    }
    @Override
    public void close() {
    }

    /**
     * Delegates with the key's decimal string, so 42 is looked up as "42".
     */
    public <T> T get(int key, Class<T> type) {
        return get(Ensure.notNull(Integer.toString(key)), type);
    }

    public abstract LinqList<String> keys();

    /**
     * Each key is parsed with Integer.parseInt, so a non-numeric key such as "a" throws
     * NumberFormatException.
     */
    public LinqList<Integer> keysAsIntegers() {
        return keys().select(new Functions.Func1<String, Integer>() {
            @Nullable
            @Override
            public Integer apply(String input) {
                return Integer.parseInt(input);
            }
        });
    }

    public abstract void remove(String key);

    public <T> void set(int key, T value) {
        set(Ensure.notNull(Integer.toString(key)), value);
    }

    /**
     * Calls get(key, type) once for each key that keys() returns, keeping that order.
     */
    public <T> LinqList<T> valuesAs(final Class<T> type) {
        return keys().select(new Functions.Func1<String, T>() {

            @Override
            public T apply(String key) {
                return get(key, type);
            }
        });
    }
}
