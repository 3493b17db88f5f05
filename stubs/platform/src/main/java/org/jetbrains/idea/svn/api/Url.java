// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.idea.svn.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Url {
  private final String myUrl;

  public Url(String url) { myUrl = url; }

  public String toDecodedString() { return URLDecoder.decode(myUrl.replace("+", "%2B"), StandardCharsets.UTF_8); }

  @Override
  public String toString() { return myUrl; }
}
