package com.inet.ai.websource.index;

import com.inet.ai.websource.Websource;
import com.inet.ai.websource.Websources;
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
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the websource index cache, with ID, content (markdown text) and properties.
 */
public class WebsourceIndexCache extends AbstractSearchDataCache<GUID> {

    public static final Logger LOG = LogManager.getLogger("AI");

    private static final WebsourceIndexCache INSTANCE = new WebsourceIndexCache();

    @Nonnull
    private IndexSearchEngine<GUID> searchEngine;

    private PersistenceStoreMap store;

    /**
     * Handles the websource index cache, with ID, content (markdown text) and properties.
     */
    WebsourceIndexCache() {
        try {
            // The store holds three kinds of entries side by side: chunk text under the plain GUID
            // string, URL info under "url_" keys and sitemap status under "sitemap_" keys.
            this.store = PersistenceStoreMap.createPersistenceStoreMap("ai.websource", LOG);
            IndexSearchEngine<GUID> engine = new IndexSearchEngine<GUID>("ai.websource", null/*analyzertype*/, true, GUID.class);
            engine.addTag(new SearchTag("key", new MarkdownSearchTokenizer(), 0));
            engine.setData(this);
            searchEngine = engine;
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so a failing store makes class loading of the
            // singleton fail.
            ErrorCode.throwAny(e);
        }
    }

    /**
     * We must use an singleton, becaus the ConfigKey AI_WEBSOURCES changes the search engine entries
     *
     * @return the singleton
     */
    public static WebsourceIndexCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return the search engine
     */
    public @Nonnull IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    private static @Nonnull PersistenceKey urlKey(@Nonnull String url) {
        // Hex encoding of the UTF-8 bytes gives a key free of URL characters; for "a" the key is
        // "url_61".
        return PersistenceKey.createFromDeserializedKey("url_" + HexFormat.of().formatHex(url.getBytes(StandardCharsets.UTF_8)));
    }

