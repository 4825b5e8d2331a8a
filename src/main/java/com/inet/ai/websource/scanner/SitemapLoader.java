/*
 * Fetches a sitemap over HTTP(S) and returns the page URLs that lie inside one Websource's scope.
 * load builds a scoped instance and collectUrls starts loadSitemapTree, which opens the document
 * with manual redirect handling, sniffs whether it is XML, then either parses a urlset or
 * sitemapindex with StAX or reads plain text one URL per line. Index entries recurse into
 * loadSitemapTree with the same ParseState, so visited sitemaps, collected pages and the document
 * count are shared across the whole tree. Every page and child URL passes toInScopeUrl before use,
 * and fixed caps bound URL length, redirects, index depth, documents, children, pages and bytes
 * per document.
 */
package com.inet.ai.websource.scanner;

import com.inet.ai.websource.Websource;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Loads sitemaps for same-scope URLs only.
 */
public final class SitemapLoader {

  private static final Logger logger = LogManager.getLogger("AI");

  /**
   * Longest accepted loc value or text line, in characters; longer ones are dropped, not
   * truncated.
   */
  private static final int MAX_URL_LENGTH = 8192;

  /**
   * Cap on child sitemap entries kept from one index document; further entries are ignored.
   */
  private static final int MAX_CHILD_SITEMAPS = 100;

  /**
   * Cap on page URLs, applied both per parsed XML document and to the pages gathered over the
   * whole load.
   */
  private static final int MAX_PAGE_URLS = 100_000;

  /**
   * Cap on fetch attempts per load, counted before each fetch, so failed documents count too.
   */
  private static final int MAX_DOCUMENTS = 100;

  /**
   * The requested sitemap is depth 0; a child more than ten index levels below it is refused.
   */
  private static final int MAX_INDEX_DEPTH = 10;

  /**
   * Number of redirect hops allowed before openSitemap gives up.
   */
  private static final int MAX_REDIRECTS = 10;

  /**
   * 50 MiB, that is 52,428,800 bytes of response body per sitemap document.
   */
  private static final long MAX_DOCUMENT_SIZE = 50L * 1024L * 1024L;

  /**
   * Bytes peeked to detect XML; also the pushback buffer size, so every peeked byte can be unread.
   */
  private static final int MAX_SNIFF_SIZE = 512;

  static final int CONNECT_TIMEOUT_MS = 30_000;

  static final int READ_TIMEOUT_MS = 30_000;

  /**
   * The sitemap URLs and whether at least one sitemap was loaded successfully.
   */
  public static final class SitemapResult {

    /**
     * Can be true with an empty list, for example an empty urlset or an index whose children all
     * fail.
     */
    private final boolean found;
    private final List<String> urls;

    private SitemapResult(boolean found, List<String> urls) {
      this.found = found;
      // Copied into an unmodifiable list so later changes to the caller's list do not show
      // through.
      this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
    }

    private static SitemapResult empty() {
      return new SitemapResult(false, Collections.emptyList());
    }

    /**
     * Check if a sitemap for the given source was found and loaded.
     *
     * @return true if a sitemap was found
     */
    public boolean getFound() {
      return found;
    }

    /**
     * Get the list of URLs found in the sitemap.
     *
     */
    public @Nonnull List<String> getUrls() {
      return urls;
    }
  }

  // State held in the loading method
  private static final class ParseState {

    /**
     * Fragment-stripped sitemap URLs already attempted; a second visit is skipped, which stops
     * cycles between indexes.
     */
    private final Set<String> visited = new LinkedHashSet<>();
    /**
     * In-scope page URLs in first-seen order; the set drops duplicates across documents.
     */
    private final Set<String> pages = new LinkedHashSet<>();
    private int documentCount;
    /**
     * Ensures the page-limit message is logged once per load instead of once per dropped URL.
     */
    private boolean limitWarned;
  }

  private static final class OpenedSitemap {

    /**
     * Kept so loadSitemapTree can disconnect after the body has been consumed.
     */
    private final HttpURLConnection connection;
    private final InputStream stream;
    private final String contentType;

