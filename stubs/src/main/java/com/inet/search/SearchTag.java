/* Stand-in for the host server's API, which can't be had here. */
package com.inet.search;

import com.inet.search.tokenizers.MarkdownSearchTokenizer;

/** A value of the entries that is indexed, and how it is split into words. */
public class SearchTag {

    private final String key;

    private final MarkdownSearchTokenizer tokenizer;

    /**
     * @param key the key of the value in the entries
     * @param tokenizer splits the value into words
     * @param flags the flags of the tag
     */
    public SearchTag( String key, MarkdownSearchTokenizer tokenizer, int flags ) {
        this.key = key;
        this.tokenizer = tokenizer;
    }

    /**
     * @return the key of the value in the entries
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the tokenizer
     */
    public MarkdownSearchTokenizer getTokenizer() {
        return tokenizer;
    }
}
