/*
 * Subscribes to change events for a fixed list of discussion ids and delivers them as
 * DiscussionChange values. When the discussions client supports reactions, it uses the
 * reaction-aware subscription directly. Otherwise it subscribes to plain discussion updates and
 * wraps each DiscussionInFeed in a DiscussionOnlyChange before forwarding it. Equality and hashing
 * depend only on the id list.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.DiscussionChange;
import com.jetbrains.upsource.idea.client.DiscussionInFeed;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscussionUpdatedEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<DiscussionChange, DiscussionUpdatedEventDescriptor> {
  @NotNull
  private final List<String> myDiscussionIds;

  public DiscussionUpdatedEventDescriptor(@NotNull List<String> discussionIds) {
    myDiscussionIds = discussionIds;
  }

  @NotNull
  @Override
  public Disposable subscribe(@NotNull String projectId,
                              @NotNull UpsourceConnector connector,
                              @NotNull EventCallback<DiscussionChange> callback) {
    UpsourceDiscussionsClient client = connector.getClient().getDiscussionsClient();

    if (client.supportsReactions())
      return client.subscribeDiscussionUpdatedWithReactions(myDiscussionIds, callback);
    else {
      // Adapter for servers without reactions: failure and cancellation are passed straight
      // through, and each successful result is wrapped so the caller always sees the same change
      // type.
      EventCallback<DiscussionInFeed> discussionOnlyCallback = new EventCallback<DiscussionInFeed>() {
        @Override
        public void onFailure(@NotNull Throwable caught) {
          callback.onFailure(caught);
        }

        @Override
        public void cancel() {
          callback.cancel();
        }

        @Override
        public void onSuccess(@Nullable DiscussionInFeed result) {
          callback.onSuccess(new DiscussionOnlyChange(result));
        }
      };
      return client.subscribeDiscussionUpdated(myDiscussionIds,discussionOnlyCallback);
    }
  }

  @Override
  protected boolean selfEquals(@NotNull DiscussionUpdatedEventDescriptor that) {
    // List equality is order-sensitive, so the same ids in a different order make descriptors
    // unequal; hashCode follows the same list, keeping the two consistent.
    return myDiscussionIds.equals(that.myDiscussionIds);
  }

  @Override
  public int hashCode() {
    return myDiscussionIds.hashCode();
  }

  /**
   * Minimal change that only carries the updated discussion; a null result is passed on as a null
   * discussion.
   */
  private static class DiscussionOnlyChange extends DiscussionChange {
    @Nullable
    private final DiscussionInFeed myDiscussion;

    public DiscussionOnlyChange(@Nullable DiscussionInFeed discussion) {
      myDiscussion = discussion;
    }

    @Nullable
    @Override
    public DiscussionInFeed getChangedDiscussionIdFeed() {
      return myDiscussion;
    }
  }
}
