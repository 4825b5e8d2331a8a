package com.inet.ai.websource;

import com.inet.config.Configuration;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.LogRecord;

/**
 * Loads the plug-in once per test run as the example host does, on a store of its own, with the
 * timer off; counts the crawls that end by their log line.
 */
public final class TestHost {

    public static final ServerPluginManager MANAGER = new ServerPluginManager();

    public static final HelpProviderContainer HELP = new HelpProviderContainer();

    private static final Logger LOG = Logger.getLogger( "AI" );

    static {
        try {
            // Set before the plug-in is created, so each run starts on an empty store of its own.
            System.setProperty( "websource.store", Files.createTempDirectory( "websource-test" ).toString() );
        } catch( Exception e ) {
            throw new ExceptionInInitializerError( e );
        }
        // An interval of 0 keeps the timed crawl off, so only the steps a test runs start crawls.
        Configuration.put( AiWebsourceServerPlugin.CRAWL_INTERVAL_MINUTES.getKey(), "0" );
        // Added before init, so the end of the first crawl is counted too.
        LOG.addHandler( new CrawlLog() );
        AiWebsourceServerPlugin plugin = new AiWebsourceServerPlugin();
        plugin.registerHelp( HELP );
        plugin.registerExtension( MANAGER );
        // the store is empty, so init starts a first crawl
        awaitCrawl( () -> plugin.init( MANAGER ) );
    }

    private TestHost() {
    }

    /** Counts the log lines that end a crawl; a class of its own, so the crawler thread needn't wait for TestHost's initialization. */
    private static final class CrawlLog extends Handler {

        private static final AtomicInteger FINISHED = new AtomicInteger();

        @Override
        public void publish( LogRecord rec ) {
            if( rec.getMessage().startsWith( "Crawl is finish" ) ) {
                // The count changes under the same monitor that awaitCrawl waits on. A crawl that
                // ends while a step still holds the monitor blocks here until wait() releases it,
                // so its end is never missed.
                synchronized( FINISHED ) {
                    FINISHED.incrementAndGet();
                    FINISHED.notifyAll();
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Runs a step that starts a crawl, and waits for the crawl's log line.
     * @param step the step
     */
    public static void awaitCrawl( Runnable step ) {
        // The count is read and the step run under the monitor, so a crawl that ends during the
        // step still makes the count differ from before.
        synchronized( CrawlLog.FINISHED ) {
            int before = CrawlLog.FINISHED.get();
            step.run();
            // Waits at most 60 seconds in all. The loop also absorbs wake-ups that come before the
            // count changes.
            long end = System.currentTimeMillis() + 60_000;
            while( CrawlLog.FINISHED.get() == before ) {
                long wait = end - System.currentTimeMillis();
                if( wait <= 0 ) {
                    throw new AssertionError( "no crawl ended" );
                }
                try {
                    CrawlLog.FINISHED.wait( wait );
                } catch( InterruptedException e ) {
                    throw new AssertionError( e );
                }
            }
        }
    }

    /**
     * Saves a setting as the settings page does.
     * @param key the key
     * @param value the value
     */
    public static void set( String key, String value ) {
        Configuration.put( key, value );
    }

    /**
     * Saves the websources setting with the given URLs and waits for the crawl this starts.
     * @param urls the URLs, one a source
     */
    public static void crawlSources( String... urls ) {
        awaitCrawl( () -> set( "ai.websources", sources( urls ) ) );
    }

    /**
     * @param urls the URLs, one a source
     * @return the JSON of the websources setting
     */
    public static String sources( String... urls ) {
        StringBuilder json = new StringBuilder( "[" );
        for( String url : urls ) {
            json.append( json.length() > 1 ? "," : "" ).append( "[\"" ).append( url ).append( "\"]" );
        }
        return json.append( ']' ).toString();
    }
}
