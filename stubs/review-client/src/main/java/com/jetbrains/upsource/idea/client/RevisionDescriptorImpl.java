// Stand-in client library of the review server: a revision as the server sends it.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class RevisionDescriptorImpl extends RevisionDescriptor {
  String id;
  long date;
  UpsourceRevisionState state;
  String authorId;
  String commitMessage;
  List<String> branches;

  @Override
  public String getId() { return id; }

  @Override
  public long getDate() { return date; }

  @Override
  public UpsourceRevisionState getState() { return state; }

  @Override
  public String getAuthorId() { return authorId; }

  @Override
  public String getCommitMessage() { return commitMessage; }

  @Override
  public List<String> getBranches() { return branches; }
}
