/*
 * Shows a draft discussion on a file range as a Discussion, backed by file discussion data that is
 * kept locally. Each comment data entry is wrapped once, when the object is built, in an inner
 * comment class that shares this discussion's data and user info. Replies, edits and removals
 * change that shared data, then tell the project's draft discussion manager, if there is one, so
 * listeners added through addChangesListener can refresh. reload builds a fresh instance so the
 * comment list reflects the current data.
 */
package com.jetbrains.upsource.idea.discussions.draft;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.discussions.Discussion;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedFileDiscussion extends Discussion {
  @NotNull private final UncommittedFileDiscussionData myData;
  @Nullable private final FullUserInfo myCurrentUserInfo;
  @NotNull private final List<UncommittedComment> myCommentsList;

  public UncommittedFileDiscussion(@NotNull UncommittedFileDiscussionData data, @Nullable FullUserInfo currentUserInfo) {
    myData = data;
    myCurrentUserInfo = currentUserInfo;
    // A snapshot: comments added to the data later appear only in an instance built by reload.
    myCommentsList = ContainerUtil.map(myData.getCommentsList(), data1 -> new MyComment(data1));
  }

  @NotNull
  @Override
  public Object getDiscussionId() {
    return myData.getDiscussionId();
  }

  @NotNull
  @Override
  public List<UncommittedComment> getCommentsList() {
    return myCommentsList;
  }

  @Nullable
  @Override
  public String getReviewId() {
    return null;
  }

  @NotNull
  @Override
  public TextRange getTextRange() {
    return myData.getTextRange();
  }

  @Override
  public int getCommentsCount() {
    return myCommentsList.size();
  }

  @Override
  public void performReply(@NotNull Project project, @Nullable Object parentCommentId, @NotNull String text, @NotNull Runnable onSuccess) {
    // parentCommentId is ignored; every reply is appended to the end of the flat list.
    myData.addComment(new UncommittedCommentData(text));
    // The callback runs before listeners are notified, and this instance's comment list still
    // lacks the new reply.
    onSuccess.run();
    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
    if (udm != null) {
      udm.fireDiscussionsChanged();
    }
  }

  @Override
  public void reload(@NotNull Project project, @NotNull Consumer<Discussion> consumer) {
    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
    // A null consumer result signals that the manager no longer holds this discussion, for example
    // after its last comment was removed. Without a manager the discussion is always rebuilt.
    if (udm != null && !udm.containsDiscussion(getDiscussionId())) {
      consumer.consume(null);
      return;
    }

    consumer.consume(new UncommittedFileDiscussion(myData, myCurrentUserInfo));
  }

  @Override
  public void addChangesListener(Project project, @NotNull Runnable listener, @NotNull Disposable disposable) {
    UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
    if (udm != null) {
      // Without a manager no listener is registered, so the caller gets no change notifications.
      udm.addListener(listener::run, disposable);
    }
  }

  private class MyComment extends UncommittedComment {
    public MyComment(@NotNull UncommittedCommentData data) {
      // Binds every comment to the enclosing discussion's data, so edits and removals change the
      // list this discussion reads from.
      super(UncommittedFileDiscussion.this.myData, data, UncommittedFileDiscussion.this.myCurrentUserInfo);
    }

    @Override
    public void performEdit(@NotNull Project project, @NotNull String text, @NotNull Runnable onSuccess) {
      super.performEdit(project, text, onSuccess);
      UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
      if (udm != null) {
        udm.fireDiscussionsChanged();
      }
    }

    @Override
    public void performRemove(@NotNull Project project) {
      super.performRemove(project);
      UncommittedDiscussionsManager udm = UncommittedDiscussionsManager.getInstance(project);
      if (udm != null) {
        // Removing the last comment removes the whole discussion from the manager; otherwise
        // listeners are just told about the change.
        if (myData.getCommentsList().isEmpty()) {
          udm.removeDiscussion(myData.getDiscussionId());
        }
        else {
          udm.fireDiscussionsChanged();
        }
      }
    }
  }
}
