/*
 * Immutable pairing of a revision descriptor with the project id it belongs to; both values are
 * fixed in the constructor and only read afterwards.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public class RevisionDescriptorAndProjectId {
  @NotNull
  private final String myProjectId;
  @NotNull
  private final RevisionDescriptor myRevisionDescriptor;

  /**
   * The constructor takes the descriptor first and the project id second, the reverse of the field
   * order.
   */
  public RevisionDescriptorAndProjectId(@NotNull RevisionDescriptor revisionDescriptor, @NotNull String projectId) {
    myProjectId = projectId;
    myRevisionDescriptor = revisionDescriptor;
}

  @NotNull
  public String getProjectId() {
    return myProjectId;
  }

  @NotNull
  public RevisionDescriptor getRevisionDescriptor() {
    return myRevisionDescriptor;
  }
}
