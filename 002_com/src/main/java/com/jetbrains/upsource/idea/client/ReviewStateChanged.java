/*
 * Event data for a review's state change: the review and its new state, both nullable.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class ReviewStateChanged {
  @Nullable
  public abstract ReviewDescriptor getReview();

  @Nullable
  public abstract ReviewState getNewState();
}
