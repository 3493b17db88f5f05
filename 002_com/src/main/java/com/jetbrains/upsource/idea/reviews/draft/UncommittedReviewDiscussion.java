/*
 * Presents one draft discussion's data through the Discussion interface, wrapping each comment's
 * data in an inner comment class tied to the same discussion data and current user. Replies, edits
 * and removals change the local data, then ask the project's UncommittedReviewsManager, if one
 * exists, to report a change to the review named by myReviewId. Listeners are registered through
 * that same manager, and reload simply returns this object because nothing is fetched from a
 * server.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.discussions.Comment;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedComment;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedCommentData;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionData;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedReviewDiscussion extends Discussion {
  @NotNull
  private final String myReviewId;
  @NotNull
  private final UncommittedDiscussionData myData;
  @Nullable
  private final FullUserInfo myCurrentUserInfo;

  public UncommittedReviewDiscussion(@NotNull String reviewId, @NotNull UncommittedDiscussionData data, @Nullable FullUserInfo currentUserInfo) {
    myReviewId = reviewId;
    myData = data;
    myCurrentUserInfo = currentUserInfo;
  }

  @NotNull
  @Override
  public Object getDiscussionId() {
    return myData.getDiscussionId();
  }

  @NotNull
  @Override
  public List<? extends Comment> getCommentsList() {
    // New wrappers are built on every call. The cast requires every comment in the data to be an
    // UncommittedCommentData.
    return ContainerUtil.map(myData.getCommentsList(), commentData -> new MyComment((UncommittedCommentData) commentData));
  }

  @Nullable
  @Override
  public TextRange getTextRange() {
    // Draft discussions are not anchored to a text range, so none is reported.
    return null;
  }

  @Override
  public int getCommentsCount() {
    return myData.getCommentsList().size();
  }

  @NotNull
  @Override
  public String getReviewId() {
    return myReviewId;
  }

  @Override
  public void performReply(@NotNull Project project, @Nullable Object parentCommentId, @NotNull String text, @NotNull Runnable onSuccess) {
    myData.addComment(new UncommittedCommentData(text));
    // onSuccess runs before the manager is told about the change, and it runs even when no manager
    // exists.
    onSuccess.run();
    UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    if (urm != null) {
      urm.fireReviewChanged(myReviewId);
    }
  }

  @Override
  public void reload(@NotNull Project project, @NotNull Consumer<Discussion> consumer) {
    // The state lives locally, so the same instance is handed back synchronously.
    consumer.consume(this);
  }

  @Override
  public void addChangesListener(Project project, @NotNull Runnable listener, @NotNull Disposable disposable) {
    UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    if (urm != null) {
      // Without a manager the listener is not registered at all.
      urm.addReviewListener(myReviewId, listener, disposable);
    }
  }

  private class MyComment extends UncommittedComment {
    public MyComment(@NotNull UncommittedCommentData data) {
      // The base comment receives the enclosing discussion's data as well as its own data and the
      // current user.
      super(myData, data, myCurrentUserInfo);
    }

    @Override
    public void performEdit(@NotNull Project project, @NotNull String text, @NotNull Runnable onSuccess) {
      super.performEdit(project, text, onSuccess);
      UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
      if (urm != null) {
        urm.fireReviewChanged(myReviewId);
      }
    }

    @Override
    public void performRemove(@NotNull Project project) {
      super.performRemove(project);
      UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
      if (urm != null) {
        // the last comment is gone, so the whole discussion is dropped from the review
        if (myData.getCommentsList().isEmpty()) {
          UncommittedReview review = urm.findReview(myReviewId);
          if (review != null) {
            review.removeDiscussion(myData.getDiscussionId());
            // removeDiscussion fires the review's own listeners when it finds the discussion, so
            // the method returns here. If the review cannot be found, control falls through to
            // fireReviewChanged instead.
            return;
          }
        }
        // Reached after a removal that leaves comments, or when the emptied discussion's review
        // was not found.
        urm.fireReviewChanged(myReviewId);
      }
    }
  }
}
