/*
 * Serves review operations for a review held as an UncommittedReview object, mostly by delegating
 * to that review and its uncommitted revisions part. Slow loads run as SimpleTask objects under
 * Util.runUnderProgress: run computes into the task's fields, and applyResults hands them to the
 * caller's consumer. Edits to the title and participants act on the wrapped review and ignore the
 * passed connector. Operations the review has no data for, such as file discussions and build
 * statuses, answer with an empty map or null, or register nothing. Change notifications come from
 * UncommittedReviewsManager listeners keyed by the review id.
 */
package com.jetbrains.upsource.idea.reviews.draft;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.committed.CommittedChangesTreeBrowser;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.BuildInfo;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.draft.UncommittedDiscussionData;
import com.jetbrains.upsource.idea.feed.DiscussionFeedItem;
import com.jetbrains.upsource.idea.feed.DiscussionInFeedDescriptor;
import com.jetbrains.upsource.idea.feed.FeedContext;
import com.jetbrains.upsource.idea.feed.FeedItem;
import com.jetbrains.upsource.idea.reviews.ChangeInReview;
import com.jetbrains.upsource.idea.reviews.Review;
import com.jetbrains.upsource.idea.reviews.ReviewOperationsHandler;
import com.jetbrains.upsource.idea.reviews.ReviewUtil;
import com.jetbrains.upsource.idea.reviews.RevisionInReviewInfo;
import com.jetbrains.upsource.idea.reviews.details.FileIdAndRevisionId;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UncommittedReviewOperationsHandler extends ReviewOperationsHandler {

  private static final Logger LOG = Logger.getInstance(UncommittedReviewOperationsHandler.class);

  /**
   * The one review every operation reads and changes; it is set in the constructor and never
   * replaced.
   */
  @NotNull
  private final UncommittedReview myReview;

  public UncommittedReviewOperationsHandler(@NotNull UncommittedReview review) {
    myReview = review;
  }

  @Override
  public void loadReview(@NotNull Project project, @NotNull Consumer<Review> consumer, boolean showProgress) {
    // Nothing is loaded here: the held review is passed to the consumer at once, whatever
    // showProgress says.
    consumer.consume(myReview);
  }

  @Override
  public void loadRevisions(@NotNull final Project project, @NotNull final Consumer<RevisionsInfo> consumer, boolean showProgress) {

    Util.runUnderProgress(project, showProgress ? ProgressMode.BACKGROUND : null, UpsourceBundle.message("loading.review.revisions.progress", myReview.getId()),
        new SimpleTask() {

      // Both fields are written in run and read in applyResults, so the consumer sees only what
      // run produced.
      private List<VcsRevisionInfo> myRevisionInfos;
      private String myProblem;

      @Override
      public void run() {
        // The pair holds the revisions that were found and the ones that could not be resolved; a
        // null pair leaves myRevisionInfos null, so the consumer receives null.
        final Pair<List<VcsRevisionInfo>, List<RevisionInReviewInfo>> infosAndUnresolvedRevisions = myReview.getUncommittedRevisionsPart().loadRevisions(project);
        if (infosAndUnresolvedRevisions != null) {
          myRevisionInfos = infosAndUnresolvedRevisions.getFirst();
          final List<RevisionInReviewInfo> unresolvedRevisions = infosAndUnresolvedRevisions.getSecond();
          // Unresolved revisions do not fail the load: their shortened ids go into a problem
          // message that travels with the infos that were found.
          if (unresolvedRevisions != null && !unresolvedRevisions.isEmpty()) {
            myProblem = ReviewUtil.buildMissingRevisionsErrorMessage(
              ContainerUtil.map(unresolvedRevisions, (revisionInReviewInfo) -> UpsourceRevisionsUtil.INSTANCE.shortenRevisionId(revisionInReviewInfo.getRevisionNumber())));
          }
        }
      }

      @Override
      public void applyResults() {
        consumer.consume(myRevisionInfos != null ? new RevisionsInfo(myRevisionInfos, myProblem, null) : null);
      }
    });
  }

  @Override
  public void loadFeed(@NotNull final Project project, @NotNull final Consumer<Pair<List<FeedItem>, Boolean>> consumer, boolean showProgress, int limit) {
    // The connector is obtained first because building the feed asks the server for the current
    // user; without a connector the consumer gets null and no task starts.
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null){
        consumer.consume(null);
        return;
      }

      Util.runUnderProgress(project, showProgress ? ProgressMode.BACKGROUND : null, UpsourceBundle.message("loading.review.discussions.progress", myReview.getId()),
          new SimpleTask() {
        private List<FeedItem> myFeedItems;

        @Override
        public void run() {
          myFeedItems = doLoadFeedItems(project, connector);
        }

        @Override
        public void applyResults() {
          // The whole feed is delivered in one pair, with the Boolean always false here.
          consumer.consume(myFeedItems == null ? null : Pair.create(myFeedItems, false));
        }
      });
    }, true);
  }

  @Override
  public void loadFileDiscussions(@NotNull Project project, @NotNull Collection<VcsRevisionInfo> revisions,
                                  @NotNull Consumer<Map<FileIdAndRevisionId, List<Discussion>>> consumer, boolean showProgress) {
    // The review has no per-file discussions, so the result is always an empty map.
    consumer.consume(Collections.emptyMap());
  }

  @Override
  public void loadSummaryChanges(@NotNull final Project project, @NotNull final Collection<? extends VcsRevisionInfo> revisions,
                                 @NotNull final Consumer<Pair<List<ChangeInReview>, String>> consumer, boolean showProgress) {
    // An empty revision collection skips the background task and answers with an empty list and no
    // error.
    if (revisions.isEmpty()) {
      consumer.consume(Pair.create(Collections.<ChangeInReview>emptyList(), null));
      return;
    }
    Util.runUnderProgress(project, showProgress ? ProgressMode.BACKGROUND : null, UpsourceBundle.message("loading.review.summary.changes.progress", myReview.getId()),
        new SimpleTask() {

      private List<ChangeInReview> myChanges;
      private String myErrorMessage;

      @Override
      public void run() {
        final List<Change> changes = new ArrayList<>();
        final List<VcsRevisionFullInfo> fullInfos = new ArrayList<>();
        final List<String> missingRevisions = new ArrayList<>();

        // Only VcsRevisionFullInfo entries are used to collect changes; any other entry is
        // recorded as missing by its commit id.
        for (VcsRevisionInfo revisionInfo : revisions) {
          if (!(revisionInfo instanceof VcsRevisionFullInfo)) {
            missingRevisions.add(revisionInfo.getCommitId());
          } else {
            fullInfos.add((VcsRevisionFullInfo) revisionInfo);
          }
        }

        // A single missing revision aborts the whole summary. For example, with three revisions of
        // which one is a plain info, myChanges stays null and the consumer gets (null, message
        // naming that commit).
        if (!missingRevisions.isEmpty()) {
          myErrorMessage = ReviewUtil.buildMissingRevisionsErrorMessage(missingRevisions);
          return;
        }

        ReviewUtil.collectAllChanges(changes, fullInfos);
        // The changes collected from all revisions are combined by zipChanges, and each result is
        // wrapped as a ChangeInReview with the flag false.
        myChanges = ContainerUtil.map(CommittedChangesTreeBrowser.zipChanges(changes)
            , change -> new ChangeInReview(change, false));
      }

      @Override
      public void applyResults() {
        consumer.consume(Pair.create(myChanges, myErrorMessage));
      }
    });

  }

  /**
   * Runs inside the feed task's run. The current user is resolved through two connector calls,
   * with errors reported through NotifyingThrowableConsumer. When no user id comes back,
   * currentUser is null and the discussions are still built. The result has one feed item per
   * discussion data, in the review's order.
   */
  @NotNull
  private List<FeedItem> doLoadFeedItems(@NotNull Project project, @NotNull UpsourceConnector connector) {
    final List<UncommittedDiscussionData> discussions = myReview.getDiscussions();

    final String currentUserId = connector.getSomeOfCurrentUserIds(new NotifyingThrowableConsumer(project, LOG));
    final FullUserInfo currentUser = currentUserId != null ? connector.getUserInfo(currentUserId, new NotifyingThrowableConsumer(project, LOG)) : null;

    return ContainerUtil.map(discussions, discussionData -> {
      final UncommittedReviewDiscussion discussion = new UncommittedReviewDiscussion(myReview.getId(), discussionData, currentUser);
      return new DiscussionFeedItem(
          new DiscussionInFeedDescriptor(discussion, null, null, null, null, null),
          FeedContext.REVIEW, null);
    });
  }

  @Override
  public void addNewRevisionsToReview(@NotNull final Project project,
                                      @NotNull final Collection<RevisionInReviewInfo> infos,
                                      @Nullable final Runnable runAfter) {
    // The superclass runs first; the revisions are then added in a background task, and runAfter
    // fires from applyResults, only after that task has finished.
    super.addNewRevisionsToReview(project, infos, runAfter);
    Util.runUnderProgress(project, ProgressMode.BACKGROUND, UpsourceBundle.message("update.review.progress", myReview.getId()), new SimpleTask() {
      @Override
      public void run() {
        myReview.getUncommittedRevisionsPart().addRevisionsIfPossible(project, infos);
      }

      @Override
      public void applyResults() {
        if (runAfter != null) {
          runAfter.run();
        }
      }
    });
  }

  @Override
  public void removeRevisionsFromReview(@NotNull final Project project,
                                        @NotNull final Collection<VcsRevisionId> revisionIds,
                                        @Nullable final Runnable runAfter) {
    super.removeRevisionsFromReview(project, revisionIds, runAfter);
    // Removal is synchronous and must happen on the dispatch thread, so runAfter below runs right
    // after the revisions are gone, unlike in the add path.
    ApplicationManager.getApplication().assertIsDispatchThread();

    myReview.getUncommittedRevisionsPart().removeRevisions(revisionIds);

    if (runAfter != null) {
      runAfter.run();
    }
  }

  @Override
  public void changeTitle(Project project, @NotNull UpsourceConnector client, @NotNull String newTitle) {
    // The connector is not used; only the held review's title changes.
    myReview.setTitle(newTitle);
  }

  @Override
  public void addParticipant(Project project, @NotNull UpsourceConnector client, @NotNull ReviewParticipantRole role, @NotNull String userId) {
    // Like the title, participants are changed only on the held review; the connector is ignored.
    myReview.addParticipant(userId, role);
  }


  @Override
  public void removeParticipant(Project project, @NotNull UpsourceConnector client, @NotNull ReviewParticipantRole role, @NotNull String userId) {
    myReview.removeParticipant(userId, role);
  }

  @Override
  public void subscribeToChanges(@NotNull Project project, @NotNull Runnable runnable, @Nullable Disposable disposable) {
    // If no manager is available, no listener is registered and the runnable never fires.
    final UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    if (urm != null) {
      urm.addReviewListener(myReview.getId(), runnable, disposable);
    }
  }

  /**
   * Left empty: no discussion-change notifications are delivered for this review.
   */
  @Override
  public void subscribeToDiscussionsChanges(@NotNull Project project, @NotNull Runnable runnable, @Nullable Disposable disposable) {
  }

  @Override
  public void subscribeToFeedChanges(@NotNull final Project project, @NotNull final Consumer<FeedItem> consumer, @Nullable final Disposable disposable) {
    // Feed updates reuse the review-change listener; each review change calls the consumer with
    // null instead of a specific feed item.
    subscribeToChanges(project, new Runnable() {
      @Override
      public void run() {
        consumer.consume(null);
      }
    }, disposable);
  }

  @Override
  public boolean supportEditingRevisions() {
    // Revisions can be edited only when the review is not a branch review.
    return !myReview.isBranchReview();
  }

  @Override
  public void loadBuildStatuses(@NotNull Project project,
                                @NotNull List<String> upsourceRevisionIds,
                                @NotNull Consumer<Map<String, List<BuildInfo>>> consumer,
                                @Nullable Disposable disposable) {
    // No build statuses are provided; the consumer always receives null.
    consumer.consume(null);
  }

  @Override
  public void subscribeToBuildStatusesChanges(@NotNull Project project,
                                              @NotNull List<String> upsourceRevisionIds,
                                              @NotNull Runnable runnable,
                                              @Nullable Disposable disposable) {
  }
}
