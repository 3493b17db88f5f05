// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.ide;

import io.netty.handler.codec.http.HttpRequest;

public abstract class HttpRequestHandler {
  /**
   * This stub accepts every request, unlike the IDE's handler, which accepts only requests of
   * local origin.
   */
  public boolean isAccessible(HttpRequest request) { return true; }
}
