// Stand-in client library of the review server: a reference and its target, as the server sends them.
package com.jetbrains.upsource.idea.client;

public class RemotePsiTargetImpl extends RemotePsiTarget {
  int referenceStartOffset;
  int referenceEndOffset;
  int startOffset;
  int endOffset;
  String projectId;
  String fileId;
  String revisionId;

  @Override
  public int getReferenceStartOffset() { return referenceStartOffset; }

  @Override
  public int getReferenceEndOffset() { return referenceEndOffset; }

  @Override
  public int getStartOffset() { return startOffset; }

  @Override
  public int getEndOffset() { return endOffset; }

  @Override
  public String getProjectId() { return projectId; }

  @Override
  public String getFileId() { return fileId; }

  @Override
  public String getRevisionId() { return revisionId; }
}
