/*
 * A discussion as it appears in the feed: the discussion itself, plus the project, file, revision,
 * inline revision and first unread comment it belongs to.
 */
package com.jetbrains.upsource.idea.client;

public class DiscussionInFeed {
  public DiscussionInFile discussionInFile;
  public String projectId;
  public String fileId;
  public String revisionId;
  public String inlineRevisionId;
  public String firstUnreadCommentId;
  /**
   * Boxed, so it may be null, and isDeleted returns it unchanged.
   */
  public Boolean deleted;

  public DiscussionInFile getDiscussionInFile() {
    return discussionInFile;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getFileId() {
    return fileId;
  }

  public String getRevisionId() {
    return revisionId;
  }

  public String getInlineRevisionId() {
    return inlineRevisionId;
  }

  public String getFirstUnreadCommentId() {
    return firstUnreadCommentId;
  }

  public Boolean isDeleted() {
    return deleted;
  }
}
