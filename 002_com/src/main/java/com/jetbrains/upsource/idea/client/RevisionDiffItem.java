/*
 * Abstract view of one entry in a revision diff, giving old and new revision and file ids plus a
 * read status, any of which may be null.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.Nullable;

public abstract class RevisionDiffItem {

  @Nullable
  public abstract String getOldRevisionId();

  @Nullable
  public abstract String getOldFileId();

  @Nullable
  public abstract String getNewRevisionId();

  @Nullable
  public abstract String getNewFileId();

  @Nullable
  public abstract Boolean getReadStatus();

  /**
   * Returns null unless a subclass overrides it.
   */
  @Nullable
  public DiffType getDiffType() {
    return null;
  }
}
