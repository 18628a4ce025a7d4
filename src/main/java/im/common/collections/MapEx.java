/*
 * Static helpers for maps: a lookup with a fallback, a key-ordered view made from a sorted copy,
 * and an unchecked retyping of Properties.
 */
package im.common.collections;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class MapEx {

    public static <K, V> V
    getDefault(Map<K, V> map, K key, V defaultValue) {
        // A key mapped to null gets the default just as a missing key does.
        V value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The entries of the map in the order of their keys.
     */
    public static <K, V> Iterable<Map.Entry<K, V>>
    sortedByKey(Map<K, V> map) {
        // Copies into a TreeMap, so the keys must be mutually comparable and later changes to the
        // source map are not seen.
        return new TreeMap<>(map).entrySet();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <K, V> Map<K, V>
    cast(Properties properties) {
        // Retypes the same object without copying, so K and V are whatever the caller claims.
        return (Map) properties;
    }

    private MapEx() {
    }
}
