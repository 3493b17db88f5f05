/*
 * Defines the client-side contract for code review discussions: loading discussions for a file,
 * revision or review, creating discussions and comments, editing or removing them, setting flags
 * and labels, and subscribing to change events. Subclasses must implement the abstract core
 * operations. The rest throw UnsupportedOperationException or return null or false by default, so
 * each subclass opts into extra features by overriding them. Request methods take a
 * Consumer<Throwable> error handler instead of declaring checked exceptions, and their nullable or
 * boolean results leave room for a failed call.
 */
package com.jetbrains.upsource.idea.client;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceDiscussionsClient {

  /**
   * Core operation every subclass must provide; discussions are addressed by project, revision and
   * file id together, and the result may be null.
   */
  @Nullable
  public abstract List<DiscussionInFile> loadFileDiscussions(@NotNull String projectId,
                                                             @NotNull String revisionId,
                                                             @NotNull String fileId,
                                                             @NotNull Consumer<Throwable> errorHandler);

  /**
   * Optional whole-revision variant; the base class throws UnsupportedOperationException unless a
   * subclass overrides it.
   */
  @Nullable
  public List<DiscussionInFile> loadRevisionDiscussions(@NotNull String projectId,
                                                        @NotNull String revisionId,
                                                        @NotNull Consumer<Throwable> errorHandler) {
    throw new UnsupportedOperationException();
  }

  /**
   * Optional batch query over several revisions at once, returning a map from String keys to an
   * Integer and Boolean pair; the base version throws.
   */
  @Nullable
  public Map<String, Pair<Integer, Boolean>> loadRevisionDiscussionsCount(@NotNull String projectId,
                                                                          @NotNull List<String> revisionIds,
                                                                          @NotNull Consumer<Throwable> errorHandler) {
    throw new UnsupportedOperationException();
  }

  /**
   * Applies a new DiscussionAnchor to an existing discussion and returns a boolean outcome.
   */
  public abstract boolean updateDiscussion(@NotNull String projectId,
                                           @NotNull String discussionId,
                                           @NotNull DiscussionAnchor anchor,
                                           @NotNull Consumer<Throwable> errorHandler);

  /**
   * Unlike the revision-aware overload below, this default returns null instead of throwing, so
   * callers of a subclass that leaves it alone simply get no result.
   */
  @Nullable
  /**
   * Load review summary discussions
   */
  public List<DiscussionInFile> loadReviewSummaryDiscussions(
    @NotNull String projectId,
    @NotNull String reviewId,
    @NotNull Consumer<Throwable> errorHandler) {
    return null;
  }

  /**
   * Revision-scoped overload of the review summary load; the base version throws
   * UnsupportedOperationException.
   */
  @Nullable
  public List<DiscussionInFile> loadReviewSummaryDiscussions(@NotNull String projectId,
                                                             @NotNull String reviewId,
                                                             @NotNull List<String> revisionIds,
                                                             @NotNull Consumer<Throwable> errorHandler) {
    throw new UnsupportedOperationException();
  }

  /**
   * reviewId is optional, so a discussion can be created outside a review; the anchor is of the
   * kind built by createAnchor.
   */
  @Nullable
  public abstract DiscussionInFile createDiscussion(@NotNull String projectId,
                                                    @NotNull DiscussionAnchor discussionAnchor,
                                                    @Nullable String reviewId,
                                                    @NotNull String text,
                                                    @NotNull Consumer<Throwable> errorHandler);

  /**
   * parentCommentId may be null; the new comment comes back as a CommentDescriptor, or null.
   */
  @Nullable
  public abstract CommentDescriptor addComment(@NotNull String projectId,
                                               @NotNull String discussionId,
                                               @Nullable String parentCommentId,
                                               @NotNull String text,
                                               @NotNull Consumer<Throwable> errorHandler);

  /**
   * Factory for the anchors passed to createDiscussion and updateDiscussion, so each subclass
   * supplies its own DiscussionAnchor implementation.
   */
  @NotNull
  public abstract DiscussionAnchor createAnchor();

  /**
   * Legacy form without a discussion id; the base version does nothing and returns false.
   */
  @Deprecated
  public boolean updateComment(@NotNull String projectId,
                               @NotNull String commentId,
                               @NotNull String text,
                               @NotNull Consumer<Throwable> errorHandler) {
    return false;
  }

  /**
   * By default this drops discussionId and delegates to the deprecated overload, so a subclass
   * that overrides only the older method still works through this one, and one that overrides
   * neither gets false.
   */
  public boolean updateComment(@NotNull String projectId,
                               @NotNull String discussionId,
                               @NotNull String commentId,
                               @NotNull String text,
                               @NotNull Consumer<Throwable> errorHandler) {
    return updateComment(projectId, commentId, text, errorHandler);
  }

  /**
   * Legacy removal without a discussion id; returns false unless overridden.
   */
  @Deprecated
  public boolean removeComment(@NotNull String projectId,
                               @NotNull String commentId,
                               @NotNull Consumer<Throwable> errorHandler) {
    return false;
  }

  /**
   * Same delegation as updateComment: discussionId is ignored and the call falls through to the
   * deprecated overload.
   */
  public boolean removeComment(@NotNull String projectId,
                               @NotNull String discussionId,
                               @NotNull String commentId,
                               @NotNull Consumer<Throwable> errorHandler) {
    return removeComment(projectId, commentId, errorHandler);
  }

  /**
   * discussionFlag carries no nullness annotation, unlike the other parameters; flag is the
   * boolean value to apply for it.
   */
  public abstract boolean changeDiscussionFlag(@NotNull String projectId,
                                               @NotNull String discussionId,
                                               DiscussionFlag discussionFlag,
                                               boolean flag,
                                               @NotNull Consumer<Throwable> errorHandler);

  /**
   * Subscribes the callback to updates of the listed discussions; the returned Disposable is
   * handed to the caller.
   */
  @NotNull
  public abstract Disposable subscribeDiscussionUpdated(@NotNull List<String> discussionIds,
                                                        @NotNull EventCallback<DiscussionInFeed> callback);

  /**
   * Generic variant whose event type T is fixed by the caller's callback; the base version throws,
   * like the other reaction-related defaults.
   */
  @NotNull
  public <T> Disposable subscribeDiscussionUpdatedWithReactions(
    @NotNull List<String> discussionIds,
    @NotNull EventCallback<T> callback) {
    throw new UnsupportedOperationException();
  }

  /**
   * Only projectId is required here; events carry no payload (Void), so the callback learns only
   * that something changed.
   */
  @NotNull
  public abstract Disposable subscribeFileCommentsChanged(@NotNull String projectId,
                                                          @Nullable String revisionId,
                                                          @Nullable String fileId,
                                                          @Nullable String fileDiscussionId,
                                                          @NotNull EventCallback<Void> callback);

  /**
   * The parameter order differs from subscribeFileCommentsChanged: fileId comes before revisionId,
   * and reviewId takes the place of fileDiscussionId. The base version throws.
   */
  @NotNull
  public Disposable subscribeFileCommentsChangedWithReactions(
    @NotNull String projectId, @Nullable String fileId, @Nullable String revisionId,
    @Nullable String reviewId, @NotNull EventCallback<Void> callback) {
    throw new UnsupportedOperationException();
  }

  /**
   * Revision-level counterpart of the file subscription; the base version throws.
   */
  @NotNull
  public Disposable subscribeRevisionCommentsChanged(@NotNull String projectId,
                                                     @Nullable String revisionId,
                                                     @NotNull EventCallback<Void> callback) {
    throw new UnsupportedOperationException();
  }

  @NotNull
  public Disposable subscribeRevisionCommentsChangedWithReactions(@NotNull String projectId,
                                                                  @Nullable String revisionId,
                                                                  @NotNull EventCallback<Void> callback) {
    throw new UnsupportedOperationException();
  }

  /**
   * Labels are identified by labelId; this returns the resulting DiscussionLabel or null, and both
   * label methods throw in the base class.
   */
  @Nullable
  public DiscussionLabel addDiscussionLabel(@NotNull String projectId,
                                            @NotNull String discussionId,
                                            @NotNull String labelId,
                                            @NotNull Consumer<Throwable> errorHandler) {
    throw new UnsupportedOperationException();
  }

  public boolean removeDiscussionLabel(@NotNull String projectId,
                                       @NotNull String discussionId,
                                       @NotNull String labelId,
                                       @NotNull Consumer<Throwable> errorHandler) {
    throw new UnsupportedOperationException();
  }

  /**
   * Reaction support flag; it is false here while toggleReaction and the reaction-aware
   * subscriptions throw, so a subclass enabling reactions must override it alongside them.
   */
  public boolean supportsReactions() {
    return false;
  }

  /**
   * doAdd chooses whether the reaction named by reactionId is added to or removed from the one
   * comment given.
   */
  public boolean toggleReaction(@NotNull String projectId,
                                @NotNull String discussionId,
                                @NotNull String commentId,
                                @NotNull String reactionId,
                                boolean doAdd,
                                @NotNull Consumer<Throwable> errorHandler) {
    throw new UnsupportedOperationException();
  }
}
