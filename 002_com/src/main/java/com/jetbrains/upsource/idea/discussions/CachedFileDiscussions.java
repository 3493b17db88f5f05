/*
 * Holds, in final fields, a file's discussions together with two optional texts, a local copy and
 * a remote version, either of which may be null.
 */
package com.jetbrains.upsource.idea.discussions;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CachedFileDiscussions {
  /**
   * The list is stored as passed, not copied, so later changes by the caller show through
   * getDiscussions.
   */
  @NotNull private final List<Discussion> myDiscussions;
  @Nullable private final String myLocalFileCopyText;
  @Nullable private final String myRemoteFileText;

  public CachedFileDiscussions(@NotNull List<Discussion> discussions,
                               @Nullable String localFileCopyText,
                               @Nullable String remoteFileText) {
    myDiscussions = discussions;
    myLocalFileCopyText = localFileCopyText;
    myRemoteFileText = remoteFileText;
  }

  @NotNull
  public List<Discussion> getDiscussions() {
    return myDiscussions;
  }

  @Nullable
  public String getLocalFileCopyText() {
    return myLocalFileCopyText;
  }

  @Nullable
  public String getRemoteFileText() {
    return myRemoteFileText;
  }
}
