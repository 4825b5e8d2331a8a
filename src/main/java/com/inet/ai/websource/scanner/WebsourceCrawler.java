package com.inet.ai.websource.scanner;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.ai.websource.Websource;
import com.inet.ai.websource.Websources;
import com.inet.ai.websource.index.UrlInfo;
import com.inet.ai.websource.index.WebsourceIndexCache;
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
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The scanner/crawler for the websources.
 */
public class WebsourceCrawler implements Runnable {

    static final ConfigValue<Websources> WEBSOURCES_CONFIG = new ConfigValue<>(AiWebsourceServerPlugin.AI_WEBSOURCES) {
        @Override
        protected void setValue(@Nullable String strValue) {
            Set<String> oldUrls = collectUrls(get());
            super.setValue(strValue);
            Set<String> newUrls = collectUrls(get());

            // The null check guards the call made while the field is still being initialized,
            // before WEBSOURCES_CONFIG is assigned.
            if(WEBSOURCES_CONFIG != null && !oldUrls.equals(newUrls)) {
                pruneCache();

                // Crawl the URLs if a new one has been added.
                if (!oldUrls.containsAll(newUrls)) {
                    WebsourceCrawler.startCrawl();
                }
            }
        }
    };

    private static DefaultTimerTask crawlTimer;

    private static final AtomicBoolean running = new AtomicBoolean(false);

    private static final ConfigValue<String> START_TIME_CONFIG = new ConfigValue<>(AiWebsourceServerPlugin.CRAWL_START_TIME) {
        @Override
        protected void setValue(@Nullable String strValue) {
            super.setValue(strValue);
            rescheduleCrawl();
        }
    };

    private static final ConfigValue<Integer> INTERVAL_CONFIG = new ConfigValue<>(AiWebsourceServerPlugin.CRAWL_INTERVAL_MINUTES) {
        @Override
        protected void setValue(@Nullable String strValue) {
            Integer oldValue = get();
            super.setValue(strValue);
            rescheduleCrawl();

            // Only the change from disabled (zero or less) to enabled starts a crawl at once;
            // other interval changes just reschedule.
            if(INTERVAL_CONFIG != null && oldValue <= 0 && get() > 0) { // start crawling if it has not been active before
                WebsourceCrawler.startCrawl();
            }

        }
    };

