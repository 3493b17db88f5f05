/*
 * A single shared, stateless descriptor for ghost-materialized events of a project, which reach
 * the callback as strings. subscribe returns null without subscribing when the connector reports
 * no ghost support, so callers must handle a null Disposable.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReviewGhostsMaterializedEventDescriptor extends UpsourceEventDescriptorBase<String> {
  public static final ReviewGhostsMaterializedEventDescriptor INSTANCE = new ReviewGhostsMaterializedEventDescriptor();

  @Nullable
  @Override
  public Disposable subscribe(@NotNull String projectId, @NotNull UpsourceConnector connector, @NotNull EventCallback<String> callback) {
    return connector.supportsReviewGhosts()
           ? connector.getClient().getReviewsClient().subscribeReviewGhostsMaterialized(projectId, callback)
           : null;
  }
}
