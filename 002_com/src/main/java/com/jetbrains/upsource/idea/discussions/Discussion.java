/*
 * Abstract model of a review discussion: subclasses supply its id, comments, optional text range
 * and review id, and implement replying, reloading and change listening for a project, while
 * labels default to none. Equality and hashing are value-based over the id, text range, comment
 * list, review id and labels, and they require the exact same runtime class. Two snapshots of one
 * discussion whose comments differ therefore compare unequal.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.client.DiscussionLabel;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Discussion {
  @NotNull
  public abstract Object getDiscussionId();

  @NotNull
  public abstract List<? extends Comment> getCommentsList();

  @Nullable
  public abstract TextRange getTextRange();

  public abstract int getCommentsCount();

  @NotNull
  public List<DiscussionLabel> getLabels() {
    // Subclasses without labels inherit this empty list, so equals and hashCode can call methods
    // on the labels without a null check.
    return Collections.emptyList();
  }

  @Nullable
  public abstract String getReviewId();

  public abstract void performReply(@NotNull Project project, @Nullable Object range, @NotNull String text, @NotNull Runnable afterPerform);

  public abstract void reload(@NotNull Project project, @NotNull Consumer<Discussion> callback);

  public abstract void addChangesListener(Project project, @NotNull Runnable onChange, @NotNull Disposable parent);

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    // Comparing getClass() instead of using instanceof keeps equals symmetric when different
    // subclasses share an id.
    if (o == null || getClass() != o.getClass()) return false;

    final Discussion other = (Discussion)o;

    if (!getDiscussionId().equals(other.getDiscussionId())) return false;
    // Comparing.equal tolerates null for the nullable text range and review id, while the non-null
    // getters are compared directly.
    if (!Comparing.equal(getTextRange(), other.getTextRange())) return false;
    if (!getCommentsList().equals(other.getCommentsList())) return false;
    if (!Comparing.equal(getReviewId(), other.getReviewId())) return false;
    if (!getLabels().equals(other.getLabels())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Seeding with the class hash mirrors the exact-class check in equals.
    int result = getClass().hashCode();
    result = 31 * result + getDiscussionId().hashCode();
    result = 31 * result + Comparing.hashcode(getTextRange());
    result = 31 * result + getCommentsList().hashCode();
    result = 31 * result + Comparing.hashcode(getReviewId());
    result = 31 * result + getLabels().hashCode();

    return result;
  }
}
