/*
 * Gives an Upsource file revision whose text comes from a wrapped VCS ContentRevision instead of
 * from Upsource; the Upsource identifiers and path go to the base class.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceLegacyContentRevision extends UpsourceContentRevisionBase {
  private final ContentRevision myVcsContentRevision;

  public UpsourceLegacyContentRevision(@NotNull String upsourceUrl,
                                       @NotNull String projectId,
                                       @NotNull String revisionId,
                                       @NotNull String fileId,
                                       @Nullable String filePath,
                                       @NotNull FilePath filePathObject,
                                       @NotNull final ContentRevision vcsContentRevision) {
    super(upsourceUrl, projectId, revisionId, fileId, filePath, filePathObject);
    myVcsContentRevision = vcsContentRevision;
  }

  @Override
  @Nullable
  public String getContent() throws VcsException {
    // Delegates fully, so a null result or a VcsException comes straight from the wrapped
    // revision.
    return myVcsContentRevision.getContent();
  }
}
