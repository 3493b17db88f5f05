// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.ide;

import com.intellij.openapi.diagnostic.Logger;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;

public abstract class RestService extends HttpRequestHandler {
  public static final Logger LOG = Logger.getInstance(RestService.class);

  public abstract String getServiceName();

  public boolean isMethodSupported(HttpMethod method) { return method == HttpMethod.GET; }

  /**
   * This stub always gives false, unlike the IDE's, which trusts requests from local or
   * user-approved origins.
   */
  public boolean isHostTrusted(FullHttpRequest request) { return false; }

  /** Handles the request and returns an error message, or null when the response is sent. */
  public abstract String execute(QueryStringDecoder urlDecoder, FullHttpRequest request, ChannelHandlerContext context)
    throws IOException;
}
