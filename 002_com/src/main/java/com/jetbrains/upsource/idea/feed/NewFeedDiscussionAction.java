/*
 * Adds a "New discussion" editor to the bottom of a feed and creates the discussion when the user
 * commits non-empty text. Subclasses supply the target through getReviewId and getRevisionId; both
 * return null here, which keeps the action disabled. On commit, doCreateDiscussion first looks for
 * a local uncommitted review whose id equals the review id and attaches the discussion there.
 * Otherwise it creates the discussion on the server in a background task. In both cases the editor
 * is closed and the new item is marked for selection on the next feed update, except that a server
 * failure leaves the editor open.
 */
package com.jetbrains.upsource.idea.feed;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.details.EditCommentPanel;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionData;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReview;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import icons.UpsourceIcons;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NewFeedDiscussionAction extends DumbAwareAction {

  private static final Logger LOG = Logger.getInstance(NewFeedDiscussionAction.class);

  /**
   * Feed that hosts the editor as its south component and is told which item to select after
   * creation.
   */
  @NotNull private final FeedUI myFeedUi;
  private Project myProject;

  public NewFeedDiscussionAction(@NotNull FeedUI feedUi) {
    super(UpsourceBundle.message("new.discussion.action.text"),
          UpsourceBundle.message("new.discussion.action.description"),
          UpsourceIcons.COMMENT);
    myFeedUi = feedUi;
    myProject = feedUi.getProject();
  }

  @Nullable
  protected String getReviewId() {
    return null;
  }

  @Nullable
  protected String getRevisionId() {
    return null;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Enabled only when an integration operation is not in progress and a subclass supplies a
    // review or revision id to anchor the discussion.
    e.getPresentation().setEnabled(project != null && !Util.isUpsourceIntegrationBusy(project)
                                   && (getRevisionId() != null || getReviewId() != null));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final UpsourceProjectSettings projectSettings = UpsourceProjectSettings.getInstance(myProject);
    final String projectId = projectSettings != null ? projectSettings.getProjectId() : null;
    // Without a configured project id the action does nothing and no editor is shown.
    if (projectId == null || projectId.isEmpty()) return;
    EditCommentPanel newDiscussionEditor = new EditCommentPanel(myProject) {
      private static final long serialVersionUID = 8405653414027646014L;

      @Override
      protected void editingFinished(boolean commitMessage) {
        // A cancelled edit, or a commit with empty text, just removes the editor without creating
        // anything.
        if (commitMessage) {
          final String newMessage = getText();
          if (!newMessage.isEmpty()) {
            doCreateDiscussion(projectId, newMessage);
            return;
          }
        }
        myFeedUi.setSouthComponent(null);
      }
    };
    newDiscussionEditor.resetTextAreaPreferredSize();
    newDiscussionEditor.setHeaderText("New discussion:");
    myFeedUi.setSouthComponent(newDiscussionEditor);
    newDiscussionEditor.requestFocusToTextArea();
    // Child of the feed UI, so the check callback below can tell whether the feed was disposed
    // before the result arrived.
    Disposable parentDisposable = Disposer.newDisposable();
    Disposer.register(myFeedUi, parentDisposable);
    newDiscussionEditor.checkGithubAndGitlab(myProject, result -> {
      // The editor is removed whenever the check reports anything other than true, but only while
      // the feed is still alive; the second callback removes it unconditionally.
      if (!Boolean.TRUE.equals(result) && !Disposer.isDisposed(parentDisposable)) {
        myFeedUi.setSouthComponent(null);
      }
    }, () -> myFeedUi.setSouthComponent(null), parentDisposable);
  }

  /**
   * The uncommitted-review lookup must come first, because a review that exists only locally is
   * unknown to the server.
   */
  private void doCreateDiscussion(@NotNull String projectId, @NotNull final String text) {
    // Looking for UncommittedReview with a suitable ID for this Discussion
    UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(myProject);
    if (urm == null) return;
    final List<UncommittedReview> uncommittedReviews = urm.getReviews();
    final String reviewId = getReviewId();
    final String revisionId = getRevisionId();

    // Returns the first review with a matching id, or null; a null reviewId matches nothing
    // because equals(null) is false.
    UncommittedReview uncommittedReview = ContainerUtil.find(
      uncommittedReviews,
      item -> item.getId().equals(reviewId));

    // First, try to find suitable UncommittedReview to put this UncommittedDiscussion at to show it at Feed properly
    if (uncommittedReview != null) {
      myFeedUi.setSouthComponent(null);
      final UncommittedDiscussionData discussion = uncommittedReview.addDiscussion(text);
      // The feed selects the new local discussion once it refreshes.
      myFeedUi.setFeedItemIdToSelectOnNextUpdate(discussion);
      return;
    }

    // UncommittedReview not found; it does not exist yet - so, sending a request to the Review Server to create a Discussion
    AuthManager.getUpsourceConnector(myProject, upsourceConnector -> {
      // With no connector nothing is sent, and the editor stays open with its text.
      if (upsourceConnector == null) return;
      Util.runUnderProgress(myProject, ProgressMode.BACKGROUND, UpsourceBundle.message("creating.discussion.progress"), new SimpleTask() {

        // Written on the background thread in run and read later in applyResults.
        private String myCreatedDiscussionId;

        @Override
        public void run() {
          final UpsourceDiscussionsClient discussionsClient = upsourceConnector.getClient().getDiscussionsClient();
          final DiscussionAnchor anchor = discussionsClient.createAnchor();
          // Without a revision id the anchor is sent as createAnchor built it.
          if (revisionId != null) anchor.setRevisionId(revisionId);
          final DiscussionInFile createdDiscussion = discussionsClient.createDiscussion(
            projectId,
            anchor,
            reviewId,
            text,
            new NotifyingThrowableConsumer(myProject, LOG));
          // A failed creation yields a null result, already reported through the notifying
          // consumer, so the id stays null.
          myCreatedDiscussionId = createdDiscussion != null ? createdDiscussion.getDiscussionId() : null;
        }

        @Override
        public void applyResults() {
          // On failure the editor is not removed, so the typed text is kept.
          if (myCreatedDiscussionId != null) {
            myFeedUi.setSouthComponent(null);
            myFeedUi.setFeedItemIdToSelectOnNextUpdate(myCreatedDiscussionId);
          }
        }
      });
    }, true);
  }
}
