/*
 * Abstract description of one file's diff: the revision and file ids on the old and new sides,
 * each possibly null, and the list of changed fragments.
 */
package com.jetbrains.upsource.idea.client;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class FileDiffInfo {
  @Nullable
  public abstract String getOldRevisionId();

  @Nullable
  public abstract String getNewRevisionId();

  @Nullable
  public abstract String getOldFileId();

  @Nullable
  public abstract String getNewFileId();

  /**
   * Null when the server gave no fragments.
   */
  @Nullable
  public abstract List<FileDiffFragment> getFragments();
}
