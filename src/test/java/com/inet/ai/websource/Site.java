/*
 * Serves test pages from a map through the JDK HttpServer on a free loopback port. The fluent
 * setters store a Page under its request path. For each request, handle records the path in
 * requests, looks the page up and answers with 404, a hang until close, a redirect, a 304 or the
 * full body. Tests may replace or remove pages between crawls because each request reads the map
 * afresh. close releases hanging handlers before it stops the server.
 */
package com.inet.ai.websource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local web server on 127.0.0.1 whose pages the tests set; it answers 304 to an If-Modified-Since not older than a page. */
public final class Site implements AutoCloseable {

    /**
     * A status of 0 marks a hanging page, a non-null location marks a redirect, and a lastModified
     * of 0 sends no Last-Modified header and never answers 304.
     */
    private record Page( int status, String type, byte[] body, long lastModified, String location ) {
    }

    /**
     * The test thread writes this map and server threads read it, so it is concurrent.
     */
    private final Map<String, Page> pages = new ConcurrentHashMap<>();

    /** the paths requested, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /**
     * Handlers for hanging pages block on this latch; close counts it down once.
     */
    private final CountDownLatch closed = new CountDownLatch( 1 );

    public Site() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // One root context takes every path, and handle dispatches by path itself.
        server.createContext( "/", this::handle );
        server.start();
    }

    public String url( String path ) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Site html( String path, String body ) {
        // With a lastModified of 0 the page is always served in full.
        return page( path, "text/html; charset=UTF-8", body, 0 );
    }

    public Site page( String path, String type, String body, long lastModified ) {
        return put( path, new Page( 200, type, body.getBytes( StandardCharsets.UTF_8 ), lastModified, null ) );
    }

    public Site bytes( String path, String type, byte[] body ) {
        return put( path, new Page( 200, type, body, 0, null ) );
    }

    public Site redirect( String path, String location ) {
        // The Location value is sent as given, so it may be relative and the client resolves it.
        return put( path, new Page( 302, null, new byte[0], 0, location ) );
    }

    /** the page answers 500 with an HTML type and the given Last-Modified */
    public Site failing( String path, long lastModified ) {
        return put( path, new Page( 500, "text/html", new byte[0], lastModified, null ) );
    }

    /** the page answers nothing until the site closes */
    public Site hang( String path ) {
        // Status 0 is never sent; handle treats it as the marker for a page that hangs.
        return put( path, new Page( 0, null, new byte[0], 0, null ) );
    }

    public Site remove( String path ) {
        pages.remove( path );
        return this;
    }

    private Site put( String path, Page page ) {
        pages.put( path, page );
        return this;
    }

    public long count( String path ) {
        // Only exact path matches count, and handle records getPath, which excludes any query
        // string.
        return requests.stream().filter( path::equals ).count();
    }

    private void handle( HttpExchange exchange ) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The path is recorded before any answer, so 404s and hanging requests count too.
        requests.add( path );
        Page page = pages.get( path );
        String since = exchange.getRequestHeaders().getFirst( "If-Modified-Since" );
        if( page == null ) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders( 404, -1 );
        } else if( page.status == 0 ) {
            try {
                // This server thread blocks until close, then the exchange is closed without any
                // headers having been sent.
                closed.await();
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        } else if( page.location != null ) {
            exchange.getResponseHeaders().set( "Location", page.location );
            exchange.sendResponseHeaders( page.status, -1 );
        } else if( since != null && page.lastModified > 0
                        && ZonedDateTime.parse( since, DateTimeFormatter.RFC_1123_DATE_TIME ).toInstant().toEpochMilli() >= page.lastModified ) {
            // The header has whole-second precision, so a lastModified that is not a whole second
            // never gets a 304 for its own echoed value: 60_500 is sent as second 60 and parses
            // back as 60_000, which is below 60_500.
            exchange.sendResponseHeaders( 304, -1 );
        } else {
            // The type is never null here, because the only pages without a type are redirects and
            // hanging pages, and both take earlier branches.
            exchange.getResponseHeaders().set( "Content-Type", page.type );
            if( page.lastModified > 0 ) {
                exchange.getResponseHeaders().set( "Last-Modified",
                                                   DateTimeFormatter.RFC_1123_DATE_TIME.format( Instant.ofEpochMilli( page.lastModified ).atZone( ZoneOffset.UTC ) ) );
            }
            // A body of length 0, as failing pages have, makes HttpServer use chunked encoding,
            // not a fixed length.
            exchange.sendResponseHeaders( page.status, page.body.length );
            try( OutputStream out = exchange.getResponseBody() ) {
                out.write( page.body );
            }
        }
        // Every branch ends here, including a hanging page once close has released it.
        exchange.close();
    }

    @Override
    public void close() {
        // Releasing the latch first lets blocked handler threads finish, not stay stuck after the
        // server stops.
        closed.countDown();
        server.stop( 0 );
    }
}
