/*
 * Loads and edits one server-side code review, identified by a server project id and review id
 * fixed at construction, and lets callers subscribe to server events for it. Most loaders follow
 * one path: get a connector from AuthManager, hand null (or an empty result) to the consumer when
 * there is none, and otherwise run a SimpleTask through Util.runUnderProgress. In that task, run()
 * does the server or VCS work into task fields and applyResults() passes them to the consumer.
 * Summary changes combine locally held full revisions with a diff from the server, and fall back
 * to building the diff from VCS when the server throws UnsupportedOperationException. Revisions
 * the server does not know are kept as drafts in UncommittedReviewsManager, which are merged into
 * revision lists and updated on add and remove.
 */
package com.jetbrains.upsource.idea.reviews;

import com.google.common.base.Strings;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.committed.CommittedChangesTreeBrowser;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.upsource.idea.UpsourceBundle;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.BuildInfo;
import com.jetbrains.upsource.idea.client.DiffType;
import com.jetbrains.upsource.idea.client.DiscussionInFile;
import com.jetbrains.upsource.idea.client.FeedItemDescriptor;
import com.jetbrains.upsource.idea.client.FullUserInfo;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.ReviewParticipantState;
import com.jetbrains.upsource.idea.client.RevisionChangeDescriptor;
import com.jetbrains.upsource.idea.client.RevisionDescriptor;
import com.jetbrains.upsource.idea.client.RevisionDiffItem;
import com.jetbrains.upsource.idea.client.RevisionsInReviewInfo;
import com.jetbrains.upsource.idea.client.UpsourceBuildsClient;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.discussions.DiscussionsManager;
import com.jetbrains.upsource.idea.discussions.LoadedDiscussion;
import com.jetbrains.upsource.idea.events.BuildStatusChangedEventDescriptor;
import com.jetbrains.upsource.idea.events.FileCommentsEventDescriptor;
import com.jetbrains.upsource.idea.events.ReviewChangedEventDescriptor;
import com.jetbrains.upsource.idea.events.ReviewFeedChangedEventDescriptor;
import com.jetbrains.upsource.idea.events.UpsourceEventListener;
import com.jetbrains.upsource.idea.events.UpsourceEventsManager;
import com.jetbrains.upsource.idea.feed.FeedContext;
import com.jetbrains.upsource.idea.feed.FeedItem;
import com.jetbrains.upsource.idea.feed.FeedItemsCreatingParams;
import com.jetbrains.upsource.idea.feed.FeedUtil;
import com.jetbrains.upsource.idea.feed.RemovedDiscussionFeedItem;
import com.jetbrains.upsource.idea.reviews.details.FileIdAndRevisionId;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedReviewsManager;
import com.jetbrains.upsource.idea.reviews.draft.UncommittedRevisionsPart;
import com.jetbrains.upsource.idea.util.DisposableUtilities;
import com.jetbrains.upsource.idea.util.FeedItemDescriptorUtilities;
import com.jetbrains.upsource.idea.util.LoggingThrowableConsumer;
import com.jetbrains.upsource.idea.util.NotifyingThrowableConsumer;
import com.jetbrains.upsource.idea.util.ProgressMode;
import com.jetbrains.upsource.idea.util.SimpleTask;
import com.jetbrains.upsource.idea.util.Util;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsCache;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtil;
import com.jetbrains.upsource.idea.vcs.UpsourceRevisionsUtilKt;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionFullInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionShortInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Review handler whose only state is three final fields, so one instance can serve any number of
 * concurrent loads for the same review.
 */
public class LoadedReviewOperationsHandler extends ReviewOperationsHandler {
  private static final Logger LOG = Logger.getInstance(LoadedReviewOperationsHandler.class);

  /**
   * Server-side review id, passed to every review request and shown in progress titles.
   */
  @NotNull
  private final String myReviewId;

  /**
   * Server project id that scopes every request, including the translation of VCS revision ids
   * into server revision ids.
   */
  @NotNull
  private final String myProjectId;

  /**
   * Returned unchanged by supportEditingRevisions().
   */
  private final boolean mySupportEditingRevisions;

  public LoadedReviewOperationsHandler(@NotNull String reviewId,
                                       @NotNull String projectId,
                                       boolean supportEditingRevisions) {
    myReviewId = reviewId;
    myProjectId = projectId;
    mySupportEditingRevisions = supportEditingRevisions;
  }

  /**
   * Delegates to the static loader with this handler's project and review ids.
   */
  @Override
  public void loadReview(@NotNull final Project project,
                         @NotNull final Consumer<Review> consumer,
                         boolean showProgress) {
    loadReview(project, myProjectId, myReviewId, consumer, showProgress);
  }

  /**
   * Static so callers can load a review by ids without building a handler. The consumer gets null
   * when no connector is obtained. Otherwise it gets whatever ReviewUtil.loadUpsourceReview
   * returns, and when showProgress is false a null progress mode is passed.
   */
  public static void loadReview(@NotNull final Project project,
                                final String projectId,
                                final String reviewId,
                                @NotNull final Consumer<Review> consumer,
                                boolean showProgress) {
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        consumer.consume(null);
        return;
      }

