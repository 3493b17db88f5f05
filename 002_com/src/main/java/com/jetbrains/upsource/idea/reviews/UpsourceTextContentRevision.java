/*
 * Supplies a file revision's text by asking the server for the project, revision and file ids.
 * getContent looks up the AuthManager for the stored URL and runs the fetch through its compute
 * call. It returns null when there is no AuthManager or no connector, and an empty string when the
 * server returns no content.
 */
package com.jetbrains.upsource.idea.reviews;

import com.intellij.openapi.vcs.FilePath;
import com.jetbrains.upsource.idea.authorization.AuthManager;
import com.jetbrains.upsource.idea.client.UpsourceConnector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpsourceTextContentRevision extends UpsourceContentRevisionBase {

  public UpsourceTextContentRevision(@NotNull String upsourceUrl,
                                     @NotNull String projectId,
                                     @NotNull String revisionId, @NotNull String fileId, @Nullable String filePath,
                                     @NotNull FilePath filePathObject) {
    super(upsourceUrl, projectId, revisionId, fileId, filePath, filePathObject);
  }

  @Nullable
  @Override
  public String getContent() {
    AuthManager am = AuthManager.getInstance(myUpsourceUrl);
    if (am == null) return null;
    // The connector handed to this lambda may be null, and then the result is null, not empty
    // text.
    return am.compute((UpsourceConnector upsourceConnector) -> {
      if (upsourceConnector == null) {
        return null;
      } else {
        String fileContent = upsourceConnector.getFileContent(myProjectId, myRevisionId, myFileId);
        if (fileContent == null) {
          // A missing body turns into "", so callers can tell a reachable but empty file apart
          // from having no connection.
          return "";
        }
        return fileContent;
      }
    });
  }
}
