// Stand-in for the IDE host's API, written from the plug-in's calls.
package org.jetbrains.io;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

public class Responses {
  public static FullHttpResponse response(String contentType, ByteBuf content) {
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
    return response;
  }

  public static void addNoCache(HttpResponse response) {
    response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache, no-store, must-revalidate, max-age=0");
    response.headers().set(HttpHeaderNames.PRAGMA, "no-cache");
  }

  /** Writes the response and closes the channel unless the request keeps it alive. */
  public static void send(HttpResponse response, Channel channel, HttpRequest request) {
    if (response instanceof FullHttpResponse) {
      HttpUtil.setContentLength(response, ((FullHttpResponse)response).content().readableBytes());
    }
    boolean keepAlive = request != null && HttpUtil.isKeepAlive(request);
    HttpUtil.setKeepAlive(response, keepAlive);
    ChannelFuture future = channel.writeAndFlush(response);
    if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE);
  }
}
