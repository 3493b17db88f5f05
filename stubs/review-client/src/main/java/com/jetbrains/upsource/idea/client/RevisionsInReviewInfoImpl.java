// Stand-in client library of the review server: a review's revisions as the server sends them.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class RevisionsInReviewInfoImpl extends RevisionsInReviewInfo {
  List<RevisionDescriptor> revisionDescriptors;
  String branchHint;

  @Override
  public List<RevisionDescriptor> getRevisionDescriptors() { return revisionDescriptors; }

  @Override
  public String getBranchHint() { return branchHint; }
}
