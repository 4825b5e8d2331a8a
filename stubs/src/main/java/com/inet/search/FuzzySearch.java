/* Stand-in for the host server's API, which can't be had here. */
package com.inet.search;

import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches one tag of an index for the words of a query; a word of five or more letters also finds
 * the words one letter off (one letter changed, added or dropped).
 * @param <K> the type of the keys
 */
public class FuzzySearch<K> {

    private final IndexSearchEngine<K> engine;

    private final String tagKey;

    /**
     * @param engine the index
     * @param tagKey the key of the tag to search
     */
    public FuzzySearch( IndexSearchEngine<K> engine, String tagKey ) {
        this.engine = engine;
        this.tagKey = tagKey;
    }

    /**
     * @param query the query
     * @return the keys that match words of the query, best first: more query words matched, then
     *         more of them matched exactly
     */
    public List<K> search( String query ) {
        SearchTag tag = engine.getTag( tagKey );
        if( tag == null ) {
            return new ArrayList<>();
        }
        Map<String, Set<K>> words = engine.getWords( tagKey );
        Map<K, int[]> scores = new HashMap<>(); // words matched, words matched exactly
        for( String queryWord : new LinkedHashSet<>( tag.getTokenizer().tokenize( query ) ) ) {
            Set<K> exact = words.getOrDefault( queryWord, Set.of() );
            Set<K> matched = new LinkedHashSet<>( exact );
            if( queryWord.length() >= 5 ) {
                words.forEach( ( word, keys ) -> {
                    if( isOneLetterOff( queryWord, word ) ) {
                        matched.addAll( keys );
                    }
                } );
            }
            for( K key : matched ) {
                int[] score = scores.computeIfAbsent( key, k -> new int[2] );
                score[0]++;
                score[1] += exact.contains( key ) ? 1 : 0;
            }
        }
        List<K> result = new ArrayList<>( scores.keySet() );
        result.sort( Comparator.<K> comparingInt( key -> -scores.get( key )[0] ).thenComparingInt( key -> -scores.get( key )[1] ) );
        return result;
    }

    private static boolean isOneLetterOff( String a, String b ) {
        if( Math.abs( a.length() - b.length() ) > 1 || a.equals( b ) ) {
            return false;
        }
        int start = 0;
        while( start < a.length() && start < b.length() && a.charAt( start ) == b.charAt( start ) ) {
            start++;
        }
        int endA = a.length(), endB = b.length();
        while( endA > start && endB > start && a.charAt( endA - 1 ) == b.charAt( endB - 1 ) ) {
            endA--;
            endB--;
        }
        return endA - start <= 1 && endB - start <= 1;
    }
}
