/*
 * Immutable commit record built in a single constructor call. The commit id is marked @NotNull and
 * the project id @Nullable. The commit time is a plain long whose unit this class does not fix.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitData {
  @NotNull
  private final String myCommitId;
  @Nullable
  private final String myProjectId;
  private final long myCommitTime;

  public CommitData(@NotNull String commitId, @Nullable String projectId, long commitTime) {
    myCommitId = commitId;
    myProjectId = projectId;
    myCommitTime = commitTime;
  }

  @NotNull
  public String getCommitId() {
    return myCommitId;
  }

  @Nullable
  public String getProjectId() {
    return myProjectId;
  }

  public long getCommitTime() {
    return myCommitTime;
  }
}
