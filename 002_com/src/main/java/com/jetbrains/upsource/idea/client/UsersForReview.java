/*
 * Groups user strings for a review into me, suggested users, committers and others. This base
 * class returns null for getMe and an empty collection for every other getter.
 */
package com.jetbrains.upsource.idea.client;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsersForReview {
  @Nullable
  public String getMe() {
    return null;
  }

  @NotNull
  public Collection<String> getSuggestedUsers() {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<String> getCommitters() {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<String> getOthers() {
    return Collections.emptyList();
  }
}
