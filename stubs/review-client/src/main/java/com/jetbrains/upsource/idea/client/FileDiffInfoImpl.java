// Stand-in client library of the review server: a file's diff in a review with its changed line ranges, as the server sends it.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class FileDiffInfoImpl extends FileDiffInfo {
  String oldRevisionId;
  String newRevisionId;
  String oldFileId;
  String newFileId;
  List<FileDiffFragment> fragments;

  @Override
  public String getOldRevisionId() { return oldRevisionId; }

  @Override
  public String getNewRevisionId() { return newRevisionId; }

  @Override
  public String getOldFileId() { return oldFileId; }

  @Override
  public String getNewFileId() { return newFileId; }

  @Override
  public List<FileDiffFragment> getFragments() { return fragments; }
}
