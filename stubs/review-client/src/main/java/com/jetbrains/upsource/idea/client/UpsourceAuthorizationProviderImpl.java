// Stand-in client library of the review server: sign-in, granted at once by the server for its user.
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.net.URI;

public class UpsourceAuthorizationProviderImpl extends UpsourceAuthorizationProvider {
  private final UpsourceClientFactoryImpl myFactory;
  private final HttpSupportProvider myHttp;
  private final Rpc myRpc;

  /** The tokens the server issues on sign-in and refresh. */
  private static final class Tokens {
    String accessToken;
    long expiresAt;
    String refreshToken;
  }

  public UpsourceAuthorizationProviderImpl(URI serverUri, UpsourceClientFactoryImpl factory, HttpSupportProvider http) {
    myFactory = factory;
    myHttp = http;
    myRpc = new Rpc(serverUri.toString(), http, null);
  }

  @Override
  public UpsourceAccessToken decodeAccessToken(String encodedToken) { return new UpsourceAccessTokenImpl(encodedToken, Long.MAX_VALUE); }

  @Override
  public UpsourceAccessToken refreshToken(HubData hubData, String refreshToken, Consumer<Throwable> errorConsumer) {
    Tokens tokens = myRpc.call("refreshToken", Tokens.class, errorConsumer, "refreshToken", refreshToken);
    return tokens == null ? null : new UpsourceAccessTokenImpl(tokens.accessToken, tokens.expiresAt);
  }

  /** The server's sign-in page, which only tells the user that access is granted. */
  @Override
  public String startAuthorization(HubData hubData, boolean logoutFirst) { return myRpc.myServer + "~auth"; }

  @Override
  public Pair<UpsourceAccessToken, String> acceptConnection(Consumer<Throwable> errorConsumer) {
    Tokens tokens = myRpc.call("acceptConnection", Tokens.class, errorConsumer);
    return tokens == null ? null : Pair.create(new UpsourceAccessTokenImpl(tokens.accessToken, tokens.expiresAt), tokens.refreshToken);
  }

  @Override
  public HubData requestHubData(Consumer<Throwable> notificationConsumer) {
    return myRpc.call("getHubData", HubData.class, notificationConsumer);
  }

  @Override
  public UpsourceClient buildClient(UpsourceAccessToken accessToken, Consumer<Throwable> errorConsumer) {
    return new UpsourceClientImpl(new Rpc(myRpc.myServer, myHttp, accessToken.encode()), myFactory);
  }
}
