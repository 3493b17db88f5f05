/*
 * Subscribes to feed changes of one review, identified by the stored review id. subscribe first
 * asks the client for a feed subscription. If that throws UnsupportedOperationException, it
 * subscribes instead to file comment changes of the same review, with null for the two arguments
 * between project and review. The caller's callback is wrapped so that failures and cancels pass
 * straight through. Equality and hashing use only the review id.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.FeedItemDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceClient;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReviewFeedChangedEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<FeedItemDescriptor, ReviewFeedChangedEventDescriptor> {
  @NotNull
  private final String myReviewId;

  public ReviewFeedChangedEventDescriptor(@NotNull String reviewId) {
    myReviewId = reviewId;
  }

  @Nullable
  @Override
  public Disposable subscribe(@NotNull String projectId,
                              @NotNull UpsourceConnector connector,
                              @NotNull final EventCallback<FeedItemDescriptor> callback) {
    UpsourceClient client = connector.getClient();
    try {
      return client.subscribeReviewFeedChanged(projectId, myReviewId, callback);
    }
    catch (UnsupportedOperationException e) {
      // Feed subscription unsupported: fall back to file comment changes of the review
      EventCallback<Void> fileCommentsChangedCallback = new EventCallback<Void>() {
        @Override
        public void onFailure(@NotNull Throwable caught) {
          callback.onFailure(caught);
        }

        @Override
        public void cancel() {
          callback.cancel();
        }

        @Override
        public void onSuccess(@Nullable Void result) {
          // The comment event carries no value, so the feed callback only learns that something
          // changed and gets a null item.
          callback.onSuccess(null);
        }
      };
      UpsourceDiscussionsClient discussionsClient = client.getDiscussionsClient();
      // Uses the reaction-aware subscription when the discussions client reports that it supports
      // reactions; both calls take the same arguments and wrapped callback.
      return discussionsClient.supportsReactions()
             ? discussionsClient.subscribeFileCommentsChangedWithReactions(projectId, null, null, myReviewId, fileCommentsChangedCallback)
             : discussionsClient.subscribeFileCommentsChanged(projectId, null, null, myReviewId, fileCommentsChangedCallback);
    }
  }

  @Override
  protected boolean selfEquals(@NotNull ReviewFeedChangedEventDescriptor that) {
    return myReviewId.equals(that.myReviewId);
  }

  @Override
  public int hashCode() {
    return myReviewId.hashCode();
  }
}
