/*
 * Declares the review operations a client for an Upsource server offers, each keyed by a project
 * id. Most calls also take a Consumer<Throwable> for errors and return a nullable value or a
 * boolean. Subclasses must implement the abstract methods. The optional ones default to throwing
 * UnsupportedOperationException, returning null, or returning an empty list. Two defaults are
 * built on other methods: loadFileInReviewSummaryDiff searches the result of
 * loadReviewSummaryDiff, and loadRevisionsInReviewInfo wraps the deprecated
 * loadRevisionsForReview, so a subclass that overrides only the lower method still serves the
 * higher one. Subscription methods hand back a Disposable that the caller holds.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceReviewsClient {
  @Nullable
  public abstract ReviewDescriptor loadReviewDetails(@NotNull String projectId,
                                                     @NotNull String reviewId,
                                                     @NotNull Consumer<Throwable> errorConsumer);

  @Nullable
  public ReviewDescriptor createBranchReview(@NotNull String projectId,
                                             @NotNull String title,
                                             @NotNull String branch,
                                             @NotNull Consumer<Throwable> errorConsumer) {
    // The default throws rather than returning null, so callers get an exception, not a null
    // result, on any subclass that does not override this.
    throw new UnsupportedOperationException();
  }

  @Nullable
  public abstract ReviewDescriptor createReviewInUpsource(@NotNull String projectId,
                                                          @NotNull String baseBranch,
                                                          @NotNull Collection<String> revisionIds,
                                                          @NotNull Consumer<Throwable> errorConsumer);

  @Nullable
  public abstract Pair<List<ReviewDescriptor>, Boolean> loadReviews(@NotNull String projectId,
                                                                    @NotNull String query,
                                                                    int limit,
                                                                    @NotNull Consumer<Throwable> errorConsumer);

  @Nullable
  public List<ReviewDescriptor> loadReviewsForRevisions(@NotNull String projectId,@NotNull Collection<String> revisionIds,
                                                        @NotNull Consumer<Throwable> errorConsumer) {
    // The default is null, not an empty list, so callers must check for null before iterating.
    return null;
  }

  @Nullable
  public FileDiffInfo loadFileInReviewSummaryDiff(@NotNull String projectId,
                                                  @NotNull String reviewId,
                                                  @NotNull String fileId,
                                                  @NotNull String fileRevisionId,
                                                  @NotNull List<String> revisionIds,
                                                  boolean ignoreWhitespaces,
                                                  @NotNull Consumer<Throwable> errorConsumer) {
    // The single-file answer is derived from the whole summary diff. If loadReviewSummaryDiff is
    // not overridden, this call throws UnsupportedOperationException instead of returning null.
    List<RevisionDiffItem> items = loadReviewSummaryDiff(projectId, reviewId, revisionIds, errorConsumer);
    // Only the new file id is matched, and the first matching item wins. An item whose
    // getNewFileId() is null never matches, because fileId.equals(null) is false. A null items
    // list also ends in a null result.
    RevisionDiffItem diffItem = items == null ? null : ContainerUtil.find(items, item -> fileId.equals(item.getNewFileId()));

    if (diffItem == null) return null;
    // The anonymous view delegates each getter to diffItem on every call instead of copying the
    // ids at construction.
    return new FileDiffInfo() {
      @Override
      public @Nullable String getOldRevisionId() {
        return diffItem.getOldRevisionId();
      }

      @Override
      public @Nullable String getNewRevisionId() {
        return diffItem.getNewRevisionId();
      }

      @Override
      public @Nullable String getOldFileId() {
        return diffItem.getOldFileId();
      }

      @Override
      public @Nullable String getNewFileId() {
        return diffItem.getNewFileId();
      }

      @Override
      public @Nullable List<FileDiffFragment> getFragments() {
        // This default carries over only the revision and file ids, so the fragments are always
        // null; callers needing fragments need an overriding implementation.
        return null;
      }
    };
  }

  @Nullable
  public List<RevisionDiffItem> loadReviewSummaryDiff(@NotNull String projectId,
                                                      @NotNull String reviewId,
                                                      @NotNull List<String> revisionIds,
                                                      @NotNull Consumer<Throwable> errorConsumer) {
    // The default throws, and loadFileInReviewSummaryDiff calls this method, so both fail together
    // unless a subclass overrides this one.
    throw new UnsupportedOperationException();
  }

  public boolean setFileInReviewReadStatus(@NotNull String projectId,
                                           @NotNull String reviewId,
                                           @NotNull String fileId,
                                           @NotNull List<String> revisionIds,
                                           @NotNull Consumer<Throwable> errorConsumer) {
    // Like the other optional operations, this throws unless a subclass provides it.
    throw new UnsupportedOperationException();
  }

  /**
   * @deprecated Call {@link #loadRevisionsInReviewInfo} instead
   */
  @Deprecated
  @NotNull
  public List<RevisionDescriptor> loadRevisionsForReview(@NotNull String projectId,
                                                         @NotNull String reviewId,
                                                         @NotNull Consumer<Throwable> errorConsumer) {
    return Collections.emptyList();
  }

  @Nullable
  public RevisionsInReviewInfo loadRevisionsInReviewInfo(@NotNull String projectId,
                                                         @NotNull String reviewId,
                                                         @NotNull Consumer<Throwable> errorConsumer) {
    // The deprecated method is the data source here. With neither method overridden, the result is
    // a non-null info object holding an empty list.
    List<RevisionDescriptor> descriptors = loadRevisionsForReview(projectId, reviewId, errorConsumer);
    return new RevisionsInReviewInfo() {
      @Override
      public @NotNull List<RevisionDescriptor> getRevisionDescriptors() {
        // The same list the deprecated call returned is handed out each time, with no copy made.
        return descriptors;
      }

      @Override
      public @Nullable String getBranchHint() {
        // The default never supplies a branch hint.
        return null;
      }
    };
  }

  @Nullable
  public Map<RevisionMetaInfo, String> loadRevisionsOfAllGhosts(@NotNull String projectId, @NotNull Consumer<Throwable> errorConsumer) {
    // The three ghost operations that follow all throw by default, so they work only on subclasses
    // that override them.
    throw new UnsupportedOperationException();
  }

  public boolean updateReviewGhost(@NotNull String projectId,
                                   @NotNull List<RevisionMetaInfo> revisionsToDrop,
                                   @Nullable ReviewGhostData ghostData,
                                   @NotNull Consumer<Throwable> errorConsumer) {
    throw new UnsupportedOperationException();
  }

  @NotNull
  public Disposable subscribeReviewGhostsMaterialized(@NotNull String projectId, @NotNull EventCallback<String> callback) {
    throw new UnsupportedOperationException();
  }

  public abstract boolean closeOrOpenReview(@NotNull String projectId,
                                            @NotNull String reviewId,
                                            boolean open,
                                            @NotNull Consumer<Throwable> errorConsumer);

  public abstract boolean addRevisionsToReview(@NotNull String projectId,
                                               @NotNull String reviewId,
                                               @NotNull List<String> revisionIds,
                                               @NotNull Consumer<Throwable> errorConsumer);

  public abstract boolean removeRevisionsFromReview(@NotNull String projectId,
                                                    @NotNull String reviewId,
                                                    @NotNull List<String> revisionIds,
                                                    @NotNull Consumer<Throwable> errorConsumer);

  public abstract boolean renameReview(@NotNull String projectId, @NotNull String reviewId, @NotNull String title,
                                       @NotNull Consumer<Throwable> errorConsumer);

  public abstract boolean addParticipant(@NotNull String projectId, @NotNull String reviewId, @NotNull String userId,
                                         @NotNull ReviewParticipantRole role, @NotNull Consumer<Throwable> errorConsumer);

  public abstract boolean updateParticipant(@NotNull String projectId, @NotNull String reviewId, ReviewParticipantState state,
                                            @NotNull Consumer<Throwable> errorConsumer);

  public abstract boolean removeParticipant(@NotNull String projectId, @NotNull String reviewId, @NotNull String userId,
                                            @NotNull ReviewParticipantRole role, @NotNull Consumer<Throwable> errorConsumer);

  /*
  Returns reviewId to suggest for files.
   */
  @Nullable
  public String getSuggestedReviewForGhosts(@NotNull String projectId,
                                            @NotNull String revisionId,
                                            @NotNull List<String> files) {
    // A null result means no review is suggested for the given files.
    return null;
  }

  /**
   * The returned Disposable is non-null and belongs to the caller, who uses it to manage the
   * subscription's lifetime.
   */
  @NotNull
  public abstract Disposable subscribeReviewChanged(@NotNull String projectId,
                                                    @NotNull String reviewId,
                                                    @NotNull EventCallback<Void> callback);

  @NotNull
  public abstract Disposable subscribeReviewInfoChanged(@NotNull String projectId, @NotNull EventCallback<ReviewDescriptor> callback);
}
