/*
 * Content revision for files the file-type registry marks as binary, chosen by
 * UpsourceContentRevisionBase.createContentRevision. It adds no state to the base and refuses to
 * supply content of either kind.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceBinaryContentRevision extends UpsourceContentRevisionBase implements BinaryContentRevision {
  public UpsourceBinaryContentRevision(@NotNull String upsourceUrl, @NotNull String projectId,
                                       @NotNull String revisionId, @NotNull String fileId,
                                       @Nullable String filePath, @NotNull FilePath filePathObject) {
    super(upsourceUrl, projectId, revisionId, fileId, filePath, filePathObject);
  }

  @Nullable
  public byte[] getBinaryContent() throws VcsException {
    // Always throws, so callers asking for bytes get a VcsException instead of data.
    throw new VcsException("Binary files are not supported");
  }

  @Nullable
  public String getContent() throws VcsException {
    // Text content of a binary file is reported as absent (null) rather than as an error.
    return null;
  }
}
