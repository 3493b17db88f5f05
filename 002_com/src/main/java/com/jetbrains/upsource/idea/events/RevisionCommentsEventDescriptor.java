/*
 * Describes a subscription to comment changes on one revision, keyed by the stored revision id.
 * The callback gets no value, only notice that a change happened. Equality and hashing use only
 * the revision id, so descriptors for the same revision match.
 */
package com.jetbrains.upsource.idea.events;

import com.intellij.openapi.Disposable;
import com.jetbrains.upsource.idea.client.EventCallback;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;

import org.jetbrains.annotations.NotNull;

public class RevisionCommentsEventDescriptor extends UpsourceEventDescriptorOverriddenEquals<Void, RevisionCommentsEventDescriptor> {
  @NotNull
  private final String myRevisionId;

  public RevisionCommentsEventDescriptor(@NotNull String revisionId) {
    super();
    myRevisionId = revisionId;
  }

  @NotNull
  @Override
  public Disposable subscribe(@NotNull String projectId,
                              @NotNull UpsourceConnector connector,
                              @NotNull EventCallback<Void> callback) {
    UpsourceDiscussionsClient client = connector.getClient().getDiscussionsClient();
    // Picks the reaction-aware subscription when the discussions client supports reactions, and
    // the plain one otherwise; both get the same project id, revision id and callback.
    return client.supportsReactions()
           ? client.subscribeRevisionCommentsChangedWithReactions(projectId, myRevisionId, callback)
           : client.subscribeRevisionCommentsChanged(projectId, myRevisionId, callback);
  }

  @Override
  protected boolean selfEquals(@NotNull RevisionCommentsEventDescriptor that) {
    return myRevisionId.equals(that.myRevisionId);
  }

  @Override
  public int hashCode() {
    return myRevisionId.hashCode();
  }
}
