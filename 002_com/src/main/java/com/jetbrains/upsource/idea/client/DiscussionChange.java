/*
 * Describes a change to a discussion: the changed discussion as a DiscussionInFeed, plus a comment
 * id paired with that comment's new reactions. All fields are public and may be null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.Collection;

public class DiscussionChange {
  public DiscussionInFeed changedDiscussionIdFeed;
  public String updatedReactionsCommentId;
  public Collection<ReactionInfo> updatedReactions;

  public DiscussionInFeed getChangedDiscussionIdFeed() {
    return changedDiscussionIdFeed;
  }

  public String getUpdatedReactionsCommentId() {
    return updatedReactionsCommentId;
  }

  public Collection<ReactionInfo> getUpdatedReactions() {
    return updatedReactions;
  }
}
