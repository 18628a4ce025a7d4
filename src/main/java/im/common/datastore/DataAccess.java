/*
 * Declares string-keyed, typed reads and writes on a closable store; find and getAndSet may return
 * null.
 */
package im.common.datastore;

import javax.annotation.Nullable;

public interface DataAccess extends AutoCloseable {
    @Nullable public <T> T find(String key, Class<T> type);

    public <T> T get(String key, Class<T> type);

    @Nullable public <T> T getAndSet(String key, T newValue, Class<T> type);

    public <T> void set(String key, T value);
}
