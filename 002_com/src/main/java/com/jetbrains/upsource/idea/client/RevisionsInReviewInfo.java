/*
 * Abstract description of the revisions in a review: a non-null list of revision descriptors and
 * an optional branch hint.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RevisionsInReviewInfo {
  @NotNull
  public abstract List<RevisionDescriptor> getRevisionDescriptors();

  @Nullable
  public abstract String getBranchHint();

  /**
   * The default returns null, meaning no set of new revisions is supplied.
   */
  @Nullable
  public Set<String> getNewRevisions() {
    return null;
  }

}
