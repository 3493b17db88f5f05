// Stand-in client library of the review server: the result of merging a pull request, as the server sends it.
package com.jetbrains.upsource.idea.client;

public class MergePullRequestResponseImpl extends MergePullRequestResponse {
  String branch;
  SyncResult syncResult;

  @Override
  public String getBranch() { return branch; }

  @Override
  public SyncResult getSyncResult() { return syncResult; }
}
