/*
 * Event data for an added participant and the review they joined; both getters may return null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class NewParticipantInReview {
  @Nullable
  public abstract ReviewParticipant getParticipant();

  @Nullable
  public abstract ReviewDescriptor getReview();
}
