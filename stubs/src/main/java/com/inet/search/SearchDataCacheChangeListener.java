/* Stand-in for the host server's API, which can't be had here. */
package com.inet.search;

import java.util.Map;

/**
 * Hears of the entries added to and removed from a search data cache.
 * @param <K> the type of the keys
 */
public interface SearchDataCacheChangeListener<K> {
    void entryAdded( K key, Map<?, ?> entry );

    void entryRemoved( K key, Map<?, ?> entry );
}
