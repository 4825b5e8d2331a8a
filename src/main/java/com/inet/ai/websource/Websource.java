package com.inet.ai.websource;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Configuration entry describing one web source the AI WebSource plugin should
 * index. Each {@link Websource} represents a single website root URL; the
 * crawler treats this URL as the scope boundary - only links that start with
 * the same URL (prefix match) or lie in the same directory are followed during the crawl.
 *
 * <p>The class extends {@link ArrayList} so it serializes to a simple JSON
 * array of strings, e.g. {@code ["https://example.com"]}.</p>
 */
@JsonData
public class Websource extends ArrayList<String> {

    /**
     * Returns the root URL of this website source.
     *
     * @return the root URL
     */
    public String getUrl() {
        // Throws IndexOutOfBoundsException for an empty entry. Callers that check for null do not
        // guard against this.
        return get(0);
    }

    /**
     * Determines if the given URL falls within the scope defined by this website source.
     * A URL is considered within scope if it starts with the root URL of this source
     * or lies in the same directory as the root URL.
     *
     * @param url the URL to check
     * @return {@code true} if the URL is within scope, {@code false} otherwise
     */
    public boolean isWithinScope(String url) {
        String startUrl = getUrl();
        // A null root has no scope, so nothing is followed from it.
        if (startUrl == null) {
            return false;
        }
        // Check if the given URL starts with the configured start URL
        if (url.startsWith(startUrl)) {
            return true;
        }
        // check if this is a file in the same directory
        if (startUrl.endsWith("/")) {
            // A root ending in "/" already is its directory, so the prefix test above was the only
            // check.
            return false;
        }
        // cut away after last /
        int index = startUrl.lastIndexOf('/');
        if (index < 10) { // a slash this early belongs to the scheme part, e.g. "https://"
            return false;
        }
        startUrl = startUrl.substring(0, index + 1);
        return url.startsWith(startUrl);
    }
}
