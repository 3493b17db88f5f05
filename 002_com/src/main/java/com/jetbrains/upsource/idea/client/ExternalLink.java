/*
 * Pairs a prefix with a url; both are public and may be null.
 */
package com.jetbrains.upsource.idea.client;

public class ExternalLink {
  public String prefix;
  public String url;

  public String getPrefix() {
    return prefix;
  }

  public String getUrl() {
    return url;
  }
}
