/* Stand-in for the host server's API, which can't be had here. */
package com.inet.search.index;

import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory word index of a search data cache: for each tag, the keys of the entries that hold
 * each word. It follows the changes of the data, so added entries are found and removed ones are not.
 * @param <K> the type of the keys
 */
public class IndexSearchEngine<K> implements SearchDataCacheChangeListener<K> {

    private final String name;

    private final List<SearchTag> tags = new ArrayList<>();

    /** tag key, then word, then the keys whose entry holds the word */
    private final Map<String, Map<String, Set<K>>> index = new HashMap<>();

    /**
     * @param name the name of the index
     * @param analyzerType the analyzer, null for the default
     * @param persistent whether the index may be kept on disk
     * @param keyType the type of the keys
     */
    public IndexSearchEngine( String name, String analyzerType, boolean persistent, Class<K> keyType ) {
        this.name = name;
    }

    /**
     * @param tag a value of the entries to index
     */
    public synchronized void addTag( SearchTag tag ) {
        tags.add( tag );
        index.put( tag.getKey(), new HashMap<>() );
    }

    /**
     * Indexes every entry of the data, and from then on follows its changes.
     * @param data the data
     */
    @SuppressWarnings( "unchecked" )
    public void setData( AbstractSearchDataCache<K> data ) {
        for( K key : data ) {
            Map<?, ?> entry = data.getCacheEntry( key );
            if( entry != null ) {
                entryAdded( key, entry );
            }
        }
        data.getListeners().add( this );
    }

    @Override
    public synchronized void entryAdded( K key, Map<?, ?> entry ) {
        for( SearchTag tag : tags ) {
            Object value = entry.get( tag.getKey() );
            if( value != null ) {
                for( String word : tag.getTokenizer().tokenize( value.toString() ) ) {
                    index.get( tag.getKey() ).computeIfAbsent( word, w -> new HashSet<>() ).add( key );
                }
            }
        }
    }

    @Override
    public synchronized void entryRemoved( K key, Map<?, ?> entry ) {
        for( SearchTag tag : tags ) {
            Object value = entry.get( tag.getKey() );
            if( value != null ) {
                Map<String, Set<K>> words = index.get( tag.getKey() );
                for( String word : tag.getTokenizer().tokenize( value.toString() ) ) {
                    Set<K> keys = words.get( word );
                    if( keys != null && keys.remove( key ) && keys.isEmpty() ) {
                        words.remove( word );
                    }
                }
            }
        }
    }

    /**
     * @param tagKey the key of a tag
     * @return the tag, or null
     */
    public synchronized SearchTag getTag( String tagKey ) {
        for( SearchTag tag : tags ) {
            if( tag.getKey().equals( tagKey ) ) {
                return tag;
            }
        }
        return null;
    }

    /**
     * @param tagKey the key of a tag
     * @return a copy of the tag's words, each with the keys whose entry holds it
     */
    public synchronized Map<String, Set<K>> getWords( String tagKey ) {
        Map<String, Set<K>> copy = new HashMap<>();
        index.getOrDefault( tagKey, Map.of() ).forEach( ( word, keys ) -> copy.put( word, new HashSet<>( keys ) ) );
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