    private OpenedSitemap(HttpURLConnection connection, InputStream stream, String contentType) {
      this.connection = connection;
      this.stream = new PushbackInputStream(new BufferedInputStream(stream), MAX_SNIFF_SIZE);
      this.contentType = contentType;
    }
  }

  private static final class ParsedSitemap {

    /**
     * False when the XML is not a closed urlset or sitemapindex root; urls and childSitemaps are
     * not yet scope-filtered.
     */
    private final boolean valid;
    private final boolean isIndex;
    private final List<String> urls;
    private final List<String> childSitemaps;

    private ParsedSitemap(boolean valid,
                          boolean isIndex,
                          List<String> urls,
                          List<String> childSitemaps) {
      this.valid = valid;
      this.isIndex = isIndex;
      this.urls = urls;
      this.childSitemaps = childSitemaps;
    }

    private static ParsedSitemap empty() {
      return new ParsedSitemap(false, false, Collections.emptyList(), Collections.emptyList());
    }
  }

  private static final class UrlElement {

    private final String tag;

    /**
     * Stays null until a loc child starts; an entry without loc is skipped when it closes.
     */
    private StringBuilder text;

    private UrlElement(String tag) {
      this.tag = tag;
    }
  }

  /**
   * An input stream which fails when more than a fixed number of bytes are read.
   */
  private static final class SizeLimitedInputStream extends FilterInputStream {

    private long remaining;

    private SizeLimitedInputStream(InputStream inputStream, long maxBytes) {
      super(inputStream);
      remaining = maxBytes;
    }

    @Override
    public int read() throws IOException {
      // At the limit one more byte is probed: end of stream means the document was exactly the
      // limit and is fine, any further byte throws.
      if (remaining == 0) {
        if (super.read() < 0) {
          return -1;
        }
        throw limitExceeded();
      }

      int next = super.read();
      if (next >= 0) {
        remaining--;
      }
      return next;
    }

    @Override
    public int read(byte[] buffer, int offset, int requestedLength) throws IOException {
      if (remaining == 0) {
        if (super.read() < 0) {
          return -1;
        }
        throw limitExceeded();
      }

      // Clamps the request to the remaining budget; the cast is safe because the minimum cannot
      // exceed requestedLength.
      int requested = (int) Math.min(requestedLength, remaining);
      int count = super.read(buffer, offset, requested);
      if (count > 0) {
        remaining -= count;
      }
      return count;
    }

    private static IOException limitExceeded() {
      return new IOException("Sitemap document exceeds " + MAX_DOCUMENT_SIZE + " bytes");
    }
  }

  /** Create a loader without knowing the current scope. */
  public SitemapLoader() {
    this.websource = null;
  }

  /**
   * Create a loader that only returns URLs in this source.
   *
   * @param source current sitemap source
   */
  public SitemapLoader(@Nonnull Websource source) {
    if (source == null) {
      throw new NullPointerException("websource");
    }
    this.websource = source;
  }

