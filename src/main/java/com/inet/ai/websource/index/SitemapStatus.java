package com.inet.ai.websource.index;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * Indicates if a Sitemap was detected
 */
@JsonData
public class SitemapStatus
{
  private boolean sitemapDetected;

  private String sitemapUrl;

  @SuppressWarnings("unused") // only required for json grabbing
  private SitemapStatus()
  {

  }

  /**
   * A sitemap status for the given sitemap URL; a sitemap counts as detected if the URL is not null
   *
   * @param sitemapUrl the URL to the sitemap
   */
  public SitemapStatus( @Nullable String sitemapUrl )
  {
    this.sitemapDetected = sitemapUrl != null;
    this.sitemapUrl = sitemapUrl;
  }

  /**
   * Creates a sitemap status without any sitemap URL
   *
   * @param hasSitemapUrl when <code>true</code> a sitemap was found, else not
   */
  public SitemapStatus( boolean hasSitemapUrl )
  {
    // The URL stays null here, so hasSitemap can be true while getSitemapUrl returns null.
    this.sitemapDetected = hasSitemapUrl;
  }

  /**
   * Get if a sitemap detected
   *
   * @return <code>true</code> when a sitemap was detected
   */
  public boolean hasSitemap()
  {
    // Checks the URL as well, so an instance whose flag is false but whose URL is set still counts
    // as having a sitemap.
    return sitemapDetected || sitemapUrl != null;
  }

  /**
   * @return the url to the sitemap, or <code>null</code> if no URL is known
   * @see #hasSitemap()
   */
  @Nullable
  public String getSitemapUrl()
  {
    return sitemapUrl;
  }
}
