// Stand-in client library of the review server: a changed file of a revision as the server sends it.
package com.jetbrains.upsource.idea.client;

public class RevisionChangeDescriptorImpl extends RevisionChangeDescriptor {
  String oldFile;
  String newFile;
  RevisionDiffType diffType;

  @Override
  public String getOldFile() { return oldFile; }

  @Override
  public String getNewFile() { return newFile; }

  @Override
  public RevisionDiffType getDiffType() { return diffType; }
}
