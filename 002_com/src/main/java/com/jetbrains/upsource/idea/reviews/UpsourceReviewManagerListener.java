package com.jetbrains.upsource.idea.reviews;

/**
 * Receives notice of changes to a project's review list.
 */
public interface UpsourceReviewManagerListener {

  /**
   * Fired when a list of reviews in associated Upsource client project is changed
   */
  void reviewsChanged();
}
