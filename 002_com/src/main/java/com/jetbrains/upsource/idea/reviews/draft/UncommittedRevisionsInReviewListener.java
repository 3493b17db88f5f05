/*
 * Callbacks for revisions added to, removed from or replaced in a review.
 */
package com.jetbrains.upsource.idea.reviews.draft;

public interface UncommittedRevisionsInReviewListener {
  void revisionsAdded();

  void revisionsRemoved();

  void revisionReplaced();
}
