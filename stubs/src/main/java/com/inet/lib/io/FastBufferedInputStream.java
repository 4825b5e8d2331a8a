/* Stand-in for the host server's API, which can't be had here. */
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** A buffered stream. */
public class FastBufferedInputStream extends BufferedInputStream {

    /**
     * @param in the stream to buffer
     */
    public FastBufferedInputStream( InputStream in ) {
        super( in );
    }
}
