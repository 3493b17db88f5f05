// Stand-in client library of the review server: a review as the server sends it.
package com.jetbrains.upsource.idea.client;

import java.util.List;

public class ReviewDescriptorImpl extends ReviewDescriptor {
  String reviewId;
  String projectId;
  String title;
  ReviewState state;
  List<ReviewParticipant> participants;
  String branch;
  boolean pullRequest;

  @Override
  public String getReviewId() { return reviewId; }

  @Override
  public String getProjectId() { return projectId; }

  @Override
  public String getTitle() { return title; }

  @Override
  public ReviewState getState() { return state; }

  @Override
  public List<ReviewParticipant> getParticipants() { return participants; }

  @Override
  public String getBranch() { return branch; }

  @Override
  public boolean isPullRequest() { return pullRequest; }
}
