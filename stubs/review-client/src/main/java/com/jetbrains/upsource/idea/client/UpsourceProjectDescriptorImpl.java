// Stand-in client library of the review server: a project as the server sends it.
package com.jetbrains.upsource.idea.client;

public class UpsourceProjectDescriptorImpl extends UpsourceProjectDescriptor {
  String projectId;
  String projectName;
  String headHash;

  @Override
  public String getProjectId() { return projectId; }

  @Override
  public String getHeadHash() { return headHash; }

  @Override
  public String getProjectName() { return projectName; }
}
