/*
 * Holds a comment draft: the id of the comment it relates to, whether it is written as a reply,
 * and its unsent text, all set once at construction.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import org.jetbrains.annotations.NotNull;

public class DraftCommentData {

  @NotNull
  private final Object myCommentId;
  private final boolean myReply;

  @NotNull
  private final String myContent;

  public DraftCommentData(@NotNull Object commentId, boolean reply, @NotNull String content) {
    myCommentId = commentId;
    myReply = reply;
    myContent = content;
  }

  @NotNull
  public Object getCommentId() {
    return myCommentId;
  }

  public boolean isReply() {
    return myReply;
  }

  @NotNull
  public String getContent() {
    return myContent;
  }
}
