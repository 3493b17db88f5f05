/*
 * Defines the HTTP layer that the client relies on. Subclasses override the GET and POST methods
 * they support and must implement openConnection; the base request methods throw
 * UnsupportedOperationException. The older performHttpRequest picks one of those two methods based
 * on Method. Results come back as a Response holding the status, body text and cookie text, and
 * request failures are wrapped in MyException.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.Pair;
import com.intellij.util.ArrayUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HttpSupportProvider {
  @Deprecated
  @NotNull
  public Response performHttpRequest(@NotNull Method method, @NotNull String url, @NotNull List<Pair<String, String>> headers) throws MyException {
    // GET goes to performGetRequest, and POST goes to performPostRequest with a zero-length body.
    // A subclass that overrides only one of them makes the other case throw
    // UnsupportedOperationException.
    switch (method) {
      case GET: {
        @NotNull Response response = performGetRequest(url, headers);
        return response;
      }
      case POST: {
        @NotNull Response response = performPostRequest(url, headers, ArrayUtil.EMPTY_BYTE_ARRAY);
        return response;
      }
    }
    // Reached only for a Method constant with no case above, since GET and POST both return before
    // this point.
    throw new IllegalArgumentException();
  }

  /**
   * Not implemented methods must throw {@link UnsupportedOperationException}
   */
  @NotNull
  public Response performPostRequest(@NotNull String url, @NotNull List<Pair<String, String>> headers, @NotNull byte[] data) throws MyException {
    throw new UnsupportedOperationException();
  }

  @NotNull
  public Response performGetRequest(@NotNull String url, @NotNull List<Pair<String, String>> headers) throws MyException {
    throw new UnsupportedOperationException();
  }

  @Nullable
  public abstract HttpURLConnection openConnection(@NotNull URL url) throws IOException;

  public enum Method {
    GET, POST
  }

  public static class MyException extends Exception {
    private static final long serialVersionUID = -2763042485301439462L;

    public MyException(Throwable throwable) {
      super(throwable);
    }
  }

  public abstract static class Response {
    public abstract int getStatus();

    @NotNull
    public abstract String getResponseStr();

    @NotNull
    public abstract String getCookiesStr();
  }

  @Nullable
  public ProxySettings computeProxySettings(@NotNull URI upsourceUri) {
    // Null by default, meaning no proxy settings for this URI; subclasses override this to supply
    // them.
    return null;
  }

  /**
   * The defaults give no Proxy, an empty host and port 0, so a subclass only has to supply the
   * login and password.
   */
  public abstract static class ProxySettings {
    @Nullable
    public Proxy getProxy() {
      return null;
    }

    @Deprecated
    public @NotNull String getHost() {
      return "";
    }

    @Deprecated
    public int getPort() {
      return 0;
    }

    @Nullable
    public abstract String getLogin();

    @Nullable
    public abstract String getPassword();
  }
}
