/*
 * Sends HTTP requests and finds proxy settings using the IDE's own connection and proxy
 * configuration. GET and POST both go through one private routine. It opens a connection via
 * HttpConfigurable, sets the method, timeouts and headers, and writes any body. It then packs the
 * status, body text and joined Set-Cookie values into an immutable response. Proxy lookup takes
 * the first proxy CommonProxy selects for a URI and asks the JDK Authenticator for proxy
 * credentials through Util.invokeWaitAndGet. One shared instance is exposed, and the class holds
 * no mutable state.
 */
package com.jetbrains.upsource.idea.authorization;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ArrayUtil;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.proxy.CommonProxy;
import com.jetbrains.upsource.idea.client.HttpSupportProvider;
import com.jetbrains.upsource.idea.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxySettingsAwareHttpSupportProvider extends HttpSupportProvider {
  /**
   * The only instance, since the constructor is private; getInstance always returns it.
   */
  private static final ProxySettingsAwareHttpSupportProvider INSTANCE = new ProxySettingsAwareHttpSupportProvider();
  private static final Logger LOG = Logger.getInstance(ProxySettingsAwareHttpSupportProvider.class);

  private ProxySettingsAwareHttpSupportProvider() {
  }
  @NotNull
  public static ProxySettingsAwareHttpSupportProvider getInstance() {
    final ProxySettingsAwareHttpSupportProvider inst = INSTANCE;
    return inst;
  }

  @Override
  @NotNull
  public Response performGetRequest(@NotNull String url, @NotNull List<Pair<String, String>> headers) throws MyException {
    Response returnObj = doPerformHttpRequest(Method.GET, url, headers, ArrayUtil.EMPTY_BYTE_ARRAY);
    return returnObj;
  }

  @Override
  @NotNull
  public Response performPostRequest(@NotNull String url, @NotNull List<Pair<String, String>> headers, @NotNull byte[] data) throws MyException {
    Response returnObj = doPerformHttpRequest(Method.POST, url, headers, data);
    return returnObj;
  }

  private Response doPerformHttpRequest(@NotNull Method method, @NotNull String url, @NotNull List<Pair<String, String>> headers, @NotNull byte[] postData) throws MyException {
    // Only POST may carry a body. GET always passes an empty array, so it never fails this check,
    // and a POST with an empty array sends no body at all.
    if (postData.length > 0 && method != Method.POST) {
      throw new IllegalArgumentException();
    }

    OutputStream out = null;
    HttpURLConnection conn = null;
    BufferedReader in = null;
    try {
      conn = HttpConfigurable.getInstance().openHttpConnection(url);
      conn.setRequestMethod(method.name());

      // Both limits are 20000 ms, i.e. 20 seconds; a timeout surfaces as an IOException and is
      // rethrown as HttpException.
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(20000);

      for (Pair<String, String> nameAndValue : headers) {
        conn.setRequestProperty(nameAndValue.getFirst(), nameAndValue.getSecond());
      }

      if (postData.length > 0) {
        // setDoOutput must come before getOutputStream, or HttpURLConnection rejects the write.
        conn.setDoOutput(true);
        out = conn.getOutputStream();
        out.write(postData);
      }

      // read response
      StringBuilder responseStrBuilder = new StringBuilder();
      StringBuilder cookiesStrBuilder = new StringBuilder();
      // This call completes the exchange; any status other than 200 leaves both the body and the
      // cookie string empty in the returned response.
      int status = conn.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) {
        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
        while ((inputLine = in.readLine()) != null) {
          responseStrBuilder.append(inputLine);
        }

        // join all Set-Cookie header values with ';'
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
          // Header names are matched case-insensitively; the null-keyed status-line entry never
          // matches because equalsIgnoreCase(null) is false.
          if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
            for (String value : entry.getValue()) {
              // The separator goes only between values, so Set-Cookie values "x=1" and "y=2" give
              // "x=1;y=2".
              if (cookiesStrBuilder.length() > 0) {
                cookiesStrBuilder.append(";");
              }
              cookiesStrBuilder.append(value);
            }
          }
        }
      }

      return new MyResponse(status, responseStrBuilder.toString(), cookiesStrBuilder.toString());
    } catch (IOException e) {
      // Every I/O failure, including non-200 codes that make reading fail, leaves as the checked
      // MyException subtype.
      throw new HttpException(e);
    } finally {
      // Runs on success and failure alike; streams are closed before the connection is
      // disconnected.
      Util.closeStream(in);
      Util.closeStream(out);
      if (conn !=null) {
        conn.disconnect();
      }
    }
  }

  @Override
  @Nullable
  public HttpURLConnection openConnection(@NotNull URL url) throws IOException {
    // Uses the same IDE-configured opening as the request methods, so proxy settings apply to raw
    // connections too.
    return HttpConfigurable.getInstance().openHttpConnection(url.toExternalForm());
  }

  @Nullable
  @Override
  public ProxySettings computeProxySettings(@NotNull URI uri) {
    List<Proxy> proxies = CommonProxy.getInstance().select(uri);
    // Only the first selected proxy is used; a null or empty list counts as no proxy.
    Proxy proxy = proxies != null && !proxies.isEmpty() ? proxies.get(0) : null;
    if (proxy == null || proxy == Proxy.NO_PROXY) return null;

    SocketAddress address = proxy.address();
    // Proxies whose address is not a socket address with a host name yield no settings.
    if (!(address instanceof InetSocketAddress)) return null;
    InetSocketAddress inetAddress = (InetSocketAddress) address;
    String hostName = inetAddress.getHostName();
    if (hostName == null || hostName.isEmpty()) return null;

    URL url;
    try {
      // toURL fails for relative URIs or unknown protocols; the failure is only logged at debug
      // level and no settings are returned.
      url = uri.toURL();
    }
    catch (Throwable e) {
      LOG.debug(e);
      return null;
    }

    // Asks for PROXY-type credentials with protocol "http" and empty prompt and scheme. A null
    // answer still yields settings, just with null login and password.
    PasswordAuthentication auth = requestPasswordAuthentication(hostName, inetAddress.getAddress(), inetAddress.getPort(), url);
    String login = null;
    String password = null;
    if (auth != null) {
      login = auth.getUserName();
      char[] passwordChars = auth.getPassword();
      // The char array is turned into a String so it fits the ProxySettings accessors.
      password = passwordChars == null ? null : new String(passwordChars);
    }

    return new MyProxySettings(proxy, login, password);
  }

  @Nullable
  private PasswordAuthentication requestPasswordAuthentication(@NotNull String hostName, @Nullable InetAddress address, int port, @NotNull URL url) {
    return Util.invokeWaitAndGet(() ->  Authenticator.requestPasswordAuthentication(hostName, address, port, "http", "", "",
                                                                                                                        url,
                                                                                                                        Authenticator.RequestorType.PROXY));
  }

  /**
   * Immutable holder tying the chosen proxy to credentials that may be absent.
   */
  private static class MyProxySettings extends ProxySettings {
    @NotNull
    private final Proxy myProxy;
    @Nullable
    private final String myLogin;
    @Nullable
    private final String myPassword;

    MyProxySettings(@NotNull Proxy proxy, @Nullable String login, @Nullable String password) {
      this.myProxy = proxy;
      this.myLogin = login;
      this.myPassword = password;
    }

    @Override
    @NotNull
    public Proxy getProxy() {
      return this.myProxy;
    }

    @Override
    @Nullable
    public String getLogin() {
      return this.myLogin;
    }

    @Override
    @Nullable
    public String getPassword() {
      return this.myPassword;
    }
  }

  /**
   * Immutable result; body and cookie strings are empty rather than null when the status is not
   * 200.
   */
  private static class MyResponse extends Response {
    private final int myStatus;
    @NotNull
    private final String myResponseStr;
    @NotNull
    private final String myCookiesStr;

    MyResponse(int status, @NotNull String responseStr, @NotNull String cookiesStr) {
      this.myStatus = status;
      this.myResponseStr = responseStr;
      this.myCookiesStr = cookiesStr;
    }

    @Override
    public int getStatus() {
      return this.myStatus;
    }

    @Override
    @NotNull
    public String getResponseStr() {
      return this.myResponseStr;
    }

    @Override
    @NotNull
    public String getCookiesStr() {
      return this.myCookiesStr;
    }
  }

  /**
   * Wraps the IOException from a request so callers only handle MyException.
   */
  private static class HttpException extends MyException {
    private static final long serialVersionUID = -2763042485301439462L;

    public HttpException(Throwable cause) {
      super(cause);
    }
  }
}
