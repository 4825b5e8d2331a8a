package com.inet.ai.websource.index;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.List;

/**
 * Encapsulates metadata associated with a specific URL in the cache.
 * This class maintains information about the last modification timestamp of the URL
 * and the IDs of associated cache chunks. It is used to track the state of 
 * a webpage and manage its indexed content.
 */
@JsonData
public class UrlInfo {

    /**
     * Milliseconds since epoch from the HTTP Last-Modified header. Zero means unknown and disables
     * conditional requests.
     */
    private long lastModified;
    /**
     * Null when nothing has been indexed. The getter maps null to an empty list.
     */
    private List<String> chunkIds;

    /**
     * No-argument constructor for JSON deserialization.
     */
    private UrlInfo() {
    }

    /**
     * Creates a new instance of {@code UrlInfo}.
     *
     * @param lastModified The last modification timestamp of the URL.
     * @param chunkIds     The list of IDs referring to the content chunks indexed for this URL.
     *                     Can be null if no content has been indexed yet.
     */
    public UrlInfo( long lastModified, List<String> chunkIds) {
        this.lastModified = lastModified;
        this.chunkIds = chunkIds;
    }

    /**
     * Retrieves the last modification timestamp.
     *
     * @return The timestamp when the content was last modified, or 0/0L if unknown.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Retrieves the list of chunk IDs associated with this URL.
     *
     * @return A list of string identifiers representing the indexed text chunks.
     *         If no chunks are associated, returns an empty list.
     */
    public List<String> getChunkIds() {
        // Never returns null, so callers can iterate without a check.
        return chunkIds == null ? Collections.emptyList() : chunkIds;
    }
}
