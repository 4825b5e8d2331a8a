/* Stand-in for the host server's API, which can't be had here. */
package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data a search engine indexes: the keys, each key's entry, and the listeners to tell of changes.
 * @param <K> the type of the keys
 */
public abstract class AbstractSearchDataCache<K> implements Iterable<K> {

    private final List<SearchDataCacheChangeListener<K>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the listeners, to be told of every entry added and removed
     */
    public List<SearchDataCacheChangeListener<K>> getListeners() {
        return listeners;
    }

    /**
     * @param key the key
     * @return the entry of the key, its values by tag, or null
     */
    public abstract Map<?, ?> getCacheEntry( Object key );
}
