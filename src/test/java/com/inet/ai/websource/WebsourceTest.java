/*
 * Checks Websource.isWithinScope for three kinds of URL: a directory URL, a file URL whose
 * directory becomes the scope, and a bare host. It also checks a Websource built from null, which
 * matches nothing.
 */
package com.inet.ai.websource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WebsourceTest {

    /**
     * Builds a Websource that holds just the one URL passed to add.
     */
    private static Websource source( String url ) {
        Websource websource = new Websource();
        websource.add( url );
        return websource;
    }

    @Test
    void scopeIsThePrefixOrTheDirectoryOfAFile() {
        Websource dir = source( "http://h/docs/" );
        assertTrue( dir.isWithinScope( "http://h/docs/a/b.html" ) );
        assertFalse( dir.isWithinScope( "http://h/other.html" ) );

        Websource file = source( "http://h/docs/index.html" );
        // A fragment does not take a URL out of scope.
        assertTrue( file.isWithinScope( "http://h/docs/index.html#top" ) );
        assertTrue( file.isWithinScope( "http://h/docs/other.html" ) );
        assertFalse( file.isWithinScope( "http://h/else/other.html" ) );

        Websource host = source( "http://h" );
        assertTrue( host.isWithinScope( "http://h/any.html" ) );
        // The scheme is part of the scope, so https does not match an http source.
        assertFalse( host.isWithinScope( "https://h/any.html" ) );
        assertFalse( source( null ).isWithinScope( "http://h/" ) );
    }
}
