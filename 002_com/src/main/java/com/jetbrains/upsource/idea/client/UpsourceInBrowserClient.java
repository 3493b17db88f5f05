/*
 * Declares how to build browser links to server pages for revisions, reviews, files, diffs,
 * comments and branches. Revision, review and file links must be implemented. The other links
 * return null by default, and supportsCommentLinks reports false unless a subclass overrides it.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceInBrowserClient {
  @NotNull
  public abstract String getRevisionLink(@NotNull String projectId, @NotNull String revisionId);
  @NotNull
  public abstract String getReviewLink(@NotNull String projectId, @NotNull String reviewId);
  @NotNull
  public abstract String getFileLink(@NotNull String projectId, @NotNull String revisionId, @NotNull String fileId, int startOffset, int endOffset, boolean useRightSide, boolean openGeneralDiff);
  @Nullable
  public String getDiffLink(@NotNull String projectId, @NotNull String revisionId, @NotNull String fileId, @Nullable String reviewId) { return null; }
  /**
   * Callers can check this before asking for getCommentLink, which otherwise yields null.
   */
  public boolean supportsCommentLinks() { return false; }
  @Nullable
  public String getCommentLink(@NotNull String projectId, @NotNull String commentId, @Nullable String reviewId, @Nullable String fileId, @Nullable String revisionId) { return null; }
  @Nullable
  public String getBranchLink(@NotNull String projectId, @NotNull String branch) { return null; }
}
