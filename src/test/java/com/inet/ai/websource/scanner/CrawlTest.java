/*
 * Drives full crawls against local Site servers through the settings, the scan-now action and the
 * crawler, then inspects WebsourceIndexCache for the stored URL info and chunks. TestHost shares
 * the index and the configuration across tests, so the after-each reset empties the sources and
 * restores the link level before it closes the site. The tests cover redirects, link depth and
 * scope, conditional recrawls, failed fetches, sitemaps, setting changes and the delay before the
 * first timed run.
 */
package com.inet.ai.websource.scanner;

import static com.inet.ai.websource.TestHost.awaitCrawl;
import static com.inet.ai.websource.TestHost.crawlSources;
import static com.inet.ai.websource.TestHost.set;
import static com.inet.ai.websource.TestHost.sources;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.ai.websource.Site;
import com.inet.ai.websource.TestHost;
import com.inet.ai.websource.index.UrlInfo;
import com.inet.ai.websource.index.WebsourceIndexCache;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.id.GUID;

import java.lang.reflect.Method;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CrawlTest {

    /**
     * This is the cache the crawler writes, so reads see what the last awaited crawl stored.
     */
    private static final WebsourceIndexCache CACHE = WebsourceIndexCache.getInstance();

    private final Site site;

    CrawlTest() throws Exception {
        // JUnit makes a new instance for each test, so each test gets its own server and port.
        site = new Site();
    }

    @AfterEach
    void reset() {
        set( "ai.websources", "[]" );
        set( "ai.websource.level", "10" );
        site.close();
    }

    /** @return the chunks stored for the URL, joined; null if the URL is not cached */
    private static String text( String url ) {
        // A URL the crawl skipped or pruned has no info.
        UrlInfo info = CACHE.getUrlInfo( url );
        if( info == null ) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Chunks are joined in the order of the info's ids; a chunk the cache lacks appends the
        // text null.
        for( String id : info.getChunkIds() ) {
            text.append( CACHE.getChunk( GUID.valueOf( id ) ) );
        }
        return text.toString();
    }

    private static void assertText( String start, String url ) {
        String text = text( url );
        // On failure the message shows the URL and the text actually stored.
        assertTrue( text != null && text.startsWith( start ), url + ": " + text );
    }

    @Test
    void scanNowCrawlsEveryConfiguredSource() {
        // /c redirects to /c/, so one configured source differs from the page that is fetched.
        site.html( "/a/", "<p>first apple</p>" ).html( "/b/", "<p>first banana</p>" ).redirect( "/c", "/c/" ).html( "/c/", "<p>first cherry</p>" );
        crawlSources( site.url( "/a/" ), site.url( "/b/" ), site.url( "/c" ) );
        assertText( "first apple", site.url( "/a/" ) );
        // The info is kept under the configured /c, not the redirect target. Its ids are saved to
        // check later that they are deleted.
        List<String> redirectedIds = CACHE.getUrlInfo( site.url( "/c" ) ).getChunkIds();
        site.html( "/a/", "<p>second apple</p>" ).html( "/b/", "<p>second banana</p>" ).html( "/c/", "<p>second cherry</p>" );

        ConfigStructureProvider provider = TestHost.MANAGER.get( ConfigStructureProvider.class ).get( 0 );
        // The settings provider's scan-now action starts the crawl of every source; it gets an
        // empty list and default settings.
        awaitCrawl( () -> provider.action( "action.scannow", new ArrayList<>(), new ConfigStructureSettings() ) );
        assertText( "second apple", site.url( "/a/" ) );
        assertText( "second banana", site.url( "/b/" ) );
        assertText( "second cherry", site.url( "/c" ) );
        // The recrawl replaced the chunks, so the first old id no longer resolves.
        assertNull( CACHE.getChunk( GUID.valueOf( redirectedIds.get( 0 ) ) ), "the chunks from before the redirect are gone" );
    }

    @Test
    void followsLinksWithinScopeBelowTheLevel() {
        set( "ai.websource.level", "3" );
        // The start page links page1 twice with different fragments, once to a page outside
        // /docs/, and once to a text file.
        site.html( "/docs/", "<a href='page1.html#top'>1</a><a href='page1.html#end'>1</a><a href='/other/out.html'>out</a><a href='data.txt'>d</a>" )
            .html( "/docs/page1.html", "<p>one</p><a href='page2.html'>2</a>" ).html( "/docs/page2.html", "<p>two</p><a href='page3.html'>3</a>" )
            .html( "/docs/page3.html", "<p>three</p>" ).html( "/other/out.html", "<p>out</p>" ).page( "/docs/data.txt", "text/plain", "data", 0 );
        crawlSources( site.url( "/docs/" ) );

        // The two fragment links come down to one fetch.
        assertEquals( 1, site.count( "/docs/page1.html" ) );
        assertText( "two", site.url( "/docs/page2.html" ) );
        // Depths count from the source: /docs/ is 0, page1 is 1, page2 is 2, and page3 would be 3,
        // which is not below level 3.
        assertEquals( 0, site.count( "/docs/page3.html" ), "depth 3 is not below level 3" );
        assertEquals( 0, site.count( "/other/out.html" ) );
        // The text file is fetched once, so its type is only known from the response.
        assertEquals( 1, site.count( "/docs/data.txt" ) );
        assertNull( CACHE.getUrlInfo( site.url( "/docs/data.txt" ) ), "a non-HTML page is not indexed" );
        // With no sitemap for the source, the crawl follows links.
        assertFalse( CACHE.hasSitemap( site.url( "/docs/" ) ) );
    }

    @Test
    void recrawlKeepsUnmodifiedPagesAndDropsMissingOnes() {
        // Millis are cut to a whole second so the echoed Last-Modified compares equal, then set a
        // minute back into the past: 1_234_567 becomes 1_174_000.
        long modified = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        site.page( "/n/", "text/html", "<p>news</p><a href='old.html'>old</a>", modified ).page( "/n/old.html", "text/html", "<p>old</p>", modified );
        crawlSources( site.url( "/n/" ) );
        // The ids are saved to check that the chunks go when the page is dropped.
        List<String> oldIds = CACHE.getUrlInfo( site.url( "/n/old.html" ) ).getChunkIds();
        assertText( "old", site.url( "/n/old.html" ) );

        // same Last-Modified: the server answers 304 and the stored chunks stay
        site.page( "/n/", "text/html", "<p>changed unseen</p><a href='old.html'>old</a>", modified );
        // Sends the new body under the unchanged Last-Modified; the assertion below shows the
        // stored text still reads news.
        awaitCrawl( WebsourceCrawler::startCrawl );
        assertText( "news", site.url( "/n/" ) );

        // the link is gone and the page with it: phase 2 revisits the cached page, gets 404 and drops it
        site.page( "/n/", "text/html", "<p>fresh</p>", modified + 10_000 ).remove( "/n/old.html" );
        // A newer Last-Modified forces a full fetch of /n/.
        awaitCrawl( WebsourceCrawler::startCrawl );
        assertText( "fresh", site.url( "/n/" ) );
        // Counts the requests to old.html over all three crawls, the last being the revisit that
        // gets 404.
        assertEquals( 3, site.count( "/n/old.html" ) );
        assertNull( CACHE.getUrlInfo( site.url( "/n/old.html" ) ) );
        assertNull( CACHE.getChunk( GUID.valueOf( oldIds.get( 0 ) ) ) );
    }

    @Test
    void failedFetchesKeepTheStoredPageAndEndTheCrawl() {
        // Same rounding to a whole second, a minute in the past.
        long modified = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        site.page( "/e/", "text/html", "<p>calm</p>", modified );
        crawlSources( site.url( "/e/" ) );

        // a server error keeps the stored page; a host that never answers times out and the crawl ends
        site.failing( "/e/", modified + 10_000 ).hang( "/h/" );
        // Saving the new source list starts the crawl. The hanging request stays blocked in the
        // server until reset closes the site.
        crawlSources( site.url( "/e/" ), site.url( "/h/" ) );
        assertText( "calm", site.url( "/e/" ) );
        // A source that never answered gets no cache entry.
        assertNull( CACHE.getUrlInfo( site.url( "/h/" ) ) );
    }

    @Test
    void crawlsTheSitemapPagesOnly() throws Exception {
        // A second server gives a host outside the first site's scope.
        try( Site other = new Site() ) {
            // The root sitemap lists two pages of this site and one page on the other server.
            site.page( "/sitemap.xml", "application/xml", "<urlset><url><loc>" + site.url( "/p1.html" ) + "</loc></url><url><loc>" + site.url( "/p2.html" )
                            + "</loc></url><url><loc>" + other.url( "/x.html" ) + "</loc></url></urlset>", 0 )
                .html( "/p1.html", "<p>one</p><a href='p3.html'>3</a>" ).html( "/p2.html", "<p>two</p>" ).html( "/p3.html", "<p>three</p>" );
            // The other server's text sitemap lists q.html; x.html is only listed in the first
            // site's sitemap.
            other.page( "/list/sitemap.txt", "text/plain", other.url( "/list/q.html" ), 0 ).html( "/list/q.html", "<p>q</p>" ).html( "/x.html", "x" );
            // One source is the bare site root, where the sitemap is found; the other is the text
            // sitemap's own URL.
            crawlSources( site.url( "/" ), other.url( "/list/sitemap.txt" ) );

            assertText( "one", site.url( "/p1.html" ) );
            assertText( "two", site.url( "/p2.html" ) );
            // p3 is linked only from p1 and is never fetched, so links are not followed for a
            // source with a sitemap.
            assertEquals( 0, site.count( "/p3.html" ) );
            // The root page itself is never requested.
            assertEquals( 0, site.count( "/" ) );
            assertText( "q", other.url( "/list/q.html" ) );
            // x.html lies outside the scope of the first source, so the other server only sees the
            // sitemap and q.
            assertEquals( List.of( "/list/sitemap.txt", "/list/q.html" ), other.requests );
            assertTrue( CACHE.hasSitemap( site.url( "/" ) ) );
            assertTrue( CACHE.hasSitemap( other.url( "/list/sitemap.txt" ) ) );
        }
    }

    @Test
    void settingChangesCrawlAndPrune() {
        site.html( "/a/", "<p>apple</p>" ).html( "/b/", "<p>banana</p>" );
        // These two crawls build up to both sources, so /a/ and /b/ both have entries before the
        // pruning.
        crawlSources( site.url( "/a/" ) );
        crawlSources( site.url( "/a/" ), site.url( "/b/" ) );
        assertText( "banana", site.url( "/b/" ) );
        List<String> ids = CACHE.getUrlInfo( site.url( "/a/" ) ).getChunkIds();

        set( "ai.websources", sources( site.url( "/b/" ) ) );
        // Dropping a source prunes its entries at once, with no crawl awaited first.
        assertNull( CACHE.getUrlInfo( site.url( "/a/" ) ) );
        assertNull( CACHE.getChunk( GUID.valueOf( ids.get( 0 ) ) ) );
        assertNotNull( CACHE.getUrlInfo( site.url( "/b/" ) ) );

        // A positive interval starts a crawl; setting it back to 0 right after keeps timed crawls
        // out of later tests.
        awaitCrawl( () -> set( "ai.websource.interval", "60" ) );
        set( "ai.websource.interval", "0" );
        assertEquals( 2, site.count( "/b/" ) );
    }

    @Test
    void firstTimedRunComesAtTheNextStartTime() throws Exception {
        // The method is private and static, so it is reached by reflection and invoked with a null
        // target.
        Method delay = WebsourceCrawler.class.getDeclaredMethod( "computeInitialDelay", String.class, long.class );
        delay.setAccessible( true );
        // LocalTime wraps past midnight, so the time string stays valid near the end of the day.
        LocalTime start = LocalTime.now().plusMinutes( 90 );
        long hour = 3600_000L, day = 24 * hour;
        // The time string drops seconds, so the delay lies just under 90 minutes; with an hourly
        // period that reduces to just under 30, and the check allows two minutes of slack.
        long ms = (long)delay.invoke( null, start.getHour() + ":" + start.getMinute(), hour );
        assertTrue( ms > 28 * 60_000 && ms <= 30 * 60_000, "90 minutes reduced modulo an hour: " + ms );
        // A daily period keeps the full distance to the start time.
        ms = (long)delay.invoke( null, start.getHour() + ":" + start.getMinute(), day );
        assertTrue( ms > 88 * 60_000 && ms <= 90 * 60_000, "" + ms );
        LocalTime past = LocalTime.now().minusMinutes( 10 );
        // A start time ten minutes gone falls on the next day, about a day less ten minutes away.
        ms = (long)delay.invoke( null, past.getHour() + ":" + past.getMinute(), day );
        assertTrue( ms > day - 12 * 60_000 && ms <= day - 9 * 60_000, "tomorrow: " + ms );
        // A start time that is not a time, or is empty, gives a delay of 0.
        assertEquals( 0L, delay.invoke( null, "soon", day ) );
        assertEquals( 0L, delay.invoke( null, "", day ) );
    }
}
