/*
 * Abstract view of a review in which subclasses supply the descriptor and the participants.
 * Removal status is read through the descriptor rather than stored here.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class FullReviewInfo {
  @NotNull
  public abstract ReviewDescriptor getReviewDescriptor();

  @NotNull
  public abstract List<ReviewParticipant> getParticipants();

  public boolean isRemoved() {
    return getReviewDescriptor().isRemoved();
  }

  /**
   * Defaults to false, so an open review counts as incomplete unless a subclass says otherwise.
   */
  public boolean isReadyToClose() {
    return false;
  }
}
