package com.inet.ai.websource.index;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.serializer.JsonSerializable;
import com.inet.cache.serializer.StringSerializable;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.MarkdownSearchTokenizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache for website content indexing and management.
 * This class provides functionality to store, retrieve and search chunks of text from websites,
 * while also tracking URLs and their associated metadata. It extends AbstractSearchDataCache
 * and uses a persistent storage map to maintain the data across application restarts.
 *
 */
public class WebsourceCache extends AbstractSearchDataCache<GUID> {

    public static final Logger LOGGER = LogManager.getLogger("AI");

    /**
     * Singleton instance of the WebsourceCache to ensure only one instance exists.
     */
    private static final WebsourceCache INSTANCE = new WebsourceCache();


    @Nonnull
    private IndexSearchEngine<GUID> searchEngine;
    private PersistenceStoreMap store;

    /**
     * Constructor that initializes the cache storage and search engine.
     * Initializes a persistent store map and a search engine with a markdown tokenizer.
     */
    WebsourceCache() {
        try {
            // Chunks and per-URL records share one store. They are told apart only by the "url_"
            // key prefix.
            this.store = PersistenceStoreMap.createPersistenceStoreMap(AiWebsourceServerPlugin.PLUGIN_ID, LOGGER);
            IndexSearchEngine<GUID> searchEngine = new IndexSearchEngine<>(AiWebsourceServerPlugin.PLUGIN_ID, null, true, GUID.class);
            // The single indexed tag "key" holds the chunk's markdown text, matching the maps
            // built in addChunks and getEntry.
            searchEngine.addTag(new SearchTag("key", new MarkdownSearchTokenizer(), 0));
            // The engine reads entries back through this cache's iterator and getCacheEntry.
            searchEngine.setData(this);
            this.searchEngine = searchEngine;
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so a store failure aborts class initialization
            // of the singleton.
            ErrorCode.throwAny(e);
        }
    }

    /**
     * Returns the singleton instance of WebsourceCache.
     *
     * @return The singleton instance of WebsourceCache
     */
    public static WebsourceCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the search engine used by this cache.
     *
     * @return The IndexSearchEngine instance for searching through cached data
     */
    public @Nonnull IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * Generates a persistence key for a URL.
     *
     * @param url The URL string to generate a key for
     * @return A PersistenceKey object derived from the URL
     */
    private static @Nonnull PersistenceKey urlKey(@Nonnull String url) {
        // Hex-encoding the UTF-8 bytes keeps any URL characters out of the key. For example, "a"
        // becomes "url_61". getUrls reverses this.
        return PersistenceKey.createFromDeserializedKey("url_" + HexFormat.of().formatHex(url.getBytes(StandardCharsets.UTF_8)));
    }


    /**
     * Persists chunks associated with a URL, removing any previously stored
     * chunks for that URL first.
     *
     * @param url    the URL the chunks belong to
     * @param chunks the raw markdown text chunks produced by the indexing process
     * @return the GUID of each inserted chunk, in insertion order
     */
    public List<String> addChunks(String url, List<String> chunks) {
        // Old chunks must go first, otherwise reindexing a page would leave stale chunks
        // searchable. This reads the previous UrlInfo, so the caller must store the new ids
        // afterwards.
        removeChunks(url);
        List<String> chunkIds = new ArrayList<>();
        for (String chunk : chunks) {
            GUID guid = GUID.generateNew();
            // Each chunk is stored under its bare GUID string. The iterator relies on this to tell
            // chunks from "url_" records.
            this.store.put(PersistenceKey.createFromDeserializedKey(guid.toString()), new StringSerializable(chunk));
            Map<String, Object> data = Map.of("key", chunk);
            for (SearchDataCacheChangeListener listener : getListeners()) {
                listener.entryAdded(guid, data);
            }
            chunkIds.add(guid.toString());
        }
        return chunkIds;
    }

    /**
     * Removes all chunks associated with a URL from the cache.
     *
     * @param url The URL whose chunks should be removed
     */
    public void removeChunks(@Nonnull String url) {
        UrlInfo urlInfo = getUrlInfo(url);
        // Covers URLs never indexed and non-HTML URLs that stored no chunks.
        if (urlInfo == null || urlInfo.getChunkIds().isEmpty()) {
            return;
        }

        List<String> chunkIds = urlInfo.getChunkIds();

        for (String chunkId : chunkIds) {
            GUID guid = GUID.valueOf(chunkId);
            // The entry is read before removal because listeners need the old data to remove it
            // from the index.
            Map<String, Object> data = getEntry(guid);
            this.store.remove(PersistenceKey.createFromDeserializedKey(chunkId));
            // Chunks already missing from the store are skipped for listeners, but the remove call
            // is still harmless.
            if (data != null) {
                for (SearchDataCacheChangeListener listener : getListeners()) {
                    listener.entryRemoved(guid, data);
                }
            }
        }
    }

