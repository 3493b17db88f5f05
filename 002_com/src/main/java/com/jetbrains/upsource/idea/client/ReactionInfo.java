/*
 * One reaction, identified by its reaction id, plus the ids of the users who gave it.
 */
package com.jetbrains.upsource.idea.client;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class ReactionInfo {
  @NotNull
  public abstract String getReactionId();

  @NotNull
  public abstract Collection<String> getUsersIds();
}
