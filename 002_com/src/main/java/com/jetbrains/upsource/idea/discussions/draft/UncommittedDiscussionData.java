/*
 * Defines the draft comments kept for one discussion, the object that identifies it, and how it is
 * written into an XML element.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Uncommitted discussion data storage and serializer
 */
public interface UncommittedDiscussionData {
  @NotNull
  List<UncommittedCommentData> getCommentsList();
  void addComment(@NotNull UncommittedCommentData commentData);
  /**
   * Returns whether a matching comment was found and removed.
   */
  boolean removeComment(@NotNull UncommittedCommentData data);

  @NotNull
  Object getDiscussionId();

  void writeExternal(@NotNull Element element);
}
