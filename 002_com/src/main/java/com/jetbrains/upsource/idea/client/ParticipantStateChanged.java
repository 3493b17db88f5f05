/*
 * Event data for one participant's state change: the review, the participant's new state and the
 * participant.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class ParticipantStateChanged {

  @Nullable
  @Deprecated
  public ReviewParticipant getParticipant() {
    return null;
  }

  @Nullable
  public String getParticipantId() {
    // Derives the id from the deprecated getParticipant, which returns null unless overridden, so
    // a subclass must override one of the two to expose an id.
    ReviewParticipant participant = getParticipant();
    return participant == null ? null : participant.getUserId();
  }

  @Nullable
  public abstract ReviewDescriptor getReview();

  @Nullable
  public abstract ReviewParticipantState getNewState();
}
