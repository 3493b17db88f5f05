/*
 * Declares the review operations contract and the plain holder for a loaded revision list. Most
 * members are abstract and are filled in by subclasses. Loading methods hand their results to a
 * Consumer instead of returning them, and take a fromCache flag. The subscribe methods register a
 * callback and take an optional parent Disposable. Adding or removing revisions is gated on
 * supportEditingRevisions(), so a subclass that reports true must override both edit methods
 * itself.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;
import com.jetbrains.upsource.idea.client.BuildInfo;
import com.jetbrains.upsource.idea.client.ReviewParticipantRole;
import com.jetbrains.upsource.idea.client.UpsourceConnector;
import com.jetbrains.upsource.idea.discussions.Discussion;
import com.jetbrains.upsource.idea.feed.FeedItem;
import com.jetbrains.upsource.idea.reviews.details.FileIdAndRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;
import com.jetbrains.upsource.idea.vcs.support.VcsRevisionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ReviewOperationsHandler {
  /**
   * The Review is delivered through the consumer, not returned, so callers must not assume it is
   * ready when this call returns.
   */
  public abstract void loadReview(@NotNull Project project, @NotNull Consumer<Review> result, boolean fromCache);

  public abstract void loadRevisions(@NotNull Project project, @NotNull Consumer<RevisionsInfo> result, boolean fromCache);

  /**
   * countLimit bounds the feed request, and the result pairs the items with a Boolean flag.
   */
  public abstract void loadFeed(@NotNull Project project, @NotNull Consumer<Pair<List<FeedItem>, Boolean>> result, boolean fromCache, int countLimit);

  /**
   * Discussions come back keyed by file and revision, for only the revisions the caller passes in.
   */
  public abstract void loadFileDiscussions(@NotNull Project project, @NotNull Collection<VcsRevisionInfo> revisions, @NotNull Consumer<Map<FileIdAndRevisionId, List<Discussion>>> consumer, boolean fromCache);

  public abstract void loadSummaryChanges(@NotNull Project project, @NotNull Collection<? extends VcsRevisionInfo> revisions, @NotNull Consumer<Pair<List<ChangeInReview>, String>> result, boolean fromCache);

  /**
   * The base version only checks supportEditingRevisions(): it throws
   * UnsupportedOperationException when editing is unsupported, and otherwise does nothing and does
   * not run runAfter. Subclasses that support editing must override it.
   */
  public void addNewRevisionsToReview(@NotNull Project project, @NotNull Collection<RevisionInReviewInfo> revisions, @Nullable Runnable runAfter) {
    if (!supportEditingRevisions()) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Mirrors addNewRevisionsToReview: it throws when editing is unsupported and is a no-op
   * otherwise, including for runAfter.
   */
  public void removeRevisionsFromReview(@NotNull Project project, @NotNull Collection<VcsRevisionId> revisionIds, @Nullable Runnable runAfter) {
    if (!supportEditingRevisions()) {
      throw new UnsupportedOperationException();
    }
  }

  public abstract void changeTitle(Project project, @NotNull UpsourceConnector connector, @NotNull String newTitle);

  public abstract void addParticipant(Project project, @NotNull UpsourceConnector connector, @NotNull ReviewParticipantRole role, @NotNull String participantId);

  public abstract void removeParticipant(Project project, @NotNull UpsourceConnector connector, @NotNull ReviewParticipantRole role, @NotNull String participantId);

  public abstract void subscribeToChanges(@NotNull Project project, @NotNull Runnable changedCallback, @Nullable Disposable parentDisposable);

  public abstract void subscribeToDiscussionsChanges(@NotNull Project project, @NotNull Runnable changedCallback, @Nullable Disposable parentDisposable);

  public abstract void subscribeToFeedChanges(@NotNull Project project, @NotNull Consumer<FeedItem> changedCallback, @Nullable Disposable parentDisposable);

  /**
   * Both edit methods in this class branch on this flag, so it must match whether they have been
   * overridden.
   */
  public abstract boolean supportEditingRevisions();

  /**
   * Build statuses are keyed by revision id string, matching the ids passed in revisionIds.
   */
  public abstract void loadBuildStatuses(@NotNull Project project, @NotNull List<String> revisionIds, @NotNull Consumer<Map<String, List<BuildInfo>>> consumer, @Nullable Disposable parentDisposable);

  public abstract void subscribeToBuildStatusesChanges(@NotNull Project project, @NotNull List<String> revisionIds, @NotNull Runnable changedCallback, @Nullable Disposable parentDisposable);

  /**
   * Immutable result of loadRevisions. The list is stored as passed, without copying, so later
   * changes by the caller show through getRevisions().
   */
  public static class RevisionsInfo {
    @NotNull private final List<VcsRevisionInfo> myRevisions;
    @Nullable private final String myProblem;
    @Nullable private final String myBranchHint;

    /**
     * problem and branchHint may each be null independently of whether the revision list is empty.
     */
    public RevisionsInfo(@NotNull List<VcsRevisionInfo> revisions, @Nullable String problem, @Nullable String branchHint) {
      myRevisions = revisions;
      this.myProblem = problem;
      myBranchHint = branchHint;
    }

    @NotNull
    public List<VcsRevisionInfo> getRevisions() {
      return myRevisions;
    }

    @Nullable
    public String getProblem() {
      return myProblem;
    }

    @Nullable
    public String getBranchHint() {
      return myBranchHint;
    }
  }
}
