package com.inet.ai.websource.scanner;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.ai.websource.Websource;
import com.inet.ai.websource.Websources;
import com.inet.ai.websource.index.UrlInfo;
import com.inet.ai.websource.index.WebsourceCache;
import com.inet.config.ConfigValue;
import com.inet.htmlengine.api.markdown.Html2MarkDown;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The {@code WebsourceCrawler} is responsible for indexing web sources configured in the AI plugin.
 * It performs crawling of websites to extract content and add it to the search index.
 * The crawler supports incremental updates using Last-Modified headers.
 * <p>
 * This class also manages scheduling of automatic crawls based on configured intervals:
 * the delay of the first scheduled run is computed dynamically from the next occurrence of
 * the configured start time of day (in local time). If no start time is configured, the first
 * crawl starts immediately.
 * If no interval is set to greater than {@code 0}, automatic crawling is disabled.
 */
public class WebsourceCrawler implements Runnable {

    /**
     * Starts a crawl only when a root URL was added. Removing or reordering roots does not trigger
     * one.
     */
    static final ConfigValue<Websources> websourcesValue = new ConfigValue<Websources>(AiWebsourceServerPlugin.AI_WEBSOURCES) {

        @Override
        protected void setValue(@Nullable String value) {
            // compare before strings
            Set<String> oldUrls = collectUrls(get());
            super.setValue(value);
            Set<String> newUrls = collectUrls(get());
            // During static construction the field is still null, so the initial config load does
            // not start a crawl.
            if (websourcesValue != null) {
                // check if a new url is in the new list (not the number of urls is equal
                if (!oldUrls.containsAll(newUrls)) {
                    startCrawl();
                }
            }
        }
    };

    /**
     * Replaced on every reschedule. Only the config listeners and static init touch it.
     */
    private static DefaultTimerTask crawlTimer;
    /**
     * Guards against overlapping crawls. It is reset in run's finally block.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private static final ConfigValue<String> startTimeValue = new ConfigValue<String>(AiWebsourceServerPlugin.CRAWL_START_TIME) {

        @Override
        protected void setValue(@Nullable String value) {
            super.setValue(value);
            // A changed start time takes effect by recreating the timer.
            rescheduleCrawl();
        }
    };
    private static final ConfigValue<Integer> intervalValue = new ConfigValue<Integer>(AiWebsourceServerPlugin.CRAWL_INTERVAL_MINUTES) {

        @Override
        protected void setValue(@Nullable String value) {
            Integer oldValue = get();
            super.setValue(value);
            rescheduleCrawl();
            // if interval was 0 and is now greater than 0, start external crawling immediately
            if (intervalValue != null && oldValue <= 0 && get() > 0) {
                startCrawl();
            }
        }
    };

    private static final ConfigValue<Integer> levelValue = new ConfigValue<Integer>(AiWebsourceServerPlugin.CRAWL_LEVEL) {

        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException {
            super.setValue(value);
            // Rescheduling here does not start a crawl. The new depth applies from the next run.
            rescheduleCrawl();
        }
    };

    static {
        // Runs once when the class loads.
        rescheduleCrawl();
        //        only on start of the server
        if (!WebsourceCache.getInstance().iterator().hasNext()) {
            // Crawls at startup only when no chunk exists yet. An already filled index waits for
            // the timer or a config change.
            startCrawl();
        }
    }

    /**
     * (Re-)creates the automatic crawl timer based on the current value of
     * {@link AiWebsourceServerPlugin#CRAWL_INTERVAL_MINUTES}.
     */
    private static void rescheduleCrawl() {
        if (crawlTimer != null) {
            crawlTimer.cancel();
            crawlTimer = null;
        }
        // The listeners can fire during static init before all fields exist. Scheduling waits
        // until all three are set.
        if (intervalValue == null || startTimeValue == null || levelValue == null) {
            return;
        }
        // Minutes to milliseconds. The default 1440 gives 86,400,000 ms, which is one day.
        long intervalMillis = intervalValue.get() * 60_000L;
        // An interval of 0 or less leaves automatic crawling off, with the old timer already
        // cancelled.
        if (intervalMillis <= 0) {
            return;
        }
        long initialDelay = computeInitialDelay(startTimeValue.get(), intervalMillis);
        crawlTimer = new DefaultTimerTask() {
            @Override
            public void runImpl() throws Throwable {
                startCrawl();
            }
        };
        // The first run happens after initialDelay, then one runs every intervalMillis.
        DefaultTimer.getInstance().schedule(crawlTimer, initialDelay, intervalMillis);
    }