    /**
     * Retrieves the text content of a chunk identified by {@code guid}.
     *
     * @param guid the chunk's unique identifier
     * @return the raw markdown text, or {@code null} if not found
     */
    public @Nullable String getChunkText(@Nonnull GUID guid) {
        StringSerializable value = (StringSerializable) this.store.get(PersistenceKey.createFromDeserializedKey(guid.toString()));
        return value != null ? value.getValue() : null;
    }

    /**
     * Retrieves a real cache entry map for a GUID.
     *
     * @param guid the chunk's unique identifier
     * @return a map containing chunk data, or {@code null} if not found
     */
    public @Nullable Map<String, Object> getEntry(@Nonnull GUID guid) {
        String chunk = getChunkText(guid);
        if (chunk != null) {
            return Map.of("key", chunk);
        }
        return null;
    }

    /**
     * Returns an iterator over all chunk GUIDs stored in the cache.
     *
     * @return iterator over all chunk GUIDs
     */
    public @Nonnull Iterator<GUID> iterator() {
        return new Iterator<>() {

            // Skips per-URL records, so only chunk GUIDs are yielded. An empty result therefore
            // means no content is indexed.
            private Iterator<PersistenceKey> keys = store.keySet().iterator();
            private String nextKey;

            public boolean hasNext() {
                // nextKey buffers the look-ahead, so repeated hasNext calls do not skip keys.
                if (nextKey != null) {
                    return true;
                }
                while (this.keys.hasNext()) {
                    PersistenceKey key = this.keys.next();
                    String keyString = key.toString();
                    if (!keyString.startsWith("url_")) {
                        this.nextKey = keyString;
                        return true;
                    }
                }
                return false;
            }

            public GUID next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                GUID guid = GUID.valueOf(nextKey);
                this.nextKey = null;
                return guid;
            }
        };
    }


    /**
     * Persists per-URL bookkeeping: the last modified timestamp and chunk ids.
     *
     * @param url          the URL the data belongs to
     * @param lastModified the HTTP Last-Modified timestamp in milliseconds since epoch, or {@code 0} if unknown
     * @param chunkIds     the GUIDs of the chunks indexed for this URL, or {@code null} if none yet
     */
    public void putUrlInfo(@Nonnull String url, long lastModified, @Nullable List<String> chunkIds) {
        this.store.put(urlKey(url), new JsonSerializable(new UrlInfo(lastModified, chunkIds)));
    }

    /**
     * Retrieves the metadata for the given URL.
     *
     * @param url The URL to retrieve information for
     * @return {@link UrlInfo} containing the timestamp and chunk IDs, or null
     */
    public @Nullable UrlInfo getUrlInfo(@Nonnull String url) {
        JsonSerializable json = (JsonSerializable) this.store.get(urlKey(url));
        if (json != null) {
            return (UrlInfo) json.getValue();
        }
        return null;
    }

    /**
     * Compacts the underlying persistent store to reclaim disk space.
     */
    public void compact() {
        this.store.compact();
    }

    /**
     * Returns the list of decoded URLs currently stored in the cache.
     *
     * @return list of decoded URLs
     */
    public @Nonnull List<String> getUrls() {
        List<String> urls = new ArrayList<>();
        for (PersistenceKey k : this.store.keySet()) {
            String key = k.toString();
            if (key.startsWith("url_")) {
                String hexEncoded = key.substring("url_".length());
                try {
                    byte[] decoded = HexFormat.of().parseHex(hexEncoded);
                    String url = new String(decoded, StandardCharsets.UTF_8);
                    urls.add(url);
                } catch (IllegalArgumentException e) {
                    // Remove invalid hex sequences that might be accidentally stored
                    this.store.remove(k);
                }
            }
        }
        return urls;
    }

    /**
     * Removes a URL and all of its associated chunks from the cache.
     *
     * @param url the URL to remove
     */
    public void removeUrl(@Nonnull String url) {
        // Chunks are removed first because removeChunks looks up their ids through the URL record
        // deleted next.
        removeChunks(url);
        this.store.remove(urlKey(url));
    }

    @Override
    public @Nullable Map<?, ?> getCacheEntry(@Nonnull Object guid) {
        // The search engine passes GUID keys, matching the type parameter.
        return getEntry((GUID) guid);
    }
}
