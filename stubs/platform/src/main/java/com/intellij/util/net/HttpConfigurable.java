// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConfigurable {
  private static final HttpConfigurable ourInstance = new HttpConfigurable();

  public static HttpConfigurable getInstance() { return ourInstance; }

  /**
   * Opens the URL directly, without the IDE's proxy and certificate settings that the platform's
   * version applies to the connection.
   */
  public HttpURLConnection openHttpConnection(String location) throws IOException {
    return (HttpURLConnection)new URL(location).openConnection();
  }
}
