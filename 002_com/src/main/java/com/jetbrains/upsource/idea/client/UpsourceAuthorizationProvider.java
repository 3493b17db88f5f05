/*
 * Abstract authorization flow for an Upsource connection that decodes and refreshes tokens, starts
 * authorization from hub data, accepts the connection and builds a client from a token.
 * prepareAndBuildClient always runs the prepareBuildingClient hook before buildClient, so any
 * setup a subclass puts in that hook is done before the client is built.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceAuthorizationProvider {

  @Nullable
  public abstract UpsourceAccessToken decodeAccessToken(@NotNull String encodedToken);

  @Nullable
  public abstract UpsourceAccessToken refreshToken(@NotNull HubData hubData, @NotNull String accessToken, @Nullable Consumer<Throwable> errorConsumer);

  @NotNull
  public abstract String startAuthorization(@NotNull HubData hubData, boolean ultimateOnly) throws IOException;

  @Nullable
  public abstract Pair<UpsourceAccessToken, String> acceptConnection(@Nullable Consumer<Throwable> errorConsumer);

  /**
   * The default reports success without using the hub URL or the error consumer.
   */
  public boolean registerPluginService(@NotNull String hubUrl, @Nullable Consumer<Throwable> errorConsumer) {
    return true;
  }

  @Nullable
  public abstract HubData requestHubData(@NotNull Consumer<Throwable> notificationConsumer);

  @Nullable
  public UpsourceClient prepareAndBuildClient(@NotNull UpsourceAccessToken accessToken, @NotNull Consumer<Throwable> errorConsumer) {
    prepareBuildingClient();
    return buildClient(accessToken, errorConsumer);
  }

  /**
   * Empty hook that subclasses may override to run setup before buildClient.
   */
  public void prepareBuildingClient() {

  }

  @Nullable
  public abstract UpsourceClient buildClient(@NotNull UpsourceAccessToken accessToken, @NotNull Consumer<Throwable> errorConsumer);
}
