/*
 * A review participant with a required user id, plus a role and a state that may each be null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ReviewParticipant {

  @Nullable
  public abstract ReviewParticipantRole getRole();

  @NotNull
  public abstract String getUserId();

  @Nullable
  public abstract ReviewParticipantState getState();
}
