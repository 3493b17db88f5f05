/*
 * Target of a code reference in a remote file: project, file and revision ids, plus start and end
 * offsets for both the reference and the target.
 */
package com.jetbrains.upsource.idea.client;

import org.jetbrains.annotations.NotNull;

public abstract class RemotePsiTarget {
  public abstract int getReferenceStartOffset();

  public abstract int getReferenceEndOffset();

  public abstract int getStartOffset();

  public abstract int getEndOffset();

  @NotNull
  public abstract String getProjectId();

  @NotNull
  public abstract String getFileId();

  @NotNull
  public abstract String getRevisionId();
}