    private static final ConfigValue<Integer> LEVEL_CONFIG = new ConfigValue<>(AiWebsourceServerPlugin.CRAWL_LEVEL) {
        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
            super.setValue(strValue);
            rescheduleCrawl();
        }
    };


    static {
        // Reschedule the crawling
        rescheduleCrawl();

        // If there are no chunks, please perform an initial crawl
        if (!WebsourceIndexCache.getInstance().iterator().hasNext()) {
            startCrawl();
        }
    }

    /**
     * Re-schedules the crawl timer after an configuration change
     */
    private static void rescheduleCrawl() {
        if (crawlTimer != null) {
            crawlTimer.cancel();
            crawlTimer = null;
        }

        // The config fields are null while the static initializers of earlier fields run, so
        // scheduling is skipped until all three exist.
        if( INTERVAL_CONFIG != null && START_TIME_CONFIG != null && LEVEL_CONFIG != null) {
            // Minutes to milliseconds; the long literal keeps large values from overflowing int,
            // e.g. 1440 gives 86,400,000.
            long intervalMillis = INTERVAL_CONFIG.get() * 60_000L;
            // An interval of zero or less disables scheduled crawling; the old timer is already
            // cancelled above.
            if (intervalMillis <= 0) {
                return; // no crawling
            }

            long initial = computeInitialDelay(START_TIME_CONFIG.get(), intervalMillis);

            crawlTimer = new DefaultTimerTask() {
                @Override
                public void runImpl() throws Throwable {
                    startCrawl();
                }
            };
            DefaultTimer.getInstance().schedule(crawlTimer, initial, intervalMillis);
        }
    }

    /**
     * @param websources the configured websources
     * @return the set of all configured URLs
     */
    private static @Nonnull Set<String> collectUrls(@Nullable Websources websources) {
        Set<String> urls = new HashSet<>();
        if (websources != null) {
            for (Websource websource : websources) {
                String url = websource.getUrl();
                if (url != null && !url.isBlank()) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Deletes all cached URLs which are not within the scope of the configured websources.
     */
    private static void pruneCache() {
        int removed = WebsourceIndexCache.getInstance().removeOutOfScope(WEBSOURCES_CONFIG.get());
        if (removed > 0) {
            WebsourceIndexCache.LOG.info("Removed cached URLs outside the configured websource scopes: " + removed);
        }
    }

    /**
     * @param startTime time in the format hh:mm, or empty
     * @param interval  the interval
     * @return the delay until the next interval is reached, based on the start time
     */
    private static long computeInitialDelay(@Nullable String startTime, long interval) {
        long initialDelay = 0L;
        if (startTime != null && !startTime.isBlank()) {
            try {
                String[] parts = startTime.trim().split(":");
                LocalTime target = LocalTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                LocalTime now = LocalTime.now();
                long delay = Duration.between(now, target).toMillis();
                // A start time earlier today means the same time tomorrow: at 10:00 with target
                // 03:33 the delay becomes 17h33m.
                if (delay < 0) {
                    delay += 24 * 3600_000L; // milliseconds per day
                }
                // With intervals shorter than a day the first run is the next slot aligned to the
                // start time: a 60 minute interval and a delay of 17h33m give 33 minutes.
                if (delay > interval) {
                    delay = delay % interval;
                }
                initialDelay = delay;
            } catch (Exception e) {
                WebsourceIndexCache.LOG.error("Invalid crawl start time '" + startTime + "', starting immediately.", e);
                initialDelay = 0;
            }
        }
        return initialDelay;
    }

    /**
     * Starts the crawl in a new thread. If a crawl is already running, nothing is done.
     */
    public static void startCrawl() {
        // The flag is set atomically so timer events and configuration changes never run two
        // crawls at once; run() always clears it in finally.
        if (!running.compareAndSet(false, true)) {
            return; // already running
        }

        Thread thread = new Thread(new WebsourceCrawler(), "ai.websource Crawler");
        // A daemon thread does not keep the server JVM alive during shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD", justification = "Only URLs from adminstrator and sub urls are used.")
    public void run() {
        Set<String> currentUrls = new HashSet<>();
        Map<String, String> startUrls = new HashMap<>();
        boolean completed = false;
        int processedChunks = 0;
        try {
            WebsourceIndexCache cache = WebsourceIndexCache.getInstance();
            pruneCache(); // delete all outdated entries

            Deque<CrawlTask> queue = new ArrayDeque<>(); // FIFO
            List<Websource> fallbackWebsources = new ArrayList<>();
            List<Websource> plainWebsources = new ArrayList<>();
            Set<String> sitemapUrls = new HashSet<>();

            // step 1, collect all URLs from the configuration and fill the queue
            int level = LEVEL_CONFIG.get();
            for (Websource websource : WEBSOURCES_CONFIG.get() ) {
                String startUrl = websource.getUrl();
                if (startUrl != null && !startUrl.isBlank()) {
                    if (isInScope(WEBSOURCES_CONFIG.get(), startUrl)) {
                        SitemapDiscovery.DiscoveryInfo discoveryInfo = SitemapDiscovery.discover(websource);
                        boolean hasSitemap = discoveryInfo.getFound();
                        startUrls.put(startUrl, discoveryInfo.getSitemapUrl());
                        if (hasSitemap) {
                            plainWebsources.add(websource);
                            List<String> siteUrls = discoveryInfo.getPages();
                            for (String siteUrl : siteUrls) {
                                sitemapUrls.add(stripFragment(siteUrl));
                                // Sitemap pages get follow false and no websource, so their links
                                // are not crawled.
                                queue.add(new CrawlTask(siteUrl, 0, false, null));
                            }
                        } else {
                            // Fallback sources are crawled by following links from the discovered
                            // URL within the scope of the websource.
                            if (discoveryInfo.isFallback()) {
                                fallbackWebsources.add(websource);
                                queue.add(new CrawlTask(discoveryInfo.getUrl(), 0, true, websource));
                            } else {
                                plainWebsources.add(websource);
                            }
                        }
                    }// else do nothing, pruneCache() has removed the url and the chunks
                }
            }

            // 2 Phases: Phase 1 crawling the knows Urls, Phase2 crawling the deep of sub urls
            for (int phase = 1; phase <= 2; phase++) {
                WebsourceIndexCache.LOG.debug("Crawl Phase: " + phase);

                // check if the urls are updated
                if (phase == 2) {
                    // Phase 2 recrawls cached URLs that were not reached in phase 1, so their
                    // changes or deletion are seen; URLs crawled in phase 1 are skipped by
                    // currentUrls.
                    List<String> cachedUrls = cache.listUrls();
                    for (String cachedUrl : cachedUrls) {
                        String normalizedUrl = stripFragment(cachedUrl);
                        // a cached URL maybe out-of-scope, if the configuration has changed
                        if (!isInScope(WEBSOURCES_CONFIG.get(), normalizedUrl)) {
                            cache.removeUrl(cachedUrl);
                        } else if (isInScope(plainWebsources, normalizedUrl) && !sitemapUrls.contains(normalizedUrl) && !isInScope(fallbackWebsources, normalizedUrl)) {
                            cache.removeUrl(cachedUrl); // the cachedUrl no longer match into a sitemap or fallback crawling source.
                        } else {
                            // Depth is set to the level limit, so these pages are refreshed but
                            // their links are never followed.
                            queue.add(new CrawlTask(cachedUrl, level, false, null));
                        }
                    }
                }
                while (!queue.isEmpty()) {
                    CrawlTask task = queue.poll();
                    String url = stripFragment(task.url);
                    // Fragments are stripped before the check, so "page#a" and "page#b" are
                    // fetched once.
                    if (currentUrls.contains(url)) {
                        continue; // already crawled
                    }
                    if (!isInScope(WEBSOURCES_CONFIG.get(), url)) {
                        cache.removeUrl(url);
                        continue;
                    }

                    WebsourceIndexCache.LOG.debug("Crawl: " +  url);
                    currentUrls.add(url);

                    HttpURLConnection connection = null;
                    try {
                        // read the url information from cache
                        UrlInfo urlInfo = cache.getUrlInfo(url);

                        connection = (HttpURLConnection) new URI(url).toURL().openConnection();
                        connection.setConnectTimeout(SitemapLoader.CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(SitemapLoader.READ_TIMEOUT_MS);
                        if (urlInfo != null && urlInfo.getLastModified() > 0) { // ask if the page has already been changed
                            // Only a known positive date is sent; the server may then answer 304
                            // and the stored chunks stay as they are.
                            connection.setIfModifiedSince(urlInfo.getLastModified());
                        }

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            continue; // contiune with next url
                        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            WebsourceIndexCache.LOG.info("URL returned 404, removing from cache: " + url);
                            cache.removeUrl(url);
                            continue;
                        }

                        String contentType = connection.getContentType();
                        if (contentType == null) {
                            continue;
                        }
                        String parameters = null;
                        String charset = null;
                        int idx = contentType.indexOf(';');
                        if (idx > 0) {
                            parameters = contentType.substring(idx + 1);
                            contentType = contentType.substring(0, idx).trim();
                            String[] paraTokens = parameters.split(";");
                            for (String para : paraTokens) {
                                para = para.trim();
                                if (para.startsWith("charset=")) {
                                    // The value after "charset=", e.g. "UTF-8" from "text/html;
                                    // charset=UTF-8"; null lets the converter pick the charset.
                                    charset = para.substring(8).trim();
                                    break;
                                }
                            }
                        } else {
                            contentType = contentType.trim();
                        }
                        if ("text/html".equals(contentType)) {
                            // collects only links within the scope of the task's websource
                            Set<String> refs = new HashSet<String>() {
                                @Override
                                public boolean add(String ref) {
                                    if(task.websource != null && (ref.startsWith("https://") || ref.startsWith("http://")) && task.websource.isWithinScope(ref)) {
                                        return super.add(ref);
                                    } else {
                                        return false; // no ref
                                    }
                                }
                            };
                            List<String> chunkIds = parseHtml(url, connection, charset, refs);
                            if (chunkIds == null) {
                                continue; // the URL info stays as it was, so the next crawl asks for the page again
                            }
                            cache.putUrlInfo(url, connection.getLastModified(), chunkIds);
                            // The configuration may change during a fetch, so scope is checked
                            // again before the fresh chunks are kept.
                            if (!isInScope(WEBSOURCES_CONFIG.get(), url)) {
                                cache.removeUrl(url);
                                continue; // skip children if the url is out of scope
                            }
                            processedChunks += chunkIds.size();

                            int childLevel = task.depth + 1;

                            // With a level of 10, pages of depth 0 to 8 queue their links, and
                            // pages of depth 9 are the deepest crawled by following.
                            if (task.follow && childLevel < level) {
                                for (String ref : refs) {
                                    queue.add(new CrawlTask(ref, childLevel, true, task.websource));
                                }
                            }
                        }
                    } catch (Exception e) {
                        WebsourceIndexCache.LOG.error("Failed to crawl " + url +" " ,e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
            completed = true;
        } finally {
            try {
                // Sitemap status is only written after a full crawl, so an aborted crawl does not
                // overwrite it with partial data.
                if (completed) {
                    // Synchronize the sitemap discovery status with the cache: set/refresh entries while crawled,
                    // remove entries for URLs which have been removed from the websource list.
                    WebsourceIndexCache cache = WebsourceIndexCache.getInstance();
                    // Start URLs removed from the configuration during the crawl are dropped
                    // before persisting.
                    startUrls.keySet().retainAll(collectUrls(WEBSOURCES_CONFIG.get()));
                    cache.updateSitemaps(startUrls);
                    cache.compact();
                }
            } catch (Exception e) {
                // persisting must not prevent clearing the running flag below
                WebsourceIndexCache.LOG.error("Failed to persist the completed crawl status", e);
            }

            running.set(false); // unlock for the next timer event
            WebsourceIndexCache.LOG.info("Crawl is finish: Crawled URLs: " + currentUrls.size() + ", Crawled Chunks: " + processedChunks);
        }
    }

    /**
     * Removes the "#ref" identifier, that an URL is not parsed on the same page multiple times.
     * @param url the URL
     * @return the URL without reference identifier
      */
    private static String stripFragment(String url) {
        if (url == null || url.isBlank()) {
            // Null or blank URLs map to the empty string, so callers never get null.
            return "";
        }
        url = url.trim();
        int index = url.indexOf('#');
        return index >= 0 ? url.substring(0, index) : url;
    }

    /**
     * @param websources the websources
     * @param url the url to check
     * @return true if the URL is inside the scope of the configured websources, false otherwise
     */
    private static boolean isInScope(@Nonnull List<Websource> websources, @Nonnull String url) {
        for (Websource websource : websources) {
            if (websource != null && !websource.isEmpty() && websource.isWithinScope(url)) {
                return true;
            }
        }
        return false;
    }

    private static final class CrawlTask {

        final String url;
        final int depth;
        final boolean follow;
        final Websource websource;

        CrawlTask(String url, int depth, boolean follow, @Nullable Websource websource) {
            this.url = url;
            this.depth = depth;
            this.follow = follow;
            this.websource = websource;
        }
    }

    /**
     * Loads the content from the connection and stores all chunks into the cache.
     *
     * @param pageUrl the crawled URL, under which the chunks are kept even after a redirect
     * @param connection the connection
     * @param charset the charset from the http protocol, may be null
     * @param refs collects the linked URLs from the HTML content
     * @return the IDs of the stored chunks, null if an error occurs.
     */
    private List<String> parseHtml(@Nonnull String pageUrl, @Nonnull HttpURLConnection connection, @Nullable String charset, @Nonnull Set<String> refs) {
        try {
            try (InputStream contentStream = new FastBufferedInputStream(connection.getInputStream())) {
                URL url = connection.getURL();
                Html2MarkDown h2m = new Html2MarkDown(url.toURI(), refs);
                h2m.convert(contentStream, charset);

                // chunk size limits
                final int maxChunksToken = 5 * 1024;
                // The byte limit is twice the token limit: 5120 tokens and 10240 bytes per chunk.
                final int maxBytes = 2 * maxChunksToken;
                List<String> chunks = h2m.getChunks(maxChunksToken, maxBytes);
                WebsourceIndexCache cache = WebsourceIndexCache.getInstance();
                return cache.addChunks(pageUrl, chunks);
            }
        } catch (Exception e) {
            WebsourceIndexCache.LOG.error("Failed to parse HTML from " + connection.getURL() + " ", e);
            // On failure null is returned, so the URL info is not saved;
            // chunks already replaced in addChunks are not restored.
            return null;
        }
    }

}
