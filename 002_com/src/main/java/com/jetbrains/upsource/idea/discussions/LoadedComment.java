/*
 * Wraps a comment loaded from the server, answering read queries from its descriptor and optional
 * author info, and turning edit, remove, reaction toggle and browser-open requests into server
 * calls. Each of these requests goes through the two-argument performAction, which reads the
 * project id from the project settings and asks AuthManager for a connector before running an
 * Action. The three-argument variant wraps a ChangeCommentAction in a background progress task
 * that hands it the discussions client and an error consumer. Nothing runs if the project id is
 * missing or empty, or if the connector comes back null.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.CommentDescriptor;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LoadedComment extends Comment {

  private static final Logger LOG = Logger.getInstance(LoadedComment.class);
  private final @NotNull CommentDescriptor myCommentDescriptor;
  /**
   * May be null; then getAuthor falls back to the localized "unknown" text, and the avatar URL and
   * online status are null.
   */
  private final @Nullable FullUserInfo myAuthorInfo;
  /**
   * Returned as given by getReactions, including null.
   */
  private final @Nullable Collection<Reaction> myReactions;

  public LoadedComment(@NotNull CommentDescriptor commentDescriptor, @Nullable FullUserInfo authorInfo, @Nullable Collection<Reaction> reactions) {
    myCommentDescriptor = commentDescriptor;
    myAuthorInfo = authorInfo;
    myReactions = reactions;
  }

  @Override
  public @NotNull String getDiscussionId() {
    return myCommentDescriptor.getDiscussionId();
  }

  @Override
  public @NotNull String getCommentId() {
    return myCommentDescriptor.getCommentId();
  }

  @Override
  public @NotNull String getText() {
    return myCommentDescriptor.getText();
  }

  @Override
  public @NotNull String getAuthor() {
    return myAuthorInfo != null ? myAuthorInfo.getName() : UpsourceBundle.message("unknown");
  }

  @Override
  public @Nullable String getAvatarUrl() {
    return myAuthorInfo != null ? myAuthorInfo.getAvatarUrl() : null;
  }

  @Override
  public @Nullable Boolean isAuthorOnline() {
    // Yields null, not false, when the author is unknown or is the current user, so online status
    // is reported only for other known users.
    return myAuthorInfo != null && !myAuthorInfo.isMe() ? myAuthorInfo.isOnline() : null;
  }

  @Override
  public long getDate() {
    return myCommentDescriptor.getDate();
  }

  @Override
  public @Nullable Collection<Reaction> getReactions() {
    return myReactions;
  }

  @Override
  public boolean isEditable() {
    return myCommentDescriptor.isEditable();
  }

  @Override
  public void performEdit(final @NotNull Project project, final @NotNull String text, final @NotNull Runnable onSuccess) {
    performAction(project, UpsourceBundle.message("saving.comment.progress"),
                  (client, projectId, discussionId, commentId, errorConsumer) -> {
                    // onSuccess runs only when updateComment returns true, and is passed to
                    // Util.invokeLater instead of being called inside the progress task.
                    if (client.updateComment(projectId, discussionId, commentId, text, errorConsumer)) {
                      Util.invokeLater(onSuccess);
                    }
                  });
  }

  @Override
  public void performRemove(@NotNull Project project) {
    // The method reference fits ChangeCommentAction because removeComment takes the client as
    // receiver followed by the same ids and error consumer; its result is not checked.
    performAction(project, UpsourceBundle.message("removing.comment.progress"), UpsourceDiscussionsClient::removeComment);
  }

  @Override
  public boolean isOpenableInBrowser() {
    return true;
  }

  @Override
  public void openInBrowser(@NotNull Project project, @Nullable String reviewId, @Nullable String fileId, @Nullable String revisionId) {
    // Uses the plain Action with no progress task; the browser opens only when the client returns
    // a non-null link, and the review, file and revision ids are passed on even when null.
    performAction(project, (connector, projectId, discussionId, commentId) -> {
      String url = connector.getClient().getInBrowserClient().getCommentLink(projectId, commentId, reviewId, fileId, revisionId);
      if (url != null) {
        BrowserUtil.open(url);
      }
    });
  }

  @Override
  public void toggleReaction(@NotNull Project project, @NotNull String reactionId, boolean isEnabled) {
    performAction(project, UpsourceBundle.message("toggling-comment-reaction.progress"),
                  (client, projectId, discussionId, commentId, errorConsumer) -> {
                    // Has no success callback; failures go only to the error consumer.
                    client.toggleReaction(projectId, discussionId, commentId, reactionId, isEnabled, errorConsumer);
                  });
  }

  /**
   * Runs the change inside the connector callback, so the progress task starts only after a
   * connector was obtained.
   */
  private void performAction(@NotNull Project project, @NotNull String progressText, @NotNull ChangeCommentAction action) {
    performAction(project, (connector, projectId, discussionId, commentId) -> {
      Util.runUnderProgress(project, ProgressMode.BACKGROUND, progressText, new SimpleTask() {
        @Override
        public void run() {
          // A fresh NotifyingThrowableConsumer is built for each run from the project and this
          // class's logger.
          action.perform(connector.getClient().getDiscussionsClient(), projectId, discussionId, commentId, new NotifyingThrowableConsumer(project, LOG));
        }
      });
    });
  }

  private void performAction(@NotNull Project project, @NotNull final Action action) {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    String projectId = settings != null ? settings.getProjectId() : null;
    // Returns silently, with no progress shown or error reported, when no project id is
    // configured.
    if (projectId == null || projectId.isEmpty()) return;

    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) return;
      // The discussion and comment ids are read from the descriptor at callback time.
      action.perform(connector, projectId, getDiscussionId(), getCommentId());
    }, true);
  }

  @FunctionalInterface
  private interface Action {
    void perform(@NotNull UpsourceConnector upsourceConnector, @NotNull String projectId, @NotNull String discussionId, @NotNull String commentId);
  }

  @FunctionalInterface
  private interface ChangeCommentAction {
    /**
     * Unlike Action, receives the discussions client instead of the connector, plus a consumer for
     * failures.
     */
    void perform(@NotNull UpsourceDiscussionsClient discussionsClient, @NotNull String projectId, @NotNull String discussionId,
                 @NotNull String commentId, @NotNull Consumer<Throwable> errorConsumer);
  }
}
