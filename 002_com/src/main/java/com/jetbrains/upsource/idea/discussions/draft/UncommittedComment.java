/*
 * Presents one draft comment, held only in local data and not yet sent to a server, through the
 * shared Comment contract. Text and date are copied from the backing comment data when the object
 * is built, and the data object itself serves as the comment id. Edits write the new text into
 * that data, and removal asks the owning discussion data to drop it. Reactions and opening in a
 * browser are not offered for drafts.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.openapi.project.Project;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UncommittedComment extends Comment {
  @NotNull private final UncommittedDiscussionData myDiscussionData;
  @NotNull private final UncommittedCommentData myData;
  @Nullable private final FullUserInfo myCurrentUserInfo;
  @NotNull private final String myText;
  private final long myDate;

  protected UncommittedComment(@NotNull UncommittedDiscussionData discussionData, @NotNull UncommittedCommentData data, @Nullable FullUserInfo currentUserInfo) {
    myDiscussionData = discussionData;
    myData = data;
    myCurrentUserInfo = currentUserInfo;
    // Captured once here, so getText and getDate keep these values even after performEdit changes
    // the data; a new comment object built from the data shows the edit.
    myText = data.getText();
    myDate = data.getDate();
  }

  @NotNull
  @Override
  public Object getDiscussionId() {
    return myDiscussionData.getDiscussionId();
  }

  @NotNull
  @Override
  public Object getCommentId() {
    // The backing data object doubles as the id, so two comments wrapping the same data report the
    // same id.
    return myData;
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @NotNull
  @Override
  public String getAuthor() {
    String name = myCurrentUserInfo != null ? myCurrentUserInfo.getName() : null;
    // If no user info is known, or it has no name, a localized label for the current user is shown
    // instead.
    return name != null ? name : UpsourceBundle.message("self.user.name");
  }

  @Nullable
  @Override
  public String getAvatarUrl() {
    return myCurrentUserInfo != null ? myCurrentUserInfo.getAvatarUrl() : null;
  }

  @Nullable
  @Override
  public Boolean isAuthorOnline() {
    // A draft is always written by the local user, so the author is reported as online.
    return true;
  }

  @Override
  public long getDate() {
    return myDate;
  }

  @Nullable
  @Override
  public Collection<Reaction> getReactions() {
    return null;
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public void performEdit(@NotNull Project project, @NotNull String text, @NotNull Runnable onSuccess) {
    // Changes the data shared with the owning discussion, then runs the callback right away on the
    // calling thread.
    myData.setText(text);
    onSuccess.run();
  }

  @Override
  public void performRemove(@NotNull Project project) {
    // The owning discussion removes the first entry equal to this comment's data.
    myDiscussionData.removeComment(myData);
  }

  @Override
  public boolean isOpenableInBrowser() {
    return false;
  }

  @Override
  public void openInBrowser(@NotNull Project project,
                            @Nullable String reviewId,
                            @Nullable String fileId,
                            @Nullable String revisionId) {
    // isOpenableInBrowser returns false, so callers are expected never to reach this.
    throw new UnsupportedOperationException();
  }

  @Override
  public void toggleReaction(@NotNull Project project, @NotNull String reactionId, boolean add) {
    throw new UnsupportedOperationException();
  }
}
