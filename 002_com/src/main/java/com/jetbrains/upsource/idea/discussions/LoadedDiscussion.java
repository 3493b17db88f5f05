/*
 * Wraps one server discussion record together with a map from user id to user info, and serves it
 * through the Discussion API. Comments, with their authors and reactions, are rebuilt from that
 * map on each call. Reply, resolve and reload each get the project id from project settings and a
 * connector from AuthManager, then make the server call in a background progress task. Reply and
 * reload report back through a callback, and reload hands over a new LoadedDiscussion instead of
 * changing this one. addChangesListener ties two event subscriptions to the given Disposable.
 */
package com.jetbrains.upsource.idea.discussions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.CommentDescriptor;
import com.jetbrains.upsource.idea.client.DiscussionAnchor;
import com.jetbrains.upsource.idea.client.DiscussionChange;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.DiscussionLabel;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewDescriptor;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.client.UpsourceDiscussionsClient;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.reactions.Reaction;
import com.jetbrains.upsource.idea.events.DiscussionUpdatedEventDescriptor;
import com.jetbrains.upsource.idea.events.FileCommentsEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadedDiscussion extends Discussion {
  private static final Logger LOG = Logger.getInstance(LoadedDiscussion.class);
  @NotNull private final DiscussionInFile myDiscussionInFile;
  @NotNull private final Map<String, FullUserInfo> myUserInfos;

  public LoadedDiscussion(@NotNull DiscussionInFile discussionInFile, @NotNull Map<String, FullUserInfo> userInfos) {
    myDiscussionInFile = discussionInFile;
    myUserInfos = userInfos;
  }

  @NotNull
  @Override
  public String getDiscussionId() {
    return myDiscussionInFile.getDiscussionId();
  }

  @NotNull
  @Override
  public List<LoadedComment> getCommentsList() {
    // Each call builds a new list of new LoadedComment objects, so comments are not
    // identity-stable across calls. Reactions are resolved against the same user map as authors.
    return ContainerUtil.map(myDiscussionInFile.getComments(),
                             comment -> new LoadedComment(comment, getAuthorInfo(comment),
                                                          Reaction.convertReactions(comment.getReactions(), myUserInfos)));
  }

  /**
   * Map.get gives null for an author id not in the map, so a LoadedComment may carry no author
   * info.
   */
  private FullUserInfo getAuthorInfo(CommentDescriptor commentDTO) {
    return myUserInfos.get(commentDTO.getAuthorId());
  }

  @NotNull public DiscussionInFile getDiscussionInFile() {
    return myDiscussionInFile;
  }

  @Nullable
  @Override
  public TextRange getTextRange() {
    return myDiscussionInFile.getTextRange();
  }

  public boolean isResolved() {
    return myDiscussionInFile.isResolved();
  }

  @Override
  public int getCommentsCount() {
    // Counts the raw descriptors without building LoadedComment objects as getCommentsList does.
    return myDiscussionInFile.getComments().size();
  }

  @NotNull
  @Override
  public List<DiscussionLabel> getLabels() {
    return myDiscussionInFile.getLabels();
  }

  @Nullable
  @Override
  public String getReviewId() {
    ReviewDescriptor review = myDiscussionInFile.getReview();
    return review != null ? review.getReviewId() : null;
  }

  @Override
  public void performReply(@NotNull Project project, @Nullable Object parentCommentId, @NotNull String text, @NotNull Runnable onSuccess) {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    String projectId = settings != null ? settings.getProjectId() : null;
    // Without a configured project id nothing is sent and onSuccess never runs.
    if (projectId == null || projectId.isEmpty()) return;
    // Replies are posted against a parent comment id that must be a String or null, as the cast
    // below requires.
    assert parentCommentId == null || parentCommentId instanceof String;
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) return;
      Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("adding.reply.progress"), new SimpleTask() {
        @Override
        public void run() {
          // A non-null result from addComment counts as success. Failures go to the
          // NotifyingThrowableConsumer, and onSuccess is handed to Util.invokeLater rather than
          // run on the background task's thread.
          if (connector.getClient().getDiscussionsClient()
                .addComment(projectId, getDiscussionId(),  (String) parentCommentId, text, new NotifyingThrowableConsumer(project, LOG)) != null) {
            Util.invokeLater(onSuccess);
          }
        }
      });
    }, true);
  }

  public void performResolve(@NotNull Project project, boolean value) {
    // Read from the record as loaded, before any callback runs, and set on the anchor inside the
    // background task.
    final String revisionId = myDiscussionInFile.getRevisionId();
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    String projectId = settings != null ? settings.getProjectId() : null;
    if (projectId == null || projectId.isEmpty()) return;

    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) return;
      // The anchor is the payload of updateDiscussion, with the resolved flag set here. No
      // callback reports the outcome, so callers must reload to see the new state.
      DiscussionAnchor anchor = getDiscussionInFile().copyAnchor();

      anchor.setResolved(value);
      Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("resolving.discussion.progress"), new SimpleTask() {
        @Override
        public void run() {
          anchor.setRevisionId(revisionId);
          connector.getClient().getDiscussionsClient().updateDiscussion(
            projectId, getDiscussionId(), anchor, new NotifyingThrowableConsumer(project, LOG));
        }
      });

    }, true);
  }

  @Override
  public void reload(@NotNull Project project, @NotNull Consumer<Discussion> consumer) {
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        // A null connector still answers the consumer, with null, so callers always get a reply on
        // this path.
        consumer.consume(null);
        return;
      }
      Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("loading.discussion.details.progress"), new SimpleTask() {
        // Carries the result from run to applyResults. It stays null when the project id is
        // missing or doReload finds nothing, and that null is what the consumer then receives.
        private LoadedDiscussion myDiscussion = null;

        @Override
        public void run() {
          UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
          String projectId = settings != null ? settings.getProjectId() : null;
          if (projectId == null || projectId.isEmpty()) return;

          DiscussionInFile newDiscussionInFile = doReload(project, connector, projectId, myDiscussionInFile);
          if (newDiscussionInFile == null) return;
          // User infos are fetched again for the new record only, so the new instance does not
          // share this instance's map.
          Map<String, FullUserInfo> authorInfos = DiscussionsManager.getUserInfosForDiscussions(
            project, connector, Collections.singletonList(newDiscussionInFile)
          );
          myDiscussion = new LoadedDiscussion(newDiscussionInFile, authorInfos);
        }

        @Override
        public void applyResults() {
          consumer.consume(myDiscussion);
        }
      });
    }, true);
  }

  /**
   * Returns null when the revision or file id is missing, when the list fails to load, or when no
   * loaded discussion has this discussion's id. A discussion with no review is looked up among the
   * file's discussions. A review discussion is looked up in the review summary for its inline
   * revision, falling back to the file list if that call throws UnsupportedOperationException.
   * Example: inline revision null and revision "r1" query the summary for ["r1"].
   */
  @Nullable
  private static DiscussionInFile doReload(@NotNull Project project,
                                          @NotNull UpsourceConnector connector,
                                          @NotNull String projectId,
                                          @NotNull DiscussionInFile discussionInFile) {
    String revisionId = discussionInFile.getRevisionId();
    String fileId = discussionInFile.getFileId();
    if (revisionId == null || fileId == null) return null;
    ReviewDescriptor review = discussionInFile.getReview();
    String reviewId = review == null ? null : review.getReviewId();
    List<DiscussionInFile> discussionList;

    UpsourceDiscussionsClient client = connector.getClient().getDiscussionsClient();

    if (reviewId == null) {
      discussionList = client.loadFileDiscussions(projectId, revisionId, fileId, new NotifyingThrowableConsumer(project, LOG));
    } else {
      try {
        String revId = discussionInFile.getInlineRevisionId();
        if (revId == null) revId = revisionId;
        discussionList =
          client.loadReviewSummaryDiscussions(projectId, reviewId, Collections.singletonList(revId), new NotifyingThrowableConsumer(project, LOG));
      } catch (UnsupportedOperationException x) {
        // fall back to the file discussions when review summary loading isn't supported
        discussionList = client.loadFileDiscussions(projectId, revisionId, fileId, new NotifyingThrowableConsumer(project, LOG));
      }
    }
    return discussionList != null
           ? ContainerUtil.find(discussionList, d -> discussionInFile.getDiscussionId().equals(d.getDiscussionId()))
           : null;
  }

  @Override
  public void addChangesListener(@NotNull Project project, @NotNull Runnable listener, @NotNull Disposable disposable) {
    String fileId = myDiscussionInFile.getFileId();
    if (fileId == null) {
      // The file id is checked before any listener is added, so a failure here leaves nothing
      // registered.
      throw new UnsupportedOperationException("file id should be specified");
    }

    @Nullable UpsourceEventsManager uem = UpsourceEventsManager.getInstance(project);
    // Without an events manager no listener is added and the call returns quietly.
    if (uem == null) return;

    // Fires on updates to this discussion id, and also on resubscription so changes missed while
    // disconnected still reach the listener.
    uem.addListener(
      new DiscussionUpdatedEventDescriptor(Collections.singletonList(getDiscussionId())),
      new UpsourceEventListener<DiscussionChange>() {
        @Override
        public void onEventTriggered(@Nullable DiscussionChange param) {
          listener.run();
        }

        @Override
        public void onResubscribed() {
          listener.run();
        }
      },
      disposable);

    // Fires on comment events for the whole file, with the other two descriptor arguments null.
    // Unlike the subscription above, resubscription does not run the listener here.
    uem.addListener(
      new FileCommentsEventDescriptor(fileId, null, null),
      new UpsourceEventListener<Void>() {
        @Override
        public void onEventTriggered(@Nullable Void param) {
          listener.run();
        }

        @Override
        public void onResubscribed() {
        }
      },
      disposable);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LoadedDiscussion && super.equals(obj)) {
      LoadedDiscussion loadedDiscussion = (LoadedDiscussion) obj;
      // Besides the superclass check, equality needs the same resolved, read and star states, so a
      // change in any of them makes the discussions unequal.
      return loadedDiscussion.isResolved() == isResolved()
             && loadedDiscussion.getDiscussionInFile().getRead() == getDiscussionInFile().getRead()
             && Comparing.equal(loadedDiscussion.getDiscussionInFile().getStar(), getDiscussionInFile().getStar());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Only the superclass hash and the resolved flag are mixed in. Leaving out read and star still
    // keeps equal objects hashing equally.
    return 31 * super.hashCode() + (isResolved() ? 1 : 0);
  }
}
