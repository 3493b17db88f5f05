/*
 * A single shared, stateless descriptor for review info changes in a project. subscribe forwards
 * the project id and callback to the reviews client, which delivers ReviewDescriptor values, and
 * returns that client's Disposable unchanged.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;

public class ReviewInfoChangedEventDescriptor extends UpsourceEventDescriptorBase<ReviewDescriptor> {
  public static final ReviewInfoChangedEventDescriptor INSTANCE = new ReviewInfoChangedEventDescriptor();

  @NotNull
  @Override
  public Disposable subscribe(@NotNull String projectId, @NotNull UpsourceConnector connector, @NotNull EventCallback<ReviewDescriptor> callback) {
    return connector.getClient().getReviewsClient().subscribeReviewInfoChanged(projectId, callback);
  }
}