    /**
     * Builds the set of root URLs of all configured website sources.
     */
    private static @Nonnull Set<String> collectUrls(@Nullable Websources value) {
        Set<String> urls = new HashSet<>();
        if (value != null) {
            for (Websource source : value) {
                String url = source.getUrl();
                if (url != null && !url.isBlank()) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Computes the delay (in milliseconds) until the first scheduled crawl run,
     * based on the configured start time of day in local time.
     * <p>
     * The start time is parsed as {@code HH:mm}. If the next occurrence
     * of this time of day lies further away than one interval, the delay is
     * reduced modulo the interval.
     *
     * @param intervalMillis the configured interval between runs, in milliseconds
     * @return the delay in milliseconds from now until the first run
     */
    private static long computeInitialDelay(@Nullable String startTime, long intervalMillis) {
        if (startTime == null || startTime.isBlank()) {
            // With no start time configured, the first run is immediate.
            return 0L;
        }
        try {
            String strTime = startTime.trim();
            // "3:33" splits into 3 and 33. Missing or non-numeric parts throw and fall back to 0.
            String[] parts = strTime.split(":");
            // only hours and minutes are used
            LocalTime starting = LocalTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            // May be negative when the time already passed today.
            long delayMillis = Duration.between(LocalTime.now(), starting).toMillis();
            if (delayMillis < 0) {
                // we are later than start time, so we want tomorrow
                delayMillis += 24L * 3600L * 1000L;
            }
            // check we can reach the start time
            if (delayMillis > intervalMillis) {
                // Example: a 60-minute interval with the start 5h10m away gives 10 minutes. Runs
                // then still land on the start time's minute grid.
                delayMillis = delayMillis % intervalMillis;
            }
            return delayMillis;
        } catch (Exception ex) {
            WebsourceCache.LOGGER.error("Invalid crawl start time '" + startTime + "', starting immediately.", ex);
            return 0L;
        }
    }

    /**
     * Initiates a new crawl if none is currently running.
     * This method is thread-safe and can be called from multiple places.
     * The crawl runs in a daemon thread to allow for application shutdown.
     */
    public static void startCrawl() {
        // Only allow one indexing run at a time.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // Each crawl runs on a fresh thread. As a daemon it does not keep the JVM alive.
        Thread thread = new Thread(new WebsourceCrawler(), "ai.websource Crawler");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only URLs from adminstrator and sub urls are used.")
    public void run() {
        int chunkCount = 0;
        Set<String> crawled = new HashSet<>();

        try {
            // we need to go two times through the deque, to find all pages that are not linked from the start page

            WebsourceCache websourceCache = WebsourceCache.getInstance();
            Deque<QueuedUrl> deque = new ArrayDeque<>();

            int maxCrawlLevel = levelValue.get();

            for (Websource websource : websourcesValue.get()) {
                String url = websource.getUrl();
                if (url != null && !url.isBlank()) {
                    deque.add(new QueuedUrl(url, 0));
                }
            }

            for (int phase = 1; phase <= 2; phase++) {
                WebsourceCache.LOGGER.debug("Crawl Phase: " + phase);
                if (phase == 2) {
                    for (String url : websourceCache.getUrls()) {
                        // Depth maxCrawlLevel means these pages are revisited but their links are
                        // not queued.
                        deque.add(new QueuedUrl(url, maxCrawlLevel));
                    }
                }
                while (!deque.isEmpty()) {
                    QueuedUrl queued = deque.poll();
                    // "#section" variants of the same page are crawled only once.
                    String url = stripFragment(queued.url);
                    if (crawled.contains(url)) {
                        continue;
                    }
                    WebsourceCache.LOGGER.debug("Crawl: " + url);
                    // Marked before fetching, so a failing URL is not retried in the same run.
                    crawled.add(url);
                    HttpURLConnection uc = null;
                    try {
                        UrlInfo state = websourceCache.getUrlInfo(url);
                        URI uri = new URI(url);
                        uc = (HttpURLConnection) uri.toURL().openConnection();
                        uc.setConnectTimeout(SitemapLoader.CONNECT_TIMEOUT_MS);
                        uc.setReadTimeout(SitemapLoader.READ_TIMEOUT_MS);

                        // Avoid loading the remote source without need
                        if (state != null && state.getLastModified() > 0) {
                            // check last modified
                            uc.setIfModifiedSince(state.getLastModified());
                        }

                        int code = uc.getResponseCode();
                        // no data on cache hit
                        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            // The stored chunks and UrlInfo stay as they are.
                            continue;
                        }

                        // Clean up deleted pages to free index space
                        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                            WebsourceCache.LOGGER.info("URL returned 404, removing from cache: " + url);
                            websourceCache.removeUrl(url);
                            continue;
                        }

                        String contentType = uc.getContentType();
                        if (contentType == null) {
                            // Responses without a content type are ignored and leave any old index
                            // data unchanged.
                            continue;
                        }
                        String charset = null;
                        int semicolonIndex = contentType.indexOf(';');
                        // Splits "text/html; charset=utf-8" into the type and the charset. A
                        // semicolon at index 0 is not treated as a separator.
                        if (semicolonIndex > 0) {
                            String params = contentType.substring(semicolonIndex + 1);
                            contentType = contentType.substring(0, semicolonIndex).trim();
                            // charset=utf-8;another=another
                            String[] parts = params.split(";");
                            for (String part : parts) {
                                part = part.trim();
                                if (part.startsWith("charset=")) {
                                    charset = part.substring("charset=".length()).trim();
                                    break;
                                }
                            }
                        } else {
                            contentType = contentType.trim();
                        }
                        if ("text/html".equals(contentType)) {
                            // parse html
                            Set<String> innerLinks = new HashSet<String>() {

                                public boolean acceptLink(String link) {
                                    if (link.startsWith("http://") || link.startsWith("https://")) {
                                        for (Websource websource : websourcesValue.get()) {
                                            if (websource.isWithinScope(link)) {
                                                return super.add(link);
                                            }
                                        }
                                    }
                                    return false;
                                }

                                @Override
                                public boolean add(String link) {
                                    return acceptLink(link);
                                }
                            };
                            List<String> chunkIds = parseHtml(url, uc, charset, innerLinks);
                            if (chunkIds == null) {
                                continue; // the UrlInfo stays as it was, so the next crawl asks for the page again
                            }
                            // Stored after addChunks so removeChunks on the next crawl finds these
                            // ids. Non-HTML URLs get no UrlInfo.
                            websourceCache.putUrlInfo(url, uc.getLastModified(), chunkIds);
                            chunkCount += chunkIds.size();

                            int nextDepth = queued.depth + 1;
                            // With the default level 10, links are queued while the next depth is
                            // 9 or less. With level 0 or 1, only the roots are fetched.
                            if (nextDepth < maxCrawlLevel) {
                                for (String link : innerLinks) {
                                    deque.add(new QueuedUrl(link, nextDepth));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // One failing URL is logged and the crawl continues with the rest.
                        WebsourceCache.LOGGER.error("Failed to crawl " + url + " ", e);
                    } finally {
                        if (uc != null) {
                            uc.disconnect();
                        }
                    }
                }
            }
            // Reclaims space from chunks removed during this run.
            websourceCache.compact();
        } finally {
            // Always cleared, even after an unexpected error, so later crawls can start.
            running.set(false);
            WebsourceCache.LOGGER.info("Crawl is finish: " + "Crawled URLs: " + crawled.size() + ", Crawled Chunks: " + chunkCount);
        }
    }


    /**
     * Normalizes a URL by removing location-only fragment identifiers.
     *
     * @param url the URL to normalize
     * @return the normalized URL
     */
    private static String stripFragment(String url) {
        if (url == null) {
            // An empty string lets null or blank URLs fail at URI parsing inside the per-URL try
            // block.
            return "";
        }
        String result = url.trim();
        if (result.isBlank()) {
            return "";
        }
        int fragmentIndex = result.indexOf('#');
        return fragmentIndex >= 0 ? result.substring(0, fragmentIndex) : result;
    }

    /**
     * Represents an item in the crawl queue.
     */
    private static final class QueuedUrl {

        final String url;
        final int depth;

        QueuedUrl(String url, int depth) {
            this.url = url;
            this.depth = depth;
        }
    }

    private List<String> parseHtml(@Nonnull String pageUrl, @Nonnull HttpURLConnection uc, @Nullable String charset, @Nonnull Set<String> innerLinks) {
        // convert html to md
        try (InputStream inputStream = new FastBufferedInputStream(uc.getInputStream()) ) {
            // Uses the connection's final URL, which may differ from the queued one after a
            // redirect, to resolve links. Chunks are added under the queued URL, like the UrlInfo.
            URL url = uc.getURL();
            Html2MarkDown htmlParser = new Html2MarkDown(url.toURI(), innerLinks);
            htmlParser.convert(inputStream, charset);
            WebsourceCache cache = WebsourceCache.getInstance();
            // Chunk size bounds are 5 KiB and 10 KiB, passed to the converter's chunking.
            return cache.addChunks(pageUrl, htmlParser.getChunks(5 * 1024, 10 * 1024));
        } catch (Exception e) {
            WebsourceCache.LOGGER.error("Failed to parse HTML from " + uc.getURL() + " ", e);
        }
        // On a parse failure null is returned, so the URL is not recorded.
        return null;
    }
}
