/*
 * Describes a subscription to change events for one review, keyed by the stored review id.
 * subscribe passes the project id, that review id and the callback to the reviews client and
 * returns its Disposable. The id alone drives selfEquals and hashCode, so two descriptors for the
 * same review match and hash alike.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;

public class ReviewChangedEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<Void, ReviewChangedEventDescriptor> {
  @NotNull
  private final String myReviewId;

  public ReviewChangedEventDescriptor(@NotNull String reviewId) {
    myReviewId = reviewId;
  }

  @NotNull
  @Override
  public Disposable subscribe(@NotNull String projectId,
                              @NotNull UpsourceConnector connector,
                              @NotNull EventCallback<Void> callback) {
    return connector.getClient().getReviewsClient().subscribeReviewChanged(projectId, myReviewId, callback);
  }

  @Override
  protected boolean selfEquals(ReviewChangedEventDescriptor that) {
    return myReviewId.equals(that.myReviewId);
  }

  @Override
  public int hashCode() {
    return myReviewId.hashCode();
  }
}
