/*
 * Holds one comment: its discussion and comment ids, text, date, edit flag, author id and
 * reactions. The fields are public and set from outside, and the getters only return them, so
 * text, ids and reactions may be null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.Collection;

public class CommentDescriptor {
  public String discussionId;
  public String commentId;
  public String text;
  public long date;
  public boolean editable;
  public String authorId;
  public Collection<ReactionInfo> reactions;

  public String getDiscussionId() {
    return discussionId;
  }

  public String getCommentId() {
    return commentId;
  }

  public String getText() {
    return text;
  }

  public long getDate() {
    return date;
  }

  public boolean isEditable() {
    return editable;
  }

  public String getAuthorId() {
    return authorId;
  }

  public Collection<ReactionInfo> getReactions() {
    return reactions;
  }
}