  /**
   * Check whether two HTTP(S) URLs have the same scope as a source.
   *
   * Scheme, host and port must match exactly. The path must equal or be under
   * the source directory, so {@code http://example.org/app/} also includes
   * {@code http://example.org/app/page.html}. Query and fragment are ignored.
   * A source URL without a path covers the whole host.
   */
  static boolean isSameScope(@Nonnull Websource source, @Nullable String url) {
    // Both URLs must be absolute http or https URLs with a host, which also rejects relative
    // sitemap entries.
    if (!isHttpUrl(url) || source.isEmpty() || !isHttpUrl(source.getUrl())) {
      return false;
    }

    try {
      URI sourceUri = URI.create(source.getUrl().trim()).normalize();
      URI uri = URI.create(url.trim()).normalize();
      if (!sourceUri.getScheme().equalsIgnoreCase(uri.getScheme())
              || !sourceUri.getHost().equalsIgnoreCase(uri.getHost())
              || effectivePort(sourceUri) != effectivePort(uri)) {
        return false;
      }

      String scopePath = sourceUri.getPath();
      if (scopePath == null || scopePath.isEmpty()) {
        scopePath = "/";
      }
      // A source path ending in a file name is cut back to its directory: /app/index.html gives
      // scope /app/, which still matches /app/page.html.
      if (!scopePath.endsWith("/")) {
        int lastSlash = scopePath.lastIndexOf('/');
        scopePath = lastSlash < 0 ? "/" : scopePath.substring(0, lastSlash + 1);
      }
      String candidatePath = uri.getPath();
      if (candidatePath == null || candidatePath.isEmpty()) {
        candidatePath = "/";
      }
      // scopePath ends with a slash at this point, so /application/x does not match scope /app/.
      return candidatePath.startsWith(scopePath);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Load the sitemap at {@code requestedUrl}, limited to the scope of {@code source}. */
  public static @Nonnull SitemapResult load(@Nullable String requestedUrl,
                                            @Nonnull Websource source) {
    if (source == null) {
      throw new NullPointerException("source");
    }
    return new SitemapLoader(source).collectUrls(requestedUrl);
  }

  private SitemapResult collectUrls(String requestedUrl) {
    ParseState state = new ParseState();
    // Out-of-scope or .gz URLs return a not-found result without any network request.
    if (!isInScope(requestedUrl) || isGzipped(requestedUrl)) {
      return SitemapResult.empty();
    }

    // required is true only here, so a failure of the top sitemap logs a short message without a
    // stack trace.
    boolean found = loadSitemapTree(stripFragment(requestedUrl), 0, state, true);
    return new SitemapResult(found, new ArrayList<>(state.pages));
  }

  private boolean loadSitemapTree(String url,
                                  int depth,
                                  ParseState state,
                                  boolean required) {
    // Checked before the visited set, so a URL refused for depth is not recorded as visited.
    if (depth > MAX_INDEX_DEPTH) {
        logger.info("Sitemap index depth limit reached at " + url);
        return false;
    }

    String sitemapUrl = stripFragment(url);
    // Returning true treats an already visited sitemap as success, so a repeat reference in an
    // index is not logged as a failure.
    if (!state.visited.add(sitemapUrl)) {
      return true;
    }
    // The count rises before the fetch, so network or parse failures use up the document budget as
    // well.
    if (state.documentCount >= MAX_DOCUMENTS) {
      logger.info("Sitemap document limit reached while loading " + url);
      return false;
    }
    state.documentCount++;

    try {
      OpenedSitemap loadedSitemap = openSitemap(sitemapUrl);
      // The size limit sits below the new pushback stream, so bytes peeked by isXmlStream count
      // toward the 50 MiB.
      try (InputStream stream = new PushbackInputStream(
              new SizeLimitedInputStream(loadedSitemap.stream, MAX_DOCUMENT_SIZE),
              MAX_SNIFF_SIZE)) {
        if (isXmlStream(stream, loadedSitemap.contentType)) {
          ParsedSitemap sitemap = parseXml(stream);
          // Malformed or unrecognized XML fails here without trying the text parser.
          if (!sitemap.valid) {
              return false;
          }
          if (sitemap.isIndex) {
            for (String child : sitemap.childSitemaps) {
              String childUrl = toInScopeUrl(child);
              if (childUrl == null || isGzipped(childUrl)) {
                logger.info("Ignoring invalid or out-of-scope child sitemap " + child);
                continue;
              }
              // A failed child only logs; the index itself still returns true even if every child
              // fails.
              if (!loadSitemapTree(childUrl, depth + 1, state, false)) {
                logger.info("Ignoring invalid child sitemap " + childUrl);
              }
            }
          } else {
            for (String pageUrl : sitemap.urls) {
              addPageUrl(pageUrl, state);
            }
          }
          return true;
        }
        // Non-XML bodies are read as text and count as found only when at least one new in-scope
        // page was added.
        return parseTextSitemap(stream, loadedSitemap.contentType, state);
      } finally {
        // Runs after try-with-resources has closed the stream, releasing the connection on success
        // and on failure.
        loadedSitemap.connection.disconnect();
      }
    } catch (Exception e) {
      // Catches I/O, HTTP status, redirect, size-limit and XML errors alike; each makes this
      // document count as not loaded.
      if (required) {
        logger.info("No usable sitemap at " + url + ": " + e.getMessage());
      } else {
        logger.info("Failed to load child sitemap " + url + " ", e);
      }
      return false;
    }
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
                      justification = "Only administrator-configured or in-scope sitemap URLs are loaded.")
  private OpenedSitemap openSitemap(String requestedUrl) throws IOException {
    String url = requestedUrl;
    // Redirects are followed by hand so every hop is checked against the scope; at most
    // MAX_REDIRECTS + 1 requests are sent.
    for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
      URL parsed;
      try {
        parsed = URI.create(url).toURL();
      } catch (RuntimeException e) {
        throw new IOException("Invalid sitemap URL " + url, e);
      }

      HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      int status = connection.getResponseCode();
      if (isRedirectStatus(status)) {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // A redirect on the last allowed request fails rather than starting one more hop.
        if (location == null || redirects == MAX_REDIRECTS) {
          throw new IOException("Invalid or excessive sitemap redirect");
        }
        // A relative Location is resolved against the current URL, so /maps/site.xml keeps the
        // current scheme and host.
        url = stripFragment(URI.create(url).resolve(location).toString());
        if (!isInScope(url) || isGzipped(url)) {
          throw new IOException("Sitemap redirect is outside the configured scope");
        }
        continue;
      }
      if (status < 200 || status >= 300) {
        connection.disconnect();
        throw new IOException("Sitemap returned HTTP " + status);
      }
      try {
        return new OpenedSitemap(connection,
                connection.getInputStream(),
                connection.getContentType());
      } catch (IOException e) {
        connection.disconnect();
        throw e;
      }
    }
    // Every final iteration of the loop either returns or throws, so this line is not reached at
    // run time.
    throw new IOException("Excessive sitemap redirects");
  }

  private static boolean isRedirectStatus(int status) {
    // Covers 301, 302, 303, 307 and 308; other 3xx codes fall through to the non-2xx error.
    return status == HttpURLConnection.HTTP_MOVED_PERM
            || status == HttpURLConnection.HTTP_MOVED_TEMP
            || status == HttpURLConnection.HTTP_SEE_OTHER
            || status == 307
            || status == 308;
  }

  @SuppressFBWarnings(value = "XXE_XMLSTREAMREADER",
                      justification = "DTD and external entities are disabled with fail-closed StAX properties before reader creation.")
  private ParsedSitemap parseXml(InputStream stream) throws XMLStreamException {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    // setSecureProperty throws when a setting is unsupported, so parsing stops instead of running
    // with DTDs or external entities enabled.
    setSecureProperty(factory, XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    setSecureProperty(factory, XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    setSecureProperty(factory, XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
    try {
      // An empty value forbids loading an external DTD over any protocol; unlike the settings
      // above it may be missing on some parsers.
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    } catch (IllegalArgumentException ignored) {
      // Optional property; ignored where unsupported.
    }

    XMLStreamReader reader = factory.createXMLStreamReader(stream);
    int depth = 0;
    String rootName = null;
    UrlElement entry = null;
    boolean inLoc = false;
    boolean rootClosed = false;
    List<String> urls = new ArrayList<>();
    List<String> childSitemaps = new ArrayList<>();
    try {
      while (reader.hasNext()) {
        int event = reader.next();
        // A DOCTYPE is rejected outright even though DTD support is disabled.
        if (event == XMLStreamConstants.DTD) {
          throw new XMLStreamException("DTD is not allowed in sitemaps");
        }
        if (event == XMLStreamConstants.START_ELEMENT) {
          depth++;
          String localName = reader.getLocalName();
          // Depth counts open elements: 1 is the root, 2 an url or sitemap entry, 3 its loc child.
          // Only loc text directly at depth 3 is collected, not that of its siblings such as lastmod.
          if (depth == 1) {
            rootName = localName;
          } else if (depth == 2 && ("url".equals(localName) || "sitemap".equals(localName))) {
            entry = new UrlElement(localName);
          } else if (entry != null && depth == 3 && "loc".equals(localName)) {
            // A new builder per loc means a second loc in the same entry replaces the first.
            entry.text = new StringBuilder();
            inLoc = true;
          }
        } else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
                && entry != null
                && entry.text != null
                && inLoc
                && depth == 3
                && entry.text.length() <= MAX_URL_LENGTH) {
          String fragment = reader.getText();
          // Example: with 8190 characters held and a 10-character fragment, min(10, 8193 - 8190)
          // appends 3, giving 8193, which the length check then rejects.
          entry.text.append(fragment, 0, Math.min(fragment.length(), MAX_URL_LENGTH + 1 - entry.text.length()));
        } else if (event == XMLStreamConstants.END_ELEMENT) {
          // Any depth-3 end tag clears inLoc, so text of siblings such as lastmod is never
          // appended.
          if (depth == 3) {
            inLoc = false;
          }
          if (depth == 2 && entry != null) {
            // The trimmed loc is kept only when non-empty and within the limit; url entries go to
            // urls, sitemap entries to childSitemaps.
            String url = entry.text == null ? null : entry.text.toString().trim();
            if (url != null && !url.isEmpty() && url.length() <= MAX_URL_LENGTH) {
              if ("url".equals(entry.tag)) {
                if (urls.size() < MAX_PAGE_URLS) {
                  urls.add(url);
                }
              } else if (childSitemaps.size() < MAX_CHILD_SITEMAPS) {
                childSitemaps.add(url);
              }
            }
            entry = null;
          }
          if (depth == 1) {
            rootClosed = true;
          }
          // Decremented after the checks above, so they compare against the depth of the element
          // that just ended.
          depth--;
        }
      }
    } finally {
      reader.close();
    }

    // Uses the local name, so a namespace prefix on the root does not matter.
    boolean isIndex = "sitemapindex".equals(rootName);
    boolean isUrlSet = "urlset".equals(rootName);
    if (!rootClosed || (!isIndex && !isUrlSet)) {
      return ParsedSitemap.empty();
    }
    return new ParsedSitemap(true, isIndex, urls, childSitemaps);
  }

  private boolean parseTextSitemap(InputStream stream, String contentType, ParseState state)
          throws IOException {
    // Uses the charset parameter of the Content-Type, or UTF-8 when none is given or the name is
    // unknown.
    Charset charset = parseCharset(contentType);
    boolean added = false;
    boolean firstLine = true;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
      StringBuilder line = new StringBuilder();
      boolean tooLong = false;
      int character;
      while ((character = reader.read()) != -1) {
        // Both CR and LF end a line; CRLF therefore yields an empty line, which is skipped.
        if (character == '\n' || character == '\r') {
          String value = tooLong ? "" : line.toString().trim();
          // Removes a byte order mark decoded at the start of the first line.
          if (firstLine && !value.isEmpty() && value.charAt(0) == '\uFEFF') {
            value = value.substring(1).trim();
          }
          firstLine = false;
          if (!value.isEmpty()) {
            added |= addPageUrl(value, state);
          }
          line.setLength(0);
          tooLong = false;
        } else if (line.length() < MAX_URL_LENGTH) {
          line.append((char) character);
        } else {
          tooLong = true;
        }
      }
      // Handles a final line that has no line terminator.
      String value = tooLong ? "" : line.toString().trim();
      if (firstLine && !value.isEmpty() && value.charAt(0) == '\uFEFF') {
        value = value.substring(1).trim();
      }
      if (!value.isEmpty()) {
        added |= addPageUrl(value, state);
      }
    }
    return added;
  }

  private boolean isXmlStream(InputStream stream,
                              String contentType) throws IOException {
    // An XML content type is trusted without looking at the body; any other or missing type falls
    // back to sniffing.
    if (contentType != null) {
      String type = normalizeMimeType(contentType);
      if ("application/xml".equals(type)
              || "text/xml".equals(type)
              || type.endsWith("+xml")) {
        return true;
      }
    }
    // Sniffing needs unread, so a stream without pushback cannot be inspected.
    if (!(stream instanceof PushbackInputStream)) {
      throw new IOException("Sitemap stream cannot be inspected");
    }

    PushbackInputStream pushbackStream = (PushbackInputStream) stream;
    byte[] prefix = new byte[MAX_SNIFF_SIZE];
    // A single read may return fewer than 512 bytes; whatever was read is pushed back so the
    // parser sees the whole body.
    int read = pushbackStream.read(prefix);
    if (read > 0) {
      pushbackStream.unread(prefix, 0, read);
    }
    int offset = 0;
    // Skips a UTF-8 byte order mark before looking for the first markup character.
    if (read >= 3
            && (prefix[0] & 0xFF) == 0xEF
            && (prefix[1] & 0xFF) == 0xBB
            && (prefix[2] & 0xFF) == 0xBF) {
      offset = 3;
    }
    while (offset < read && Character.isWhitespace((char) (prefix[offset] & 0xFF))) {
      offset++;
    }
    // The body counts as XML when its first non-whitespace byte within the peeked prefix is '<'.
    return offset < read && prefix[offset] == '<';
  }

  private static Charset parseCharset(String contentType) {
    if (contentType != null) {
      // Example: text/plain; charset="ISO-8859-1" yields ISO-8859-1 after the quotes are removed;
      // the first charset parameter wins.
      String[] parameters = contentType.split(";");
      for (String parameter : parameters) {
        String value = parameter.trim();
        int equals = value.indexOf('=');
        if (equals > 0 && "charset".equalsIgnoreCase(value.substring(0, equals).trim())) {
          String charsetName = value.substring(equals + 1).trim();
          if (charsetName.length() >= 2
                  && charsetName.startsWith("\"")
                  && charsetName.endsWith("\"")) {
            charsetName = charsetName.substring(1, charsetName.length() - 1);
          }
          try {
            return Charset.forName(charsetName);
          } catch (Exception e) {
            return StandardCharsets.UTF_8;
          }
        }
      }
    }
    return StandardCharsets.UTF_8;
  }

  private static String normalizeMimeType(String contentType) {
    // Example: Application/XML; charset=utf-8 becomes application/xml.
    int separator = contentType.indexOf(';');
    return (separator < 0 ? contentType : contentType.substring(0, separator))
            .trim()
            .toLowerCase(Locale.ROOT);
  }

  private String toInScopeUrl(String url) {
    if (url == null) {
      return null;
    }
    // Trims and drops the fragment before the scope and .gz checks, so page.html#top and page.html
    // count as one page.
    String value = stripFragment(url.trim());
    return isInScope(value) && !isGzipped(value) ? value : null;
  }

  private boolean addPageUrl(String url, ParseState state) {
    String value = toInScopeUrl(url);
    // The duplicate check comes first, so repeats of kept URLs neither count against nor warn
    // about the limit.
    if (value == null || state.pages.contains(value)) {
      return false;
    }
    if (state.pages.size() >= MAX_PAGE_URLS) {
      if (!state.limitWarned) {
        logger.info("Sitemap page URL limit reached while loading sitemap");
        state.limitWarned = true;
      }
      return false;
    }
    // Returns true only for a newly added URL, which parseTextSitemap uses to decide whether the
    // text sitemap was usable.
    state.pages.add(value);
    return true;
  }

  private boolean isInScope(@Nullable String value) {
    return isSameScope(websource, value);
  }

  private static int effectivePort(URI uri) {
    // getPort gives -1 when the URL has no port; the default is then 443 for https and 80
    // otherwise.
    if (uri.getPort() >= 0) {
      return uri.getPort();
    }
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  private static boolean isHttpUrl(@Nullable String value) {
    if (value == null || value.isBlank()) {
      return false;
    }

    try {
      URI uri = URI.create(value.trim());
      String scheme = uri.getScheme();
      // Example: mailto:user has no host and //host/path is not absolute, so both are rejected.
      return uri.isAbsolute()
              && uri.getHost() != null
              && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static boolean isGzipped(String value) {
    try {
      String path = URI.create(value).getPath();
      return path != null && path.toLowerCase(Locale.ROOT).endsWith(".gz");
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static String stripFragment(String url) {
    String value = url.trim();
    int fragment = value.indexOf('#');
    return fragment < 0 ? value : value.substring(0, fragment);
  }

  private static void setSecureProperty(XMLInputFactory factory,
                                        String name,
                                        Object value)
          throws XMLStreamException {
    try {
      factory.setProperty(name, value);
    } catch (IllegalArgumentException e) {
      throw new XMLStreamException("Required secure XML property is unsupported: " + name, e);
    }
  }

  /**
   * The scope every isInScope check compares against; it stays null when the no-argument
   * constructor is used.
   */
  private final Websource websource;
}
