// Stand-in for the IDE host's runtime: the built-in HTTP server on loopback, handing /api/<service> requests to the RestService extensions.
package standin.host;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import org.jetbrains.ide.RestService;
import org.jetbrains.io.Responses;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Listens on -Dhost.builtin.port (default: any free port) of the loopback address. */
public class BuiltInServer {
  private static final ExtensionPointName<RestService> SERVICES = ExtensionPointName.create("com.intellij.restService");
  private static EventLoopGroup ourGroup;
  private static Channel ourChannel;
  private static String ourAddress;

  /** Returns the server's address, e.g. http://127.0.0.1:63342/ */
  public static synchronized String start() throws InterruptedException {
    ourGroup = new NioEventLoopGroup(1, r -> {
      Thread thread = new Thread(r, "built-in server");
      thread.setDaemon(true);
      return thread;
    });
    // Unless host.builtin.port is set, the system picks the port, so the address changes on each
    // run; the IDE's own built-in server starts at 63342 and tries the following ports when that
    // one is taken.
    ourChannel = new ServerBootstrap().group(ourGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
      @Override
      protected void initChannel(SocketChannel channel) {
        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new SimpleChannelInboundHandler<FullHttpRequest>() {
          @Override
          protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) throws Exception { handle(context, request); }
        });
      }
    }).bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("host.builtin.port", 0))).sync().channel();
    ourAddress = "http://127.0.0.1:" + ((InetSocketAddress)ourChannel.localAddress()).getPort() + "/";
    System.out.println("Built-in server at " + ourAddress + "api/<service>");
    return ourAddress;
  }

  public static String getAddress() { return ourAddress; }

  public static synchronized void stop() {
    if (ourChannel == null) return;
    ourChannel.close().syncUninterruptibly();
    ourGroup.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
    ourChannel = null;
  }

  private static void handle(ChannelHandlerContext context, FullHttpRequest request) throws Exception {
    QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
    for (RestService service : SERVICES.getExtensions()) {
      if (!decoder.path().equals("/api/" + service.getServiceName())) continue;
      String error = !service.isMethodSupported(request.method()) ? "Unsupported method" : !service.isHostTrusted(request) ? "Untrusted host"
                     : !service.isAccessible(request) ? "Service is not available" : service.execute(decoder, request, context);
      if (error != null) send(context, request, HttpResponseStatus.BAD_REQUEST, error);
      return;
    }
    send(context, request, HttpResponseStatus.NOT_FOUND, "Not found");
  }

  private static void send(ChannelHandlerContext context, FullHttpRequest request, HttpResponseStatus status, String text) {
    DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
    response.headers().set("Content-Type", "text/plain; charset=utf-8");
    Responses.send(response, context.channel(), request);
  }
}
