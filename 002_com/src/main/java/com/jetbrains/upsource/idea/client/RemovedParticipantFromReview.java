/*
 * Event data for a participant removed from a review: the former participant string and the
 * review, either possibly null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class RemovedParticipantFromReview {
  @Nullable
  public abstract String getFormerParticipant();

  @Nullable
  public abstract ReviewDescriptor getReview();
}