    private static @Nonnull PersistenceKey sitemapKey(@Nonnull String url) {
        return PersistenceKey.createFromDeserializedKey("sitemap_" + HexFormat.of().formatHex(url.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @param key the full persistence key including its "url_"/"sitemap_" prefix
     * @param prefix the prefix to strip ("url_" or "sitemap_")
     * @return the decoded URL, or null if the key does not contain valid hex data
     */
    private static @Nullable String stripPrefixAndDecode(@Nonnull String key, @Nonnull String prefix) {
        try {
            // The caller only passes keys that start with the prefix, so the substring never goes
            // out of range.
            String hex = key.substring(prefix.length());
            return new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // e.g. a hex parsing error from foreign entries in the store
            return null;
        }
    }

    /**
     * @param key a persistence key
     * @return true if the key belongs to the internal URL or sitemap bookkeeping
     */
    private static boolean isCacheKey(@Nonnull String key) {
        return key.startsWith("url_") || key.startsWith("sitemap_");
    }

    /**
     * Adds new chunks for the given URL to the cache. Deletes old chunks for the same URL if they exist.
     *
     * @param url The URL from which the chunks are associated
     * @param chunks The chunks to add
     * @return List of the IDs of the added chunks
     */
    public List<String> addChunks(String url, List<String> chunks) {
        // Delete old chunks (if present)
        removeChunks(url);

        List<String> ids = new ArrayList<>();

        // Add new chunks
        for (String chunk : chunks) {
            GUID id = GUID.generateNew();
            store.put(PersistenceKey.createFromDeserializedKey(id.toString()), new StringSerializable(chunk));

            // The single "key" property matches the "key" search tag registered with the Markdown
            // tokenizer.
            Map chunkProperties = Map.of("key", chunk);
            for (SearchDataCacheChangeListener listener : getListeners()) {
                listener.entryAdded(id, chunkProperties);
            }
            ids.add(id.toString());
        }
        return ids;
    }

    /**
     * Removes all chunks for the given URL from the cache.
     *
     * @param url The URL whose chunks are to be removed
     */
    public void removeChunks(@Nonnull String url) {
        UrlInfo urlInfo = getUrlInfo(url);
        // Without URL info nothing is known about older chunks, so none are removed; the URL info
        // itself is left in place.
        if (urlInfo == null || urlInfo.getChunkIds().isEmpty()) {
            return;
        }
        List<String> chunkIds = urlInfo.getChunkIds();

        // Remove old chunks
        for (String id : chunkIds) {
            GUID guid = GUID.valueOf(id);
            // Properties are read before removal, because listeners need the old content to drop
            // the index entry.
            Map oldChunkProperties = getChunkProperties(guid);
            store.remove(PersistenceKey.createFromDeserializedKey(id));
            if (oldChunkProperties != null) {
                for (SearchDataCacheChangeListener listener : getListeners()) {
                    listener.entryRemoved(guid, oldChunkProperties);
                }
            }
        }
    }

    /**
     * @param id the GUID
     * @return the chunk, or null
     */
    public @Nullable String getChunk(@Nonnull GUID id) {
        StringSerializable sc = (StringSerializable) store.get(PersistenceKey.createFromDeserializedKey(id.toString()));
        return sc != null ? sc.getValue() : null;
    }

    /**
     * @param id the GUID
     * @return the properties or null
     */
    public @Nullable Map<String, Object> getChunkProperties(@Nonnull GUID id) {
        String value = getChunk(id);
        if (value != null) {
            return Map.of("key", value);
        }
        return null;
    }

    /**
     * Iterates over all chunk GUIDs in the cache.
     *
     * @return iterator over the chunk GUIDs
     */
    @Override
    public @Nonnull Iterator<GUID> iterator() {
        return new Iterator<>() {

            // Every key that is not URL or sitemap bookkeeping is taken to be a chunk GUID; a
            // foreign key here makes GUID.valueOf in next() fail.
            private Iterator<PersistenceKey> keys = store.keySet().iterator();

            private String pendingKey;

            @Override
            public boolean hasNext() {
                // A key found by hasNext() is held until next() consumes it, so repeated hasNext()
                // calls do not skip entries.
                if (pendingKey != null) {
                    return true;
                }
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (!isCacheKey(key)) {
                        pendingKey = key;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public GUID next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                GUID guid = GUID.valueOf(pendingKey);
                pendingKey = null;
                return guid;
            }
        };
    }

    /**
     * Saves the URL information.
     * @param url the URL
     * @param lastModified the last modified date
     * @param ids the ID list, may be null
     */
    public void putUrlInfo(@Nonnull String url, long lastModified, @Nullable List<String> ids) {
        store.put(urlKey(url), new JsonSerializable(new UrlInfo(lastModified, ids)));
    }

    /**
     * Returns the URL information.
     * @param url the URL
     * @return the UrlInfo object, or null if not present
     */
    public @Nullable UrlInfo getUrlInfo(@Nonnull String url) {
        JsonSerializable js = (JsonSerializable) store.get(urlKey(url));
        if (js != null) {
            return (UrlInfo) js.getValue();
        }
        return null;
    }

    /**
     * Synchronizes the persisted sitemap status with the given start URLs. Every given start URL gets an
     * entry, the entries of all other start URLs are removed.
     *
     * @param starts maps each start URL to its sitemap URL, which may be null
     */
    public synchronized void updateSitemaps(@Nonnull Map<String, String> starts) {
        // Start with every sitemap entry as outdated and strike out the ones that are rewritten;
        // what remains belongs to start URLs no longer given.
        Set<String> outdated = new HashSet<>();
        for (PersistenceKey pk : store.keySet()) {
            String key = pk.toString();
            if (key.startsWith("sitemap_")) {
                outdated.add(key);
            }
        }

        for (Map.Entry<String, String> e : starts.entrySet()) {
            // A null start URL cannot be encoded into a key and is skipped.
            if (e.getKey() == null) {
                continue;
            }
            PersistenceKey key = sitemapKey(e.getKey());
            store.put(key, new JsonSerializable(new SitemapStatus(e.getValue()))); // the sitemap URL may be null
            outdated.remove(key.toString());
        }

        for (String key : outdated) {
            store.remove(PersistenceKey.createFromDeserializedKey(key));
        }
    }

    /**
     * @param startUrl the start URL
     * @return the persisted sitemap status
     */
    public synchronized @Nonnull SitemapStatus getSitemapStatus(@Nonnull String startUrl) {
        JsonSerializable js = (JsonSerializable) store.get(sitemapKey(startUrl));
        if (js != null && js.getValue() instanceof SitemapStatus status) {
            return status;
        }
        // A missing or foreign entry is reported as a status without a sitemap URL instead of
        // null.
        return new SitemapStatus(null);
    }

    /**
     * @param startUrl the start URL
     * @return true if a sitemap should be used for this start URL
     */
    public synchronized boolean hasSitemap(@Nonnull String startUrl) {
        return getSitemapStatus(startUrl).hasSitemap();
    }

    /**
     * Compacts the underlying persistence store by removing deleted entries.
     */
    public void compact() {
        store.compact();
    }

    /**
     * @return all crawled URLs, excluding the internal sitemap bookkeeping
     */
    public @Nonnull List<String> listUrls() {
        List<String> urls = new ArrayList<>();
        for (PersistenceKey pk : store.keySet()) {
            String key = pk.toString();
            if (!key.startsWith("url_")) {
                continue;
            }
            String url = stripPrefixAndDecode(key, "url_");
            if (url != null) {
                urls.add(url);
            } else {
                // Entries whose hex part cannot be decoded can never be looked up again, so they
                // are dropped while listing.
                store.remove(pk); // cleanup broken entries
            }
        }
        return urls;
    }

    /**
     * Removes an URL and its chunks from the store.
     *
     * @param url the URL to remove
     */
    public void removeUrl(@Nonnull String url) {
        removeChunks(url);
        store.remove(urlKey(url));
    }

    /**
     * Removes all cached URLs which are not within the scope of the configured websources.
     * <p>
     * This removes both chunks and the persisted URL status, so they will be indexed again if a matching
     * websource is configured later on.
     *
     * @param websources the currently configured websources
     * @return the number of removed URLs
     */
    public int removeOutOfScope(@Nullable Websources websources) {
        int removed = 0;
        // Iterates a snapshot list, so removing URLs inside the loop does not disturb the store
        // iteration.
        for (String url : listUrls()) {
            boolean inScope = false;
            // With null websources every cached URL counts as out of scope and is removed.
            if (websources != null) {
                for (Websource websource : websources) {
                    if (websource != null && !websource.isEmpty() && websource.isWithinScope(url)) {
                        inScope = true;
                        break;
                    }
                }
            }
            if (!inScope) {
                removeUrl(url);
                removed++;
            }
        }
        return removed;
    }

    @Override
    public @Nullable Map getCacheEntry(@Nonnull Object key) {
        return getChunkProperties((GUID) key);
    }
}
