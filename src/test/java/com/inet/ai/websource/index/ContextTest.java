/*
 * Crawls one local site of four linked pages once for the class, then asks the registered
 * AIInformationSource for text chunks by keyword. The tests check plain matches, ranking by the
 * number of matched keywords, the result cap, a misspelled keyword, and that a page gone from the
 * site leaves the results after the next crawl. All tests share one site and index.
 */
package com.inet.ai.websource.index;

import static com.inet.ai.websource.TestHost.awaitCrawl;
import static com.inet.ai.websource.TestHost.crawlSources;
import static com.inet.ai.websource.TestHost.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.ai.websource.Site;
import com.inet.ai.websource.TestHost;
import com.inet.ai.websource.scanner.WebsourceCrawler;
import com.inet.plugin.ai.api.AIInformationSource;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContextTest {

    /**
     * TestHost's static initializer has already registered the plug-in, so the list holds the
     * source.
     */
    private static final AIInformationSource SOURCE = TestHost.MANAGER.get( AIInformationSource.class ).get( 0 );

    private static Site site;

    @BeforeAll
    static void crawl() throws Exception {
        // The start page links all four pages, so one crawl fetches and indexes each of them.
        site = new Site().html( "/c/", "<a href='rockets.html'>one</a><a href='ocean.html'>two</a><a href='both.html'>three</a><a href='gone.html'>four</a>" )
                         .html( "/c/rockets.html", "<h1>Rockets</h1><p>Rockets fly to space with propellant.</p>" )
                         .html( "/c/ocean.html", "<p>Submarines dive deep under the ocean.</p>" )
                         .html( "/c/both.html", "<p>A ship sails the ocean, a rocket reaches space.</p>" )
                         .html( "/c/gone.html", "<p>Glaciers melt slowly.</p>" );
        // The call returns only after the crawl's end log line, so every test sees a finished
        // index.
        crawlSources( site.url( "/c/" ) );
    }

    @AfterAll
    static void reset() {
        set( "ai.websources", "[]" );
        // The sources were reset to an empty list just before this, so no later crawl reaches the
        // closed server.
        site.close();
    }

    private static List<String> context( int max, String... keywords ) {
        return SOURCE.getContext( List.of( keywords ), max );
    }

    @Test
    void returnsTheChunksThatHoldTheKeywords() {
        assertEquals( "Web Sources", SOURCE.getDisplayName() );
        List<String> result = context( 5, "propellant" );
        assertEquals( 1, result.size() );
        assertTrue( result.get( 0 ).contains( "Rockets fly to space with propellant." ), result.get( 0 ) );
        assertEquals( List.of(), context( 5, "volcano" ) );
    }

    @Test
    void ranksByWordsMatchedAndCapsTheResults() {
        // The rockets and ocean pages each match one word and both.html matches both, so three
        // chunks come back with both.html first.
        List<String> result = context( 5, "ocean", "space" );
        assertEquals( 3, result.size() );
        assertTrue( result.get( 0 ).startsWith( "A ship" ), result.get( 0 ) );
        // A cap of 1 keeps only the top chunk of the same ranking.
        assertEquals( result.subList( 0, 1 ), context( 1, "ocean", "space" ) );
    }

    @Test
    void findsANearSpelling() {
        // The keyword lacks one letter of submarines and still finds that page.
        List<String> result = context( 5, "submarnes" );
        assertEquals( 1, result.size() );
        assertTrue( result.get( 0 ).startsWith( "Submarines" ) );
    }

    @Test
    void aRemovedPageIsNotReturned() {
        assertEquals( 1, context( 5, "glaciers" ).size() );
        site.remove( "/c/gone.html" );
        // Removing the page alone changes nothing in the index; the new crawl takes it out.
        awaitCrawl( WebsourceCrawler::startCrawl );
        assertEquals( List.of(), context( 5, "glaciers" ) );
    }
}
