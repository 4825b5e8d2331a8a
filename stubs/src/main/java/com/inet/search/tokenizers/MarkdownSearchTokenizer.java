/* Stand-in for the host server's API, which can't be had here. */
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Splits markdown text into lower case words, without markup characters and link targets. */
public class MarkdownSearchTokenizer {

    private static final Pattern LINK_TARGET = Pattern.compile( "\\]\\([^)]*\\)|<https?://[^>]*>|^\\s*\\[[^\\]]*\\]:.*$", Pattern.MULTILINE );

    private static final Pattern NON_WORD = Pattern.compile( "[^\\p{L}\\p{N}]+" );

    /**
     * @param text the markdown text
     * @return the words, in their order
     */
    public List<String> tokenize( String text ) {
        List<String> words = new ArrayList<>();
        for( String word : NON_WORD.split( LINK_TARGET.matcher( text ).replaceAll( " " ) ) ) {
            if( !word.isEmpty() ) {
                words.add( word.toLowerCase( Locale.ROOT ) );
            }
        }
        return words;
    }
}
