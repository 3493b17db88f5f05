/*
 * Immutable value holding three identifiers for one commit: an Upsource revision id, a project id
 * and a VCS revision id. All three are set once by the constructor and declared @NotNull. The
 * getters return them unchanged, and none of them changes after construction.
 */
package com.jetbrains.upsource.idea.client;

import com.jetbrains.upsource.idea.vcs.support.VcsRevisionId;

import org.jetbrains.annotations.NotNull;

public class FindCommitShortResult {
  @NotNull
  private final String myUpsourceRevisionId;
  @NotNull
  private final String myProjectId;
  @NotNull
  private final VcsRevisionId myVcsRevisionId;

  public FindCommitShortResult(@NotNull String upsourceRevisionId, @NotNull String projectId, @NotNull VcsRevisionId vcsRevisionId) {
    myUpsourceRevisionId = upsourceRevisionId;
    myProjectId = projectId;
    myVcsRevisionId = vcsRevisionId;
  }

  @NotNull
  public String getUpsourceRevisionId() {
    return myUpsourceRevisionId;
  }

  @NotNull
  public String getProjectId() {
    return myProjectId;
  }

  @NotNull
  public VcsRevisionId getVcsRevisionId() {
    return myVcsRevisionId;
  }
}
