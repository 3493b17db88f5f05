/*
 * Wraps a DraftDiscussionData as a Discussion that has not been posted yet. Its range and review
 * id come from that data, and it reports no comments. It also records which editor of a
 * side-by-side diff it belongs to. Reply, reload and change listening throw
 * UnsupportedOperationException, so callers must not send those operations to a draft.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.Discussion;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DraftDiscussion extends Discussion {

  @NotNull
  private final DraftDiscussionData myData;
  /**
   * True when the draft is anchored in the left editor. The single-argument constructor sets it to
   * false.
   */
  private final boolean myInLeftEditor;

  public DraftDiscussion(@NotNull DraftDiscussionData data) {
    this(data, false);
  }

  public DraftDiscussion(@NotNull DraftDiscussionData data, boolean inLeftEditor) {
    myData = data;
    myInLeftEditor = inLeftEditor;
  }

  @NotNull
  public DraftDiscussionData getData() {
    return myData;
  }

  public boolean isInLeftEditor() {
    return myInLeftEditor;
  }

  @NotNull
  @Override
  public Object getDiscussionId() {
    // The data object itself serves as the id. DraftDiscussionData does not override equals, so
    // two drafts share an id only when they wrap the same instance.
    return myData;
  }

  @NotNull
  @Override
  public List<? extends Comment> getCommentsList() {
    return Collections.emptyList();
  }

  @Nullable
  @Override
  public TextRange getTextRange() {
    return myData.getTextRange();
  }

  @Override
  public int getCommentsCount() {
    // Kept at zero to match the empty comments list.
    return 0;
  }

  @Nullable
  @Override
  public String getReviewId() {
    return myData.getReviewId();
  }

  @Override
  public void performReply(@NotNull Project project,
                           @Nullable Object parentCommentId,
                           @NotNull String text,
                           @NotNull Runnable onSuccess) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void reload(@NotNull Project project, @NotNull Consumer<Discussion> consumer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addChangesListener(Project project, @NotNull Runnable listener, @NotNull Disposable disposable) {
    throw new UnsupportedOperationException();
  }
}