      Util.runUnderProgress(
        project, showProgress ? ProgressMode.BACKGROUND : null,
        UpsourceBundle.message("loading.review.details.progress", reviewId),
        new SimpleTask() {
          // Written by run() and read by applyResults(), which is how the task carries the loaded
          // review to the consumer.
          LoadedReview myReview;

          @Override
          public void run() {
            myReview = ReviewUtil.loadUpsourceReview(project, connector, projectId, reviewId);
          }

          @Override
          public void applyResults() {
            consumer.consume(myReview);
          }
        });
    }
    , true);

  }

  /**
   * Builds the review's revision list from the server's descriptors and then merges in any
   * uncommitted draft revisions. The consumer gets null only when no connector is obtained.
   */
  @Override
  public void loadRevisions(@NotNull final Project project,
                            @NotNull final Consumer<ReviewOperationsHandler.RevisionsInfo> consumer,
                            boolean showProgress) {
    AuthManager.getUpsourceConnector(project, connector -> {

        if (connector == null) {
          consumer.consume(null);
          return;
        }

        Util.runUnderProgress(
          project, showProgress ? ProgressMode.BACKGROUND : null,
          UpsourceBundle.message("loading.review.revisions.progress", myReviewId),
          new SimpleTask() {
            private List<VcsRevisionInfo> myRevisionInfos;
            private String myBranchHint;

            @Override
            public void run() {
              final RevisionsInReviewInfo info = connector.getClient().getReviewsClient()
                .loadRevisionsInReviewInfo(myProjectId,
                                           myReviewId,
                                           new NotifyingThrowableConsumer(project, LOG));

              myRevisionInfos = new ArrayList<>();
              // With no info from the server, the branch hint is null and the descriptor list is
              // empty, so no revisions come from the server.
              myBranchHint = info != null ? info.getBranchHint() : null;

              List<RevisionDescriptor> revisionDescriptors =
                info != null ? info.getRevisionDescriptors() : Collections.emptyList();
              // The list can only be non-empty when info is non-null, so info.getNewRevisions()
              // below cannot be reached with a null info.
              if (!revisionDescriptors.isEmpty()) {
                fillVcsRevisionsFromDescriptors(project, connector, revisionDescriptors, info.getNewRevisions(), myRevisionInfos);
              }

              // Draft revisions that the server does not know yet are kept by
              // UncommittedReviewsManager per review id, and are merged into the server list here.
              final UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
              final UncommittedRevisionsPart part = urm != null ? urm
                .getUncommittedPartOfLoadedReview(myReviewId) : null;
              if (part != null) {
                final Pair<List<VcsRevisionInfo>, List<RevisionInReviewInfo>> pair = part.loadRevisions(project);
                final List<VcsRevisionInfo> uncommittedRevisions = pair == null ? null : pair.getFirst();
                if (uncommittedRevisions != null && !uncommittedRevisions.isEmpty()) {
                  // Each draft goes before the first revision with an earlier-or-equal author
                  // date, which keeps a newest-first list in order. With existing dates [10, 5]
                  // and a draft dated 7, the loop stops at index 1, giving [10, 7, 5]. A draft
                  // dated 3 is appended at the end, and one dated 10 goes after the existing 10.
                  for (VcsRevisionInfo uncommittedRev : uncommittedRevisions) {
                    int index = 0;
                    for (VcsRevisionInfo rev : myRevisionInfos) {
                      if (uncommittedRev.getAuthorDate().getTime() > rev.getAuthorDate().getTime()) break;
                      index++;
                    }
                    myRevisionInfos.add(index, uncommittedRev);
                  }
                  // After any draft is merged, the server's branch hint is dropped, because the
                  // list no longer matches the server's revisions alone.
                  myBranchHint = null;
                }
              }

            }

            @Override
            public void applyResults() {
              // The second value of RevisionsInfo is always null from this handler.
              consumer.consume(new ReviewOperationsHandler.RevisionsInfo(myRevisionInfos, null, myBranchHint));
            }

          }
        );
      }
      , true);
  }

  /**
   * Appends one VcsRevisionInfo per descriptor to revisionInfos, in descriptor order. Author names
   * come from a single batched user lookup over the distinct author ids, and the name is null when
   * the lookup has no entry for an author. The descriptor date is read as epoch milliseconds.
   */
  private void fillVcsRevisionsFromDescriptors(@NotNull Project project,
                                               @NotNull UpsourceConnector connector,
                                               @NotNull List<RevisionDescriptor> revisionDescriptors,
                                               @Nullable Set<String> newRevisions,
                                               @NotNull List<VcsRevisionInfo> revisionInfos) {
    Set<String> authorIds = ContainerUtil.map2Set(revisionDescriptors, RevisionDescriptor::getAuthorId);
    final Map<String, FullUserInfo> authorInfos =
      connector.getUserInfos(authorIds, new NotifyingThrowableConsumer(project, LOG));
    for (RevisionDescriptor rd : revisionDescriptors) {
      Date date = new Date(rd.getDate());
      FullUserInfo authorInfo = authorInfos.get(rd.getAuthorId());
      String committerName = authorInfo != null ? authorInfo.getName() : null;
      String revisionId = rd.getId();
      // The final flag is true for every revision when newRevisions is null or empty. Otherwise it
      // is true only for ids contained in that set.
      revisionInfos.add(
        new VcsRevisionInfo(
          UpsourceRevisionsUtil.INSTANCE.getCommitId(revisionId),
          date, committerName, rd.getCommitMessage(),
          revisionId,
          newRevisions == null || newRevisions.isEmpty() || newRevisions.contains(revisionId)
        )
      );
    }
  }

  /**
   * Groups file discussions by (file id, revision id), keeping the input order within each group.
   * The inline revision id is preferred and the plain revision id is the fallback. A discussion
   * still missing a file id or revision id is dropped, not keyed with null.
   */
  @NotNull
  private static Map<FileIdAndRevisionId, List<Discussion>> convertToFileDiscussionsMap(@NotNull Collection<DiscussionInFile> discussions,
                                                                                       @NotNull Map<String, FullUserInfo> userInfos) {
    Map<FileIdAndRevisionId, List<Discussion>> result = new HashMap<>();
    for (DiscussionInFile d : discussions) {
      String fileId = d.getFileId();
      String revisionId = d.getInlineRevisionId();
      if (revisionId == null) {
        revisionId = d.getRevisionId();
      }

      if (fileId != null && revisionId != null) {
        FileIdAndRevisionId key = new FileIdAndRevisionId(fileId, revisionId);
        List<Discussion> list = result.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(new LoadedDiscussion(d, userInfos));
      }
    }
    return result;
  }

  /**
   * Loads the review feed with a server-side item limit and passes the consumer a pair of items
   * and the server's boolean flag. The consumer gets null when there is no connector or the server
   * call yields nothing.
   */
  @Override
  public void loadFeed(@NotNull final Project project,
                       @NotNull final Consumer<Pair<List<FeedItem>, Boolean>> consumer,
                       boolean showProgress,
                       int limit) {
    AuthManager.getUpsourceConnector(project, connector -> {

        if (connector == null) {
          consumer.consume(null);
          return;
        }

        Util.runUnderProgress(
          project, showProgress ? ProgressMode.BACKGROUND : null,
          UpsourceBundle.message("loading.review.feed.progress", myReviewId),
          new SimpleTask() {
            private Pair myFeed;

            @Override
            public void run() {
              myFeed = doLoadReviewFeed(project, connector, limit);
            }

            @Override
            public void applyResults() {
              consumer.consume(myFeed);
            }

          }
        );

      }, true
    );
  }

  /**
   * Returns null when the server call returns null; request errors go to the
   * NotifyingThrowableConsumer. A null descriptor list gives a pair with null items that still
   * carries the server's flag. Descriptors are turned into feed items in the REVIEW context.
   */
  @Nullable
  private Pair<List<FeedItem>, Boolean> doLoadReviewFeed(@NotNull Project project,
                                                         @NotNull UpsourceConnector connector,
                                                         int limit) {
    Pair<List<FeedItemDescriptor>, Boolean> pair = connector.getClient().loadReviewFeed(
      myProjectId,
      myReviewId,
      null,
      limit,
      new NotifyingThrowableConsumer(project, LOG)
    );
    if (pair == null) return null;

    final List<FeedItemDescriptor> feedItemDescriptors = pair.getFirst();
    final List<FeedItem> feedItems =
      feedItemDescriptors == null ? null : FeedUtil.INSTANCE.createFeedItems(
        project,
        connector,
        feedItemDescriptors,
        new FeedItemsCreatingParams(FeedContext.REVIEW)
      );
    return Pair.create(feedItems, pair.getSecond());
  }

  /**
   * Loads the file discussions attached to the given revisions, keyed by file and revision. No
   * revisions short-circuits to an empty map without asking for a connector, while a missing
   * connector gives null.
   */
  @Override
  public void loadFileDiscussions(@NotNull final Project project,
                                  @NotNull final Collection<VcsRevisionInfo> revisions,
                                  @NotNull final Consumer<Map<FileIdAndRevisionId, List<Discussion>>> consumer,
                                  boolean showProgress) {
    if (revisions.isEmpty()) {
      consumer.consume(Collections.emptyMap());
      return;
    }

    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        consumer.consume(null);
        return;
      }

      Util.runUnderProgress(project, showProgress ? ProgressMode.BACKGROUND : null,
                            UpsourceBundle.message("loading.review.discussions.progress", myReviewId),
                            new SimpleTask() {
                              private Map myDiscussions;

                              @Override
                              public void run() {
                                myDiscussions = doLoadFileDiscussions(project, revisions, connector);
                              }

                              @Override
                              public void applyResults() {
                                consumer.consume(myDiscussions);
                              }

                            }
      );

    }, true);
  }

  /**
   * Builds the summary changes for the given revisions and passes the consumer a pair of changes
   * and an error message. Revisions already held as VcsRevisionFullInfo supply their own changes,
   * and the rest are diffed by the server or VCS.
   */
  @Override
  public void loadSummaryChanges(@NotNull final Project project,
                                 @NotNull final Collection<? extends VcsRevisionInfo> revisions,
                                 @NotNull final Consumer<Pair<List<ChangeInReview>, String>> consumer,
                                 boolean showProgress) {

    if (revisions.isEmpty()) {
      consumer.consume(Pair.create(Collections.emptyList(), null));
      return;
    }

    final List<VcsRevisionInfo> revisionsToLoadChangesFromUpsource = new ArrayList<>();
    final List<VcsRevisionFullInfo> localBefore = new ArrayList<>();
    final List<VcsRevisionFullInfo> localAfter = new ArrayList<>();

    // Splits the ordered revisions around the first remote one. For [F1, R1, F2, R2, F3] this
    // gives localBefore [F1], remote [R1, R2] and localAfter [F2, F3], so the remote revisions are
    // treated as one contiguous block.
    boolean wasRemote = false;
    for (VcsRevisionInfo revisionInfo : revisions) {
      if (revisionInfo instanceof VcsRevisionFullInfo) {
        (wasRemote ? localAfter : localBefore).add((VcsRevisionFullInfo)revisionInfo);
      }
      else {
        revisionsToLoadChangesFromUpsource.add(revisionInfo);
        wasRemote = true;
      }
    }

    // When every revision is local, no connector or server call is needed, and the changes come
    // only from the local revisions.
    if (revisionsToLoadChangesFromUpsource.isEmpty()) {
      LOG.debug("Building legacy summary changes");

      Util.runUnderProgress(project, showProgress ? ProgressMode.BACKGROUND : null,
                            UpsourceBundle.message("loading.review.summary.changes.progress", myReviewId),
                            new SimpleTask() {
                              private List<ChangeInReview> myChanges;

                              @Override
                              public void run() {
                                myChanges =
                                  buildSummaryChanges(localBefore, Collections.emptyList(), localAfter);
                              }

                              @Override
                              public void applyResults() {
                                consumer.consume(Pair.create(myChanges, null));
                              }

                            }
      );
    }
    else {
      LOG.debug("Loading revisions from Upsource: " + getCommitIds(revisionsToLoadChangesFromUpsource));

      AuthManager.getUpsourceConnector(project, connector -> {

        if (connector == null) {
          // Unlike the other loaders, a missing connector gives an empty change list with no
          // error, not null.
          consumer.consume(Pair.create(Collections.emptyList(), null));
          return;
        }

        Util.runUnderProgress(project, showProgress ? ProgressMode.BACKGROUND : null,
                              UpsourceBundle.message("loading.review.summary.changes.progress", myReviewId),
                              new SimpleTask() {
                                private String myErrorMessage;
                                private List myChanges;

                                @Override
                                public void run() {
                                  Pair<List<ChangeInReview>, String> pair =
                                    doLoadSummaryDiff(project, revisionsToLoadChangesFromUpsource, connector);
                                  List<ChangeInReview> remoteChanges = pair == null ? null : pair.getFirst();
                                  myErrorMessage = pair == null ? null : pair.getSecond();

                                  // Changes are merged only when there is no error message and the
                                  // remote list is non-null. Otherwise myChanges is null and the
                                  // consumer gets the error message, or (null, null) when the
                                  // remote load failed without one.
                                  myChanges =
                                    (myErrorMessage == null) || myErrorMessage.isEmpty() ? (remoteChanges == null ? null : buildSummaryChanges(localBefore, remoteChanges, localAfter)) : null;
                                }

                                @Override
                                public void applyResults() {
                                  consumer.consume(Pair.create(myChanges, myErrorMessage));
                                }
                              }
        );
      }, true);

    }
  }

  /**
   * Commit ids, used only in debug log messages.
   */
  @NotNull
  private List<String> getCommitIds(@NotNull Collection<VcsRevisionInfo> revisions) {
    return ContainerUtil.map(revisions, VcsRevisionShortInfo::getCommitId);
  }

  /**
   * Concatenates changes in order: local-before, remote, local-after. When any local revision is
   * present, changes to the same file are combined with zipChanges. Unread state is tracked only
   * for remote changes, keyed by their (before, after) revision pair. A zipped change whose pair
   * differs from every remote pair therefore comes out as read.
   */
  @NotNull
  private List<ChangeInReview> buildSummaryChanges(@NotNull List<VcsRevisionFullInfo> localBefore,
                                                   @NotNull List<ChangeInReview> remote,
                                                   @NotNull List<VcsRevisionFullInfo> localAfter) {
    List<Change> fullChanges = new ArrayList<>(localBefore.size() + remote.size() + localAfter.size());

    final Set<Pair<ContentRevision, ContentRevision>> unreadChanges = new HashSet<>();

    ReviewUtil.collectAllChanges(fullChanges, localBefore);
    for (ChangeInReview changeInReview : remote) {
      final Change change = changeInReview.getChange();

      if (changeInReview.isUnread()) unreadChanges.add(Pair.create(change.getBeforeRevision(), change.getAfterRevision()));
      fullChanges.add(change);
    }
    ReviewUtil.collectAllChanges(fullChanges, localAfter);

    if (!localBefore.isEmpty() || !localAfter.isEmpty()) { // if local changes are added
      // Zipping is skipped for remote-only input, so the server's change list keeps its entries
      // and unread flags one to one.
      fullChanges = CommittedChangesTreeBrowser.zipChanges(fullChanges);
    }

    List<ChangeInReview> result = new ArrayList<>(fullChanges.size());
    for (Change change : fullChanges) {
      // Looks up by the (before, after) pair, not by Change identity, because zipChanges can
      // create new Change objects.
      boolean unread = unreadChanges.contains(Pair.create(change.getBeforeRevision(), change.getAfterRevision()));
      result.add(new ChangeInReview(change, unread));
    }
    return result;
  }

  /**
   * Converts the revisions to server revision ids and loads their discussions. No resolvable ids
   * gives an empty map, and a failed load gives null. When the server rejects the request with
   * UnsupportedOperationException, discussions are pulled from up to 300 review feed items
   * instead.
   */
  @Nullable
  private Map<FileIdAndRevisionId, List<Discussion>> doLoadFileDiscussions(@NotNull Project project,
                                                                           @NotNull Collection<VcsRevisionInfo> revisions,
                                                                           @NotNull UpsourceConnector connector) {
    List<String> upsourceRevIds = UpsourceRevisionsUtilKt.computeUpsourceRevisionIds(revisions, connector, myProjectId);
    if (upsourceRevIds.isEmpty()) return Collections.emptyMap();

    List<DiscussionInFile> discussions = null;
    try {
      discussions =
        connector.getClient().getDiscussionsClient().loadReviewSummaryDiscussions(myProjectId, myReviewId, upsourceRevIds,
                                                                                  new NotifyingThrowableConsumer(project, LOG)
        );
    }
    catch (UnsupportedOperationException e) {
      // fallback for servers without this request: take discussions from the review feed
      Pair<List<FeedItemDescriptor>, Boolean> feedResult = connector.getClient().loadReviewFeed(
        myProjectId,
        myReviewId,
        null,
        300,
        new NotifyingThrowableConsumer(project, LOG)
      );

      List<FeedItemDescriptor> feedItems = feedResult == null ? null : feedResult.getFirst();
      if (feedItems != null) {
        // Only feed items that carry a file discussion are kept; the others map to null and are
        // dropped.
        discussions = ContainerUtil.mapNotNull(feedItems, FeedItemDescriptorUtilities::getDiscussionInFile);
      }
    }

    // Null here means the request failed or the fallback feed returned nothing. That is distinct
    // from an empty map, which means there are no discussions.
    if (discussions == null) return null;

    // One batched user lookup covers the authors of all discussions before they are wrapped as
    // LoadedDiscussion.
    Map<String, FullUserInfo> userInfos = DiscussionsManager.getUserInfosForDiscussions(project, connector, discussions);
    return convertToFileDiscussionsMap(discussions, userInfos);
  }

  /**
   * Returns (changes, null) on success and null when the server returns no diff. If the server
   * raises UnsupportedOperationException, the result comes from the VCS path instead, which may
   * carry an error message.
   */
  @Nullable
  private Pair<List<ChangeInReview>, String> doLoadSummaryDiff(@NotNull Project project,
                                                               @NotNull Collection<VcsRevisionInfo> revisions,
                                                               @NotNull UpsourceConnector connector) {
    if (revisions.isEmpty()) return Pair.create(Collections.emptyList(), null);

    List<ChangeInReview> list;
    try {
      list = doLoadSummaryDiffFromUpsource(project, connector, revisions);
      LOG.debug("Loading summary diff result: " + (list == null ? -1 : list.size()));
      return list == null ? null : Pair.create(list, null);
    }
    catch (UnsupportedOperationException e) {
      // fallback for servers without this request: build the diff from VCS
      return doLoadSummaryDiffFromVcs(project, connector, revisions);
    }
  }

  /**
   * Builds the summary diff from local VCS change lists when the server cannot. Returns null if
   * the change lists cannot be loaded or no server URL is configured. Returns an empty list plus
   * an error message naming the commits when any revision is missing locally. Every resulting
   * change is marked read.
   */
  @Nullable
  private Pair<List<ChangeInReview>, String> doLoadSummaryDiffFromVcs(@NotNull Project project,
                                                                      UpsourceConnector connector,
                                                                      @NotNull Collection<VcsRevisionInfo> revisions) {
    LOG.debug("Loading summary diff from VCS: " + getCommitIds(revisions));

    final Collection<VcsRevisionId> revisionIds = getRevisionIds(revisions);
    final Map<VcsRevisionId, VcsRevisionFullInfo> fullInfosMap =
      ReviewUtil.loadChangeListsFromVcs(project, revisionIds);
    LOG.debug("Change lists from VCS: " + (fullInfosMap == null ? -1 : fullInfosMap.size()));

    if (fullInfosMap == null) return null;

    // Any revision absent from the loaded map makes the whole diff fail with a message listing the
    // missing commit ids, rather than returning a partial diff.
    if (fullInfosMap.size() < revisionIds.size()) {
      List<String> missingRevisions = ContainerUtil.map(ContainerUtil.subtract(revisionIds, fullInfosMap.keySet()),
                                                        VcsRevisionId::getCommitId);
      LOG.debug("Missing revisions: " + missingRevisions);
      return Pair.create(Collections.emptyList(), ReviewUtil.buildMissingRevisionsErrorMessage(missingRevisions));
    }

    List<Change> changes = new ArrayList<>();
    Map<ContentRevision, VcsRevisionId> afterContentRev2VcsRevId = new HashMap<>();

    for (VcsRevisionId vcsRevisionId : revisionIds) {
      VcsRevisionFullInfo fullInfo = fullInfosMap.get(vcsRevisionId);
      if (fullInfo == null) continue;

      Collection<Change> changesToAdd = fullInfo.getChanges();
      if (changesToAdd == null) continue;

      for (Change change : changesToAdd) {
        ContentRevision afterRevision = change.getAfterRevision();
        if (afterRevision == null) continue;

        // Records which commit produced each after state, so the after revision can later be tied
        // to a server revision id. If two commits share an after ContentRevision, the later commit
        // in revisionIds wins.
        afterContentRev2VcsRevId.put(afterRevision, vcsRevisionId);
      }
      changes.addAll(changesToAdd);
    }

    // Collapses per-commit changes of the same file into one change spanning the revisions.
    changes = CommittedChangesTreeBrowser.zipChanges(changes);

    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    String upsourceUrl = settings == null ? null : settings.getUpsourceUrl();
    if (upsourceUrl == null) {
      LOG.debug("Upsource URL is null");
      return null;
    }

    // Each change whose after state can be tied to a server revision and file id gets a
    // server-backed after revision; the rest are kept as they are.
    changes =
      ContainerUtil.map(changes, change -> patchChangeWithRevIdAndFileId(project, connector, upsourceUrl, afterContentRev2VcsRevId, change));

    List<ChangeInReview> list = ContainerUtil.map(changes, change -> new ChangeInReview(change, false));

    LOG.debug("Loading summary diff result: " + list.size());


    return Pair.create(list, null);
  }

  @NotNull
  private List<VcsRevisionId> getRevisionIds(@NotNull Collection<VcsRevisionInfo> revisions) {
    return ContainerUtil.map(revisions, VcsRevisionShortInfo::getVcsRevisionId);
  }

  /**
   * Returns the change unchanged when it has no after revision, no recorded commit, no server
   * revision id for that commit, or no server file id for its path. Otherwise it swaps only the
   * after revision for a server content revision that wraps the original, and keeps the before
   * revision.
   */
  @NotNull
  private Change patchChangeWithRevIdAndFileId(@NotNull Project project,
                                               @NotNull UpsourceConnector connector,
                                               @NotNull String upsourceUrl,
                                               @NotNull Map<ContentRevision, VcsRevisionId> afterContentRev2VcsRevId,
                                               @NotNull Change change) {
    ContentRevision afterRevision = change.getAfterRevision();
    if (afterRevision == null) return change;

    VcsRevisionId vcsRevId = afterContentRev2VcsRevId.get(afterRevision);
    if (vcsRevId == null) return change;

    // from string path in repo to fileId for AfterRevision
    String upsourceRevId = connector.computeUpsourceRevisionId(myProjectId, vcsRevId);
    // The path is made system-independent (forward slashes) before being matched against server
    // file ids.
    if (upsourceRevId != null) {
      String filePath = FileUtil.toSystemIndependentName(afterRevision.getFile().getPath());
      String fileId = computeFileId(project, connector, upsourceRevId, filePath);
      if (fileId != null) {
        ContentRevision wrappedRevision =
          UpsourceContentRevisionBase.createContentRevision(upsourceUrl, myProjectId, upsourceRevId, fileId, filePath, afterRevision);
        return new Change(change.getBeforeRevision(), wrappedRevision);
      }
    }

    return change;
  }

  /**
   * Finds the server file id for a local path: first from the project settings, then by matching
   * the path against the new-file ids of up to 200 changes in the server revision. Returns null
   * when settings are missing, the server lists no changes, or no candidate shares any suffix with
   * the path.
   */
  @Nullable
  private String computeFileId(@NotNull Project project,
                               @NotNull UpsourceConnector connector,
                               @NotNull String upsourceRevId,
                               @NotNull String filePath) {
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    if (settings == null) return null;

    // first - try to find in local cache
    String fileId = settings.computeFileIdByPath(filePath);
    // A hit in the settings avoids the server request for revision changes.
    if (fileId != null) return fileId;

    // todo? maybe need to use cache (= load in subscribeForRevisionInfo)
    List<RevisionChangeDescriptor> upsourceChanges = connector.getRevisionChanges(myProjectId, upsourceRevId, 200);
    if (upsourceChanges.isEmpty()) return null;

    String result = null;
    int commonSuffixLength = 0;
    for (RevisionChangeDescriptor upsourceChange : upsourceChanges) {
      String fileAfterId = upsourceChange.getNewFile();
      if (fileAfterId == null || fileAfterId.isEmpty()) continue;

      // Keeps the candidate with the longest common suffix, and the earlier one on ties because
      // the comparison is strict. For path /home/u/proj/src/A.java, the candidate src/A.java
      // shares 10 characters and test/A.java only /A.java (7), so src/A.java is chosen.
      String s = StringUtil.commonSuffix(filePath, fileAfterId);
      if (!s.isEmpty() && (result == null || commonSuffixLength < s.length())) {
        result = fileAfterId;
        commonSuffixLength = s.length();
      }
    }

    return result;
  }

  /**
   * Asks the server for the review's summary diff over the given revisions and maps each item to a
   * ChangeInReview. Returns null when the server returns no items or project settings are missing.
   * An UnsupportedOperationException from the client is passed to doLoadSummaryDiff, which falls
   * back to VCS.
   */
  @Nullable
  private List<ChangeInReview> doLoadSummaryDiffFromUpsource(@NotNull Project project,
                                                             @NotNull UpsourceConnector connector,
                                                             @NotNull Collection<VcsRevisionInfo> revisions)
    throws UnsupportedOperationException {
    LOG.debug("Loading summary diff from Upsource: " + getCommitIds(revisions));

    List<String> upsourceRevIds = UpsourceRevisionsUtilKt.computeUpsourceRevisionIds(revisions, connector, myProjectId);
    LOG.debug("Upsource revision ids: " + upsourceRevIds);
    List<RevisionDiffItem> revisionDiffItems = connector.getClient().getReviewsClient()
      .loadReviewSummaryDiff(myProjectId, myReviewId, upsourceRevIds, new NotifyingThrowableConsumer(project, LOG));

    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);

    LOG.debug("Count of diff items: " + (revisionDiffItems == null ? -1 : revisionDiffItems.size()));
    if (revisionDiffItems == null || settings == null) return null;

    return ContainerUtil.mapNotNull(revisionDiffItems, diffItem -> {
      // Added files get no before revision and removed files no after revision. An item that ends
      // up with neither is dropped by mapNotNull.
      ContentRevision beforeRev = diffItem.getDiffType() == DiffType.ADDED ? null :
                                  UpsourceContentRevisionBase.createContentRevision(
                                    project,
                                    diffItem.getOldRevisionId(),
                                    diffItem.getOldFileId()
                                  );
      ContentRevision afterRev = diffItem.getDiffType() == DiffType.REMOVED ? null :
                                 UpsourceContentRevisionBase.createContentRevision(
                                   project,
                                   diffItem.getNewRevisionId(),
                                   diffItem.getNewFileId()
                                 );
      // Only an explicit TRUE read status counts as read, so a null status is treated as unread.
      boolean unread = !Boolean.TRUE.equals(diffItem.getReadStatus());
      return beforeRev == null && afterRev == null ? null : new ChangeInReview(new Change(beforeRev, afterRev), unread);
    });
  }

  /**
   * Runs the base class handling first, then the static path, which splits revisions between the
   * server review and the draft part.
   */
  @Override
  public void addNewRevisionsToReview(@NotNull final Project project,
                                      @NotNull final Collection<RevisionInReviewInfo> infos,
                                      @Nullable final Runnable runAfter) {
    super.addNewRevisionsToReview(project, infos, runAfter);
    addNewRevisionsToReview(project, myProjectId, myReviewId, infos, runAfter);
  }

  /**
   * Removes revisions both from the draft part and from the server review, removing only the
   * revisions the revision cache reports as present on the server. The drafts are updated before
   * the connector is requested, so they change even when no connector is obtained. runAfter still
   * runs in that case.
   */
  @Override
  public void removeRevisionsFromReview(@NotNull final Project project,
                                        @NotNull final Collection<VcsRevisionId> revisionIds,
                                        @Nullable final Runnable runAfter) {
    super.removeRevisionsFromReview(project, revisionIds, runAfter);

    final UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    final UncommittedRevisionsPart part = urm != null ? urm.getUncommittedPartOfLoadedReview(myReviewId) : null;
    if (part != null) {
      part.removeRevisions(revisionIds);
    }

    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        if (runAfter != null) runAfter.run();
        return;
      }

      Util.runUnderProgress(project, ProgressMode.BACKGROUND,
                            UpsourceBundle.message("update.review.progress", myReviewId),
                            new SimpleTask() {
                              @Override
                              public void run() {
                                final List<VcsRevisionId> revisionsExistingInUpsource = new ArrayList<>();
                                final UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(project);
                                // Without a revision cache, no server revision is removed.
                                if (urc == null) {
                                  return;
                                }

                                for (VcsRevisionId revisionId : revisionIds) {
                                  if (urc.revisionExistsInUpsource(connector, revisionId)) {
                                    revisionsExistingInUpsource.add(revisionId);
                                  }
                                }

                                if (!revisionsExistingInUpsource.isEmpty()) {
                                  removeRevisionsFromUpsourceReview(project, connector, myProjectId, myReviewId, revisionsExistingInUpsource);
                                }
                              }

                              @Override
                              public void applyResults() {
                                if (runAfter != null) runAfter.run();
                              }
                            }
      );
    }, true);
  }

  /**
   * Splits the revisions into those the revision cache reports as present on the server, which are
   * added to the server review, and the rest, which are stored as drafts for this review id. When
   * the cache is missing, every revision is treated as a draft.
   */
  public static void addNewRevisionsToReview(@NotNull final Project project,
                                             @NotNull final String projectId,
                                             @NotNull final String reviewId,
                                             @NotNull final Collection<RevisionInReviewInfo> infos,
                                             @Nullable final Runnable runAfter) {
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        if (runAfter != null) runAfter.run();
        return;
      }

      Util.runUnderProgress(project, ProgressMode.BACKGROUND,
                            UpsourceBundle.message("update.review.progress", reviewId),
                            new SimpleTask() {
                              @Override
                              public void run() {
                                final List<VcsRevisionId> revisionsExistingInUpsource = new ArrayList<>();
                                final List<VcsRevisionId> draftRevisions = new ArrayList<>();

                                for (RevisionInReviewInfo reviewInfo : infos) {
                                  VcsRevisionId vcsRevisionId = reviewInfo.getVcsRevisionId();
                                  final UpsourceRevisionsCache urc = UpsourceRevisionsCache.getInstance(project);
                                  if (urc != null && urc.revisionExistsInUpsource(connector, vcsRevisionId)) {
                                    revisionsExistingInUpsource.add(vcsRevisionId);
                                  }
                                  else {
                                    draftRevisions.add(vcsRevisionId);
                                  }
                                }

                                if (!revisionsExistingInUpsource.isEmpty()) {
                                  ReviewUtil.addNewRevisionsToUpsourceReview(project, connector, projectId, reviewId, revisionsExistingInUpsource);
                                }

                                if (!draftRevisions.isEmpty()) {
                                  UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
                                  if (urm != null) {
                                    UncommittedRevisionsPart part = urm.getOrCreateUncommittedPartOfLoadedReview(reviewId);
                                    // Passes only the infos whose revision went to the draft list,
                                    // and creates the review's draft part if it does not exist
                                    // yet.
                                    part.addRevisionsIfPossible(project, ContainerUtil.filter(infos, info -> draftRevisions.contains(info.getVcsRevisionId())));
                                  }
                                }
                              }

                              @Override
                              public void applyResults() {
                                if (runAfter != null) runAfter.run();
                              }
                            }
      );
    }, true);
  }

  /**
   * Translates every VCS revision id to a server revision id before sending a single removal
   * request. If any id cannot be translated, an error notification is shown and nothing is
   * removed, not even the ids already translated.
   */
  private static void removeRevisionsFromUpsourceReview(@NotNull Project project,
                                                        @NotNull UpsourceConnector connector,
                                                        @NotNull String projectId,
                                                        @NotNull String reviewId,
                                                        @NotNull Collection<VcsRevisionId> vcsRevisionIds) {
    final List<String> revisionIds = new ArrayList<>(vcsRevisionIds.size());
    for (VcsRevisionId vcsRevisionId : vcsRevisionIds) {
      String upsourceRevisionId = connector.computeUpsourceRevisionId(projectId, vcsRevisionId);
      if (upsourceRevisionId == null) {
        Util.reportNotification(
          project, "Upsource Request Error",
          UpsourceBundle.message("cannot.find.commit.in.upsource", vcsRevisionId.getCommitId()),
          NotificationType.ERROR);
        return;
      }
      revisionIds.add(upsourceRevisionId);
    }

    connector.getClient().getReviewsClient()
      .removeRevisionsFromReview(projectId, reviewId, revisionIds, new NotifyingThrowableConsumer(project, LOG));
  }

  /**
   * Sends the close-or-open request with the given flag in the background. There is no callback,
   * and nothing happens without a connector.
   */
  public void closeOrReopen(@NotNull Project project, boolean state) {
    AuthManager.getUpsourceConnector(project, connector -> {
        if (connector == null) return;

        Util.runUnderProgress(project, ProgressMode.BACKGROUND,
                              UpsourceBundle.message("updating.review.state.progress", myReviewId),
                              new SimpleTask() {
                                @Override
                                public void run() {
                                  connector.getClient().getReviewsClient()
                                    .closeOrOpenReview(myProjectId, myReviewId, state, new NotifyingThrowableConsumer(project, LOG));
                                }
                              }
        );
      }, true
    );
  }

  /**
   * Sends the participant state update in the background. Like closeOrReopen, there is no
   * callback, and nothing happens when no connector is obtained.
   */
  public void updateParticipant(@NotNull Project project, ReviewParticipantState state) {
    AuthManager.getUpsourceConnector(project, connector -> {
        if (connector == null) return;

        Util.runUnderProgress(project, ProgressMode.BACKGROUND,
                              UpsourceBundle.message("updating.review.state.progress", myReviewId),
                              new SimpleTask() {
                                @Override
                                public void run() {
                                  connector.getClient().getReviewsClient()
                                    .updateParticipant(myProjectId, myReviewId, state, new NotifyingThrowableConsumer(project, LOG));
                                }
                              }
        );
      }, true
    );
  }

  /**
   * Runs synchronously on the caller's thread with a connector the caller supplies, unlike the
   * loaders above, which obtain their own connector.
   */
  @Override
  public void changeTitle(@NotNull Project project, @NotNull UpsourceConnector connector, @NotNull String newTitle) {
    connector.getClient().getReviewsClient()
             .renameReview(myProjectId, myReviewId, newTitle, new NotifyingThrowableConsumer(project, LOG));
  }

  /**
   * Synchronous on the caller's thread with the supplied connector; errors go to the
   * NotifyingThrowableConsumer.
   */
  @Override
  public void addParticipant(@NotNull Project project,
                             @NotNull UpsourceConnector connector,
                             @NotNull ReviewParticipantRole role,
                             @NotNull String userId) {
    connector.getClient().getReviewsClient()
      .addParticipant(myProjectId, myReviewId, userId, role, new NotifyingThrowableConsumer(project, LOG));
  }

  /**
   * Synchronous, like addParticipant, with the same argument order for the server call.
   */
  @Override
  public void removeParticipant(@NotNull Project project,
                                @NotNull UpsourceConnector connector,
                                @NotNull ReviewParticipantRole role,
                                @NotNull String userId) {
    connector.getClient().getReviewsClient()
      .removeParticipant(myProjectId, myReviewId, userId, role, new NotifyingThrowableConsumer(project, LOG));
  }

  /**
   * Runs the runnable both on a review-changed event and on resubscription, and also when the
   * draft manager reports a change to this review. Both registrations use the same disposable.
   */
  @Override
  public void subscribeToChanges(@NotNull Project project,
                                 @NotNull final Runnable runnable,
                                 @Nullable Disposable disposable) {

    final UpsourceEventsManager uem = UpsourceEventsManager.getInstance(project);
    if (uem != null) {
      uem.addListener(
        new ReviewChangedEventDescriptor(myReviewId),
        new UpsourceEventListener<Void>() {
          @Override
          public void onEventTriggered(@Nullable Void param) {
            runnable.run();
          }

          @Override
          public void onResubscribed() {
            runnable.run();
          }
        }
        , disposable
      );
    }

    final UncommittedReviewsManager urm = UncommittedReviewsManager.getInstance(project);
    if (urm != null) urm.addReviewListener(myReviewId, runnable, disposable);
  }

  /**
   * Runs the runnable on file comment events for this review and on resubscription. The event
   * descriptor is built only from the review id.
   */
  @Override
  public void subscribeToDiscussionsChanges(@NotNull Project project,
                                            @NotNull final Runnable runnable,
                                            @Nullable Disposable disposable) {
    final UpsourceEventsManager uem = UpsourceEventsManager.getInstance(project);
    if (uem != null) {
      uem.addListener(
        // todo? do we really need to subscribe here for events with specified revisionId?
        new FileCommentsEventDescriptor(null, null, myReviewId),
        new UpsourceEventListener<Void>() {
          @Override
          public void onEventTriggered(@Nullable Void param) {
            runnable.run();
          }

          @Override
          public void onResubscribed() {
            runnable.run();
          }
        }
        , disposable
      );
    }
  }

  /**
   * Turns each feed-change event into a single FeedItem for the listener. The listener gets null
   * for a null event payload and on resubscription, and nothing when no connector is obtained or
   * no item can be built.
   */
  @Override
  public void subscribeToFeedChanges(@NotNull final Project project,
                                     @NotNull final Consumer<FeedItem> listener,
                                     @Nullable Disposable disposable) {
    final UpsourceEventsManager uem = UpsourceEventsManager.getInstance(project);
    if (uem == null) return;

    uem.addListener(
      new ReviewFeedChangedEventDescriptor(myReviewId),
      new UpsourceEventListener<FeedItemDescriptor>() {
        @Override
        public void onEventTriggered(@Nullable final FeedItemDescriptor descriptor) {
          if (descriptor == null) {
            listener.consume(null);
            return;
          }

          AuthManager.getUpsourceConnector(project, connector -> {
              if (connector == null) return;

              Util.executeOnPooledThread(() -> {
                // A removed-discussion event becomes a RemovedDiscussionFeedItem without building
                // items from the descriptor; any other event is converted like a normal feed
                // descriptor.
                String removedDiscussionId = descriptor.getRemovedDiscussionId();

                final List<FeedItem> feedItems = Strings.isNullOrEmpty(removedDiscussionId)
                                                 ? FeedUtil.INSTANCE.createFeedItems(
                  project,
                  connector,
                  Collections.singletonList(descriptor),
                  new FeedItemsCreatingParams(FeedContext.REVIEW)
                )
                                                 : Collections.singletonList(new RemovedDiscussionFeedItem(removedDiscussionId));

                final FeedItem feedItem = feedItems.isEmpty() ? null : feedItems.iterator().next();
                if (feedItem == null) {
                  return;
                }

                // The item is built on a pooled thread and handed to the listener through
                // Util.invokeLater.
                Util.invokeLater(() -> {
                  listener.consume(feedItem);
                });
              });
            }, true
          );
        }

        @Override
        public void onResubscribed() {
          listener.consume(null);
        }
      }
      , disposable
    );
  }

  @Override
  public boolean supportEditingRevisions() {
    return mySupportEditingRevisions;
  }

  /**
   * Loads build statuses for the given server revision ids. The consumer gets null when there is
   * no connector or no builds client. Results arrive through Util.invokeLater from the builds
   * client callback, and errors are only logged.
   */
  @Override
  public void loadBuildStatuses(@NotNull Project project,
                                @NotNull final List<String> upsourceRevisionIds,
                                @NotNull Consumer<Map<String, List<BuildInfo>>> consumer,
                                @Nullable final Disposable disposable) {
    AuthManager.getUpsourceConnector(project, connector -> {
      if (connector == null) {
        consumer.consume(null);
        return;
      }

      UpsourceBuildsClient buildsClient = (UpsourceBuildsClient)connector.getClient().getBuildsClient();
      if (buildsClient == null) {
        consumer.consume(null);
        return;
      }

      Util.executeOnPooledThread(() -> {
        final Disposable requestDisposable = buildsClient.loadBuildStatus(myProjectId, upsourceRevisionIds,
                                                                          buildsInfo -> Util.invokeLater(
                                                                            () -> consumer.consume(buildsInfo)),
                                                                          new LoggingThrowableConsumer(LOG)
        );

        // Ties the request's lifetime to the caller's disposable, unless that disposable is null
        // or already disposed, in which case the request is not registered.
        if (disposable != null && !DisposableUtilities.isDisposed(disposable)) {
          Disposer.register(disposable, requestDisposable);
        }
      });
    }, false);
  }

  @Override
  public void subscribeToBuildStatusesChanges(@NotNull Project project,
                                              @NotNull List<String> upsourceRevisionIds,
                                              @NotNull final Runnable runnable,
                                              @Nullable Disposable disposable) {
    // Registering under an already disposed parent is skipped up front, so no listener is added
    // for it.
    if (disposable != null && DisposableUtilities.isDisposed(disposable)) return;

    final UpsourceEventsManager manager = UpsourceEventsManager.getInstance(project);
    if (manager == null) return;

    manager.addListener(
      new BuildStatusChangedEventDescriptor(upsourceRevisionIds),
      new UpsourceEventListener<Void>() {
        @Override
        public void onEventTriggered(@Nullable Void param) {
          runnable.run();
        }

        @Override
        public void onResubscribed() {
          runnable.run();
        }
      },
      disposable
    );
  }
}
