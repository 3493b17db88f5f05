/*
 * Result of a merge: a branch name and a SyncResult, either of which may be null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class MergePullRequestResponse {

  @Nullable
  public abstract String getBranch();

  @Nullable
  public abstract SyncResult getSyncResult();
}
