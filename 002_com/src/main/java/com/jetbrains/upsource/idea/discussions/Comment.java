/*
 * Abstract comment model in which subclasses supply the data and the actions (edit, remove, open
 * in browser, toggle reaction). This class defines value equality over the shown fields. equals
 * and hashCode use the runtime class, comment id, text, author, avatar URL, date, editable flag
 * and reactions. getDiscussionId and isAuthorOnline take no part, so a change in presence alone
 * leaves two comments equal.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Comment {
  @NotNull
  public abstract Object getDiscussionId();
  @NotNull
  public abstract Object getCommentId();
  @NotNull
  public abstract String getText();
  @NotNull
  public abstract String getAuthor();
  @Nullable
  public abstract String getAvatarUrl();
  @Nullable
  public abstract Boolean isAuthorOnline();
  public abstract long getDate();
  @Nullable
  public abstract Collection<Reaction> getReactions();
  public abstract boolean isEditable();
  public abstract void performEdit(@NotNull Project project, @NotNull String newText, @NotNull Runnable callback);
  public abstract void performRemove(@NotNull Project project);
  public abstract boolean isOpenableInBrowser();
  public abstract void openInBrowser(@NotNull Project project, @Nullable String projectId, @Nullable String reviewId, @Nullable String uploadId);
  public abstract void toggleReaction(@NotNull Project project, @NotNull String reactionSmiley, boolean reactionAdded);

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    // Compares exact classes rather than using instanceof, so instances of different subclasses
    // are never equal even when their fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Comment other = (Comment) o;
    // The nullable avatar URL and reactions go through Comparing.equal, which treats two nulls as
    // equal; the other fields are declared not null and are compared directly.
    return getCommentId().equals(other.getCommentId())
      && getText().equals(other.getText())
      && getAuthor().equals(other.getAuthor())
      && Comparing.equal(getAvatarUrl(), other.getAvatarUrl())
      && getDate() == other.getDate()
      && isEditable() == other.isEditable()
      && Comparing.equal(getReactions(), other.getReactions());
  }

  @Override
  public int hashCode() {
    // Seeds with the class hash to match the class check in equals, then folds in, with multiplier
    // 31, exactly the fields that equals compares.
    int result = getClass().hashCode();

    result = 31 * result + getCommentId().hashCode();
    result = 31 * result + getText().hashCode();
    result = 31 * result + getAuthor().hashCode();
    result = 31 * result + Comparing.hashcode(getAvatarUrl());
    long l = getDate();
    result = 31 * result + Long.valueOf(l).hashCode();
    result = 31 * result + Boolean.valueOf(isEditable()).hashCode();
    result = 31 * result + Comparing.hashcode(getReactions());

    return result;
  }
}
