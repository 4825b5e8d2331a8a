/* Stand-in for the host server's API, which can't be had here. */
package com.inet.field;

import java.util.List;

/** The select values of one request. */
public class SelectOptionResult {

    private final int totalCount;

    private final List<SelectOption> options;

    /**
     * @param totalCount the count of all values
     * @param options the values
     */
    public SelectOptionResult( int totalCount, List<SelectOption> options ) {
        this.totalCount = totalCount;
        this.options = options;
    }
}
