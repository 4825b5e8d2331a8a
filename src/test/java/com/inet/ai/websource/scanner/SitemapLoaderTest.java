/*
 * Calls SitemapLoader.load directly against a local site with a scope of /app/, and checks which
 * URLs a result keeps and when getFound is false. It covers XML urlsets and sitemap indexes, text
 * lists with a byte order mark and CRLF line breaks, redirects inside and outside the scope, and
 * documents the loader refuses. A fresh site and scope come with each test instance, and the site
 * closes after each test.
 */
package com.inet.ai.websource.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.ai.websource.Site;
import com.inet.ai.websource.Websource;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SitemapLoaderTest {

    private final Site site;

    /**
     * The scope takes its URL in the constructor, once the site knows its port.
     */
    private final Websource scope = new Websource();

    SitemapLoaderTest() throws Exception {
        site = new Site();
        scope.add( site.url( "/app/" ) );
    }

    @AfterEach
    void close() {
        site.close();
    }

    private SitemapLoader.SitemapResult load( String path ) {
        return SitemapLoader.load( site.url( path ), scope );
    }

    private String urlset( String... paths ) {
        // Each entry gets a lastmod. Absolute URLs are kept as given, and paths are resolved
        // against the site.
        StringBuilder xml = new StringBuilder( "<?xml version='1.0'?><urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'>" );
        for( String path : paths ) {
            xml.append( "<url><loc>" ).append( path.startsWith( "http" ) ? path : site.url( path ) ).append( "</loc><lastmod>2026-01-01</lastmod></url>" );
        }
        return xml.append( "</urlset>" ).toString();
    }

    @Test
    void urlsetAndIndexKeepInScopePages() {
        site.page( "/app/sitemap.xml", "text/xml", urlset( "/app/a.html", "/other/b.html", "/app/a.html#x", "/app/c.html" ), 0 );
        SitemapLoader.SitemapResult result = load( "/app/sitemap.xml" );
        assertTrue( result.getFound() );
        // /other/b.html is out of scope and dropped, a.html#x adds nothing beyond a.html, and the
        // order of the rest is kept.
        assertEquals( List.of( site.url( "/app/a.html" ), site.url( "/app/c.html" ) ), result.getUrls() );

        // The index names one child in scope, one out of scope, and a gzip child that the site
        // does not serve.
        site.page( "/app/index.xml", "application/xml", "<sitemapindex><sitemap><loc>" + site.url( "/app/one.xml" ) + "</loc></sitemap><sitemap><loc>"
                        + site.url( "/other/two.xml" ) + "</loc></sitemap><sitemap><loc>" + site.url( "/app/three.xml.gz" ) + "</loc></sitemap></sitemapindex>", 0 )
            .page( "/app/one.xml", "application/xml", urlset( "/app/d.html" ), 0 );
        result = load( "/app/index.xml" );
        assertTrue( result.getFound() );
        assertEquals( List.of( site.url( "/app/d.html" ) ), result.getUrls() );
        // Neither the out-of-scope child nor the gzip child is requested at all.
        assertEquals( 0, site.count( "/other/two.xml" ) + site.count( "/app/three.xml.gz" ) );
    }

    @Test
    void textSitemapWithBomAndLineBreaks() {
        // A byte order mark, CRLF breaks, a blank line and one out-of-scope URL among two in-scope
        // ones.
        String text = "\uFEFF" + site.url( "/app/a.html" ) + "\r\n" + site.url( "/elsewhere.html" ) + "\r\n\r\n" + site.url( "/app/b.html" );
        site.bytes( "/app/sitemap.txt", "text/plain; charset=UTF-8", text.getBytes( StandardCharsets.UTF_8 ) );
        SitemapLoader.SitemapResult result = load( "/app/sitemap.txt" );
        assertTrue( result.getFound() );
        assertEquals( List.of( site.url( "/app/a.html" ), site.url( "/app/b.html" ) ), result.getUrls() );

        site.page( "/app/out.txt", "text/plain", site.url( "/elsewhere.html" ), 0 );
        // A list with no in-scope URL counts as not found.
        assertFalse( load( "/app/out.txt" ).getFound(), "no in-scope page" );
    }

    @Test
    void redirectsAreFollowedWithinScopeOnly() {
        // The relative target sitemap.xml resolves against /app/moved.xml to /app/sitemap.xml,
        // inside the scope.
        site.redirect( "/app/moved.xml", "sitemap.xml" ).page( "/app/sitemap.xml", "text/xml", urlset( "/app/a.html" ), 0 )
            .redirect( "/app/away.xml", site.url( "/other/sitemap.xml" ) ).page( "/other/sitemap.xml", "text/xml", urlset( "/app/a.html" ), 0 );
        assertEquals( List.of( site.url( "/app/a.html" ) ), load( "/app/moved.xml" ).getUrls() );
        // The out-of-scope target is refused, and the count below shows it is never fetched.
        assertFalse( load( "/app/away.xml" ).getFound() );
        assertEquals( 0, site.count( "/other/sitemap.xml" ) );
    }

    @Test
    void refusesGzipDtdAndOtherDocuments() {
        // The DOCTYPE case cuts the 21 characters of the urlset's own XML declaration, so the
        // DOCTYPE with an internal entity sits after the one prepended declaration. The feed has
        // an rss root, and the cut case lacks its closing tag.
        site.page( "/app/sitemap.xml.gz", "application/gzip", urlset( "/app/a.html" ), 0 )
            .page( "/app/dtd.xml", "text/xml", "<?xml version='1.0'?><!DOCTYPE urlset [<!ENTITY e 'x'>]>" + urlset( "/app/a.html" ).substring( 21 ), 0 )
            .page( "/app/feed.xml", "text/xml", "<rss><url><loc>" + site.url( "/app/a.html" ) + "</loc></url></rss>", 0 )
            .page( "/app/cut.xml", "text/xml", urlset( "/app/a.html" ).replace( "</urlset>", "" ), 0 );
        assertFalse( load( "/app/sitemap.xml.gz" ).getFound() );
        // A gzip sitemap is refused by its URL, with no request made.
        assertEquals( 0, site.count( "/app/sitemap.xml.gz" ) );
        assertFalse( load( "/app/dtd.xml" ).getFound() );
        assertFalse( load( "/app/feed.xml" ).getFound() );
        assertFalse( load( "/app/cut.xml" ).getFound() );
        // A path the site does not serve answers 404, which also gives not found.
        assertFalse( load( "/app/missing.xml" ).getFound() );
    }
}
