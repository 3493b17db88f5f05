/*
 * Abstract revision in which the id, date as a long, author id and commit message are required,
 * while the custom state may be null.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RevisionDescriptor {
  @Deprecated
  public @Nullable ReviewDescriptor getReviewDescriptor() {
    return null;
  }

  public abstract @NotNull String getId();

  public abstract long getDate();

  /**
   * Custom state of the revision; may be null.
   */
  public abstract @Nullable UpsourceRevisionState getState();

  public abstract @NotNull String getAuthorId();

  public abstract @NotNull String getCommitMessage();

  /**
   * null if unsupported
   */
  @Nullable
  public List<String> getBranches() {
    // Null, the default, means branch data is unsupported, which is different from an empty list.
    return null;
  }
}
