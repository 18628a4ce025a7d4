/*
 * Stores each key as a JSON-encoded file named key.extension in one directory. find decodes the
 * file if it exists, set encodes the value and then writes it, and keys lists matching files with
 * the extension removed. A per-instance lock serializes the file reads and writes. The inTemp
 * variants tie the store to a TemporaryDirectory that is closed along with it.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.StringEx;
import im.common.collections.LinqList;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.Temporary;
import im.common.testing.TemporaryDirectory;

import javax.annotation.Nullable;

public class DataStoreInDirectory extends DataStore {
    public static class Tests extends DataStoreTests {
        @Override
        protected Temporary<DataStore> create() {
            TemporaryDirectory directory = TemporaryDirectory.create();
            return Temporary.from(DataStoreInDirectory.in(directory.path(), "txt"), directory);
        }
    }

    /**
     * close() is passed on to the TemporaryDirectory, so closing the store ends the directory's
     * lifetime as well.
     */
    private static class DataStoreInTempDirectory extends DataStoreInDirectory {
        private final TemporaryDirectory _tempDir;

        public DataStoreInTempDirectory(TemporaryDirectory tempDir, String extension) {
            super(tempDir.path(), extension);
            _tempDir = tempDir;
        }

        @Override
        public void close() {
            _tempDir.close();
        }

    }

    public static DataStore in(Filename directory, String extension) {
        return new DataStoreInDirectory(directory, extension);
    }

    public static DataStore inTemp(String extension) {
        return DataStoreInDirectory.inTemp(TemporaryDirectory.create(), extension);
    }

    public static DataStore inTemp(TemporaryDirectory tempDir, String extension) {
        return new DataStoreInTempDirectory(tempDir, extension);
    }

    private final Filename _directory;

    private final String _extension;
    private final Object _lockObject = new Object();

    private DataStoreInDirectory(Filename directory, String extension) {
        _directory = directory;
        // Drops a leading dot so that "txt" and ".txt" both give files like key.txt.
        _extension = StringEx.removePrefix(extension, ".");
    }

    private Filename filename(String key) {
        // For key "user" with extension "txt", the path is the directory joined with "user.txt".
        return _directory.slash(key + "." + _extension);
    }

    @Nullable
    @Override
    public <T> T find(String key, Class<T> type) {
        synchronized (_lockObject) {
            Filename file = filename(key);
            if (file.isFile()) {
                return Json.decode(file.read(), type);
            } else {
                return null;
            }
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        T result = find(key, type);
        // A null result, from a missing file or JSON that decodes to null, becomes an error that
        // names both the key and the path.
        if (result == null) {
            throw ProgramError.withMessage("Couldn't find expected " + key + " (" + filename(key) + ")");
        }
        return result;
    }

    @Nullable
    @Override
    public <T> T getAndSet(String key, T newValue, Class<T> type) {
        // The lock is held across find and set, and Java monitors are reentrant, so the read and
        // the write happen as one step for this instance.
        synchronized (_lockObject) {
            T previous = find(key, type);
            set(key, newValue);
            return previous;
        }
    }

    @Override
    public LinqList<String> keys() {
        synchronized(_lockObject) {
            return _directory.filesWithExtension(_extension).select(Filename.fileToNameWithoutExtensionFunc);
        }
    }

    @Override
    public void remove(String key) {
        filename(key).deleteIfExists();
    }

    @Override
    public <T> void set(String key, T value) {
        // Encoding happens outside the lock; only the file write is serialized.
        String coded = Json.encode(value);
        Filename name = filename(key);

        synchronized(_lockObject) {
            name.write(coded);
        }
    }
}
