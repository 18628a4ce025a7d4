/*
 * Works like the in-memory store but keeps each value as a JSON string, so every read decodes a
 * new object and type checking is left to Json.decode. Values are encoded as they are stored, so
 * later changes to the caller's object are not seen.
 */
package im.common.datastore;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.json.Json;
import im.common.testing.Temporary;

import java.util.HashMap;

import javax.annotation.Nullable;

public class DataStoreInMemoryJson extends DataStore {
    public static class Tests extends DataStoreTests {
        @Override
        protected Temporary<DataStore> create() {
            return Temporary.from(DataStoreInMemoryJson.create());
        }
    }

    @Nullable
    private static <T> T castResult(@Nullable String result, Class<T> type) {
        if (result == null) {
            return null;
        }

        // Decoding happens on every read, so two finds of the same key return separate objects.
        return Json.decode(result, type);
    }

    public static DataStore create() {
        return new DataStoreInMemoryJson();
    }

    private final HashMap<String, String> _underlying = new HashMap<String, String>();

    private DataStoreInMemoryJson() {
    }

    @Nullable
    @Override
    public <T> T find(String key, Class<T> type) {
        synchronized (_underlying) {
            return castResult(_underlying.get(key), type);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        T result = find(key, type);
        if (result == null) {
            throw ProgramError.withMessage("Couldn't find expected '%s' in %s",
                    Safe.string(key), Safe.string(_underlying));
        }
        return result;
    }

    @Nullable
    @Override
    public <T> T getAndSet(String key, T newValue, Class<T> type) {
        synchronized (_underlying) {
            // put hands back the previous JSON string, which is then decoded into type; the new
            // value is already stored by the time decoding runs.
            return castResult(_underlying.put(key, Json.encode(newValue)), type);
        }
    }

    @Override
    public LinqList<String> keys() {
        synchronized (_underlying) {
            return LinqList.wrapping(Ensure.notNull(_underlying.keySet()));
        }
    }

    @Override
    public void remove(String key) {
        synchronized (_underlying) {
            _underlying.remove(key);
        }
    }

    @Override
    public <T> void set(String key, T value) {
        synchronized (_underlying) {
            // Encoding runs inside the lock, so a slow encode holds up other callers on this
            // store.
            _underlying.put(key, Json.encode(value));
        }
    }
}
