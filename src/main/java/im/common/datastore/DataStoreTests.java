/*
 * Shared test cases that run against any DataStore. A subclass overrides create to supply its own
 * store wrapped in a Temporary, and try-with-resources closes that store after each test. The base
 * create returns an in-memory store, so this class also runs on its own.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.testing.Temporary;
import im.common.testing.TestBase;

import org.junit.Test;

public class DataStoreTests extends TestBase {

    protected Temporary<DataStore> create() {
        return Temporary.from(DataStoreInMemory.create());
    }

    @Test
    public void testAllKeys() {
        try (Temporary<DataStore> temp = create()) {
            DataStore store = temp.value;
            store.set("good", 1);
            store.set("better", 2);
            store.set("best", 3);

            // Only checks that the keys are present, so their order and any extra keys do not
            // affect the result.
            LinqList<String> keys = store.keys();
            assertContains("good", keys);
            assertContains("better", keys);
            assertContains("best", keys);
        }
    }

    @Test
    public void testGetAndSet() {
        try (Temporary<DataStore> store = create()) {
            // A string value goes through set and then get with String.class, which covers both
            // the cast path and the JSON path.
            store.value.set("hello", "world");
            String value = store.value.get("hello", String.class);
            assertEquals("world", value);
        }
    }

    @Test
    public void testSetAndGetValues() {
        try(Temporary<DataStore> store = create()) {
            store.value.set("hello", "world");
            String value = store.value.get("hello", String.class);
            assertEquals("world", value);
        }
    }
}
