/*
 * Shared base for content revisions that point at a file id and revision id on a server project.
 * The fields set in the constructor define identity for equals, hashCode and toString. Two static
 * factories choose the concrete subclass. The project-based factory reads the URL and project id
 * from project settings, resolves the path, then delegates to the explicit one. The explicit
 * factory picks binary, legacy or text according to the file type and whether a VCS revision was
 * supplied.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.RemoteFilePath;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.TextRevisionNumber;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.jetbrains.upsource.idea.configuration.UpsourceProjectSettings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UpsourceContentRevisionBase implements ContentRevision {
  @NotNull protected final String myUpsourceUrl;
  @NotNull protected final String myProjectId;
  @NotNull protected final String myRevisionId;
  @NotNull protected final String myFileId;
  @Nullable protected final String myFilePath;
  /**
   * Kept out of equals and hashCode; the factories derive it from filePath, or from fileId when
   * the path is null.
   */
  @NotNull private final FilePath myFilePathObject;

  protected UpsourceContentRevisionBase(@NotNull String upsourceUrl, @NotNull String projectId,
                                        @NotNull String revisionId, @NotNull String fileId,
                                        @Nullable String filePath, @NotNull FilePath filePathObject) {
    myProjectId = projectId;
    myFileId = fileId;
    myRevisionId = revisionId;
    myUpsourceUrl = upsourceUrl;
    myFilePath = filePath;
    myFilePathObject = filePathObject;
  }

  @NotNull
  public static ContentRevision createContentRevision(@NotNull String upsourceUrl, @NotNull String projectId,
                                                      @NotNull String revisionId, @NotNull String fileId,
                                                      @Nullable String filePath,
                                                      @Nullable ContentRevision vcsRevision) {
    // Without a local path the file id stands in as a remote path name, so the file type check
    // below runs on the id's extension.
    FilePath filePathObject = filePath == null ? new RemoteFilePath(fileId, false) : new LocalFilePath(filePath, false);
    // The binary check wins over everything else: a binary file gets the binary revision even when
    // vcsRevision is non-null.
    if (filePathObject.getFileType().isBinary()) {
      return new UpsourceBinaryContentRevision(upsourceUrl, projectId, revisionId, fileId, filePath, filePathObject);
    }
    else if (vcsRevision != null) {
      // A supplied VCS revision selects the legacy subclass, which also receives that revision.
      return new UpsourceLegacyContentRevision(upsourceUrl, projectId, revisionId, fileId, filePath, filePathObject, vcsRevision);
    }
    // Reached only for non-binary files with no VCS revision.
    return new UpsourceTextContentRevision(upsourceUrl, projectId, revisionId, fileId, filePath, filePathObject);
  }

  @Nullable
  public static ContentRevision createContentRevision(@NotNull Project project, @Nullable String revisionId, @Nullable String fileId) {
    // Missing ids yield null rather than an exception, so callers must handle a null revision.
    if (fileId == null || revisionId == null) {
      return null;
    }
    UpsourceProjectSettings settings = UpsourceProjectSettings.getInstance(project);
    if (settings == null) {
      return null;
    }
    String upsourceUrl = settings.getUpsourceUrl();
    String projectId = settings.getProjectId();
    // An empty URL or a null or empty project id counts as not configured, and no revision is
    // built.
    if (projectId == null || projectId.isEmpty() || upsourceUrl.isEmpty()) {
      return null;
    }
    String filePath = settings.computePathByFileId(fileId);
    // Passing null as vcsRevision means this path never yields the legacy subclass. A null
    // filePath from settings leads to a remote path built from fileId.
    return createContentRevision(upsourceUrl, projectId, revisionId, fileId, filePath, null);
  }

  @NotNull
  public FilePath getFile() {
    return myFilePathObject;
  }

  @NotNull
  public VcsRevisionNumber getRevisionNumber() {
    // A new TextRevisionNumber wrapping the raw revision id is created on every call.
    return new TextRevisionNumber(myRevisionId);
  }

  @NotNull
  public String getRevisionId() {
    return myRevisionId;
  }

  @NotNull
  public String getFileId() {
    return myFileId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses exact class comparison, so a binary and a text revision with identical fields are not
    // equal.
    if (o == null || getClass() != o.getClass()) return false;

    UpsourceContentRevisionBase that = (UpsourceContentRevisionBase)o;
    return myUpsourceUrl.equals(that.myUpsourceUrl) &&
           myProjectId.equals(that.myProjectId) &&
           myRevisionId.equals(that.myRevisionId) &&
           myFileId.equals(that.myFileId) &&
           Objects.equals(myFilePath, that.myFilePath);
  }

  @Override
  public int hashCode() {
    // Combines the same five fields that equals compares, in the usual 31-multiplier style, so
    // equal objects hash alike. A null path contributes 0.
    int result = myUpsourceUrl.hashCode();
    result = 31 * result + myProjectId.hashCode();
    result = 31 * result + myRevisionId.hashCode();
    result = 31 * result + myFileId.hashCode();
    result = 31 * result + Objects.hashCode(myFilePath);
    return result;
  }

  @Override
  public String toString() {
    //noinspection StringBufferReplaceableByString
    StringBuilder builder = new StringBuilder();
    // Uses the runtime class name, so the output shows which subclass the factory chose.
    builder.append(getClass().getName());
    builder.append("(URL=").append(myUpsourceUrl);
    builder.append(", ProjectId=").append(myProjectId);
    builder.append(", RevisionId=").append(myRevisionId);
    builder.append(", FileId=").append(myFileId);
    builder.append(", FilePath=").append(myFilePath);
    builder.append(")");
    return builder.toString();
  }
}
