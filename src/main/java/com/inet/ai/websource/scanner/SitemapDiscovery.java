package com.inet.ai.websource.scanner;

import com.inet.ai.websource.Websource;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Determines the URL a source will actually be parsed from.
 */
final class SitemapDiscovery {

  /** Result of sitemap discovery for one configured source. */
  static final class DiscoveryInfo {

    private final String url;

    private final String sitemapUrl;

    private final boolean fromSitemap;

    private final boolean found;

    private final List<String> pages;

    private DiscoveryInfo(String url, String sitemapUrl, boolean fromSitemap, boolean found,
                  List<String> pages) {
      this.url = url;
      this.sitemapUrl = sitemapUrl;
      this.fromSitemap = fromSitemap;
      this.found = found;
      this.pages = List.copyOf(pages);
    }

    /** The configured scan URL. */
    String getUrl() {
      return url;
    }

    /** Whether a usable sitemap was found. */
    boolean getFound() {
      return found;
    }

    /** The sitemap URL, or null. */
    String getSitemapUrl() {
      return sitemapUrl;
    }

    /** Page URLs from the sitemap in the order they were loaded. */
    List<String> getPages() {
      return pages;
    }

    /** Whether the base URL should be used as a single-page fallback. */
    boolean isFallback() {
      return !found && !fromSitemap;
    }
  }

  /** Inspect a configured source and return its actual indexing target. */
  static @Nonnull DiscoveryInfo discover(@Nonnull Websource source) {
    String originalUrl = normalizeUrl(source.getUrl());
    // Any URL containing sitemap.xml or sitemap.txt, in any case, is loaded as a sitemap directly
    // and never counts as a fallback.
    boolean fromSitemap = isSitemapUrl(originalUrl);
    String sitemapUrl = null;
    SitemapLoader.SitemapResult result = null;
    if (fromSitemap) {
      sitemapUrl = originalUrl;
      result = SitemapLoader.load(sitemapUrl, source);
    } else if (isRootUrl(originalUrl)) {
      sitemapUrl = buildSitemapUrl(originalUrl, "sitemap.xml");
      result = SitemapLoader.load(sitemapUrl, source);
      if (!result.getFound()) {
        sitemapUrl = buildSitemapUrl(originalUrl, "sitemap.txt");
        result = SitemapLoader.load(sitemapUrl, source);
      }
    }

    // A sitemap URL is reported only when loading found something; otherwise it is null, even if
    // one was tried.
    if (result != null && result.getFound()) {
      return new DiscoveryInfo(originalUrl, sitemapUrl, fromSitemap, true, result.getUrls());
    }
    return new DiscoveryInfo(originalUrl, null, fromSitemap, false, Collections.emptyList());
  }

  static boolean isSitemapUrl(@Nonnull String url) {
    String lower = url.toLowerCase(Locale.ROOT);
    return lower.contains("sitemap.xml") || lower.contains("sitemap.txt");
  }

  static boolean isRootUrl(@Nonnull String url) {
    try {
      String path = new URI(url).getPath();
      return path == null || path.isEmpty() || "/".equals(path);
    } catch (Exception e) {
      return false;
    }
  }

  static @Nonnull String buildSitemapUrl(@Nonnull String url, @Nonnull String filename) {
    try {
      URI base = new URI(url);
      // Only scheme and authority are kept, so path, query and fragment of the base are replaced.
      // On a URI error the input comes back unchanged.
      return new URI(base.getScheme(), base.getAuthority(), "/" + filename, null, null).toString();
    } catch (Exception e) {
      return url;
    }
  }

  static @Nonnull String normalizeUrl(String urlString) {
    // Null or blank input becomes an empty string, which the later checks treat as neither a
    // sitemap nor a root URL.
    if (urlString == null || urlString.isBlank()) {
      return "";
    }
    urlString = urlString.trim();
    int fragment = urlString.indexOf('#');
    return fragment >= 0 ? urlString.substring(0, fragment) : urlString;
  }
}
