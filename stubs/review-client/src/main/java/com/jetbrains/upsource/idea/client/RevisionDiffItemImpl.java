// Stand-in client library of the review server: a file of a review's summary diff as the server sends it.
package com.jetbrains.upsource.idea.client;

public class RevisionDiffItemImpl extends RevisionDiffItem {
  String oldRevisionId;
  String oldFileId;
  String newRevisionId;
  String newFileId;
  Boolean readStatus;
  DiffType diffType;

  @Override
  public String getOldRevisionId() { return oldRevisionId; }

  @Override
  public String getOldFileId() { return oldFileId; }

  @Override
  public String getNewRevisionId() { return newRevisionId; }

  @Override
  public String getNewFileId() { return newFileId; }

  @Override
  public Boolean getReadStatus() { return readStatus; }

  @Override
  public DiffType getDiffType() { return diffType; }
}
