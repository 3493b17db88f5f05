/*
 * Abstract client for build status: one method loads statuses once and hands a map of string keys
 * to build info lists to a consumer, and the other subscribes to status changes through a
 * callback.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class UpsourceBuildsClient {

  /**
   * Each method returns a Disposable, the platform's handle for releasing the load or the
   * subscription.
   */
  @NotNull
  public abstract Disposable loadBuildStatus(@NotNull String projectId,
                                    @NotNull List<String> revisionIds,
                                    @NotNull Consumer<Map<String, List<BuildInfo>>> buildStatusConsumer,
                                    @NotNull Consumer<Throwable> errorConsumer);

  @NotNull
  public abstract Disposable subscribeBuildStatusChanged(@NotNull String projectId, @NotNull List<String> revisionIds, @NotNull EventCallback<Void> callback);

}
