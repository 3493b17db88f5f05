// Stand-in client library of the review server: an access token the server issued, with its expiry time.
package com.jetbrains.upsource.idea.client;

public class UpsourceAccessTokenImpl extends UpsourceAccessToken {
  String accessToken;
  long expiresAt;

  UpsourceAccessTokenImpl(String accessToken, long expiresAt) {
    this.accessToken = accessToken;
    this.expiresAt = expiresAt;
  }

  @Override
  public String encode() { return accessToken; }

  /** Within five minutes of the expiry. */
  @Override
  public boolean isAboutToExpire() { return System.currentTimeMillis() > expiresAt - 300_000; }
}
