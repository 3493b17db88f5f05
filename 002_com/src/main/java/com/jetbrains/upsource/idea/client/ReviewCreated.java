/*
 * Event data carrying the newly created review, which may be null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class ReviewCreated {
  @Nullable
  public abstract ReviewDescriptor getReview();
}
