/*
 * Netty HTTP handler that answers with the supplied bytes as an uncached image/gif response, and
 * grants access based only on checkIfAccessible(), ignoring the request itself.
 */
package com.jetbrains.upsource.idea.commands

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import org.jetbrains.io.Responses

class ExternalCommandHandler : ExternalCommandHandlerBase() {
  override fun sendResponse(request: FullHttpRequest, context: ChannelHandlerContext, data: ByteArray) {
    val response = Responses.response("image/gif", Unpooled.copiedBuffer(data))
    Responses.addNoCache(response)
    Responses.send(response, context.channel(), request)
  }

  override fun isAccessible(request: HttpRequest): Boolean {
    return checkIfAccessible()
  }
}
