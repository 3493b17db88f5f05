/*
 * Participant roles, whose toString returns a lowercase display name, for example "reviewer" for
 * REVIEWER.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public enum ReviewParticipantRole {
  AUTHOR("author"),
  REVIEWER("reviewer"),
  WATCHER("watcher");

  private final String myDisplayName;

  ReviewParticipantRole(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
